/*
 * Fills UpdateActivity's pager field from the source view and routes debounced clicks on the back
 * row to the no-argument onClickBack. unbind reverses both and works only once, throwing on a
 * second call.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.NoScrollViewPager;

public class UpdateActivity_ViewBinding<T extends UpdateActivity> implements Unbinder {
  protected T target;

  private View viewLinearBack;

  @UiThread
  public UpdateActivity_ViewBinding(final T target, View source) {
    this.target = target;

    target.mNoScrollViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mNoScrollViewPager'", NoScrollViewPager.class);
    View view;
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickBack'");
    // Kept only so unbind can detach the listener, as the activity has no field for the back row.
    viewLinearBack = view;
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
    // target becomes null at the end of the first unbind, so this check rejects unbinding twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNoScrollViewPager = null;

    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;

    this.target = null;
  }
}
