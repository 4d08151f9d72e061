/*
 * Connects the start button in a CalibrationIntroFragment's view to its onClickStart method, and
 * removes that connection on unbind. The constructor runs on the UI thread and needs the inflated
 * view. unbind works once; a second call finds target null and throws.
 */
package com.dorratec.gimbal.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class CalibrationIntroFragment_ViewBinding<T extends CalibrationIntroFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener later.
   */
  private View startButton;

  @UiThread
  public CalibrationIntroFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if button_start is not in source, and its message names
    // onClickStart.
    startButton = view = Utils.findRequiredView(source, R.id.button_start, "method 'onClickStart'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickStart();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Removing the listener drops the listener's captured reference to target.
    startButton.setOnClickListener(null);
    startButton = null;

    this.target = null;
  }
}
