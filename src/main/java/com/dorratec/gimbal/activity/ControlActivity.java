/*
 * Drives a connected gimbal through BluetoothLeService. Two joysticks write pitch, yaw and roll
 * values into fields, and each packet the service delivers is handled on the UI thread. The
 * handler updates the power and mode controls and, when the service queue is ready, sends all
 * three axis values, so axis commands are sent at the rate packets arrive. The mode radio buttons
 * send 0x8027 with 0, 1 or 2 and set which joystick axes are enabled. A mode report in a packet
 * sets the same axes, keeping the screen matched to the device. The data listener is set in
 * onResume and removed in onPause, which starts and stops this packet-driven loop.
 */
package com.dorratec.gimbal.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.listener.ByteListener;
import com.dorratec.gimbal.view.MyJoyStick;

import ui.statusbar.StatusBarHelper;

public class ControlActivity extends AppCompatActivity {

    @BindView(R.id.radio_lock)
    RadioButton mRadioLock;
    @BindView(R.id.radio_follow)
    RadioButton mRadioFollow;
    @BindView(R.id.radio_full)
    RadioButton mRadioFull;
    @BindView(R.id.joystick)
    MyJoyStick mJoystick;
    @BindView(R.id.joystick_pan)
    MyJoyStick mJoystickPan;
    @BindView(R.id.button_power)
    ImageButton mButtonPower;
    @BindView(R.id.txt_power)
    TextView mTextPower;

