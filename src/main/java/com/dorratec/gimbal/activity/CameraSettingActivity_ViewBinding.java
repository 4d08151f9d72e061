/*
 * Connects CameraSettingActivity's annotated fields and handlers to the views under a given root
 * view. The constructor looks up each required view by id, casts it into the target's field and
 * attaches listeners. The four switches forward checked changes to target.onCheckedChanged, and
 * the back and reset rows forward clicks to target.onClick. It keeps its own references to those
 * six views so that unbind can later detach their listeners, clear the target's fields, and mark
 * itself cleared so it runs only once.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.MySwitchButton;

public class CameraSettingActivity_ViewBinding<T extends CameraSettingActivity> implements Unbinder {
  protected T target;

  /**
   * Held only so unbind can remove this switch's listener; the matching field on the target is
   * cleared separately.
   */
  private View stabSwitchView;

  private View gpsSwitchView;

  private View muteSwitchView;

  private View lightSwitchView;

  private View backView;

  private View resetView;

  /**
   * Utils.findRequiredView throws when an id is missing from the given view tree, so every id
   * listed here must exist in the activity's layout.
   */
  @UiThread
  public CameraSettingActivity_ViewBinding(final T target, View source) {
    this.target = target;

    // Reused for each view that also gets a listener, before being copied into that view's own
    // field.
    View view;
    target.mTextPhotoSize = Utils.findRequiredViewAsType(source, R.id.photo_resolution, "field 'mTextPhotoSize'", TextView.class);
    target.mTextVideoSize = Utils.findRequiredViewAsType(source, R.id.video_resolution, "field 'mTextVideoSize'", TextView.class);
    target.mTextIso = Utils.findRequiredViewAsType(source, R.id.photo_iso, "field 'mTextIso'", TextView.class);
    target.mTextWb = Utils.findRequiredViewAsType(source, R.id.photo_white_balance, "field 'mTextWb'", TextView.class);
    target.mTextExp = Utils.findRequiredViewAsType(source, R.id.photo_exposure, "field 'mTextExp'", TextView.class);
    // The description string is used only in the error message when the lookup or the cast fails.
    view = Utils.findRequiredView(source, R.id.switch_stab, "field 'mSwitchStab' and method 'onCheckedChanged'");
    target.mSwitchStab = Utils.castView(view, R.id.switch_stab, "field 'mSwitchStab'", MySwitchButton.class);
    stabSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        target.onCheckedChanged(arg0, arg1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_gps, "field 'mSwitchGPS' and method 'onCheckedChanged'");
    target.mSwitchGPS = Utils.castView(view, R.id.switch_gps, "field 'mSwitchGPS'", MySwitchButton.class);
    gpsSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        target.onCheckedChanged(arg0, arg1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_audio, "field 'mSwitchMute' and method 'onCheckedChanged'");
    target.mSwitchMute = Utils.castView(view, R.id.switch_audio, "field 'mSwitchMute'", MySwitchButton.class);
    muteSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        target.onCheckedChanged(arg0, arg1);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_light, "field 'mSwitchLight' and method 'onCheckedChanged'");
    target.mSwitchLight = Utils.castView(view, R.id.switch_light, "field 'mSwitchLight'", MySwitchButton.class);
    lightSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
        target.onCheckedChanged(arg0, arg1);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
    backView = view;
    // Clicks pass through DebouncingOnClickListener, which ignores repeats that arrive too close
    // together, and then reach target.onClick with the clicked view, where the id picks the
    // branch.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.reset, "method 'onClick'");
    resetView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A null target means unbind has already run, so a second call throws instead of working on
    // cleared references.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mTextPhotoSize = null;
    target.mTextVideoSize = null;
    target.mTextIso = null;
    target.mTextWb = null;
    target.mTextExp = null;
    target.mSwitchStab = null;
    target.mSwitchGPS = null;
    target.mSwitchMute = null;
    target.mSwitchLight = null;

    ((CompoundButton) stabSwitchView).setOnCheckedChangeListener(null);
    stabSwitchView = null;
    ((CompoundButton) gpsSwitchView).setOnCheckedChangeListener(null);
    gpsSwitchView = null;
    ((CompoundButton) muteSwitchView).setOnCheckedChangeListener(null);
    muteSwitchView = null;
    ((CompoundButton) lightSwitchView).setOnCheckedChangeListener(null);
    lightSwitchView = null;
    backView.setOnClickListener(null);
    backView = null;
    resetView.setOnClickListener(null);
    resetView = null;

    // Marks the binding as cleared for the check at the top of unbind.
    this.target = null;
  }
}
