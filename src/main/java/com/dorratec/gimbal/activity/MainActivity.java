/*
 * Runs the main screen: a one-page ViewPager, the connected device's model name, a circular
 * battery gauge and pitch, pan and roll readouts. While in the foreground it registers listeners
 * on the Bluetooth LE service and sends the first queries. Replies are posted to the UI thread and
 * decoded by handleData, which also enqueues the next round of requests while the service reports
 * monitoring. A 10 s poll repeats the battery request, and a disconnect resets the readouts. The
 * screen also requests permissions, offers app updates reported by the network service and exits
 * only on a second back press within a second.
 */
package com.dorratec.gimbal.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.NetworkService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.listener.ByteListener;
import com.dorratec.gimbal.listener.ConnectionListener;
import com.dorratec.gimbal.listener.MessageListener;
import com.dorratec.gimbal.util.ActivityLauncher;
import com.dorratec.gimbal.fragment.ContentFragment;
import com.dorratec.gimbal.update.UpdateDialogFragment;
import com.dorratec.gimbal.view.MyCircleProgressBar;

import permissions.dispatcher.PermissionRequest;
import ui.statusbar.StatusBarHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    @BindView(R.id.view_pager)
    ViewPager mViewPager;
    @BindView(R.id.text_name)
    TextView mTextName;
    @BindView(R.id.progress_power)
    MyCircleProgressBar mCircleProgressPower;
    @BindView(R.id.text_pan)
    TextView mTextPan;
    @BindView(R.id.text_pitch)
    TextView mTextPitch;
    @BindView(R.id.text_roll)
    TextView mTextRoll;

    private static final String TAG = MainActivity.class.getSimpleName();

    private List<Fragment> mFragments = new ArrayList<>();
    /**
     * Time of the previous back press; the initial 0 makes the first press always show the toast.
     */
    private long mLastBackPressTime = 0;

    /**
     * Round counter kept in 0..59 by handleData; at 0 a round asks for battery instead of mode.
     */
    private int mTick = 0;

    /**
     * Re-posts itself every 10 s while connected, asking for battery with (1, 6, 0); once
     * disconnected it stops rescheduling and clears the readouts instead.
     */
    Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            if (BluetoothLeService.getInstance().isConnected()) {
                BluetoothLeService.getInstance().enqueueCommand(1, 6, 0);
                mHandler.postDelayed(this, 10000);
            } else {
                resetDisplay();
            }
        }
    };

    /**
     * Shared by the poll and the exit path, so removeCallbacksAndMessages(null) on it cancels
     * every pending poll at once.
     */
    Handler mHandler = new Handler();

    /**
     * Called from listener callbacks as well as lifecycle methods, so the work goes through
     * runOnUiThread; it first cancels any pending poll before blanking the readouts.
     */
    private void resetDisplay() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacksAndMessages(null);
                mCircleProgressPower.setProgress(0);
                mTextRoll.setText(getString(R.string.monitor_value));
                mTextPan.setText(getString(R.string.monitor_value));
                mTextPitch.setText(getString(R.string.monitor_value));
                mTextName.setText("");
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        showUpdateDialog();

        StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));
        ButterKnife.bind(this);

        // 添加内容页面
        mFragments.add(new ContentFragment());

        // The adapter reads mFragments on demand, so the list is filled before setAdapter and its
        // single page sits at position 0.
        mViewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                return mFragments.get(position);
            }

            @Override
            public int getCount() {
                return mFragments.size();
            }
        });
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // When getInstance returns null, no update listener is registered and onCreate does not
        // try again.
        if (NetworkService.getInstance() != null) {
            NetworkService.getInstance().setUpdateListener(new NetworkAlertHandler());
        }

        // 获取相关权限
        MainPermissionHelper.requestStoragePhonePermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listeners are set here and cleared in onPause, so device data reaches this screen only
        // while it is in the foreground.
        if (BluetoothLeService.getInstance() != null) {
            BluetoothLeService.getInstance().setConnectionListener(new BleConnectionHandler());
            BluetoothLeService.getInstance().setDataListener(new BleDataHandler());
            if (BluetoothLeService.getInstance().isConnected()) {
                mTextName.setText(BluetoothLeService.getInstance().getModelName());
                // Asks at once for battery (1, 6) and mode (1, 39, i.e. 0x27) and starts the 10 s
                // poll; enqueueCommand returns an object that accepts the next command, which
                // allows the chain.
                BluetoothLeService.getInstance().enqueueCommand(1, 6, 0).enqueueCommand(1, 39, 0);
                mHandler.postDelayed(mPollTask, 10000);
            } else {
                resetDisplay();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (BluetoothLeService.getInstance() != null) {
            BluetoothLeService.getInstance().setDataListener(null);
            BluetoothLeService.getInstance().setConnectionListener(null);
            // Also cancels the poll, so no request is enqueued while the screen is hidden;
            // onResume starts it again.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the update listener set in onCreate, so the service no longer holds this screen.
        if (NetworkService.getInstance() != null) {
            NetworkService.getInstance().setUpdateListener(null);
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Only a press within 1000 ms of the previous one exits: presses at t=0 and t=800
            // exit, while presses at t=0 and t=1500 show the toast twice.
            if (System.currentTimeMillis() - mLastBackPressTime > 1000) {
                Toast.makeText(this, getString(R.string.exit_main_info), Toast.LENGTH_SHORT).show();
                mLastBackPressTime = System.currentTimeMillis();
            } else {
                // Exit path: cancel polls, detach both listeners and disconnect, then finish 300
                // ms after the disconnect call.
                mHandler.removeCallbacksAndMessages(null);
                BluetoothLeService.getInstance().setConnectionListener(null);
                BluetoothLeService.getInstance().setDataListener(null);
                BluetoothLeService.getInstance().disconnect();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 300);

            }

            // Every back press is consumed, so the default handling never closes the activity by
            // itself.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Registered as the service's data listener; handleData updates views, so each byte array is
     * forwarded to the UI thread.
     */
    private class BleDataHandler implements ByteListener {

        @Override
        public void onBytes(final byte[] bytes) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleData(bytes);
                }
            });
        }
    }

    private void handleData(byte[] bytes) {
        // Frames are big-endian: bytes 1 and 2 form the command and bytes 3 and 4 a signed 16-bit
        // value. Byte 0 is not read, so a frame needs at least 5 bytes. For example, 01 23 FF 38
        // after byte 0 gives command 0x0123 and data -200, shown as roll -2.0°.
        int command = (bytes[1] & 0xff) << 8 | (bytes[2] & 0xff);
        short data = (short) ((bytes[3] & 0xff) << 8 | (bytes[4] & 0xff));
        // Angles are in hundredths of a degree, so data 1234 becomes 12.34 and is shown as 12.3°
        // by %2.1f.
        switch (command) {
            case 0x0123:
                mTextRoll.setText(String.format(Locale.getDefault(), "%2.1f°", data / 100.0));
                break;
            case 0x0124:
                mTextPan.setText(String.format(Locale.getDefault(), "%2.1f°", data / 100.0));
                break;
            case 0x0122:
                mTextPitch.setText(String.format(Locale.getDefault(), "%2.1f°", data / 100.0));
                break;
            case 0x0127:
                // Mode values other than 0, 1 and 2 leave the gauge title as it was.
                if (data == 0) {
                    mCircleProgressPower.setProgressTitleModeText(getString(R.string.control_follow));
                } else if (data == 1) {
                    mCircleProgressPower.setProgressTitleModeText(getString(R.string.control_lock));
                } else if (data == 2) {
                    mCircleProgressPower.setProgressTitleModeText(getString(R.string.control_full));
                }
                break;
            case 0x0106:
                // 根据云台型号更新电量
                updateByModel(data);
                break;
            default:
                break;
        }

        // In monitoring mode (connected, normal mode, queue drained), the last reply of a round
        // triggers the next round of requests, so the query loop keeps itself running.
        if (BluetoothLeService.getInstance().isMonitoring()) {

            // Each round asks for pitch (0x22), roll (0x23) and pan (0x24), the codes handleData
            // decodes as 0x0122 to 0x0124.
            BluetoothLeService.getInstance().enqueueCommand(1, 0x22, 0).enqueueCommand(1, 0x23, 0).enqueueCommand(1, 0x24, 0);
            // 每60次请求一次0x06，其余请求0x27
            if (mTick == 0) {
                BluetoothLeService.getInstance().enqueueCommand(1, 0x6, 0);
            } else {
                BluetoothLeService.getInstance().enqueueCommand(1, 0x27, 0);
            }

            // Increment and wrap: 59 becomes 60 and then 0, so battery is requested on rounds 0,
            // 60, 120 and so on.
            mTick = ++mTick % 60;
        }

    }

    /**
     * A null model name leaves the gauge unchanged, and a name outside the switch sets it to 0;
     * the known names choose the multiplier 1, 2 or 4 passed to setPowerProgress.
     */
    private void updateByModel(short data) {
        if (BluetoothLeService.getInstance().getModelName() == null) {
            return;
        }

        switch (BluetoothLeService.getInstance().getModelName()) {
            case "Smooth":
                setPowerProgress(data, 1);
                break;
            case "Crane":
            case "Crane-M":
            case "Rider-M":
                setPowerProgress(data, 2);
                break;
            case "Shining":
                setPowerProgress(data, 4);
                break;
            default:
                mCircleProgressPower.setProgressWithAnimation(0);
                break;
        }
    }

    /**
     * Maps data linearly from 325*scale (0%) to 400*scale (100%) and clamps outside that band;
     * integer division truncates. With scale 2 and data 725: (725-650)*100/150 = 50.
     */
    private void setPowerProgress(short data, int scale) {

        if (data >= 400 * scale) {
            mCircleProgressPower.setProgressWithAnimation(100);
        } else if (data <= 325 * scale) {
            mCircleProgressPower.setProgressWithAnimation(0);
        } else {
            mCircleProgressPower.setProgressWithAnimation((data - 325 * scale) * 100 / (75 * scale));
        }
    }

    /**
     * onReady does nothing; only a disconnect is acted on, by clearing the readouts.
     */
    private class BleConnectionHandler implements MessageListener {

        @Override
        public void onReady() {

        }

        @Override
        public void onDisconnected(String address) {
            resetDisplay();
        }
    }

    /**
     * Only onNewVersion reacts; failed checks and up-to-date results are ignored.
     */
    private class NetworkAlertHandler implements ConnectionListener {

        @Override
        public void onCheckFailed() {

        }

        @Override
        public void onLatestVersion() {

        }

        @Override
        public void onNewVersion(final String title, final String message) {

            // Android dialogs must be created and shown on the UI thread, so the whole dialog is
            // built inside runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SweetAlertDialog sweetAlertDialog = new SweetAlertDialog(MainActivity.this, SweetAlertDialog.WARNING_TYPE);

                    sweetAlertDialog.setTitleText(title);
                    sweetAlertDialog.setContentText(message);

                    sweetAlertDialog.setConfirmText(getString(R.string.exit_yes));
                    sweetAlertDialog.setCancelText(getString(R.string.exit_cancel));
                    sweetAlertDialog.setCancelable(true);
                    sweetAlertDialog.show();
                    // Confirm closes the dialog and then asks the network service to download the
                    // update; cancel only closes it.
                    sweetAlertDialog.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog sweetAlertDialog) {
                            sweetAlertDialog.cancel();
                            NetworkService.getInstance().downloadAppUpdate();
                        }
                    });
                }
            });
        }
    }


    @OnClick(R.id.linear_connect)
    public void onClickConnect() {
        Intent intent = new Intent(this, ConnectActivity.class);
        ActivityLauncher.launch(this, intent);
    }

    // ######################################## 从这里开始是处理Android的动态权限问题 ########################################
    void onPermissionGranted() {
    }

    /**
     * Shows the rationale as a dialog whose two buttons decide whether the pending permission
     * request proceeds.
     */
    void showPermissionRationale(final PermissionRequest callback) {
        showRationaleDialog(R.string.permission_rationale, callback);
    }

    void finishActivity() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // After the default handling, the raw grant results are passed on to MainPermissionHelper
        // together with this activity.
        MainPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    /**
     * The dialog is not cancelable, so the request is always settled by one of the two buttons:
     * proceed or cancel.
     */
    private void showRationaleDialog(@StringRes int messageResId, final PermissionRequest callback) {
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialogInterface, int i) {
                        callback.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(messageResId)
                .show();
    }

    // ######################################## 从这里开始是处理Fragment`更新对话框的 ########################################
    public void showUpdateDialog() {
        // Uses the framework FragmentManager from getFragmentManager, not the support manager that
        // backs the pager.
        UpdateDialogFragment.newInstance().showDialog(getFragmentManager());
    }
}
