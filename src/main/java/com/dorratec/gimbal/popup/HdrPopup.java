/*
 * Shows an on/off HDR picker that reports the tapped choice to a caller's Handler and keeps its
 * two icons upright as the device turns. The constructor highlights the current setting and
 * registers accelerometer and magnetometer updates. OrientationListener maps each reading to a
 * quarter-turn angle and, on a change, rotateIcons animates both icons, with lastRotation holding
 * the angle between calls. Dismissing unregisters the listener, and a tap dismisses before posting
 * a WINDOW_HDR message whose obj is 0 for on or 1 for off.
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

public class HdrPopup extends PopupWindow {
	private SensorManager sensorManager;
	private OrientationListener orientationListener;
	/**
	 * Quarter-turn angle the icons last turned to, starting upright at 0.
	 */
	private int lastRotation = 0;
	private Handler handler;
	private IconTextView hdrOn, hdrOff;

	@SuppressWarnings("deprecation")
	public HdrPopup(final Activity act, Handler handler, int initValue) {
		super(act);
		this.handler = handler;

		View view = View.inflate(act, R.layout.window_hdr, null);
		setContentView(view);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setBackgroundDrawable(new BitmapDrawable());
		setOutsideTouchable(true);
		setFocusable(true);
		// Runs on any dismissal, including an outside touch, so sensor updates stop with the
		// popup.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				sensorManager.unregisterListener(orientationListener);
			}
		});

		sensorManager = (SensorManager) act.getSystemService(Context.SENSOR_SERVICE);
		orientationListener = new OrientationListener();
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorManager.registerListener(orientationListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(orientationListener, magnetic, SensorManager.SENSOR_DELAY_UI);

		hdrOn = view.findViewById(R.id.hdr_on);
		hdrOff = view.findViewById(R.id.hdr_off);

		// 0 marks on and 1 marks off, the same codes a tap sends; other values colour neither
		// icon.
		switch (initValue) {
			case 0:
				hdrOn.setTextColor(view.getResources().getColor(R.color.red_button));
				break;
			case 1:
				hdrOff.setTextColor(view.getResources().getColor(R.color.red_button));
				break;
		}

		hdrOn.setOnClickListener(new HdrClickListener());
		hdrOff.setOnClickListener(new HdrClickListener());
	}

	/**
	 * Angles are negated because a positive RotateAnimation angle turns clockwise, which counters
	 * the device's turn. The 270 and 0 pair is rewritten to a quarter sweep: 270 to 0 runs from 90
	 * to 0 rather than from -270 to 0.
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
		// Holds the icons at the end angle once the 300 ms animation finishes.
		rotateAnimation.setFillAfter(true);

		hdrOn.startAnimation(rotateAnimation);
		hdrOff.startAnimation(rotateAnimation);
	}

	private class OrientationListener implements SensorEventListener {
		float[] accelerometerValues = new float[3];
		float[] magneticValues = new float[3];
		float[] r = new float[9];
		float[] values = new float[3];
		int rotation;

		@Override
		public void onSensorChanged(SensorEvent event) {
			// 判断当前是加速度传感器还是地磁场传感器
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// Each event brings only one sensor's values, so the other array keeps its last
				// reading; the clone keeps the stored copy apart from the event's array.
				accelerometerValues = event.values.clone();
			} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				magneticValues = event.values.clone();
			}

			SensorManager.getRotationMatrix(r, null, accelerometerValues, magneticValues);
			SensorManager.getOrientation(r, values);

			// getOrientation gives radians in values: index 1 is pitch and index 2 is roll.
			double pitch = Math.toDegrees(values[1]);
			double roll = Math.toDegrees(values[2]);


			// For example pitch -60 and roll 10 selects 90, while pitch 40 and roll 40 matches no
			// range and keeps the prior rotation.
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

			// Animates only on a change, then records the new angle as the next starting point.
			if (rotation != lastRotation) {
				rotateIcons(lastRotation, rotation);
				lastRotation = rotation;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}
	}

	class HdrClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			Message message = Message.obtain();
			message.what = BleConstants.MessageType.WINDOW_HDR.ordinal();

			// Dismissing first closes the popup and stops sensor updates before the choice is
			// queued.
			dismiss();

			switch (view.getId()) {
				case R.id.hdr_on:
					message.obj = 0;
					handler.sendMessage(message);
					break;
				case R.id.hdr_off:
					message.obj = 1;
					handler.sendMessage(message);
					break;
			}
		}
	}
}
