/*
 * Wires the stabilizer settings screen's views and listeners into a StabilizerSettingActivity, and
 * later removes that wiring. The constructor finds each view by id inside the source view and
 * stores most of them in the activity's fields. It attaches listeners that forward to the
 * activity's onClickTitleBar, onCheckedChanged or onClick. Every view that receives a listener is also
 * held in a private field here, so that unbind can detach exactly those listeners. The constructor
 * runs once, on the UI thread, before the activity uses its bound fields, and unbind may be called
 * only once after that.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.MySwitchButton;

public class StabilizerSettingActivity_ViewBinding<T extends StabilizerSettingActivity> implements Unbinder {
  /**
   * Activity whose fields are filled in. unbind sets this to null as its last step, and that null
   * is how a repeated unbind is detected.
   */
  protected T target;

  /**
   * Each private View field from here down holds a view that received a listener. It is kept only
   * so unbind can detach that listener, and none of these is exposed to the activity.
   */
  private View viewImageSave;

  /**
   * The three switch fields are typed View and cast to CompoundButton when the checked-change
   * listener is attached and removed. The views at switch_pitch, switch_pan and switch_roll must
   * therefore extend CompoundButton, or those casts throw ClassCastException.
   */
  private View viewSwitchPitch;

  private View viewSwitchPan;

  private View viewSwitchRoll;

  /**
   * The back row has no field in the activity, so this reference is the only handle unbind has on
   * its listener.
   */
  private View viewLinearBack;

  /**
   * The r_ rows from here on are clickable views, separate from the similarly named TextViews
   * bound into the activity. All of them, plus the reset button, share the activity's single
   * onClick(View), so the View passed in is the only thing that method receives to tell which one
   * was tapped.
   */
  private View viewDeadZonePitch;

  private View viewDeadZoneRoll;

  private View viewDeadZonePan;

  private View viewFollowSpeedPitch;

  private View viewFollowSpeedRoll;

  private View viewFollowSpeedPan;

  private View viewControlSpeedPitch;

  private View viewControlSpeedRoll;

  private View viewControlSpeedPan;

  private View viewSmoothPitch;

  private View viewSmoothRoll;

  private View viewSmoothPan;

  private View viewFinePitch;

  private View viewFineRoll;

  private View viewCameraExpand;

  private View viewIntensityExpand;

  private View viewButtonReset;

  /**
   * Must run on the UI thread, with source being a root that contains every id below.
   * Utils.findRequiredView and findRequiredViewAsType throw IllegalStateException, quoting the
   * description string, when an id is absent. A layout missing any of these views therefore fails
   * here rather than later with a null field.
   */
  @UiThread
  public StabilizerSettingActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // The save image carries two bindings, field mImageSave and method onClickTitleBar, so the
    // description names both and appears in the exception if the id is missing.
    view = Utils.findRequiredView(source, R.id.image_save, "field 'mImageSave' and method 'onClickTitleBar'");
    // castView throws IllegalStateException when the view found is not an ImageView.
    target.mImageSave = Utils.castView(view, R.id.image_save, "field 'mImageSave'", ImageView.class);
    viewImageSave = view;
    // ButterKnife's DebouncingOnClickListener ignores clicks that arrive before it re-enables
    // itself on the main thread, so a fast double tap reaches onClickTitleBar once. The same
    // debouncing applies to every click listener below.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // This onClickTitleBar takes the clicked View, so the activity's method must accept one.
        target.onClickTitleBar(v);
      }
    });
    // Display-only TextViews get no listener, so no binding field is kept for them and unbind only
    // nulls the activity fields.
    target.mDeadZonePitch = Utils.findRequiredViewAsType(source, R.id.dead_zone_pitch, "field 'mDeadZonePitch'", TextView.class);
    target.mDeadZoneRoll = Utils.findRequiredViewAsType(source, R.id.dead_zone_roll, "field 'mDeadZoneRoll'", TextView.class);
    target.mDeadZonePan = Utils.findRequiredViewAsType(source, R.id.dead_zone_pan, "field 'mDeadZonePan'", TextView.class);
    target.mFollowSpeedPitch = Utils.findRequiredViewAsType(source, R.id.follow_speed_pitch, "field 'mFollowSpeedPitch'", TextView.class);
    target.mFollowSpeedRoll = Utils.findRequiredViewAsType(source, R.id.follow_speed_roll, "field 'mFollowSpeedRoll'", TextView.class);
    target.mFollowSpeedPan = Utils.findRequiredViewAsType(source, R.id.follow_speed_pan, "field 'mFollowSpeedPan'", TextView.class);
    target.mControlSpeedPitch = Utils.findRequiredViewAsType(source, R.id.control_speed_pitch, "field 'mControlSpeedPitch'", TextView.class);
    target.mControlSpeedRoll = Utils.findRequiredViewAsType(source, R.id.control_speed_roll, "field 'mControlSpeedRoll'", TextView.class);
    target.mControlSpeedPan = Utils.findRequiredViewAsType(source, R.id.control_speed_pan, "field 'mControlSpeedPan'", TextView.class);
    target.mSmoothPitch = Utils.findRequiredViewAsType(source, R.id.smooth_pitch, "field 'mSmoothPitch'", TextView.class);
    target.mSmoothRoll = Utils.findRequiredViewAsType(source, R.id.smooth_roll, "field 'mSmoothRoll'", TextView.class);
    target.mSmoothPan = Utils.findRequiredViewAsType(source, R.id.smooth_pan, "field 'mSmoothPan'", TextView.class);
    target.mFinePitch = Utils.findRequiredViewAsType(source, R.id.fine_pitch, "field 'mFinePitch'", TextView.class);
    target.mFineRoll = Utils.findRequiredViewAsType(source, R.id.fine_roll, "field 'mFineRoll'", TextView.class);
    // Each switch is stored as a MySwitchButton and also wired to onCheckedChanged. All three
    // share that one method, which receives the CompoundButton to tell them apart. The
    // checked-change listener is not debounced, and CompoundButton fires it on any change of
    // state, including one made by setChecked from code.
    view = Utils.findRequiredView(source, R.id.switch_pitch, "field 'mSwitchPitch' and method 'onCheckedChanged'");
    target.mSwitchPitch = Utils.castView(view, R.id.switch_pitch, "field 'mSwitchPitch'", MySwitchButton.class);
    viewSwitchPitch = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_pan, "field 'mSwitchPan' and method 'onCheckedChanged'");
    target.mSwitchPan = Utils.castView(view, R.id.switch_pan, "field 'mSwitchPan'", MySwitchButton.class);
    viewSwitchPan = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_roll, "field 'mSwitchRoll' and method 'onCheckedChanged'");
    target.mSwitchRoll = Utils.castView(view, R.id.switch_roll, "field 'mSwitchRoll'", MySwitchButton.class);
    viewSwitchRoll = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        target.onCheckedChanged(buttonView, isChecked);
      }
    });
    target.mCameraManufacturer = Utils.findRequiredViewAsType(source, R.id.camera_manufacturer, "field 'mCameraManufacturer'", TextView.class);
    target.mIntensity = Utils.findRequiredViewAsType(source, R.id.intensity, "field 'mIntensity'", TextView.class);
    target.mViewDivider = Utils.findRequiredView(source, R.id.v_divider, "field 'mViewDivider'");
    // Method-only binding, so nothing is written into the activity for linear_back.
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClickTitleBar'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClickTitleBar(v);
      }
    });
    // Each r_ row and the reset button below follow one pattern: a required lookup, a reference
    // kept for unbind, and a debounced listener forwarding to onClick.
    view = Utils.findRequiredView(source, R.id.r_dead_zone_pitch, "method 'onClick'");
    viewDeadZonePitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_dead_zone_roll, "method 'onClick'");
    viewDeadZoneRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_dead_zone_pan, "method 'onClick'");
    viewDeadZonePan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_follow_speed_pitch, "method 'onClick'");
    viewFollowSpeedPitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_follow_speed_roll, "method 'onClick'");
    viewFollowSpeedRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_follow_speed_pan, "method 'onClick'");
    viewFollowSpeedPan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_control_speed_pitch, "method 'onClick'");
    viewControlSpeedPitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_control_speed_roll, "method 'onClick'");
    viewControlSpeedRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_control_speed_pan, "method 'onClick'");
    viewControlSpeedPan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_smooth_pitch, "method 'onClick'");
    viewSmoothPitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_smooth_roll, "method 'onClick'");
    viewSmoothRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_smooth_pan, "method 'onClick'");
    viewSmoothPan = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_fine_pitch, "method 'onClick'");
    viewFinePitch = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_fine_roll, "method 'onClick'");
    viewFineRoll = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_camera_expand, "method 'onClick'");
    viewCameraExpand = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.r_intensity_expand, "method 'onClick'");
    viewIntensityExpand = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // The lookups are independent of each other, so their order only decides which missing id is
    // reported first.
    view = Utils.findRequiredView(source, R.id.button_reset, "method 'onClick'");
    viewButtonReset = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageSave = null;
    target.mDeadZonePitch = null;
    target.mDeadZoneRoll = null;
    target.mDeadZonePan = null;
    target.mFollowSpeedPitch = null;
    target.mFollowSpeedRoll = null;
    target.mFollowSpeedPan = null;
    target.mControlSpeedPitch = null;
    target.mControlSpeedRoll = null;
    target.mControlSpeedPan = null;
    target.mSmoothPitch = null;
    target.mSmoothRoll = null;
    target.mSmoothPan = null;
    target.mFinePitch = null;
    target.mFineRoll = null;
    target.mSwitchPitch = null;
    target.mSwitchPan = null;
    target.mSwitchRoll = null;
    target.mCameraManufacturer = null;
    target.mIntensity = null;
    target.mViewDivider = null;

    // Listeners are detached before each reference is dropped, so the views stop forwarding events
    // to the activity after unbinding. The switches are cast back to CompoundButton because their
    // fields are typed View.
    viewImageSave.setOnClickListener(null);
    viewImageSave = null;
    ((CompoundButton) viewSwitchPitch).setOnCheckedChangeListener(null);
    viewSwitchPitch = null;
    ((CompoundButton) viewSwitchPan).setOnCheckedChangeListener(null);
    viewSwitchPan = null;
    ((CompoundButton) viewSwitchRoll).setOnCheckedChangeListener(null);
    viewSwitchRoll = null;
    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;
    viewDeadZonePitch.setOnClickListener(null);
    viewDeadZonePitch = null;
    viewDeadZoneRoll.setOnClickListener(null);
    viewDeadZoneRoll = null;
    viewDeadZonePan.setOnClickListener(null);
    viewDeadZonePan = null;
    viewFollowSpeedPitch.setOnClickListener(null);
    viewFollowSpeedPitch = null;
    viewFollowSpeedRoll.setOnClickListener(null);
    viewFollowSpeedRoll = null;
    viewFollowSpeedPan.setOnClickListener(null);
    viewFollowSpeedPan = null;
    viewControlSpeedPitch.setOnClickListener(null);
    viewControlSpeedPitch = null;
    viewControlSpeedRoll.setOnClickListener(null);
    viewControlSpeedRoll = null;
    viewControlSpeedPan.setOnClickListener(null);
    viewControlSpeedPan = null;
    viewSmoothPitch.setOnClickListener(null);
    viewSmoothPitch = null;
    viewSmoothRoll.setOnClickListener(null);
    viewSmoothRoll = null;
    viewSmoothPan.setOnClickListener(null);
    viewSmoothPan = null;
    viewFinePitch.setOnClickListener(null);
    viewFinePitch = null;
    viewFineRoll.setOnClickListener(null);
    viewFineRoll = null;
    viewCameraExpand.setOnClickListener(null);
    viewCameraExpand = null;
    viewIntensityExpand.setOnClickListener(null);
    viewIntensityExpand = null;
    viewButtonReset.setOnClickListener(null);
    viewButtonReset = null;

    // Cleared last, and this null is what the check at the top of unbind rejects on a second call.
    this.target = null;
  }
}
