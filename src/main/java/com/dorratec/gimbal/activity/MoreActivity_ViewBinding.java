/*
 * Butter Knife binding for MoreActivity. The constructor looks up five views in source and assigns
 * them to the activity's annotated fields, then wires the back, tutorial and problem rows to
 * target.onClick through DebouncingOnClickListener. Those three views are kept in fields so unbind
 * can detach their listeners. unbind nulls the activity's view fields, removes the listeners and
 * clears target, so the binding can be used once only.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import cn.bingoogolapple.bgabanner.BGABanner;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.RippleView;

public class MoreActivity_ViewBinding<T extends MoreActivity> implements Unbinder {
	protected T target;

	/**
	 * Kept only so that unbind can remove the click listeners set in the constructor.
	 */
	private View viewLinearBack;
	private View viewTutorial;
	private View viewProblem;

	@UiThread
	public MoreActivity_ViewBinding(final T target, View source) {
		this.target = target;

		View view;
		// findRequiredViewAsType throws if the id is missing or the view has another type; the
		// quoted string names the field in that error.
		target.mBGABanner = Utils.findRequiredViewAsType(source, R.id.banner, "field 'mBGABanner'", BGABanner.class);
		target.mRippleAddr = Utils.findRequiredViewAsType(source, R.id.addr, "field 'mRippleAddr'", RippleView.class);
		target.mRippleFeedBack = Utils.findRequiredViewAsType(source, R.id.feedback, "field 'mRippleFeedBack'", RippleView.class);
		target.mRippleCheckVersion = Utils.findRequiredViewAsType(source, R.id.check_version, "field 'mRippleCheckVersion'", RippleView.class);
		target.mTextVersion = Utils.findRequiredViewAsType(source, R.id.version, "field 'mTextVersion'", TextView.class);
		view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
		viewLinearBack = view;
		// The debouncing wrapper ignores rapid repeat clicks, so one tap cannot, for example,
		// launch WebViewActivity twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onClick(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.re_tutorial, "method 'onClick'");
		viewTutorial = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onClick(clicked);
			}
		});
		view = Utils.findRequiredView(source, R.id.re_problem, "method 'onClick'");
		viewProblem = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View clicked) {
				target.onClick(clicked);
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		T target = this.target;
		// A second unbind fails here, because target is nulled at the end of the first call.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");

		target.mBGABanner = null;
		target.mRippleAddr = null;
		target.mRippleFeedBack = null;
		target.mRippleCheckVersion = null;
		target.mTextVersion = null;

		viewLinearBack.setOnClickListener(null);
		viewLinearBack = null;
		viewTutorial.setOnClickListener(null);
		viewTutorial = null;
		viewProblem.setOnClickListener(null);
		viewProblem = null;

		this.target = null;
	}
}
