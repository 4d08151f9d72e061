/*
 * Binds CalibrationActivity's back view. The constructor finds R.id.linear_back in source and
 * attaches a debouncing click listener that calls onClickBack. unbind removes that listener, drops
 * the view and the target, and throws if called a second time.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class CalibrationActivity_ViewBinding<T extends CalibrationActivity> implements Unbinder {
  protected T target;

  private View linearBackView;

  @UiThread
  public CalibrationActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    linearBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means unbind has already run.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    linearBackView.setOnClickListener(null);
    linearBackView = null;

    this.target = null;
  }
}
