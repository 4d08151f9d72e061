/*
 * Shows details of available firmware and OTA updates and starts the firmware download.
 * onActivityCreated registers download, version and firmware listeners with NetworkService. If an
 * update is already known, it fills both sections at once; otherwise VersionInfoCallback fills
 * each section as its info arrives. The start button calls downloadFirmware, and onDestroy clears
 * all three listeners.
 */
package com.dorratec.gimbal.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.NetworkService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.listener.EmptyCallback;
import com.dorratec.gimbal.listener.FileListener;
import com.dorratec.gimbal.listener.StartStopListener;

import java.io.File;

public class UpdateCheckFragment extends Fragment {

  /**
   * Every path that shows version info sets this loading view to GONE.
   */
  @BindView(R.id.linear_loading)
  LinearLayout mLayoutLoading;

  @BindView(R.id.text_fw_version)
  TextView mTextFwVersion;
  @BindView(R.id.text_fw_log)
  TextView mTextFwLog;
  @BindView(R.id.text_ota_version)
  TextView mTextOtaVersion;
  @BindView(R.id.text_ota_log)
  TextView mTextOtaLog;

  /**
   * Every path that shows version info also makes this button visible.
   */
  @BindView(R.id.button_start)
  Button mButtonStart;

  @BindView(R.id.text_fw_tip)
  TextView mTextFwTip;

  @BindView(R.id.text_ota_tip)
  TextView mTextOtaTip;

  @Nullable
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_update_check, container, false);
    ButterKnife.bind(this, view);
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The listeners are registered before the availability check, so info that arrives after the
    // check still reaches VersionInfoCallback.
    NetworkService.getInstance().setDownloadListener(new DownloadListener());
    NetworkService.getInstance().setVersionListener(new NoopUpdateListener());
    NetworkService.getInstance().setFirmwareListener(new VersionInfoCallback());
    if (NetworkService.getInstance().isFirmwareUpdateAvailable()) {
      // onActivityCreated runs on the main thread, so this block runs at once and fills both
      // sections together.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mLayoutLoading.setVisibility(View.GONE);
          mTextFwVersion.setVisibility(View.VISIBLE);
          // The labels and changelogs are read from NetworkService when the block runs, not stored
          // in this fragment.
          mTextFwVersion.setText(NetworkService.getInstance().getFirmwareVersionLabel());
          mTextOtaVersion.setVisibility(View.VISIBLE);
          mTextOtaVersion.setText(NetworkService.getInstance().getBleVersionLabel());
          mTextFwTip.setVisibility(View.VISIBLE);
          mTextFwLog.setVisibility(View.VISIBLE);
          mTextFwLog.setText(NetworkService.getInstance().getFirmwareChangelog());
          mTextOtaTip.setVisibility(View.VISIBLE);
          mTextOtaLog.setVisibility(View.VISIBLE);
          mTextOtaLog.setText(NetworkService.getInstance().getOtaChangelog());
          mButtonStart.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // The three listeners set above are cleared on destroy, so a late result reaches no detached
    // fragment.
    NetworkService.getInstance().setDownloadListener(null);
    NetworkService.getInstance().setVersionListener(null);
    NetworkService.getInstance().setFirmwareListener(null);
  }

  @OnClick(R.id.button_start)
  public void onClickStart() {
    // The results of the download go to the DownloadListener registered in onActivityCreated.
    NetworkService.getInstance().downloadFirmware();
  }

  /**
   * Registered as the version listener in onActivityCreated; it declares no members of its own.
   */
  private class NoopUpdateListener implements EmptyCallback {
  }

  /**
   * onFirmwareInfo fills the firmware section and onOtaInfo fills the OTA section; either one hides the
   * loading view and shows the start button.
   */
  private class VersionInfoCallback implements StartStopListener {

    @Override
    public void onFirmwareInfo() {
      // The view changes are posted through runOnUiThread, so this callback may be called from any
      // thread.
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mLayoutLoading.setVisibility(View.GONE);
          mTextFwVersion.setVisibility(View.VISIBLE);
          mTextFwVersion.setText(NetworkService.getInstance().getFirmwareVersionLabel());
          mTextFwTip.setVisibility(View.VISIBLE);
          mTextFwLog.setVisibility(View.VISIBLE);
          mTextFwLog.setText(NetworkService.getInstance().getFirmwareChangelog());
          mButtonStart.setVisibility(View.VISIBLE);
        }
      });
    }

    @Override
    public void onOtaInfo() {
      getActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          mLayoutLoading.setVisibility(View.GONE);
          mTextOtaVersion.setVisibility(View.VISIBLE);
          mTextOtaVersion.setText(NetworkService.getInstance().getBleVersionLabel());
          mTextOtaTip.setVisibility(View.VISIBLE);
          mTextOtaLog.setVisibility(View.VISIBLE);
          mTextOtaLog.setText(NetworkService.getInstance().getOtaChangelog());
          mButtonStart.setVisibility(View.VISIBLE);
        }
      });
    }
  }

  private class DownloadListener implements FileListener {

    @Override
    public void onFailed() {
    }

    @Override
    public void onProgress(float percentage) {
    }

    @Override
    public void onFile(File file) {
    }
  }
}
