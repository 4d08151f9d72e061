/*
 * Binds WifiPswDialog's title and password fields and its OK click to views found under a source
 * view, and undoes all of it in unbind.
 */
package com.dorratec.gimbal.dialog;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class WifiPswDialog_ViewBinding<T extends WifiPswDialog> implements Unbinder {
	protected T target;

	private View okButton;

	@UiThread
	public WifiPswDialog_ViewBinding(final T target, View source) {
		this.target = target;

		// Required lookups fail at bind time if an id is missing or the view has another type.
		target.mTextTitle = Utils.findRequiredViewAsType(source, R.id.txt_title, "field 'mTextTitle'", TextView.class);
		target.mEditPasswd = Utils.findRequiredViewAsType(source, R.id.edit_passwd, "field 'mEditPasswd'", EditText.class);
		View view;
		view = Utils.findRequiredView(source, R.id.bt_ok, "method 'onClick'");
		okButton = view;
		// The debouncing listener drops rapid repeated clicks, so one tap does not call onClick
		// twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onClick();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A second unbind throws, because the first one nulled target.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.mTextTitle = null;
		target.mEditPasswd = null;

		// Removing the click listener stops the button from calling back into the dialog after
		// unbind.
		okButton.setOnClickListener(null);
		okButton = null;

		this.target = null;
	}
}
