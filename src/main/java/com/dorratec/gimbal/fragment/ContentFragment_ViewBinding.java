/*
 * Puts a ContentFragment's update dot into its field and sends clicks from six tile views to its
 * onClick(View), which tells the tiles apart by view id. Each tile is kept in a field so that
 * unbind can remove its listener. unbind also nulls the dot field and the target, and it throws if
 * called twice.
 */
package com.dorratec.gimbal.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dorratec.gimbal.R;

public class ContentFragment_ViewBinding<T extends ContentFragment> implements Unbinder {
  protected T target;

  /**
   * These six fields exist only so that unbind can reach the views and remove their listeners.
   */
  private View reControlButton;
  private View reCalibrationButton;
  private View reUpdateButton;
  private View reCameraButton;
  private View reSettingsButton;
  private View reMoreButton;

  @UiThread
  public ContentFragment_ViewBinding(final T target, View source) {
    this.target = target;

    // Throws if dot_update is missing or is not an ImageView. This happens before any tile gets a
    // listener, so a failed bind leaves no listeners set.
    target.mImageDotUpdate = Utils.findRequiredViewAsType(source, R.id.dot_update, "field 'mImageDotUpdate'", ImageView.class);
    View view;
    // Each findRequiredView throws if its tile id is missing from source, and the message names
    // the onClick method.
    reControlButton = view = Utils.findRequiredView(source, R.id.re_control, "method 'onClick'");
    // The clicked view is passed through unchanged so that onClick can switch on its id.
    // DebouncingOnClickListener ignores a second click that arrives before the first one has been
    // handled.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    reCalibrationButton = view = Utils.findRequiredView(source, R.id.re_calibration, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    reUpdateButton = view = Utils.findRequiredView(source, R.id.re_update, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    reCameraButton = view = Utils.findRequiredView(source, R.id.re_camera, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    reSettingsButton = view = Utils.findRequiredView(source, R.id.re_settings, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
    reMoreButton = view = Utils.findRequiredView(source, R.id.re_more, "method 'onClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    // Taking a local copy lets the null check guard every clear that follows.
    T target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    target.mImageDotUpdate = null;

    // Removing each listener drops the reference to target that it captured.
    reControlButton.setOnClickListener(null);
    reControlButton = null;
    reCalibrationButton.setOnClickListener(null);
    reCalibrationButton = null;
    reUpdateButton.setOnClickListener(null);
    reUpdateButton = null;
    reCameraButton.setOnClickListener(null);
    reCameraButton = null;
    reSettingsButton.setOnClickListener(null);
    reSettingsButton = null;
    reMoreButton.setOnClickListener(null);
    reMoreButton = null;

    // Nulling target makes any later unbind call throw.
    this.target = null;
  }
}
