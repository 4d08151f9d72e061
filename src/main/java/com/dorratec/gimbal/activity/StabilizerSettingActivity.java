/*
 * Shows a gimbal's stabilizer parameters as read over Bluetooth LE, lets the user change each one
 * through a bottom picker popup, and queues write commands to the device. On resume,
 * ParamQueryTask queues a read for every parameter. Replies reach DataReceiver, which runs
 * updateFromBle on the UI thread to fill the text views and reverse switches. Tapping a row runs
 * onClick, which builds the picker's columns and start indices from the shown text; the picker
 * posts its choice to SettingHandler, and applyEditedValue then uses lastClickedId to convert and
 * send it. settingsChanged links the edit paths to the save icon and to the save prompt in
 * exitWithSaveCheck, and one alertDialog slot is shared by the disconnect, save and reset dialogs.
 */
package com.dorratec.gimbal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.listener.ByteListener;
import com.dorratec.gimbal.listener.MessageListener;
import com.dorratec.gimbal.util.ActivityLauncher;
import com.dorratec.gimbal.util.BleConstants;
import com.dorratec.gimbal.popup.SelectPopup;
import com.dorratec.gimbal.view.MySwitchButton;
import ui.statusbar.StatusBarHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Views bound by ButterKnife in onCreate; the text views start empty, and onClick opens no picker
 * for a row whose text is still empty, so rows are only editable once the device has replied.
 */
public class StabilizerSettingActivity extends AppCompatActivity {
  @BindView(R.id.fine_pitch) TextView mFinePitch;
  @BindView(R.id.fine_roll) TextView mFineRoll;
  @BindView(R.id.intensity) TextView mIntensity;
  @BindView(R.id.dead_zone_pitch) TextView mDeadZonePitch;
  @BindView(R.id.dead_zone_roll) TextView mDeadZoneRoll;
  @BindView(R.id.dead_zone_pan) TextView mDeadZonePan;
  @BindView(R.id.follow_speed_pitch) TextView mFollowSpeedPitch;
  @BindView(R.id.follow_speed_roll) TextView mFollowSpeedRoll;
  @BindView(R.id.follow_speed_pan) TextView mFollowSpeedPan;
  @BindView(R.id.smooth_pitch) TextView mSmoothPitch;
  @BindView(R.id.smooth_roll) TextView mSmoothRoll;
  @BindView(R.id.smooth_pan) TextView mSmoothPan;
  @BindView(R.id.control_speed_pitch) TextView mControlSpeedPitch;
  @BindView(R.id.control_speed_roll) TextView mControlSpeedRoll;
  @BindView(R.id.control_speed_pan) TextView mControlSpeedPan;
  @BindView(R.id.camera_manufacturer) TextView mCameraManufacturer;
  @BindView(R.id.image_save) ImageView mImageSave;
  @BindView(R.id.switch_roll) MySwitchButton mSwitchRoll;
  @BindView(R.id.switch_pitch) MySwitchButton mSwitchPitch;
  @BindView(R.id.switch_pan) MySwitchButton mSwitchPan;
  @BindView(R.id.v_divider) View mViewDivider;

  /**
   * Receives the picker's SELECT_VALUE result and the delayed MSG_EXIT request, so both are
   * handled on the main thread through handleMessage.
   */
  private SettingHandler handler = new SettingHandler(this);

  /**
   * The one dialog slot shared by the disconnect, save-prompt and reset-progress dialogs; while it
   * is non-null exitWithSaveCheck does nothing, and each dialog path sets it back to null when it
   * closes.
   */
  private SweetAlertDialog alertDialog = null;

  /**
   * Set by every path that queues a write and cleared only when the save command is sent; it
   * decides whether the save icon is shown and whether leaving asks first.
   */
  private boolean settingsChanged = false;
  /**
   * Time of the row tap that opened the current picker; applyEditedValue compares against it, and
   * pickers only open from onClick, which sets it first.
   */
  private Long lastClickTime;
  /**
   * View id of the tapped row; applyEditedValue switches on it because the picker result carries
   * only the chosen string.
   */
  private int lastClickedId;
  /**
   * Reverse bitmask as last known: bit 0 is pitch, bit 1 roll, bit 2 pan. Both the device reply in
   * updateFromBle and the switch handler write it.
   */
  private int reverseFlags;
  /**
   * A second inflation of the layout, separate from the content view, used only as the anchor view
   * passed to SelectPopup.showAtLocation.
   */
  private View rootView;

  /**
   * Static and holding the activity through a WeakReference, so messages still queued, such as the
   * delayed exit, do not keep a finished activity reachable.
   */
  private static class SettingHandler extends Handler {
    WeakReference<StabilizerSettingActivity> activityRef;

    SettingHandler(StabilizerSettingActivity activity) {
      this.activityRef = new WeakReference<>(activity);
    }

    @Override public void handleMessage(Message msg) {
      StabilizerSettingActivity activity = activityRef.get();
      // msg.what carries a MessageType ordinal, so indexing values() turns it back into the enum
      // the switch needs.
      BleConstants.MessageType code = BleConstants.MessageType.values()[msg.what];

      // A result or exit that arrives after finish() has begun is dropped rather than applied to a
      // closing screen.
      if (activity.isFinishing()) {
        return;
      }

      switch (code) {
        case SELECT_VALUE:
          // Cleared before the value is applied, because onClick refuses to open a new picker
          // while this field is non-null.
          activity.valuePicker = null;
          // msg.obj is the string the user picked, in the same text form the row shows.
          activity.applyEditedValue((String) msg.obj);
          break;
        case MSG_EXIT:
          activity.finish();
          break;
        default:
          break;
      }
    }
  }

