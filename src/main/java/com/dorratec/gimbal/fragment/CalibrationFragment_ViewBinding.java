/*
 * Puts a CalibrationFragment's view_pager view into its mNoScrollViewPager field, and nulls the
 * field on unbind. A second unbind throws because target is already null.
 */
package com.dorratec.gimbal.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.NoScrollViewPager;

public class CalibrationFragment_ViewBinding<T extends CalibrationFragment> implements Unbinder {
  protected T target;

  @UiThread
  public CalibrationFragment_ViewBinding(T target, View source) {
    this.target = target;

    // Throws if view_pager is missing or is not a NoScrollViewPager; the message names the field.
    target.mNoScrollViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mNoScrollViewPager'", NoScrollViewPager.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    // The local copy is checked before any field is cleared.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mNoScrollViewPager = null;

    this.target = null;
  }
}
