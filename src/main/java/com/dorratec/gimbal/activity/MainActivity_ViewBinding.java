/*
 * Binds MainActivity's pager, model-name text, battery gauge and three angle readouts from the
 * inflated layout, failing with IllegalStateException if an id is missing or has another type.
 * Debounced clicks on the connect row go to onClickConnect. unbind nulls those fields, detaches
 * the listener and clears target; a second call throws.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.MyCircleProgressBar;

public class MainActivity_ViewBinding<T extends MainActivity> implements Unbinder {
  protected T target;

  /**
   * Kept only so unbind can remove the listener, which captures target and would otherwise keep
   * the activity reachable through the view.
   */
  private View viewLinearConnect;

  @UiThread
  public MainActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    target.mTextName = Utils.findRequiredViewAsType(source, R.id.text_name, "field 'mTextName'", TextView.class);
    target.mCircleProgressPower = Utils.findRequiredViewAsType(source, R.id.progress_power, "field 'mCircleProgressPower'", MyCircleProgressBar.class);
    target.mTextPitch = Utils.findRequiredViewAsType(source, R.id.text_pitch, "field 'mTextPitch'", TextView.class);
    target.mTextRoll = Utils.findRequiredViewAsType(source, R.id.text_roll, "field 'mTextRoll'", TextView.class);
    target.mTextPan = Utils.findRequiredViewAsType(source, R.id.text_pan, "field 'mTextPan'", TextView.class);
    view = Utils.findRequiredView(source, R.id.linear_connect, "method 'onClickConnect'");
    viewLinearConnect = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickConnect();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // target is nulled last in unbind, so this guard rejects any repeat call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mViewPager = null;
    target.mTextName = null;
    target.mCircleProgressPower = null;
    target.mTextPitch = null;
    target.mTextRoll = null;
    target.mTextPan = null;

    viewLinearConnect.setOnClickListener(null);
    viewLinearConnect = null;

    this.target = null;
  }
}