  /**
   * The back link takes the same save check as the hardware back key; the save icon queues the
   * save command and clears the unsaved state at once, without waiting for a reply.
   */
  @OnClick({ R.id.linear_back, R.id.image_save }) public void onClickTitleBar(View view) {
    switch (view.getId()) {
      case R.id.linear_back:
        exitWithSaveCheck();
        break;
      case R.id.image_save:
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 49157, 41297);
        settingsChanged = false;
        mImageSave.setVisibility(View.GONE);
        break;
    }
  }

  /**
   * Consumes the back key so leaving always goes through exitWithSaveCheck instead of the default
   * finish.
   */
  @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      // Back key pressed
      exitWithSaveCheck();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  /**
   * If another dialog already fills the slot, such as the reset progress, it is turned into the
   * error dialog instead of stacking a second one; otherwise a new one is created and shown.
   */
  private void showDisconnectDialog() {
    if (alertDialog == null) {
      alertDialog = new SweetAlertDialog(this, SweetAlertDialog.ERROR_TYPE);
      alertDialog.setTitleText(getString(R.string.ble_disconnected));
      alertDialog.setContentText(getString(R.string.ble_dis_content));
      alertDialog.show();
    } else {
      alertDialog.changeAlertType(SweetAlertDialog.ERROR_TYPE);
      alertDialog.setTitleText(getString(R.string.ble_disconnected));
      alertDialog.setContentText(getString(R.string.ble_dis_content));
    }

    // Buttons and listeners are set after the if/else so both the new and the reused dialog get
    // them.
    alertDialog.setConfirmText(getString(R.string.ble_dis_yes));
    alertDialog.setCancelText(getString(R.string.ble_dis_no));
    // Confirm closes the dialog, empties the slot, then opens ConnectActivity; the activity itself
    // is not finished here.
    alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
      @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
        if (alertDialog != null) {
          alertDialog.cancel();
          alertDialog = null;
        }

        ActivityLauncher.launch(StabilizerSettingActivity.this, new Intent(StabilizerSettingActivity.this, ConnectActivity.class));
      }
    });

    // Cancel only closes the dialog and empties the slot, leaving the user on this screen while
    // disconnected.
    alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
      @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
        if (alertDialog != null) {
          alertDialog.cancel();
          alertDialog = null;
        }
      }
    });
  }

  /**
   * Any dialog already open blocks leaving, so repeated back presses cannot stack prompts.
   */
  private void exitWithSaveCheck() {
    if (alertDialog != null) return;
    if (settingsChanged) {
      // With unsaved changes, a warning asks whether to save; both buttons end in the same delayed
      // MSG_EXIT and differ only in whether the save command is queued first.
      alertDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
      alertDialog.setTitleText(getString(R.string.setting_save));
      alertDialog.setContentText(getString(R.string.setting_save_question));
      alertDialog.setConfirmText(getString(R.string.ble_dis_yes));
      alertDialog.setCancelText(getString(R.string.ble_dis_no));
      alertDialog.setCancelable(true);
      // Dismissed with the back key, the prompt is dropped, so the next back press asks again.
      alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          alertDialog = null;
        }
      });
      // The click listeners below are set after show(); the dialog reads them only when a button
      // is pressed.
      alertDialog.show();

      alertDialog.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
        @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
          alertDialog.cancel();

          // "No" leaves without saving: the exit is posted 300 ms later through the handler rather
          // than by calling finish() inline.
          handler.sendEmptyMessageDelayed(BleConstants.MessageType.MSG_EXIT.ordinal(), 300);
        }
      });

      alertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
        @Override public void onClick(SweetAlertDialog sweetAlertDialog) {
          // "Yes" queues the same save command as the save icon before the delayed exit.
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 49157, 41297);

          alertDialog.cancel();

          handler.sendEmptyMessageDelayed(BleConstants.MessageType.MSG_EXIT.ordinal(), 300);
        }
      });
    } else {
      // Nothing unsaved, so the exit is posted at once with no delay.
      handler.sendEmptyMessage(BleConstants.MessageType.MSG_EXIT.ordinal());
    }
  }

  /**
   * The new mask is built on a copy so it can be compared with the stored one. Because
   * updateFromBle stores the device mask before calling setChecked, switch changes it makes give
   * an equal mask and send nothing back.
   */
  @OnCheckedChanged({ R.id.switch_pitch, R.id.switch_roll, R.id.switch_pan })
  public void onCheckedChanged(CompoundButton button, boolean isChecked) {
    int flags = reverseFlags;

    switch (button.getId()) {
      case R.id.switch_pitch:
        if (isChecked) {
          // Setting a bit turns on reverse for that axis; for example flags 4 with pitch checked
          // become 5.
          flags |= 1;
        } else {
          // The AND masks clear one bit and keep the other two of the low three; for example 5
          // with pan unchecked gives 5 & 0xb = 1.
          flags &= 0xe;
        }
        break;
      case R.id.switch_roll:
        if (isChecked) {
          flags |= 2;
        } else {
          flags &= 0xd;
        }
        break;
      case R.id.switch_pan:
        if (isChecked) {
          flags |= 4;
        } else {
          flags &= 0xb;
        }
        break;
      default:
        break;
    }

    // Only a real change made while connected is stored and written; while disconnected the switch
    // moves but reverseFlags and the device keep the old value.
    if (flags != reverseFlags && BluetoothLeService.getInstance().isConnected()) {
      reverseFlags = flags;
      settingsChanged = true;
      BluetoothLeService.getInstance().enqueueCommand(1, 32871, reverseFlags);
      mImageSave.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Opens a picker for the tapped row. Each case reads the row's shown text, builds one to three
   * column lists and turns the text into start indices for those columns, then shows a SelectPopup
   * at the bottom; the choice comes back later through SettingHandler.
   */
  @OnClick({
      R.id.r_camera_expand, R.id.r_fine_pitch, R.id.r_fine_roll, R.id.button_reset, R.id.r_intensity_expand, R.id.r_dead_zone_pitch,
      R.id.r_dead_zone_roll, R.id.r_dead_zone_pan, R.id.r_follow_speed_pitch, R.id.r_follow_speed_roll, R.id.r_follow_speed_pan,
      R.id.r_smooth_pitch, R.id.r_smooth_roll, R.id.r_smooth_pan, R.id.r_control_speed_pitch, R.id.r_control_speed_roll,
      R.id.r_control_speed_pan
  }) public void onClick(View view) {
    // Only one picker at a time: while one is open, taps on other rows are ignored.
    if (valuePicker != null) {
      return;
    }

    // Recorded before the switch so applyEditedValue knows which row the result belongs to and how
    // long ago it was opened.
    lastClickedId = view.getId();
    lastClickTime = System.currentTimeMillis();
    ArrayList<String> firstItems;
    ArrayList<String> secondItems;
    ArrayList<String> thirdItems;
    String value;
    String[] array;
    int[] initValue;

    switch (view.getId()) {
      // Camera row: a single column from the string array; the start index is the entry equal to
      // the shown text, or 0 if none matches.
      case R.id.r_camera_expand:
        value = mCameraManufacturer.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        initValue = new int[1];
        initValue[0] = 0;
        array = getResources().getStringArray(R.array.setting_camera_array);
        for (int i = 0; i < array.length; ++i) {
          firstItems.add(array[i]);
          if (value.equals(array[i])) {
            initValue[0] = i;
          }
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_expand_support), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Fine pitch is shown as hundredths such as "-0.25" and picked in three columns: a signed
      // whole part and two decimal digits.
      case R.id.r_fine_pitch:
        value = mFinePitch.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        thirdItems = new ArrayList<>();
        // The sign column holds "-4".."-1", "-0", "0".."4" (ten items), so values between -1 and 0
        // get their own "-0" entry.
        for (int i = -4; i <= 4; i++) {
          firstItems.add("" + i);
          if (i == -1) {
            firstItems.add("-0");
          }
        }
        for (int i = 0; i <= 9; i++) {
          secondItems.add("" + i);
        }
        for (int i = 0; i <= 9; i++) {
          thirdItems.add("" + i);
        }

        initValue = new int[3];
        // The text always has a dot here because updateFromBle writes these rows with
        // formatHundredths, which always adds two decimals.
        initValue[0] = Integer.parseInt(value.split("\\.")[0]);
        if (initValue[0] < -4 || initValue[0] > 4) {
          initValue[0] = 0;
        }
        if (initValue[1] < 0 || initValue[1] > 9) {
          initValue[1] = 0;
        }
        if (initValue[2] < 0 || initValue[1] > 9) {
          initValue[2] = 0;
        }

        // Maps the whole part to its list index: 2 becomes 7, and "-1.50" gives -1 and index 3.
        // "-0.25" has whole part 0 but a negative float, so it takes index 4, the "-0" entry;
        // "0.25" takes index 5.
        if (initValue[0] > 0) {
          initValue[0] += 5;
        } else if (initValue[0] == 0 && Float.parseFloat(value) >= 0) {
          initValue[0] += 5;
        } else {
          initValue[0] += 4;
        }

        // The two decimals are split into separate digit columns. For example, ".25" becomes
        // initValue[1]=2 and initValue[2]=5.
        initValue[1] = (Integer.parseInt(value.split("\\.")[1])) / 10;
        initValue[2] = (Integer.parseInt(value.split("\\.")[1])) % 10;

        valuePicker = new SelectPopup(this, handler, "", initValue, firstItems, secondItems, thirdItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same three-column layout and index mapping as fine pitch.
      case R.id.r_fine_roll:
        value = mFineRoll.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        thirdItems = new ArrayList<>();
        for (int i = -4; i <= 4; i++) {
          firstItems.add("" + i);
          if (i == -1) {
            firstItems.add("-0");
          }
        }
        for (int i = 0; i <= 9; i++) {
          secondItems.add("" + i);
        }
        for (int i = 0; i <= 9; i++) {
          thirdItems.add("" + i);
        }

        initValue = new int[3];
        initValue[0] = Integer.parseInt(value.split("\\.")[0]);
        if (initValue[0] < -4 || initValue[0] > 4) {
          initValue[0] = 0;
        }
        if (initValue[1] < 0 || initValue[1] > 9) {
          initValue[1] = 0;
        }
        if (initValue[2] < 0 || initValue[1] > 9) {
          initValue[2] = 0;
        }

        if (initValue[0] > 0) {
          initValue[0] += 5;
        } else if (initValue[0] == 0 && Float.parseFloat(value) >= 0) {
          initValue[0] += 5;
        } else {
          initValue[0] += 4;
        }

        initValue[1] = (Integer.parseInt(value.split("\\.")[1])) / 10;
        initValue[2] = (Integer.parseInt(value.split("\\.")[1])) % 10;

        valuePicker = new SelectPopup(this, handler, "", initValue, firstItems, secondItems, thirdItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Intensity row: one column from the string array, start index found by matching the shown
      // text, else 0.
      case R.id.r_intensity_expand:
        value = mIntensity.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        initValue = new int[1];
        initValue[0] = 0;
        array = getResources().getStringArray(R.array.setting_intensity_array);
        for (int i = 0; i < array.length; ++i) {
          firstItems.add(array[i]);
          if (value.equals(array[i])) {
            initValue[0] = i;
          }
        }

        valuePicker = new SelectPopup(this, handler, "", initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Dead zone is shown with one decimal such as "2.5" and picked as a whole part 0..30 plus
      // one decimal digit; both indices equal the digits because both lists start at 0.
      case R.id.r_dead_zone_pitch:
        value = mDeadZonePitch.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
          firstItems.add("" + i);
        }
        for (int i = 0; i <= 9; i++) {
          secondItems.add("" + i);
        }

        initValue = new int[2];
        // Splitting "2.5" gives indices 2 and 5; a value outside a column's range falls back to
        // index 0.
        initValue[0] = Integer.parseInt(value.split("\\.")[0]);
        initValue[1] = Integer.parseInt(value.split("\\.")[1]);
        if (initValue[0] < 0 || initValue[0] > 30) {
          initValue[0] = 0;
        }
        if (initValue[1] < 0 || initValue[1] > 9) {
          initValue[1] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_dead_zone), initValue, firstItems, secondItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same two-column dead-zone picker as for pitch.
      case R.id.r_dead_zone_roll:
        value = mDeadZoneRoll.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
          firstItems.add("" + i);
        }
        for (int i = 0; i <= 9; i++) {
          secondItems.add("" + i);
        }

        initValue = new int[2];
        initValue[0] = Integer.parseInt(value.split("\\.")[0]);
        initValue[1] = Integer.parseInt(value.split("\\.")[1]);
        if (initValue[0] < 0 || initValue[0] > 30) {
          initValue[0] = 0;
        }
        if (initValue[1] < 0 || initValue[1] > 9) {
          initValue[1] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_dead_zone), initValue, firstItems, secondItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same two-column dead-zone picker as for pitch.
      case R.id.r_dead_zone_pan:
        value = mDeadZonePan.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        secondItems = new ArrayList<>();
        for (int i = 0; i <= 30; i++) {
          firstItems.add("" + i);
        }
        for (int i = 0; i <= 9; i++) {
          secondItems.add("" + i);
        }

        initValue = new int[2];
        initValue[0] = Integer.parseInt(value.split("\\.")[0]);
        initValue[1] = Integer.parseInt(value.split("\\.")[1]);
        if (initValue[0] < 0 || initValue[0] > 30) {
          initValue[0] = 0;
        }
        if (initValue[1] < 0 || initValue[1] > 9) {
          initValue[1] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_dead_zone), initValue, firstItems, secondItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      case R.id.r_follow_speed_pitch:
        value = mFollowSpeedPitch.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        // Follow speed is picked from 0..120. The index equals the value because the firstItems starts
        // at 0.
        firstItems = new ArrayList<>();
        for (int i = 0; i <= 120; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value);
        if (initValue[0] < 0 || initValue[0] > 120) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_follow_speed), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same 0..120 follow-speed picker as for pitch.
      case R.id.r_follow_speed_roll:
        value = mFollowSpeedRoll.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 0; i <= 120; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value);
        if (initValue[0] < 0 || initValue[0] > 120) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_follow_speed), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same 0..120 follow-speed picker as for pitch.
      case R.id.r_follow_speed_pan:
        value = mFollowSpeedPan.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 0; i <= 120; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value);
        if (initValue[0] < 0 || initValue[0] > 120) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_follow_speed), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Control speed uses one column 0..100, where the index equals the value; anything outside
      // starts at 0.
      case R.id.r_control_speed_pitch:
        value = mControlSpeedPitch.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 0; i <= 100; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value);
        if (initValue[0] < 0 || initValue[0] > 100) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_control_speed), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same 0..100 control-speed picker as for pitch.
      case R.id.r_control_speed_roll:
        value = mControlSpeedRoll.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 0; i <= 100; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value);
        if (initValue[0] < 0 || initValue[0] > 100) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_control_speed), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same 0..100 control-speed picker as for pitch.
      case R.id.r_control_speed_pan:
        value = mControlSpeedPan.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 0; i <= 100; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value);
        if (initValue[0] < 0 || initValue[0] > 100) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_control_speed), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Smooth is picked from 50..200, so the index is the value minus 50: 100 gives index 50, and
      // an out-of-range value starts at index 0, which shows 50.
      case R.id.r_smooth_pitch:
        value = mSmoothPitch.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 50; i <= 200; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value) - 50;
        if (initValue[0] < 0 || initValue[0] > 150) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_smooth), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same 50..200 smooth picker as for pitch.
      case R.id.r_smooth_roll:
        value = mSmoothRoll.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 50; i <= 200; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value) - 50;
        if (initValue[0] < 0 || initValue[0] > 150) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_smooth), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Same 50..200 smooth picker as for pitch.
      case R.id.r_smooth_pan:
        value = mSmoothPan.getText().toString();
        if (value.isEmpty()) {
          return;
        }
        firstItems = new ArrayList<>();
        for (int i = 50; i <= 200; i++) {
          firstItems.add("" + i);
        }

        initValue = new int[1];
        initValue[0] = Integer.parseInt(value) - 50;
        if (initValue[0] < 0 || initValue[0] > 150) {
          initValue[0] = 0;
        }

        valuePicker = new SelectPopup(this, handler, getString(R.string.info_smooth), initValue, firstItems);
        valuePicker.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
        break;
      // Reset opens no picker; it writes the defaults at once.
      case R.id.button_reset:
        resetDefaults();
        break;
    }
  }

  // Hundredths as "1.25"; the sign is written apart, so -25 is shown as "-0.25".
  private static String formatHundredths(int value) {
    // %02d keeps the leading zero of the fraction, so 505 gives "5.05" and -7 gives "-0.07".
    return String.format(Locale.getDefault(), "%s%d.%02d", value < 0 ? "-" : "", Math.abs(value) / 100, Math.abs(value) % 100);
  }

  /**
   * Applies one device reply to the screen. Frames must be at least five bytes, and the id picks
   * which view the value goes to; ids not listed here are ignored.
   */
  private void updateFromBle(byte[] data) {
    // Command id in bytes 1-2, value in bytes 3-4
    int command = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
    // The cast to short makes the value signed 16-bit, so bytes 0xFF 0x9C give -100, which fine
    // pitch shows as "-1.00".
    short value = (short) (((data[3] & 0xFF) << 8) | (data[4] & 0xFF));

    switch (command) {
      case 293:
        // The device sends hundredths. 125 is shown as "1.25".
        mFinePitch.setText(formatHundredths(value));
        break;
      case 294:
        mFineRoll.setText(formatHundredths(value));
        break;
      case 359:
        // Stored before the switches are set so the onCheckedChanged calls this triggers see no
        // change and send nothing back.
        reverseFlags = value;
        Log.e("SettingActivity", "0x100 | CMD_JOYSTICK");
        if ((value & 1) == 1) {
          mSwitchPitch.setChecked(true);
          Log.e("SettingActivity", "Pitch Reverse=true");
        } else {
          mSwitchPitch.setChecked(false);
          Log.e("SettingActivity", "Pitch Reverse=false");
        }

        if ((value & 4) == 4) {
          mSwitchPan.setChecked(true);
          Log.e("SettingActivity", "Pan Reverse=true");
        } else {
          mSwitchPan.setChecked(false);
          Log.e("SettingActivity", "Pan Reverse=false");
        }

        if ((value & 2) == 2) {
          mSwitchRoll.setChecked(true);
          Log.e("SettingActivity", "Roll Reverse=true");
        } else {
          mSwitchRoll.setChecked(false);
          Log.e("SettingActivity", "Roll Reverse=false");
        }

        break;
      case 347:
        // Dead zone arrives in hundredths and is shown with one decimal that is cut off, not
        // rounded: 250 and 255 both show "2.5".
        mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.%d", value / 100, (value % 100) / 10));
        break;
      case 348:
        mDeadZoneRoll.setText(String.format(Locale.getDefault(), "%d.%d", value / 100, (value % 100) / 10));
        break;
      case 349:
        mDeadZonePan.setText(String.format(Locale.getDefault(), "%d.%d", value / 100, (value % 100) / 10));
        break;
      case 350:
        // Follow speed arrives in hundredths and is shown as a whole number: 8000 shows "80", 8050
        // also shows "80".
        mFollowSpeedPitch.setText(String.format(Locale.getDefault(), "%d", value / 100));
        break;
      case 351:
        mFollowSpeedRoll.setText(String.format(Locale.getDefault(), "%d", value / 100));
        break;
      case 352:
        mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", value / 100));
        break;
      case 353:
        // Smooth values are shown as sent, with no scaling.
        mSmoothPitch.setText(String.format(Locale.getDefault(), "%d", value));
        break;
      case 354:
        mSmoothRoll.setText(String.format(Locale.getDefault(), "%d", value));
        break;
      case 355:
        mSmoothPan.setText(String.format(Locale.getDefault(), "%d", value));
        break;
      case 356:
        // Control speed is scaled like follow speed: 2500 shows "25".
        mControlSpeedPitch.setText(String.format(Locale.getDefault(), "%d", value / 100));
        break;
      case 357:
        mControlSpeedRoll.setText(String.format(Locale.getDefault(), "%d", value / 100));
        break;
      case 358:
        mControlSpeedPan.setText(String.format(Locale.getDefault(), "%d", value / 100));
        break;
      case 360:
        String[] cameraValue = getResources().getStringArray(R.array.setting_camera_array);
        // The device codes 0, 2 and 3 map to array entries 0, 1 and 2, the reverse of the writes
        // in applyEditedValue; any other code leaves the text unchanged.
        if (value == 0) {
          mCameraManufacturer.setText(cameraValue[0]);
        } else if (value == 2) {
          mCameraManufacturer.setText(cameraValue[1]);
        } else if (value == 3) {
          mCameraManufacturer.setText(cameraValue[2]);
        }
        break;
      case 361:
        String[] intensityValue = getResources().getStringArray(R.array.setting_intensity_array);
        // Intensity codes 0..2 map straight to array entries; other codes leave the text as it
        // was.
        if (value == 0) {
          mIntensity.setText(intensityValue[0]);
        } else if (value == 1) {
          mIntensity.setText(intensityValue[1]);
        } else if (value == 2) {
          mIntensity.setText(intensityValue[2]);
        }
        break;
    }
  }

  /**
   * Receives raw reply frames from the BLE service and passes the same array to updateFromBle on
   * the UI thread, since that method changes views.
   */
  private class DataReceiver implements ByteListener {
    @Override public void onBytes(final byte[] data) {
      runOnUiThread(new Runnable() {
        @Override public void run() {
          updateFromBle(data);
        }
      });
    }
  }

  /**
   * Non-null while a picker is open; set in onClick and cleared in SettingHandler when the choice
   * arrives.
   */
  private SelectPopup valuePicker;

  /**
   * Applies a picker choice to the row in lastClickedId. Each case skips a value equal to the
   * shown text, converts it to device units, returns without marking anything if it is out of
   * range, and otherwise shows it in orange, queues the write and marks settings changed.
   */
  private void applyEditedValue(String value) {
    // A result that arrives less than one second after the row was tapped is dropped.
    if (System.currentTimeMillis() - lastClickTime < 1000) {
      return;
    }
    int val;

    switch (lastClickedId) {
      case R.id.r_dead_zone_pitch:
        if (value.equals(mDeadZonePitch.getText())) {
          break;
        }

        // Rounding after multiplying by 100 keeps float error from losing a unit: "2.3" becomes
        // 230, where truncating could give 229. The range 0..3000 matches the 0..30 picker column.
        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 3000) {
          return;
        }

        settingsChanged = true;
        mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.%d", val / 100, (val % 100) / 10));
        mDeadZonePitch.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32859, val);
        break;
      case R.id.r_dead_zone_roll:
        if (value.equals(mDeadZoneRoll.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 3000) {
          return;
        }

        settingsChanged = true;
        mDeadZoneRoll.setText(String.format(Locale.getDefault(), "%d.%d", val / 100, (val % 100) / 10));
        mDeadZoneRoll.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32860, val);
        break;
      case R.id.r_dead_zone_pan:
        if (value.equals(mDeadZonePan.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 3000) {
          return;
        }

        settingsChanged = true;
        mDeadZonePan.setText(String.format(Locale.getDefault(), "%d.%d", val / 100, (val % 100) / 10));
        mDeadZonePan.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32861, val);
        break;
      case R.id.r_follow_speed_pitch:
        if (value.equals(mFollowSpeedPitch.getText())) {
          break;
        }

        // Follow speed is sent in hundredths: "80" becomes 8000; the limit 12000 matches the
        // 0..120 picker.
        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 12000) {
          return;
        }

        settingsChanged = true;
        mFollowSpeedPitch.setText(String.format(Locale.getDefault(), "%d", (val) / 100));
        mFollowSpeedPitch.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32862, val);
        break;
      case R.id.r_follow_speed_roll:
        if (value.equals(mFollowSpeedRoll.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 12000) {
          return;
        }

        settingsChanged = true;
        mFollowSpeedRoll.setText(String.format(Locale.getDefault(), "%d", (val) / 100));
        mFollowSpeedRoll.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32863, val);
        break;
      case R.id.r_follow_speed_pan:
        if (value.equals(mFollowSpeedPan.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 12000) {
          return;
        }

        settingsChanged = true;
        mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", (val) / 100));
        mFollowSpeedPan.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32864, val);
        break;
      case R.id.r_control_speed_pitch:
        if (value.equals(mControlSpeedPitch.getText())) {
          break;
        }

        // Control speed is sent in hundredths too; 10000 is the top of the 0..100 picker.
        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 10000) {
          return;
        }

        settingsChanged = true;
        mControlSpeedPitch.setText(String.format(Locale.getDefault(), "%d", (val) / 100));
        mControlSpeedPitch.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32868, val);
        break;
      case R.id.r_control_speed_roll:
        if (value.equals(mControlSpeedRoll.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 10000) {
          return;
        }

        settingsChanged = true;
        mControlSpeedRoll.setText(String.format(Locale.getDefault(), "%d", (val) / 100));
        mControlSpeedRoll.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32869, val);
        break;
      case R.id.r_control_speed_pan:
        if (value.equals(mControlSpeedPan.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (val < 0 || val > 10000) {
          return;
        }

        settingsChanged = true;
        mControlSpeedPan.setText(String.format(Locale.getDefault(), "%d", (val) / 100));
        mControlSpeedPan.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32870, val);
        break;
      case R.id.r_smooth_pitch:
        if (value.equals(mSmoothPitch.getText())) {
          break;
        }

        // Smooth is sent as a plain integer in 50..200, the same range the picker offers, so no
        // scaling is applied.
        val = (int) Float.parseFloat(value);
        if (val < 50 || val > 200) {
          return;
        }

        settingsChanged = true;
        mSmoothPitch.setText(String.format(Locale.getDefault(), "%d", val));
        mSmoothPitch.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32865, val);
        break;
      case R.id.r_smooth_roll:
        if (value.equals(mSmoothRoll.getText())) {
          break;
        }

        val = (int) Float.parseFloat(value);
        if (val < 50 || val > 200) {
          return;
        }

        settingsChanged = true;
        mSmoothRoll.setText(String.format(Locale.getDefault(), "%d", val));
        mSmoothRoll.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32866, val);
        break;
      case R.id.r_smooth_pan:
        if (value.equals(mSmoothPan.getText())) {
          break;
        }

        val = (int) Float.parseFloat(value);
        if (val < 50 || val > 200) {
          return;
        }

        settingsChanged = true;
        mSmoothPan.setText(String.format(Locale.getDefault(), "%d", val));
        mSmoothPan.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32867, val);
        break;
      case R.id.r_fine_pitch:
        if (value.equals(mFinePitch.getText())) {
          break;
        }

        // Fine pitch is sent in signed hundredths: "-0.25" becomes -25; anything past ±5.00 is
        // refused.
        val = Math.round(Float.parseFloat(value) * 100);
        if (Math.abs(val) > 500) {
          return;
        }

        settingsChanged = true;
        mFinePitch.setText(formatHundredths(val));
        mFinePitch.setTextColor(getResources().getColor(R.color.orange));
        // The value write is queued between two writes to the same id, first with 3 and then with
        // 0; the roll case and resetDefaults use the same three-step order.
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32777, 3)
            .enqueueCommand(1, 32805, val)
            .enqueueCommand(1, 32777, 0);
        break;
      case R.id.r_fine_roll:
        if (value.equals(mFineRoll.getText())) {
          break;
        }

        val = Math.round(Float.parseFloat(value) * 100);
        if (Math.abs(val) > 500) {
          return;
        }

        settingsChanged = true;
        mFineRoll.setText(formatHundredths(val));
        mFineRoll.setTextColor(getResources().getColor(R.color.orange));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32777, 3)
            .enqueueCommand(1, 32806, val)
            .enqueueCommand(1, 32777, 0);
        break;
      case R.id.r_camera_expand:
        if (value.equals(mCameraManufacturer.getText())) {
          break;
        }

        // Marked changed before the name is matched, so a choice that matches no array entry still
        // shows as changed but queues no write.
        settingsChanged = true;
        mCameraManufacturer.setText(value);
        mCameraManufacturer.setTextColor(getResources().getColor(R.color.orange));
        String[] cameraList = this.getResources().getStringArray(R.array.setting_camera_array);
        // Array entries 0, 1 and 2 are sent as codes 0, 2 and 3, the same mapping updateFromBle
        // reads back.
        if (value.equals(cameraList[0])) {
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 32872, 0);
        } else if (value.equals(cameraList[1])) {
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 32872, 2);
        } else if (value.equals(cameraList[2])) {
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 32872, 3);
        }
        break;
      case R.id.r_intensity_expand:
        if (value.equals(mIntensity.getText())) {
          break;
        }

        settingsChanged = true;
        mIntensity.setText(value);
        mIntensity.setTextColor(getResources().getColor(R.color.orange));
        String[] intensityList = this.getResources().getStringArray(R.array.setting_intensity_array);
        // Intensity entries are sent as their index, 0..2.
        if (value.equals(intensityList[0])) {
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 32873, 0);
        } else if (value.equals(intensityList[1])) {
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 32873, 1);
        } else if (value.equals(intensityList[2])) {
          BluetoothLeService.getInstance()
              .enqueueCommand(1, 32873, 2);
        }
        break;
    }

    // The save icon shows whenever anything is still unsaved, even if this particular choice was
    // skipped or equal to the shown value.
    if (settingsChanged) {
      mImageSave.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Sets every row back to a default and queues a write for each row whose shown text differs from
   * that default, then shows a progress dialog for two seconds. Nothing is sent for one model name
   * or when no model name is known.
   */
  private void resetDefaults() {
    if ("ZW-B0"
        .equals(BluetoothLeService.getInstance().getModelName()) || BluetoothLeService.getInstance()
        .getModelName() == null) {
      return;
    }

    // The pitch dead-zone default depends on the model: 3 for one name and 2 for the rest, sent in
    // hundredths as 300 or 200.
    if (BluetoothLeService.getInstance().getModelName().equals("Shining")) {
      if (!"3".equals(mDeadZonePitch.getText())) {
        settingsChanged = true;
        mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.0", 3));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32859, 300);
      }
    } else {
      if (!"2".equals(mDeadZonePitch.getText())) {
        settingsChanged = true;
        mDeadZonePitch.setText(String.format(Locale.getDefault(), "%d.0", 2));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32859, 200);
      }
    }

    // The orange colour is set whether or not a write was queued, so every reset row is
    // highlighted.
    mDeadZonePitch.setTextColor(getResources().getColor(R.color.orange));
    if (!"5".equals(mDeadZoneRoll.getText())) {
      settingsChanged = true;
      mDeadZoneRoll.setText(String.format(Locale.getDefault(), "%d.0", 5));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32860, 500);
    }

    mDeadZoneRoll.setTextColor(getResources().getColor(R.color.orange));
    if (!"5".equals(mDeadZonePan.getText())) {
      settingsChanged = true;
      mDeadZonePan.setText(String.format(Locale.getDefault(), "%d.0", 5));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32861, 500);
    }

    mDeadZonePan.setTextColor(getResources().getColor(R.color.orange));
    // Follow speed defaults are sent in hundredths, so 80 goes out as 8000.
    if (!"80".equals(mFollowSpeedPitch.getText())) {
      settingsChanged = true;
      mFollowSpeedPitch.setText(String.format(Locale.getDefault(), "%d", 80));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32862, 8000);
    }

    mFollowSpeedPitch.setTextColor(getResources().getColor(R.color.orange));
    if (!"80".equals(mFollowSpeedRoll.getText())) {
      settingsChanged = true;
      mFollowSpeedRoll.setText(String.format(Locale.getDefault(), "%d", 80));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32863, 8000);
    }

    mFollowSpeedRoll.setTextColor(getResources().getColor(R.color.orange));
    // The pan follow-speed default also depends on the model: 100 or 60.
    if (BluetoothLeService.getInstance().getModelName().equals("Shining")) {
      if (!"100".equals(mFollowSpeedPan.getText())) {
        settingsChanged = true;
        mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", 100));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32864, 10000);
      }
    } else {
      if (!"60".equals(mFollowSpeedPan.getText())) {
        settingsChanged = true;
        mFollowSpeedPan.setText(String.format(Locale.getDefault(), "%d", 60));
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 32864, 6000);
      }
    }

    mFollowSpeedPan.setTextColor(getResources().getColor(R.color.orange));
    // Control speed defaults are 25, 25 and 45 for pitch, roll and pan, sent in hundredths.
    if (!"25".equals(mControlSpeedPitch.getText())) {
      settingsChanged = true;
      mControlSpeedPitch.setText(String.format(Locale.getDefault(), "%d", 25));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32868, 2500);
    }

    mControlSpeedPitch.setTextColor(getResources().getColor(R.color.orange));
    if (!"25".equals(mControlSpeedRoll.getText())) {
      settingsChanged = true;
      mControlSpeedRoll.setText(String.format(Locale.getDefault(), "%d", 25));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32869, 2500);
    }

    mControlSpeedRoll.setTextColor(getResources().getColor(R.color.orange));
    if (!"45".equals(mControlSpeedPan.getText())) {
      settingsChanged = true;
      mControlSpeedPan.setText(String.format(Locale.getDefault(), "%d", 45));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32870, 4500);
    }

    mControlSpeedPan.setTextColor(getResources().getColor(R.color.orange));
    // Smooth defaults are 100 on every axis and are sent unscaled.
    if (!"100".equals(mSmoothPitch.getText())) {
      settingsChanged = true;
      mSmoothPitch.setText(String.format(Locale.getDefault(), "%d", 100));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32865, 100);
    }

    mSmoothPitch.setTextColor(getResources().getColor(R.color.orange));
    if (!"100".equals(mSmoothRoll.getText())) {
      settingsChanged = true;
      mSmoothRoll.setText(String.format(Locale.getDefault(), "%d", 100));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32866, 100);
    }

    mSmoothRoll.setTextColor(getResources().getColor(R.color.orange));
    if (!"100".equals(mSmoothPan.getText())) {
      settingsChanged = true;
      mSmoothPan.setText(String.format(Locale.getDefault(), "%d", 100));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32867, 100);
    }

    mSmoothPan.setTextColor(getResources().getColor(R.color.orange));
    // Fine trim defaults to zero and uses the same three-write order as applyEditedValue.
    if (!"0".equals(mFinePitch.getText())) {
      settingsChanged = true;
      mFinePitch.setText(String.format(Locale.getDefault(), "%d.00", 0));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32777, 3)
          .enqueueCommand(1, 32805, 0)
          .enqueueCommand(1, 32777, 0);
    }

    mFinePitch.setTextColor(getResources().getColor(R.color.orange));
    if (!"0".equals(mFineRoll.getText())) {
      settingsChanged = true;
      mFineRoll.setText(String.format(Locale.getDefault(), "%d.00", 0));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32777, 3)
          .enqueueCommand(1, 32806, 0)
          .enqueueCommand(1, 32777, 0);
    }

    mFineRoll.setTextColor(getResources().getColor(R.color.orange));
    // When any reverse bit is set, the switches are turned off and a zero mask is queued. Turning
    // the switches off can also run onCheckedChanged, which may queue its own mask writes before
    // this one.
    if (reverseFlags != 0) {
      settingsChanged = true;
      mSwitchPitch.setChecked(false);
      mSwitchPan.setChecked(false);
      mSwitchRoll.setChecked(false);
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32871, 0);
    }

    // Only the two models that keep the expand section get camera and intensity reset to entry 0;
    // these are written every time without comparing to the shown text.
    if ("Crane-M".equals(BluetoothLeService.getInstance().getModelName()) || "Crane"
        .equals(BluetoothLeService.getInstance().getModelName())) {
      String[] cameraList = this.getResources().getStringArray(R.array.setting_camera_array);
      mCameraManufacturer.setText(cameraList[0]);
      mCameraManufacturer.setTextColor(getResources().getColor(R.color.orange));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32872, 0);

      String[] intensityList = this.getResources().getStringArray(R.array.setting_intensity_array);
      mIntensity.setText(intensityList[0]);
      mIntensity.setTextColor(getResources().getColor(R.color.orange));
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 32873, 0);
    }

    if (settingsChanged) {
      mImageSave.setVisibility(View.VISIBLE);
    }

    // Shows the progress dialog, reusing whatever dialog fills the slot by changing its type.
    if (alertDialog == null) {
      alertDialog = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
      alertDialog.setTitleText(getString(R.string.setting_reset));
      alertDialog.show();
    } else {
      alertDialog.changeAlertType(SweetAlertDialog.PROGRESS_TYPE);
      alertDialog.setTitleText(getString(R.string.setting_reset));
    }

    // A Handler made here is bound to the main thread's looper, so the dialog is closed and the
    // slot emptied on that thread after 2000 ms.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        if (alertDialog != null) {
          alertDialog.cancel();
          alertDialog = null;
        }
      }
    }, 2000);
  }

  /**
   * The connection listener is installed again on every resume, so disconnect events reach this
   * screen while it is in front.
   */
  @Override protected void onResume() {
    super.onResume();

    BluetoothLeService.getInstance().setConnectionListener(new MessageListener() {
      @Override public void onReady() {

      }

      // The callback may arrive off the UI thread, so the dialog is built through runOnUiThread,
      // and not at all once the activity is finishing.
      @Override public void onDisconnected(final String address) {
        if (!isFinishing()) {
          runOnUiThread(new Runnable() {
            @Override public void run() {
              showDisconnectDialog();
            }
          });
        }
      }
    });

    // Parameters are re-read on every resume while connected, except for the one model name that
    // resetDefaults also skips.
    if (BluetoothLeService.getInstance().isConnected()) {
      if (!"ZW-B0".equals(BluetoothLeService.getInstance().getModelName())) {
        new ParamQueryTask().execute();
      }
    }
  }

  /**
   * Sets up the screen once: binds views, hides the save icon and installs the data listener that
   * onResume's queries will answer.
   */
  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    this.setContentView(R.layout.activity_setting_stabilizer);
    ButterKnife.bind(this);
    StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));
    // A separate inflation used only as the popup anchor in onClick.
    rootView = View.inflate(this, R.layout.activity_setting_stabilizer, null);
    mImageSave.setVisibility(View.GONE);
    // The expand section with camera and intensity stays visible only for two model names; for the
    // rest it is hidden and the divider shown.
    if (!("Crane".equals(BluetoothLeService.getInstance().getModelName()) || "Crane-M"
        .equals(BluetoothLeService.getInstance().getModelName()))) {
      findViewById(R.id.linear_expand).setVisibility(View.GONE);
      mViewDivider.setVisibility(View.VISIBLE);
    }
    // Registered here, before onResume queues any read, so the first replies have somewhere to go.
    BluetoothLeService.getInstance().setDataListener(new DataReceiver());
  }

  /**
   * Queues the parameter reads off the UI thread. It returns null and has no onPostExecute;
   * results arrive only through DataReceiver.
   */
  private class ParamQueryTask extends AsyncTask<String, Void, String> {
    @Override
    protected String doInBackground(String... args) {
      // Query the current value of each parameter
      BluetoothLeService.getInstance()
          .enqueueCommand(1, 91, 0)
          .enqueueCommand(1, 92, 0)
          .enqueueCommand(1, 93, 0)
          .enqueueCommand(1, 94, 0)
          .enqueueCommand(1, 95, 0)
          .enqueueCommand(1, 96, 0)
          .enqueueCommand(1, 97, 0)
          .enqueueCommand(1, 98, 0)
          .enqueueCommand(1, 99, 0)
          .enqueueCommand(1, 100, 0)
          .enqueueCommand(1, 101, 0)
          .enqueueCommand(1, 102, 0)
          .enqueueCommand(1, 37, 0)
          .enqueueCommand(1, 38, 0)
          .enqueueCommand(1, 103, 0);
      // Two more reads, only for the models whose expand section onCreate leaves visible.
      if ("Crane-M".equals(BluetoothLeService.getInstance().getModelName())
          || "Crane".equals(BluetoothLeService.getInstance().getModelName())) {
        BluetoothLeService.getInstance()
            .enqueueCommand(1, 104, 0)
            .enqueueCommand(1, 105, 0);
      }
      return null;
    }
  }
}
