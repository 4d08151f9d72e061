/*
 * Binds the layout's splash ImageView into SplashActivity.mImageSplash and clears it on unbind. A
 * second unbind throws, because target is nulled after the first.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class SplashActivity_ViewBinding<T extends SplashActivity> implements Unbinder {
	protected T target;

	@UiThread
	public SplashActivity_ViewBinding(T target, View source) {
		this.target = target;

		// Throws if the splash_image view is absent or is not an ImageView.
		target.mImageSplash = Utils.findRequiredViewAsType(source, R.id.splash_image, "field 'mImageSplash'", ImageView.class);
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.mImageSplash = null;

		this.target = null;
	}
}
