/*
 * Shows a four-choice flash picker that reports the tapped choice to a caller's Handler and keeps
 * its icons upright as the device turns. The constructor inflates the layout, highlights the
 * current choice and registers one listener for the accelerometer and magnetometer.
 * OrientationListener turns each reading into a quarter-turn angle and, when that angle changes,
 * rotateIcons animates all four icons from the old angle to the new one, with lastRotation holding
 * the angle between calls. Dismissing the popup unregisters the listener, and a tap dismisses
 * first and then posts a WINDOW_FLASH message whose obj is the choice index.
 */
package com.dorratec.gimbal.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.PopupWindow;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.BleConstants;
import com.dorratec.gimbal.view.IconTextView;

public class FlashPopup extends PopupWindow {
    private SensorManager sensorManager;
    private OrientationListener orientationListener;
    /**
     * Quarter-turn angle (0, 90, 180 or 270) the icons were last rotated to, starting upright;
     * read and updated only by OrientationListener.
     */
    private int lastRotation = 0;
    private IconTextView flashAuto, flashOff, flashOn, flashTorch;
    private Handler handler;

    public FlashPopup(final Activity activity, Handler handler, int initValue) {
        super(activity);
        this.handler = handler;

        final View view = View.inflate(activity, R.layout.window_flash, null);
        setContentView(view);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // An empty background drawable together with outside-touchable lets a touch outside the
        // popup dismiss it.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setFocusable(true);
        // Every dismissal, whether by a tap or by an outside touch, stops sensor updates so the
        // listener no longer runs once the popup is gone.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                sensorManager.unregisterListener(orientationListener);
            }
        });

        sensorManager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        orientationListener = new OrientationListener();
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors feed one listener, which needs the latest reading of each to build the
        // rotation matrix.
        sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(orientationListener, magnetic, SensorManager.SENSOR_DELAY_UI);

        flashAuto = view.findViewById(R.id.flash_auto);
        flashOff = view.findViewById(R.id.flash_off);
        flashOn = view.findViewById(R.id.flash_on);
        flashTorch = view.findViewById(R.id.flash_torch);

        // initValue uses the same 0 to 3 codes a tap sends (auto, off, on, torch); any other value
        // leaves every icon uncoloured.
        switch (initValue) {
            case 0:
                flashAuto.setTextColor(view.getResources().getColor(R.color.red_button));
                break;
            case 1:
                flashOff.setTextColor(view.getResources().getColor(R.color.red_button));
                break;
            case 2:
                flashOn.setTextColor(view.getResources().getColor(R.color.red_button));
                break;
            case 3:
                flashTorch.setTextColor(view.getResources().getColor(R.color.red_button));
                break;
        }

        flashAuto.setOnClickListener(new FlashClickListener());
        flashOff.setOnClickListener(new FlashClickListener());
        flashOn.setOnClickListener(new FlashClickListener());
        flashTorch.setOnClickListener(new FlashClickListener());
    }

    /**
     * A positive RotateAnimation angle turns clockwise, so the device angle is negated to turn the
     * icons the other way; zero is kept as is. For 0 to 90 the animation runs from 0 to -90.
     */
    private void rotateIcons(float fromDegrees, int toDegrees) {
        fromDegrees = fromDegrees == 0 ? 0 : -fromDegrees;
        toDegrees =  toDegrees == 0 ? 0 : -toDegrees;

        // Take the short way round between 270 and 0
        if (fromDegrees == -270 && toDegrees == 0) {
            fromDegrees = 90;
            toDegrees = 0;
        } else if (fromDegrees == 0 && toDegrees == -270) {
            fromDegrees = 0;
            toDegrees = 90;
        }
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(300);
        // Keeps each icon at the end angle after the 300 ms animation instead of snapping back
        // upright.
        rotateAnimation.setFillAfter(true);

        // One animation object is shared by all four icons so they turn together.
        flashAuto.startAnimation(rotateAnimation);
        flashOff.startAnimation(rotateAnimation);
        flashOn.startAnimation(rotateAnimation);
        flashTorch.startAnimation(rotateAnimation);
    }

    private class FlashClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Message message = Message.obtain();
            message.what = BleConstants.MessageType.WINDOW_FLASH.ordinal();

            // Dismissing first closes the popup and unregisters the sensor listener; sendMessage
            // only queues the message for the handler's thread.
            dismiss();

            switch (v.getId()) {
                case R.id.flash_auto:
                    // obj carries the choice as a boxed Integer, matching the codes the
                    // constructor accepts as initValue.
                    message.obj = 0;
                    handler.sendMessage(message);
                    break;
                case R.id.flash_off:
                    message.obj = 1;
                    handler.sendMessage(message);
                    break;
                case R.id.flash_on:
                    message.obj = 2;
                    handler.sendMessage(message);
                    break;
                case R.id.flash_torch:
                    message.obj = 3;
                    handler.sendMessage(message);
                    break;
            }
        }
    }

    private class OrientationListener implements SensorEventListener {
        /**
         * Latest reading of each sensor, kept between events because each event carries only one
         * of the two.
         */
        float[] accelerometerValues = new float[3];
        float[] magneticValues = new float[3];
        float[] r = new float[9];
        float[] values = new float[3];
        int rotation;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // 判断当前是加速度传感器还是地磁场传感器
            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                // Cloned so the stored reading does not share the event's array.
                accelerometerValues = event.values.clone();
            } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                magneticValues = event.values.clone();
            }

            // r receives the 3x3 rotation matrix; getOrientation then fills values with azimuth,
            // pitch and roll in radians.
            SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues);
            SensorManager.getOrientation(r, values);

            double pitch = Math.toDegrees(values[1]);
            double roll = Math.toDegrees(values[2]);

            // Picks the quarter turn from pitch and roll: pitch 0 and roll -60 gives 0, pitch -60
            // and roll 0 gives 90, pitch 0 and roll 60 gives 180, pitch 60 and roll 0 gives 270,
            // and a nearly flat device (both within 30 degrees) gives 0. Readings that fit no
            // range, such as pitch 40 and roll 40, keep the previous rotation.
            if (pitch > -45 && pitch < 45 && roll > -90 && roll < -45) {
                rotation = 0;
            } else if (pitch > -90 && pitch < -45 && roll > -45 && roll < 45) {
                rotation = 90;
            } else if (pitch > -45 && pitch < 45 && roll > 45 && roll < 90) {
                rotation = 180;
            } else if (pitch > 45 && pitch < 90 && roll > -45 && roll < 45) {
                rotation = 270;
            } else if (pitch > -30 && pitch < 30 && roll > -30 && roll < 30) {
                rotation = 0;
            }

            // Only a change starts an animation, so steady readings don't restart it at every
            // sensor event.
            if (rotation != lastRotation) {
                rotateIcons(lastRotation, rotation);
                lastRotation = rotation;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }
}
