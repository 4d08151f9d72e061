/*
 * Connects CameraActivity's view fields to views inside source. Views that are only displayed are
 * looked up with findRequiredViewAsType. Clickable views are found once, cast to their field type,
 * and given a debouncing listener that passes the clicked view to target.onClick, so that one
 * method tells the buttons apart by view. Each clickable view is also kept in a private field, so
 * unbind can remove its listener. unbind nulls the target's fields, removes the listeners and
 * drops the target, and a second call throws IllegalStateException.
 */
package com.dorratec.gimbal.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.aigestudio.wheelpicker.WheelPicker;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.view.FocusView;
import com.dorratec.gimbal.view.IconTextView;
import com.dorratec.gimbal.view.StateTextView;
import com.dorratec.gimbal.view.TrackView;

public class CameraActivity_ViewBinding<T extends CameraActivity> implements Unbinder {
  protected T target;

  /**
   * This and the following View fields hold the clickable views only so that unbind can remove
   * their listeners.
   */
  private View backView;

  private View menuView;

  private View trackView;

  private View turnView;

  private View flashView;

  private View hdrView;

  private View albumView;

  private View takeView;

  private View playView;

  private View shotView;

  @UiThread
  public CameraActivity_ViewBinding(final T target, View source) {
    this.target = target;

    View view;
    // Every lookup here is required, so a missing id or a view of the wrong type fails in the
    // constructor instead of leaving a null field.
    target.mCameraFrame = Utils.findRequiredViewAsType(source, R.id.frame_camera, "field 'mCameraFrame'", FrameLayout.class);
    target.mFocusView = Utils.findRequiredViewAsType(source, R.id.focus_view, "field 'mFocusView'", FocusView.class);
    target.mTrackView = Utils.findRequiredViewAsType(source, R.id.track_view, "field 'mTrackView'", TrackView.class);
    target.mWheelPicker = Utils.findRequiredViewAsType(source, R.id.wheel_picker, "field 'mWheelPicker'", WheelPicker.class);
    // The view is found once and used three ways: cast into the target field, kept in backView,
    // and given the click listener. The description string names both the field and the method for
    // error messages.
    view = Utils.findRequiredView(source, R.id.camera_back, "field 'mCameraBack' and method 'onClick'");
    target.mCameraBack = Utils.castView(view, R.id.camera_back, "field 'mCameraBack'", IconTextView.class);
    backView = view;
    // The debouncing listener drops clicks that arrive right after one already handled, and it
    // forwards the view v so onClick can switch on its id.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.menu, "field 'mIconMenu' and method 'onClick'");
    target.mIconMenu = Utils.castView(view, R.id.menu, "field 'mIconMenu'", IconTextView.class);
    menuView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.track, "field 'mIconTrack' and method 'onClick'");
    target.mIconTrack = Utils.castView(view, R.id.track, "field 'mIconTrack'", IconTextView.class);
    trackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.turn, "field 'mIconTurn' and method 'onClick'");
    target.mIconTurn = Utils.castView(view, R.id.turn, "field 'mIconTurn'", IconTextView.class);
    turnView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.flash, "field 'mIconFlash' and method 'onClick'");
    target.mIconFlash = Utils.castView(view, R.id.flash, "field 'mIconFlash'", IconTextView.class);
    flashView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.hdr, "field 'mIconHdr' and method 'onClick'");
    target.mIconHdr = Utils.castView(view, R.id.hdr, "field 'mIconHdr'", IconTextView.class);
    hdrView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.album, "field 'mImageAlbum' and method 'onClick'");
    target.mImageAlbum = Utils.castView(view, R.id.album, "field 'mImageAlbum'", ImageView.class);
    albumView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.button_take, "field 'mButtonTake' and method 'onClick'");
    target.mButtonTake = Utils.castView(view, R.id.button_take, "field 'mButtonTake'", Button.class);
    takeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // mRecTime gets no listener, because it is only displayed.
    target.mRecTime = Utils.findRequiredViewAsType(source, R.id.rec_time, "field 'mRecTime'", TextView.class);
    view = Utils.findRequiredView(source, R.id.play, "field 'mIconPlay' and method 'onClick'");
    target.mIconPlay = Utils.castView(view, R.id.play, "field 'mIconPlay'", IconTextView.class);
    playView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    view = Utils.findRequiredView(source, R.id.shot, "field 'mIconShot' and method 'onClick'");
    target.mIconShot = Utils.castView(view, R.id.shot, "field 'mIconShot'", IconTextView.class);
    shotView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onClick(v);
      }
    });
    // mTextState is bound last and, like mRecTime, has no listener.
    target.mTextState = Utils.findRequiredViewAsType(source, R.id.state, "field 'mTextState'", StateTextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    T target = this.target;
    // A null target means the bindings were already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");

    // Nulling the activity's fields lets it hold no references to views after unbind.
    target.mCameraFrame = null;
    target.mFocusView = null;
    target.mTrackView = null;
    target.mWheelPicker = null;
    target.mCameraBack = null;
    target.mIconMenu = null;
    target.mIconTrack = null;
    target.mIconTurn = null;
    target.mIconFlash = null;
    target.mIconHdr = null;
    target.mImageAlbum = null;
    target.mButtonTake = null;
    target.mRecTime = null;
    target.mIconPlay = null;
    target.mIconShot = null;
    target.mTextState = null;

    // Listeners are removed through the private references, because the target's fields were
    // nulled just above.
    backView.setOnClickListener(null);
    backView = null;
    menuView.setOnClickListener(null);
    menuView = null;
    trackView.setOnClickListener(null);
    trackView = null;
    turnView.setOnClickListener(null);
    turnView = null;
    flashView.setOnClickListener(null);
    flashView = null;
    hdrView.setOnClickListener(null);
    hdrView = null;
    albumView.setOnClickListener(null);
    albumView = null;
    takeView.setOnClickListener(null);
    takeView = null;
    playView.setOnClickListener(null);
    playView = null;
    shotView.setOnClickListener(null);
    shotView = null;

    // Clearing the target makes any later unbind call throw.
    this.target = null;
  }
}