    /**
     * Last known power state. A tap on the power button flips it here, and power reports in
     * packets overwrite it.
     */
    private boolean powerOn = false;
    /**
     * 2048 is the resting value each axis is set to. The joystick listeners move it away from
     * 2048.
     */
    private int pitchValue = 2048;
    private int yawValue = 2048;
    private int rollValue = 2048;
    private int frameCounter = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_control);
        ButterKnife.bind(this);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));

        mJoystick.setMyJoyStickListener(new TiltJoystickListener());
        mJoystickPan.setMyJoyStickListener(new PanJoystickListener());
        // For one model name, the follow option is hidden and the lock button gets the left-edge
        // background, because it becomes the first button in the group.
        if ("Shining".equals(BluetoothLeService.getInstance().getModelName())) {
            mRadioFollow.setVisibility(View.GONE);
            mRadioLock.setBackgroundResource(R.drawable.radio_left_bg_selector);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Packet handling starts when the screen is visible, and sendInitCommands asks for the
        // current state.
        BluetoothLeService.getInstance().setDataListener(new StatusListener());
        sendInitCommands();
    }

    public void sendInitCommands() {
        if (BluetoothLeService.getInstance().isConnected()) {
            // enqueueCommand returns the service, so these two queued commands can be chained.
            BluetoothLeService.getInstance()
                    .enqueueCommand(1, 0x0007, 0)
                    .enqueueCommand(1, 0x0027, 0);
        }
    }

    @OnClick({R.id.radio_follow, R.id.radio_lock, R.id.radio_full,
            R.id.linear_back, R.id.button_power, R.id.button_restore, R.id.button_backward})
    public void onClick(View view) {
        switch (view.getId()) {
            // Each mode button sets the same joystick axes that handleStatusPacket sets for its
            // value: follow is 0, lock is 1 and full is 2.
            case R.id.radio_follow:
                mJoystickPan.setHorizontalEnable(false);
                mJoystick.setHorizontalEnable(false);
                mJoystick.setVerticalEnable(true);
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 0);
                }
                break;
            case R.id.radio_lock:
                mJoystickPan.setHorizontalEnable(true);
                mJoystick.setHorizontalEnable(true);
                mJoystick.setVerticalEnable(true);
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 1);
                }
                break;
            case R.id.radio_full:
                mJoystickPan.setHorizontalEnable(false);
                mJoystick.setHorizontalEnable(true);
                mJoystick.setVerticalEnable(false);
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 2);
                }
                break;
            case R.id.button_power:
                if (BluetoothLeService.getInstance().isConnected()) {
                    // The choice between the two commands uses the local powerOn flag. Turning
                    // power on also queues the same 0x0027 query that sendInitCommands sends.
                    if (!powerOn) {
                        BluetoothLeService.getInstance()
                                .enqueueCommand(1, 0xc003, 0xAA55)
                                .enqueueCommand(1, 0x0027, 0);
                        powerOn = true;
                    } else {
                        BluetoothLeService.getInstance().enqueueCommand(1, 0xc004, 0x55AA);
                        powerOn = false;
                    }
                }
                break;
            case R.id.button_restore:
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0xc021, 0);
                }
                break;
            case R.id.button_backward:
                if (BluetoothLeService.getInstance().isConnected()) {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0xc021, 1);
                }
                break;
            case R.id.linear_back:
                finish();
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        BluetoothLeService.getInstance().setDataListener(null);
    }

    private void handleStatusPacket(byte[] packet) {
        // Bytes 3 and 4 form a big-endian value, and bytes 1 and 2 form the id. For example, bytes
        // 1 to 4 of 0x01 0x07 0x00 0x01 give id 0x0107 and value 1, which shows the running state.
        // A packet must have at least five bytes.
        int value = (packet[3] & 0xFF) << 8 | (packet[4] & 0xFF);

        switch ((packet[1] & 0xFF) << 8 | (packet[2] & 0xFF)) {
            case 0x0107: // Power ON/OFF
                if (value == 0) {
                    mTextPower.setText(R.string.control_stop);
                    mButtonPower.setBackgroundResource(R.mipmap.control_power_off);
                    powerOn = false;
                } else {
                    mTextPower.setText(R.string.control_run);
                    mButtonPower.setBackgroundResource(R.mipmap.control_power_on);
                    powerOn = true;
                }
                break;
            case 0x0127: // Motion Mode
                // Mode values other than 0, 1 or 2 leave the controls unchanged.
                if (value == 0) {
                    mRadioFollow.setChecked(true);
                    mJoystickPan.setHorizontalEnable(false);
                    mJoystick.setHorizontalEnable(false);
                    mJoystick.setVerticalEnable(true);
                } else if (value == 1) {
                    mRadioLock.setChecked(true);
                    mJoystickPan.setHorizontalEnable(true);
                    mJoystick.setHorizontalEnable(true);
                    mJoystick.setVerticalEnable(true);
                } else if (value == 2) {
                    mRadioFull.setChecked(true);
                    mJoystickPan.setHorizontalEnable(false);
                    mJoystick.setHorizontalEnable(true);
                    mJoystick.setVerticalEnable(false);
                }
                break;
        }

        // Every handled packet sends the current axis values again, as long as the service queue
        // is ready to take more.
        if (BluetoothLeService.getInstance().isQueueReady()) {
            BluetoothLeService.getInstance()
                    .enqueueCommand(0, 0x1001, pitchValue)
                    .enqueueCommand(0, 0x1002, yawValue)
                    .enqueueCommand(0, 0x1003, rollValue);

            // The counter runs 1 to 10 and then 0. At 5 it queues command 7, which is the 0x0007
            // sent by sendInitCommands, and at 10 command 39, which is 0x0027. So power and mode
            // are each polled once every 11 ready packets.
            frameCounter = ++frameCounter % 11;
            if (frameCounter == 5) {
                // Get Power Status
                BluetoothLeService.getInstance().enqueueCommand(1, 7, 0);
            } else if (frameCounter == 10) {
                // Get Motion Mode
                BluetoothLeService.getInstance().enqueueCommand(1, 39, 0);
            }
        }
    }

    private class StatusListener implements ByteListener {
        @Override
        public void onBytes(final byte[] bytes) {
            // Packets are handled on the UI thread because handleStatusPacket changes views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleStatusPacket(bytes);
                }
            });
        }
    }

    private class TiltJoystickListener implements MyJoyStick.JoyStickListener {

        @Override
        public void onJoyStickChanged(final float yaw, final float pitch) {
            // Pitch is inverted and yaw is not. For example, pitch 1.0 gives 0, pitch -1.0 gives
            // 4096, and yaw 0.5 gives 3072.
            pitchValue = (int) (2048 - 2048 * pitch);
            yawValue = (int) (2048 + 2048 * yaw);
        }
    }

    private class PanJoystickListener implements MyJoyStick.JoyStickListener {

        @Override
        public void onJoyStickChanged(final float yaw, final float pitch) {
            // Only the pan stick's horizontal movement is used; it sets rollValue the same way yaw
            // is mapped, and its pitch value is ignored.
            rollValue = (int) (2048 + 2048 * yaw);
        }
    }
}
