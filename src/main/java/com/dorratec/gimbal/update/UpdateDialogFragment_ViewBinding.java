/*
 * Binds UpdateDialogFragment's header text view and two buttons from an inflated layout, and sends
 * clicks on both buttons to its doClick. The constructor fills the fields and attaches the
 * listeners. unbind clears them and can run only once per binding.
 */
package com.dorratec.gimbal.update;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class UpdateDialogFragment_ViewBinding<T extends UpdateDialogFragment> implements Unbinder {
  protected T target;

  private View exitButtonView;
  private View nowButtonView;

  @UiThread
  public UpdateDialogFragment_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mUpdateHeadImg = Utils.findRequiredViewAsType(source, R.id.update_head_img, "field 'mUpdateHeadImg'", TextView.class);
    // Both buttons are also kept as plain View references, so unbind can still remove their
    // listeners after the fragment's typed fields are nulled.
    view = Utils.findRequiredView(source, R.id.update_exit_btn, "field 'mUpdateExitBtn' and method 'doClick'");
    target.mUpdateExitBtn = Utils.castView(view, R.id.update_exit_btn, "field 'mUpdateExitBtn'", Button.class);
    exitButtonView = view;
    // ButterKnife's debouncing listener ignores clicks that come right after one it has just
    // passed on, which keeps a double tap from reaching doClick twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.update_now_btn, "field 'mUpdateNowBtn' and method 'doClick'");
    target.mUpdateNowBtn = Utils.castView(view, R.id.update_now_btn, "field 'mUpdateNowBtn'", Button.class);
    nowButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.doClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // target is nulled at the end of unbind, so a second call fails here instead of touching
    // cleared views.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mUpdateHeadImg = null;
    target.mUpdateExitBtn = null;
    target.mUpdateNowBtn = null;

    exitButtonView.setOnClickListener(null);
    exitButtonView = null;
    nowButtonView.setOnClickListener(null);
    nowButtonView = null;

    this.target = null;
  }
}
