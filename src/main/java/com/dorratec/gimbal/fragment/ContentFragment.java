/*
 * Home screen that opens the feature screens and shows a dot when a firmware update exists. The
 * six tiles all go through onClick. Control, calibration and settings need a connected
 * BluetoothLeService and otherwise show a warning dialog; camera and more open at once; the update
 * tile only shows a warning. The dot is shown on resume if NetworkService already knows of an
 * update, and a listener registered on pause shows it when firmware or OTA info arrives later.
 */
package com.dorratec.gimbal.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.NetworkService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.activity.CalibrationActivity;
import com.dorratec.gimbal.activity.CameraActivity;
import com.dorratec.gimbal.activity.ControlActivity;
import com.dorratec.gimbal.activity.MoreActivity;
import com.dorratec.gimbal.activity.StabilizerSettingActivity;
import com.dorratec.gimbal.listener.StartStopListener;
import com.dorratec.gimbal.util.ActivityLauncher;

public class ContentFragment extends Fragment {

  /**
   * This class only ever makes the dot visible and never hides it again.
   */
  @BindView(R.id.dot_update)
  ImageView mImageDotUpdate;

  /**
   * Holds the alert shown most recently, so that its confirm button can close it.
   */
  private SweetAlertDialog dialog = null;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_centent, container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
    // The null check lets the fragment run before NetworkService has an instance.
    if (NetworkService.getInstance() != null) {
      if (NetworkService.getInstance().isFirmwareUpdateAvailable()) {
        // onResume runs on the main thread, so runOnUiThread runs this change at once.
        getActivity().runOnUiThread(new Runnable() {
          @Override
          public void run() {
            mImageDotUpdate.setVisibility(View.VISIBLE);
          }
        });
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (NetworkService.getInstance() != null) {
      // The new listener replaces whatever NetworkService held before. While this fragment is
      // paused, for example behind an activity it launched, update info still reaches the dot.
      NetworkService.getInstance().setFirmwareListener(new UpdateDotListener());
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The listener set on pause goes with the fragment, so no later callback reaches its views.
    if (NetworkService.getInstance() != null) {
      NetworkService.getInstance().setFirmwareListener(null);
    }
  }

  @OnClick({R.id.re_control, R.id.re_calibration, R.id.re_update, R.id.re_settings, R.id.re_camera, R.id.re_more})
  public void onClick(View v) {
    // Each case opens its screen through ActivityLauncher with an explicit Intent. For example,
    // tapping re_calibration while disconnected shows the ble_disconnected title with
    // ble_please_connect text instead of opening CalibrationActivity.
    switch (v.getId()) {
      case R.id.re_control:
        if (BluetoothLeService.getInstance().isConnected()) {
          Intent controlIntent = new Intent(getActivity(), ControlActivity.class);
          ActivityLauncher.launch(getActivity(), controlIntent);
        } else {
          showAlert(getString(R.string.ble_disconnected), getString(R.string.ble_please_connect));
        }

        break;
      case R.id.re_calibration:
        if (BluetoothLeService.getInstance().isConnected()) {
          Intent calibrationIntent = new Intent(getActivity(), CalibrationActivity.class);
          ActivityLauncher.launch(getActivity(), calibrationIntent);
        } else {
          showAlert(getString(R.string.ble_disconnected), getString(R.string.ble_please_connect));
        }
        break;
      case R.id.re_update:
        // This tile opens no screen; it only shows the warming_title and warming_content warning.
        showAlert(getString(R.string.warming_title), getString(R.string.warming_content));
        break;
      case R.id.re_settings:
        if (BluetoothLeService.getInstance().isConnected()) {
          Intent settings = new Intent(getActivity(), StabilizerSettingActivity.class);
          ActivityLauncher.launch(getActivity(), settings);
        } else {
          showAlert(getString(R.string.ble_disconnected), getString(R.string.ble_please_connect));
        }
        break;
      case R.id.re_camera:
        Intent cameraIntent = new Intent(getActivity(), CameraActivity.class);
        ActivityLauncher.launch(getActivity(), cameraIntent);
        break;
      case R.id.re_more:
        Intent moreIntent = new Intent(getActivity(), MoreActivity.class);
        ActivityLauncher.launch(getActivity(), moreIntent);
        break;
      default:
        break;
    }
  }

  /**
   * Builds a new warning dialog on every call and stores it in the field. The confirm handler
   * cancels whichever dialog the field holds when it is clicked, then sets the field to null.
   */
  private void showAlert(String title, String content) {
    dialog = null;
    dialog = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE);
    dialog.setTitleText(title);
    dialog.setContentText(content);
    dialog.show();
    dialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
      @Override
      public void onClick(SweetAlertDialog sweetAlertDialog) {
        if (dialog != null) {
          dialog.cancel();
          dialog = null;
        }
      }
    });
  }

  /**
   * Both events just show the dot. Each one posts to a Handler on the main looper, so it may be
   * called from any thread.
   */
  private class UpdateDotListener implements StartStopListener {

    @Override
    public void onFirmwareInfo() {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          mImageDotUpdate.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void onOtaInfo() {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
        @Override
        public void run() {
          mImageDotUpdate.setVisibility(View.VISIBLE);
        }
      });
    }
  }
}
