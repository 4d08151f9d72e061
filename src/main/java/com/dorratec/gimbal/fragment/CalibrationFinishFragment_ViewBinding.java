/*
 * Connects the finish button in a CalibrationFinishFragment's view to its onClickFinish method,
 * and removes that connection on unbind. The constructor runs on the UI thread and needs the
 * inflated view. unbind works once; a second call finds target null and throws.
 */
package com.dorratec.gimbal.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class CalibrationFinishFragment_ViewBinding<T extends CalibrationFinishFragment> implements Unbinder {
  protected T target;

  /**
   * Kept so that unbind can remove the click listener later.
   */
  private View finishButton;

  @UiThread
  public CalibrationFinishFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if button_finish is not in source, and its message names the
    // onClickFinish method.
    finishButton = view = Utils.findRequiredView(source, R.id.button_finish, "method 'onClickFinish'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickFinish();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Removing the listener drops the reference to target that the anonymous listener captured.
    finishButton.setOnClickListener(null);
    finishButton = null;

    this.target = null;
  }
}
