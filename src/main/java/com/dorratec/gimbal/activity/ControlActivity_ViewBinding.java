/*
 * Wires a ControlActivity to its inflated layout. The constructor looks up each required view in
 * source and stores seven of them in the activity's fields: the power button, the power text, two
 * joysticks and three mode radio buttons. It attaches debounced click listeners that forward seven
 * views to the activity's single onClick(View), and keeps those clickable views in private fields
 * so unbind can detach them. Construction runs on the UI thread. unbind may run once: it nulls the
 * activity fields, removes the listeners and finally clears target.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.MyJoyStick;

public class ControlActivity_ViewBinding<T extends ControlActivity> implements Unbinder {
  /**
   * Set by the constructor and nulled at the end of unbind; a null value is how unbind detects a
   * repeated call.
   */
  protected T target;

  /**
   * Each of these views is kept only so unbind can remove its click listener; the back, restore
   * and backward views have no activity field at all.
   */
  private View viewButtonPower;

  private View viewRadioFollow;

  private View viewRadioLock;

  private View viewRadioFull;

  private View viewLinearBack;

  private View viewButtonRestore;

  private View viewButtonBackward;

  @UiThread
  public ControlActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws IllegalStateException, quoting this description, when the id is
    // absent from source, so a layout without button_power fails at bind time.
    view = Utils.findRequiredView(source, R.id.button_power, "field 'mButtonPower' and method 'onClick'");
    target.mButtonPower = Utils.castView(view, R.id.button_power, "field 'mButtonPower'", ImageButton.class);
    viewButtonPower = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        // Every listener passes the clicked view itself, so onClick has to tell the seven sources
        // apart by the view it receives.
        target.onClick(v);
      }
    });
    // These three views only fill fields; they get no listener and are not kept for unbind.
    target.mTextPower = Utils.findRequiredViewAsType(source, R.id.txt_power, "field 'mTextPower'", TextView.class);
    target.mJoystickPan = Utils.findRequiredViewAsType(source, R.id.joystick_pan, "field 'mJoystickPan'", MyJoyStick.class);
    target.mJoystick = Utils.findRequiredViewAsType(source, R.id.joystick, "field 'mJoystick'", MyJoyStick.class);
    view = Utils.findRequiredView(source, R.id.radio_follow, "field 'mRadioFollow' and method 'onClick'");
    target.mRadioFollow = Utils.castView(view, R.id.radio_follow, "field 'mRadioFollow'", RadioButton.class);
    viewRadioFollow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_lock, "field 'mRadioLock' and method 'onClick'");
    target.mRadioLock = Utils.castView(view, R.id.radio_lock, "field 'mRadioLock'", RadioButton.class);
    viewRadioLock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.radio_full, "field 'mRadioFull' and method 'onClick'");
    target.mRadioFull = Utils.castView(view, R.id.radio_full, "field 'mRadioFull'", RadioButton.class);
    viewRadioFull = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.linear_back, "method 'onClick'");
    viewLinearBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_restore, "method 'onClick'");
    viewButtonRestore = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_backward, "method 'onClick'");
    viewButtonBackward = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    T target = this.target;
    // A second unbind fails here instead of calling setOnClickListener on fields that were already
    // nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mButtonPower = null;
    target.mTextPower = null;
    target.mJoystickPan = null;
    target.mJoystick = null;
    target.mRadioFollow = null;
    target.mRadioLock = null;
    target.mRadioFull = null;

    // Each anonymous listener captures target, so removing the listeners stops the views from
    // keeping the activity reachable.
    viewButtonPower.setOnClickListener(null);
    viewButtonPower = null;
    viewRadioFollow.setOnClickListener(null);
    viewRadioFollow = null;
    viewRadioLock.setOnClickListener(null);
    viewRadioLock = null;
    viewRadioFull.setOnClickListener(null);
    viewRadioFull = null;
    viewLinearBack.setOnClickListener(null);
    viewLinearBack = null;
    viewButtonRestore.setOnClickListener(null);
    viewButtonRestore = null;
    viewButtonBackward.setOnClickListener(null);
    viewButtonBackward = null;

    // Cleared last, which makes the guard above fire on any later call.
    this.target = null;
  }
}
