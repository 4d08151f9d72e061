/*
 * Runs a fullscreen camera screen that works with a Bluetooth gimbal. It shows the
 * CameraTextureView preview, takes photos or records video, and turns gimbal button and slider
 * events into shutter, zoom, camera-switch and mode-change actions. Gimbal frames from
 * BluetoothLeService are moved to the UI thread, where they update the follow mode and the
 * axis-reverse flags. Tracking rectangles posted over EventBus are turned into pan and tilt
 * commands that are queued back to the gimbal. Sensor and orientation listeners rotate the icons
 * and refocus once the device settles, and Timer tasks send a heartbeat, count recording seconds
 * through ActivityHandler and repeat zoom steps. onResume registers the sensor, Bluetooth and
 * EventBus listeners, and onPause removes them after ending tracking and recording.
 */
package com.dorratec.gimbal.activity;

import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.aigestudio.wheelpicker.WheelPicker;
import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.dialog.FrameDialog;
import com.dorratec.gimbal.util.ActivityLauncher;
import com.dorratec.gimbal.util.BleConstants;
import com.dorratec.gimbal.util.PrefsUtil;
import com.dorratec.gimbal.util.StorageUtil;
import com.dorratec.gimbal.popup.FlashPopup;
import com.dorratec.gimbal.popup.HdrPopup;
import com.dorratec.gimbal.listener.BitmapListener;
import com.dorratec.gimbal.listener.BluetoothListener;
import com.dorratec.gimbal.listener.ByteListener;
import com.dorratec.gimbal.listener.KeyListener;
import com.dorratec.gimbal.listener.MessageListener;
import com.dorratec.gimbal.listener.RectListener;
import com.dorratec.gimbal.values.IntArrayHolder;
import com.dorratec.gimbal.view.CameraTextureView;
import com.dorratec.gimbal.view.FocusView;
import com.dorratec.gimbal.view.IconTextView;
import com.dorratec.gimbal.view.StateTextView;
import com.dorratec.gimbal.view.TrackView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import permissions.dispatcher.PermissionRequest;

public class CameraActivity extends AppCompatActivity {
    @BindView(R.id.turn) IconTextView mIconTurn;
    @BindView(R.id.flash) IconTextView mIconFlash;
    @BindView(R.id.camera_back) IconTextView mCameraBack;
    @BindView(R.id.menu) IconTextView mIconMenu;
    @BindView(R.id.hdr) IconTextView mIconHdr;
    @BindView(R.id.frame_camera) FrameLayout mCameraFrame;
    @BindView(R.id.wheel_picker) WheelPicker mWheelPicker;
    @BindView(R.id.focus_view) FocusView mFocusView;
    @BindView(R.id.button_take) Button mButtonTake;
    @BindView(R.id.album) ImageView mImageAlbum;
    @BindView(R.id.track) IconTextView mIconTrack;
    @BindView(R.id.play) IconTextView mIconPlay;
    @BindView(R.id.shot) IconTextView mIconShot;
    @BindView(R.id.track_view) TrackView mTrackView;
    @BindView(R.id.rec_time) TextView mRecTime;
    @BindView(R.id.state) StateTextView mTextState;
    private CameraTextureView cameraView;
    /**
     * recording is true only between a successful startRecording and a successful stopRecording.
     * paused freezes the elapsed-time counter and flips the play icon while the recording session
     * stays active.
     */
    private boolean recording = false, paused = false;
    /**
     * Holds the wheel position directly, so CAPTURE_TAKE_PHOTO and CAPTURE_VIDEO must match the
     * indexes at which the wheel items are added in onCreate.
     */
    private int mode = CAPTURE_TAKE_PHOTO;
    private ActivityHandler handler = new ActivityHandler(this);
    /**
     * recTimer and recTimerTask are created only when a recording starts. recSeconds is the count
     * shown in mRecTime and is reset to zero when a recording stops.
     */
    private Timer recTimer;
    private int recSeconds = 0;
    private RecordTimerTask recTimerTask;
    /**
     * Run ZoomStepTask and HeartbeatTask from onCreate until onDestroy.
     */
    private Timer zoomTimer, heartbeatTimer;
    /**
     * Millisecond timestamps used for debouncing. A second back press within 1 s exits, and
     * stopping a recording or toggling pause needs 2 s since the last accepted press.
     */
    private long lastBackPressTime = 0;
    private long lastShutterTime = 0;
    private long lastPlayTime = 0;
    private RotationListener rotationListener;
    /**
     * Icon rotation in degrees (0, 90, 180 or 270) last applied by rotateViews. Each new sensor
     * reading is compared with it, so the icons animate only when the value changes.
     */
    private int orientation = 0;
    private SensorManager sensorManager;
    private OrientationSensorListener sensorListener;
    /**
     * Written by the Bluetooth key callback and read every 100 ms by ZoomStepTask. zoomStep is +1,
     * -1 or 0.
     */
    private boolean zooming = false;
    private int zoomStep;
    /**
     * Last follow mode reported in a 0x127 frame. The tracking code treats value 1 as Lock mode.
     */
    private int followMode;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    /**
     * When true, it suppresses the focus indicators and the refocus that runs once the device
     * settles.
     */
    private boolean focusLocked;
    private static final int CAPTURE_TAKE_PHOTO = 0;
    private static final int CAPTURE_VIDEO = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView, because Android rejects
        // feature requests after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camera);
        // Binding must follow setContentView so that the @BindView fields resolve. Everything
        // below uses them.
        ButterKnife.bind(this);
        // Data frames end up in handleBleFrame. This listener is installed here, once per activity
        // creation; gimbal keys end up in ControlKeyListener.onKey, installed in onResume.
        BluetoothLeService.getInstance()
                .setDataListener(new BleDataListener());
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        rotationListener = new RotationListener(this);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        sensorListener = new OrientationSensorListener();
        scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
        gestureDetector = new GestureDetector(this, new GestureListener());
        // The preview is created in code and added to mCameraFrame. Its left and right bounds are
        // what the touch, tap and tracking code measure against.
        cameraView = new CameraTextureView(this);
        mCameraFrame.addView(cameraView);
        cameraView.setTakePictureListener(new PhotoTakenListener());
        cameraView.setFocusListener(new FocusListener());
        mRecTime.setVisibility(View.GONE);
        mIconPlay.setVisibility(View.GONE);
        mIconShot.setVisibility(View.GONE);
        // Each item is inserted at the index equal to its mode constant, so the position passed to
        // onWheelSelected can be stored in mode as is.
        List<String> modes = new ArrayList<>();
        modes.add(CAPTURE_TAKE_PHOTO, getString(R.string.wheel_photo));
        modes.add(CAPTURE_VIDEO, getString(R.string.wheel_movies));
        mWheelPicker.setData(modes);
        mWheelPicker.setOnWheelChangeListener(new WheelPicker.OnWheelChangeListener() {
            @Override
            public void onWheelScrolled(int offset) {
            }

            @Override
            public void onWheelSelected(int position) {
                mode = position;
                updateModeUi();
            }

            @Override
            public void onWheelScrollStateChanged(int state) {

            }
        });
        // timer that keeps zooming while the slider is held during recording
        zoomTimer = new Timer();
        zoomTimer.schedule(new ZoomStepTask(), 0, 100);
        // timer that periodically sends command 0x27 to the gimbal
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new HeartbeatTask(), 0, 1000);
        // Loads the newest DCIM/Camera JPEG thumbnail off the UI thread for the album button.
        new LoadAlbumThumbTask().execute(new String[0]);
        CameraPermissionHelper.requestCameraPermissions(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        cameraView.setCameraOpen(true);
        rotationListener.enable();
        // Both sensors feed one listener, because building a rotation matrix needs both
        // accelerometer and magnetometer readings.
        Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetic = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorListener, magnetic, SensorManager.SENSOR_DELAY_UI);
        // The preference "light" defaults to true, which fixes the brightness at 0.8. Otherwise -1
        // hands brightness control back to the system setting.
        if (PrefsUtil.getBoolean(this, "light", true)) {
            setScreenBright(true);
        } else {
            setScreenBright(false);
        }
        // Runs only when a gimbal is connected and its model name differs from one specific model.
        // Command 0x67 is queued from a worker thread rather than the UI thread.
        if (BluetoothLeService.getInstance().isConnected() && !"ZW-B0".equals(BluetoothLeService.getInstance().getModelName())) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BluetoothLeService.getInstance().enqueueCommand(1, 0x67, 0);
                }
            }).start();
        }
        // These listeners are cleared again in onPause, so key, connection and scan callbacks reach
        // this screen only while it is resumed.
        BluetoothLeService.getInstance().setButtonListener(new ControlKeyListener());
        BluetoothLeService.getInstance().setConnectionListener(connectionListener);
        BluetoothLeService.getInstance().setScanListener(scanListener);
        // Registration lets onTrackShow receive tracking rectangles only while the activity is in
        // the foreground.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Tracking is reset first, which can also restore the saved gimbal follow mode. An active
        // recording is stopped while the camera is still open, before setCameraOpen(false).
        resetTracking();
        if (recording) {
            stopRecording();
        }
        cameraView.setCameraOpen(false);
        rotationListener.disable();
        sensorManager.unregisterListener(sensorListener);
        BluetoothLeService.getInstance().setButtonListener(null);
        BluetoothLeService.getInstance().setConnectionListener(null);
        BluetoothLeService.getInstance().setScanListener(null);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The two timers started in onCreate end with the screen.
        zoomTimer.cancel();
        heartbeatTimer.cancel();
        scanListener = null;
        connectionListener = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleBackPress();
                return true;
            default: {
                break;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    private void handleBackPress() {
        // Example: a press at t=0 shows the toast, a press at t=600 ms finishes the activity, and
        // a press at t=1500 ms would only show the toast again.
        if (System.currentTimeMillis() - lastBackPressTime > 1000) {
            Toast.makeText(CameraActivity.this, getString(R.string.exit_camera_info), Toast.LENGTH_SHORT).show();
            lastBackPressTime = System.currentTimeMillis();
        } else {
            finish();
        }
    }

    /**
     * trackRect is kept in activity coordinates while dragging and converted to preview-relative x
     * on release. touchDownPoint is set on ACTION_DOWN and is needed by every later move.
     */
    private Rect trackRect;
    private Point touchDownPoint;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In tracking mode, touches draw a selection rectangle and never reach the zoom or gesture
        // detectors.
        if (trackingMode) {
            handleTrackTouch(ev);
        } else {
            scaleDetector.onTouchEvent(ev);
            gestureDetector.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }

    /**
     * The four branches build the same normalized rectangle whatever the drag direction, with left
     * ≤ right and top ≤ bottom. For example, a touch down at (500,400) and a move to (300,200)
     * give Rect(300,200,500,400).
     */
    private void handleTrackTouch(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownPoint = new Point((int) ev.getX(), (int) ev.getY());
                // A tap without a drag draws nothing, so no earlier selection is reused on release.
                trackRect = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (ev.getX() > touchDownPoint.x) {
                    if (ev.getY() > touchDownPoint.y) {
                        trackRect = new Rect(touchDownPoint.x, touchDownPoint.y, (int) ev.getX(), (int) ev.getY());
                    } else {
                        trackRect = new Rect(touchDownPoint.x, (int) ev.getY(), (int) ev.getX(), touchDownPoint.y);
                    }
                } else {
                    if (ev.getY() > touchDownPoint.y) {
                        trackRect = new Rect((int) ev.getX(), touchDownPoint.y, touchDownPoint.x, (int) ev.getY());
                    } else {
                        trackRect = new Rect((int) ev.getX(), (int) ev.getY(), touchDownPoint.x, touchDownPoint.y);
                    }
                }
                // Only the horizontal edges are clamped to the preview view. The vertical extent
                // stays as drawn.
                if (trackRect.left < cameraView.getLeft()) {
                    trackRect.left = cameraView.getLeft();
                }
                if (trackRect.right > cameraView.getRight()) {
                    trackRect.right = cameraView.getRight();
                }
                mTrackView.showRect(trackRect);
                break;
            case MotionEvent.ACTION_UP:
                // A selection 100 px or smaller on either side is discarded; for example, 150x80
                // just hides the overlay. An accepted rectangle is shifted by the preview's left
                // edge so that x is relative to cameraView, while y is passed unchanged.
                if (trackRect != null && trackRect.width() > 100 && trackRect.height() > 100) {
                    trackRect.left = trackRect.left - cameraView.getLeft();
                    trackRect.right = trackRect.right - cameraView.getLeft();
                    cameraView.startTracking(trackRect);
                } else {
                    mTrackView.setVisibility(View.GONE);
                }
                break;
            default: {
                break;
            }
        }
    }

    private void setScreenBright(boolean bright) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (bright) {
            params.screenBrightness = 0.8f;
        } else {
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        }
        getWindow().setAttributes(params);
    }

    private void updateModeUi() {
        mTrackView.setVisibility(View.GONE);
        // Switching modes always hides the track overlay. The HDR icon is offered only in photo
        // mode, and its animation is cleared before it is hidden.
        if (mode == CAPTURE_TAKE_PHOTO) {
            mButtonTake.setBackground(getResources().getDrawable(R.drawable.circular_photo_selector));
            mIconHdr.setVisibility(View.VISIBLE);
            mIconMenu.setVisibility(View.VISIBLE);
            cameraView.setMode(CameraTextureView.CaptureMode.PHOTO);
        } else if (mode == CAPTURE_VIDEO) {
            mButtonTake.setBackground(getResources().getDrawable(R.drawable.circular_movies_selector));
            mIconHdr.clearAnimation();
            mIconHdr.setVisibility(View.GONE);
            mIconMenu.setVisibility(View.VISIBLE);
            cameraView.setMode(CameraTextureView.CaptureMode.VIDEO);
        }
    }

    private void onShutterClicked() {
        // The flash icon text is mapped back to a camera flash-mode string. Any text other than
        // auto, off or on is treated as torch. The current RotationListener rotation is passed
        // along with the shot.
        if (mode == CAPTURE_TAKE_PHOTO) {
            String flash;
            if (mIconFlash.getText().equals(getString(R.string.icon_flash_auto))) {
                flash = "auto";
            } else if (mIconFlash.getText().equals(getString(R.string.icon_flash_off))) {
                flash = "off";
            } else if (mIconFlash.getText().equals(getString(R.string.icon_flash_on))) {
                flash = "on";
            } else {
                flash = "torch";
            }
            cameraView.takePicture(rotationListener.getRotation(), flash);
        } else if (mode == CAPTURE_VIDEO && (!recording || System.currentTimeMillis() - lastShutterTime > 2000)) {
            lastShutterTime = System.currentTimeMillis();
            paused = false;
            mIconPlay.setText(getString(R.string.icon_pause));
            if (!recording) {
                // The UI switches to the recording layout only when startRecording reports
                // success. On failure, no state or view changes.
                if (cameraView.startRecording(rotationListener.getRotation())) {
                    recording = true;
                    mWheelPicker.setVisibility(View.GONE);
                    mRecTime.setVisibility(View.VISIBLE);
                    findViewById(R.id.l_menu).setVisibility(View.GONE);
                    mIconShot.setVisibility(View.VISIBLE);
                    mIconPlay.setVisibility(View.VISIBLE);
                    mImageAlbum.clearAnimation();
                    mImageAlbum.setVisibility(View.GONE);
                    mRecTime.setText(String.format(Locale.getDefault(), "%02d:%02d", 0, 0));
                    Animation scaleAnimation = AnimationUtils.loadAnimation(this, R.anim.scale_rec);
                    mButtonTake.startAnimation(scaleAnimation);
                    // Here the timer starts
                    recTimer = new Timer();
                    recTimerTask = new RecordTimerTask();
                    // The first tick comes after 1 s and then one every second. Each tick posts
                    // WINDOW_REC to ActivityHandler, which increments recSeconds on the UI thread.
                    recTimer.schedule(recTimerTask, 1000, 1000);
                }
            } else {
                stopRecording();
            }
        }
    }

    private void stopRecording() {
        // State and views are restored only when cameraView.stopRecording returns true. Otherwise
        // recording stays true and the timer keeps running.
        if (cameraView.stopRecording()) {
            recording = false;
            mWheelPicker.setVisibility(View.VISIBLE);
            mRecTime.setVisibility(View.GONE);
            findViewById(R.id.l_menu).setVisibility(View.VISIBLE);
            mIconShot.clearAnimation();
            mIconShot.setVisibility(View.GONE);
            mIconPlay.clearAnimation();
            mIconPlay.setVisibility(View.GONE);
            mImageAlbum.setVisibility(View.VISIBLE);
            mButtonTake.clearAnimation();
            if (recTimer != null) {
                recSeconds = 0;
                recTimer.cancel();
                recTimerTask.cancel();
            }
        }
    }

    private void rotateViews(float from, int to) {
        // Angles are negated so the icons counter-rotate against the device rotation. For the wrap
        // case 270→0, the values become -270→0 and then 90→0, a quarter turn instead of three
        // quarters. Likewise 0→270 becomes 0→90.
        if (from != 0) {
            from = -from;
        }
        if (to != 0) {
            to = -to;
        }
        // Adjust the transition when coming across the 0 or 270 or 360 degrees points
        if (from == -270 && to == 0) {
            from = 90;
        } else if (from == 0 && to == -270) {
            to = 90;
        }
        final RotateAnimation animation = new RotateAnimation(from, to, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(300);
        // Fill-after keeps each icon at its final angle. Only icons visible now are animated, so
        // hidden icons keep their previous angle.
        animation.setFillAfter(true);
        if (mCameraBack.isShown()) {
            mCameraBack.startAnimation(animation);
        }
        if (mIconMenu.isShown()) {
            mIconMenu.startAnimation(animation);
        }
        if (mIconTurn.isShown()) {
            mIconTurn.startAnimation(animation);
        }
        if (mIconFlash.isShown()) {
            mIconFlash.startAnimation(animation);
        }
        if (mIconHdr.isShown()) {
            mIconHdr.startAnimation(animation);
        }
        if (mImageAlbum.isShown()) {
            mImageAlbum.startAnimation(animation);
        }
        if (mIconPlay.isShown()) {
            mIconPlay.startAnimation(animation);
        }
        if (mIconShot.isShown()) {
            mIconShot.startAnimation(animation);
        }
    }

    /**
     * Set from 0x167 frames. onTrackShow uses them to mirror the pan and tilt values around 2048.
     */
    private boolean pitchReversed = false, panReversed = false;

    /**
     * Used as the scan listener. Whenever Bluetooth is turned off (enabled false), tracking is reset.
     */
    private BluetoothListener scanListener = new BluetoothListener() {
        @Override
        public void onBluetoothStateChanged(boolean enabled) {
            if (!enabled) {
                resetTracking();
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device, int rssi) {

        }
    };

    /**
     * Used as the connection listener. A disconnect resets tracking, which can restore the saved
     * follow mode, while onReady does nothing.
     */
    private MessageListener connectionListener = new MessageListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onDisconnected(String address) {
            resetTracking();
        }
    };

    /**
     * BLE frames coming from the gimbal
     */
    private class BleDataListener implements ByteListener {
        @Override
        public void onBytes(final byte[] buffer) {
            // handleBleFrame updates views, so frames are handled on the UI thread. Frames posted
            // after the activity starts finishing are dropped.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        handleBleFrame(buffer);
                    }
                }
            });
        }
    }

    /**
     * BLE push buttons coming from the gimbal
     */
    private class ControlKeyListener implements KeyListener {
        /**
         * Scratch values recomputed for every slider event.
         */
        int zoomMax, zoomCurrent;
        @Override
        public void onKey(KeyType key) {
            switch (key) {
                case BUTTON:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onShutterClicked();
                        }
                    });
                    break;
                // The step is a tenth of the maximum zoom, and at least 1: max 30 gives 3, max 5
                // gives 1. If the step would pass the maximum, as in 29+3=32 with max 30, no zoom
                // call is made.
                case SLIDER_UP:
                    zoomCurrent = cameraView.getZoom();
                    zoomMax = cameraView.getMaxZoom();
                    if (zoomCurrent < zoomMax) {
                        if (zoomMax / 10 > 0) {
                            zoomCurrent += zoomMax / 10;
                        } else {
                            zoomCurrent++;
                        }
                    }
                    if (zoomCurrent <= zoomMax) {
                        if (cameraView.isSmoothZoomSupported()) {
                            cameraView.smoothZoom(zoomCurrent);
                        } else {
                            cameraView.setZoom(zoomCurrent);
                        }
                    }
                    break;
                // Same step downward. A result below zero, such as 2-3 with max 30, is not
                // applied.
                case SLIDER_DOWN:
                    zoomCurrent = cameraView.getZoom();
                    zoomMax = cameraView.getMaxZoom();
                    if (zoomMax / 10 > 0) {
                        zoomCurrent -= zoomMax / 10;
                    } else {
                        zoomCurrent--;
                    }
                    if (zoomCurrent >= 0) {
                        if (cameraView.isSmoothZoomSupported()) {
                            cameraView.smoothZoom(zoomCurrent);
                        } else {
                            cameraView.setZoom(zoomCurrent);
                        }
                    }
                    break;
                // While not recording, these switch the camera. While recording, they only set
                // zooming and zoomStep, and ZoomStepTask then applies one step every 100 ms until
                // NONE arrives.
                case SLIDER_FN_1S:
                case SLIDER_UP_1S:
                    // switch cameras, or zoom in while recording
                    if (!recording) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mTrackView.setVisibility(View.GONE);
                                cameraView.switchCamera();
                            }
                        });
                    } else {
                        zooming = true;
                        zoomStep = 1;
                    }
                    break;
                case SLIDER_DOWN_1S:
                    // change camera mode, or zoom out while recording
                    if (!recording) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // mode cycles 0→1→0, and the wheel selection is moved to match
                                // before the UI is refreshed.
                                mode = ++mode % 2;
                                mWheelPicker.setSelectedItemPosition(mode);
                                updateModeUi();
                            }
                        });
                    } else {
                        zooming = true;
                        zoomStep = -1;
                    }
                    break;
                // NONE is the release event, which stops the continuous zoom.
                case NONE:
                    zooming = false;
                    zoomStep = 0;
                    break;
            }
        }
    }

    /**
     * Handle all events that are triggered by the gimbal
     * @param bytes BLE frame
     */
    private void handleBleFrame(byte[] bytes) {
        // bytes[1..2] form a big-endian command and bytes[3..4] a signed 16-bit value, while
        // bytes[0] is ignored. At least five bytes are required. Example: {?,0x01,0x27,0x00,0x01}
        // gives cmd 0x127 and data 1, which shows the lock text.
        int cmd = ((bytes[1] & 0xFF) << 8) | (bytes[2] & 0xFF);
        short data = (short) (((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF));
        switch (cmd) {
            case 0x127: { // Switch Mode
                // The state text appears only when the mode changes, so repeated reports stay
                // silent, but followMode is always updated. Any mode other than 1 ends tracking,
                // because tracking runs with the gimbal in Lock mode.
                if (followMode != data) {
                    if (data == 0) {
                        mTextState.setInforText(getString(R.string.control_follow));
                    } else if (data == 1) {
                        mTextState.setInforText(getString(R.string.control_lock));
                    } else if (data == 2) {
                        mTextState.setInforText(getString(R.string.control_full));
                    } else if (data == 3) {
                        mTextState.setInforText(getString(R.string.control_rear));
                    }
                }
                followMode = data;
                if (followMode != 1) { // not Lock mode
                    resetTracking();
                }
                break;
            }
            case 0x167: {
                Log.e("CameraActivity", "CMD_JOYSTICK");
                // Bit 0 sets pitch reverse and bit 2 sets pan reverse. Bit 1 (roll) is only
                // logged. Example: data 0x05 sets both pitchReversed and panReversed.
                if ((data & 0x01) == 0x01) {//Pitch Reverse
                    pitchReversed = true;
                    Log.e("CameraActivity", "Pitch Reverse=true");
                } else {
                    pitchReversed = false;
                    Log.e("CameraActivity", "Pitch Reverse=false");
                }
                if ((data & 0x02) == 0x02) {//Roll Reverse
                    Log.e("CameraActivity", "Roll Reverse=true");
                } else {
                    Log.e("CameraActivity", "Roll Reverse=false");
                }
                if ((data & 0x04) == 0x04) {//Pan Reverse
                    panReversed = true;
                    Log.e("CameraActivity", "Pan Reverse=true");
                } else {
                    panReversed = false;
                    Log.e("CameraActivity", "Pan Reverse=false");
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code and grant results are forwarded to CameraPermissionHelper together with
        // this activity.
        CameraPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    void requestCameraPermission(PermissionRequest request) {
        // Shows the rationale dialog and passes the request on as its callback.
        showPermissionRationale(R.string.permission_rationale, request);
    }

    void onPermissionAllowed() {

    }

    void onPermissionDenied() {
        // Without camera permission the screen closes.
        finish();
    }

    private void showPermissionRationale(@StringRes int message, final PermissionRequest callback) {
        // The dialog is not cancelable, so one of the two buttons must be chosen. Allow calls
        // callback.proceed() and Deny calls callback.cancel().
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(message)
                .show();
    }

    @OnClick({R.id.camera_back, R.id.menu, R.id.hdr, R.id.turn, R.id.flash, R.id.button_take,
            R.id.album, R.id.shot, R.id.play, R.id.track})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.camera_back:
                finish();
                break;
            case R.id.menu:
                // Supported sizes are formatted as "WxH" strings, for example 1920x1080, for the
                // settings screen. iso_values is added only when ISO is supported.
                Intent intent = new Intent(this, CameraSettingActivity.class);
                String[] photo, video;
                photo = new String[cameraView.getSupportedPictureSizes().size()];
                video = new String[cameraView.getSupportedVideoSizes().size()];
                for (int i = 0; i < cameraView.getSupportedPictureSizes().size(); i++) {
                    Camera.Size size = cameraView.getSupportedPictureSizes().get(i);
                    photo[i] = String.format(Locale.getDefault(), "%dx%d", size.width, size.height);
                }
                for (int i = 0; i < cameraView.getSupportedVideoSizes().size(); i++) {
                    Camera.Size size = cameraView.getSupportedVideoSizes().get(i);
                    video[i] = String.format(Locale.getDefault(), "%dx%d", size.width, size.height);
                }
                intent.putExtra("photo_sizes", photo);
                intent.putExtra("video_sizes", video);
                intent.putExtra("camera_index", cameraView.getCameraIndex());
                intent.putExtra("iso_support", cameraView.isIsoSupported());
                if (cameraView.isIsoSupported()) {
                    intent.putExtra("iso_values", cameraView.getISOValues());
                }
                ActivityLauncher.launch(this, intent);
                break;
            case R.id.track:
                mTrackView.setVisibility(View.GONE);
                // Tracking needs a connected gimbal with Bluetooth enabled. The FrameDialog is
                // shown only on the first use, after which the preference first_click is stored as
                // 1.
                if (!BluetoothLeService.getInstance().isConnected() || !BluetoothLeService.getInstance().isBluetoothEnabled()) {
                    Toast.makeText(CameraActivity.this, getString(R.string.ble_please_connect), Toast.LENGTH_SHORT).show();
                    break;
                }
                if (PrefsUtil.getInt(CameraActivity.this, "first_click", 0) == 0) {
                    FrameDialog fd = new FrameDialog(CameraActivity.this, R.style.DialogFullScreen);
                    fd.show();
                    PrefsUtil.putInt(CameraActivity.this, "first_click", 1);
                }
                // Turning tracking on saves the current follow mode, unless it is already Lock, so
                // that resetTracking can restore it later. Turning tracking off goes through
                // resetTracking.
                trackingMode = !trackingMode;
                if (trackingMode) {
                    if (followMode != 1) { // not already in Lock mode
                        savedFollowMode = followMode;
                        // switch gimbal to lock mode while tracking
                        BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, 1);
                    }
                    mIconTrack.setTextColor(getResources().getColor(R.color.red_button));
                } else {
                    resetTracking();
                }
                break;
            case R.id.turn: {
                // Switching needs at least two cameras. Focus and track overlays are hidden and
                // tracking mode is cleared along with the switch.
                if (Camera.getNumberOfCameras() >= 2) {
                    mTrackView.setVisibility(View.GONE);
                    cameraView.switchCamera();
                    mFocusView.setVisibility(View.GONE);
                    mTrackView.setVisibility(View.GONE);
                    mIconTrack.setTextColor(getResources().getColor(R.color.white));
                    trackingMode = false;
                }
                break;
            }
            case R.id.hdr: {
                // The popup gets index 0 when the HDR scene is active and 1 otherwise.
                // ActivityHandler reads WINDOW_HDR with the same meaning: 0 is HDR and anything
                // else is auto.
                if (Camera.Parameters.SCENE_MODE_HDR.equals(cameraView.getSceneMode())) {
                    HdrPopup hdr = new HdrPopup(this, handler, 0);
                    hdr.showAsDropDown(mIconHdr, dpToPx(50), dpToPx(-48));
                } else {
                    HdrPopup hdr = new HdrPopup(this, handler, 1);
                    hdr.showAsDropDown(mIconHdr, dpToPx(50), dpToPx(-48));
                }
                break;
            }
            case R.id.flash: {
                // Current flash index: auto is 0, off is 1, on is 2, and anything else is 3.
                // ActivityHandler uses the same numbering for WINDOW_FLASH.
                int current = 0;
                if (!"auto".equals(cameraView.getFlashMode())) {
                    if ("off".equals(cameraView.getFlashMode())) {
                        current = 1;
                    } else if ("on".equals(cameraView.getFlashMode())) {
                        current = 2;
                    } else {
                        current = 3;
                    }
                }
                FlashPopup flash = new FlashPopup(this, handler, current);
                flash.showAsDropDown(mIconFlash, dpToPx(50), dpToPx(-48));
                break;
            }
            case R.id.button_take: {
                onShutterClicked();
                break;
            }
            case R.id.album: {
                Uri uri = StorageUtil.getInstance(this).latestUri;
                // The gallery review action is tried first, then a generic view intent. If neither
                // resolves, the first exception is printed.
                try {
                    ActivityLauncher.launch(this, new Intent("com.android.camera.action.REVIEW", uri));
                } catch (ActivityNotFoundException e) {
                    try {
                        ActivityLauncher.launch(this, new Intent(Intent.ACTION_VIEW, uri));
                    } catch (ActivityNotFoundException e1) {
                        e.printStackTrace();
                    }
                }
                break;
            }
            case R.id.shot: {
                cameraView.saveScreenshot();
                break;
            }
            case R.id.play: {
                // Pausing releases the recorder and resuming starts a silent recording. paused
                // also makes RecordTimerTask skip ticks, so the clock freezes, and toggles are
                // limited to one per 2 s.
                if (System.currentTimeMillis() - lastPlayTime > 2000) {
                    lastPlayTime = System.currentTimeMillis();
                    if (paused) {
                        mIconPlay.setText(getString(R.string.icon_pause));
                        cameraView.startSilentRecording();
                        paused = false;
                    } else {
                        mIconPlay.setText(getString(R.string.icon_play));
                        cameraView.releaseRecorder();
                        paused = true;
                    }
                }
                break;
            }
            default:
                break;

        }
    }

    private int dpToPx(float dips) {
        // Rounds to the nearest pixel. For example, 50 dp at density 2.0 gives 100.5, which
        // becomes 100, and at density 2.625 gives 131.75, which becomes 131.
        return (int) (dips * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Lays a full-size copy of the captured bitmap over the preview and shrinks it to 5% while
     * sliding it 235 dp right and 90 dp down over 400 ms. The end listener sits on the scale
     * animation of the set.
     */
    private class PhotoTakenListener implements BitmapListener {
        @Override
        public void onBitmap(final Bitmap bmp) {
            final ImageView preview = new ImageView(CameraActivity.this);
            preview.setImageBitmap(bmp);
            preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            mCameraFrame.addView(preview);
            AnimationSet set = new AnimationSet(true);
            Animation scaleAnim = new ScaleAnimation(1.0f, 0.05f, 1.0f, 0.05f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(400);
            Animation translateAnim = new TranslateAnimation(0, dpToPx(235), 0, dpToPx(90));
            translateAnim.setDuration(400);
            set.addAnimation(scaleAnim);
            set.addAnimation(translateAnim);
            scaleAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }
                @Override
                public void onAnimationEnd(Animation animation) {
                    if (bmp != null) {
                        // A 40 dp thumbnail is rotated by the current device rotation for the
                        // album button. The overlay removal is posted to run after this callback
                        // returns, and the original bitmap is recycled only after the overlay
                        // releases it.
                        Bitmap thumbnail = Bitmap.createScaledBitmap(bmp, dpToPx(40), dpToPx(40), true);
                        final int rotation = rotationListener.getRotation();
                        if (rotation != 0) {
                            Matrix matrix = new Matrix();
                            matrix.setRotate(rotation);
                            thumbnail = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(),
                                    thumbnail.getHeight(), matrix, true);
                        }
                        mImageAlbum.setImageBitmap(thumbnail);
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                mCameraFrame.removeView(preview);
                            }
                        });
                        preview.setImageBitmap(null);
                        bmp.recycle();
                    }
                }
                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            preview.startAnimation(set);
        }
    }

    /**
     * Indicators are suppressed while focus is locked or tracking is on. onRect always draws the
     * indicator in its not-yet-focused state.
     */
    private class FocusListener implements RectListener {
        @Override
        public void onFocus(boolean success, Rect rect) {
            if (!focusLocked && !trackingMode) {
                mFocusView.showAt(success, rect.centerX(), rect.centerY());
            }
        }

        @Override
        public void onRect(Rect rect) {
            if (!focusLocked && !trackingMode) {
                mFocusView.showAt(false, rect.centerX(), rect.centerY());
            }
        }
    }

    /**
     * Loads the album thumbnail in the background and shows it in onPostExecute.
     */
    private class LoadAlbumThumbTask extends AsyncTask {

        private Bitmap thumbnail;

        @Override
        protected Object doInBackground(Object[] params) {
            return loadLatestThumbnail((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showThumbnail((String) o);
        }

        protected String loadLatestThumbnail(String... args) {
            // Scans every JPEG row and keeps the id of the last one whose path contains the
            // DCIM/Camera directory. The result is passed through the thumbnail field and the
            // method returns null, so showThumbnail ignores its argument.
            Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    "mime_type=?", new String[]{"image/jpeg"}, null);
            if (cursor != null) {
                long imageId = 0;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    if (path != null && path.contains(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + "/Camera")) {
                        imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    }
                }
                cursor.close();
                thumbnail = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(),
                        imageId, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            }
            return null;
        }

        protected void showThumbnail(String url) {
            // When no thumbnail was loaded, the album button keeps its current image.
            if (thumbnail != null) {
                mImageAlbum.setImageBitmap(thumbnail);
            }
        }
    }

    /**
     * Maps the raw orientation to the rotation used for takePicture, startRecording and the photo
     * thumbnail.
     */
    private class RotationListener extends OrientationEventListener {

        int rotation;

        private RotationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int orientation) {
            // There are 30° dead zones between the ranges where rotation keeps its previous value.
            // For example, 90 gives 180, while 45 leaves rotation unchanged.
            if (orientation >= 60 && orientation < 120) {
                rotation = 180;
            } else if (orientation >= 150 && orientation < 210) {
                rotation = 270;
            } else if (orientation >= 240 && orientation < 300) {
                rotation = 0;
            } else if ((orientation >= 330 && orientation <= 359) || (orientation >= 0 && orientation < 30)) {
                rotation = 90;
            } else if (orientation == ORIENTATION_UNKNOWN) {
                rotation = 0;
            }
        }

        public int getRotation(){
            return rotation;
        }
    }

    /**
     * Drives the icon rotation and the settle refocus from the accelerometer and magnetometer.
     */
    private class OrientationSensorListener implements SensorEventListener {

        int rotationDegrees;
        float[] accelValues = new float[3], magnetValues = new float[3], rotationMatrix = new float[9],
                orientationAngles = new float[3], gravity = new float[3],
                lastMotion = new float[30], motion = new float[3];
        int index = 0, freshValues = 0;
        float motionLevel = 0, previousMotionLevel, motionLevelThreshold = 0.2f;
        float alpha = 0.8f;

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings are processed only while the l_bt view is shown.
            if (findViewById(R.id.l_bt).isShown()) {
                if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
                    accelValues = event.values.clone();
                    // Isolate the force of gravity with the low-pass filter.
                    gravity[0] = alpha * gravity[0] + (1 - alpha) * accelValues[0];
                    gravity[1] = alpha * gravity[1] + (1 - alpha) * accelValues[1];
                    gravity[2] = alpha * gravity[2] + (1 - alpha) * accelValues[2];
                    // Remove the gravity contribution with the high-pass filter.
                    motion[0] = accelValues[0] - gravity[0];
                    motion[1] = accelValues[1] - gravity[1];
                    motion[2] = accelValues[2] - gravity[2];
                    float sum = (float) Math.sqrt(motion[0] * motion[0] + motion[1] * motion[1] + motion[2] * motion[2]);
                    // lastMotion is a 30-slot ring buffer of motion magnitudes. The average covers
                    // only the filled slots until all 30 are written.
                    lastMotion[index] = sum;
                    index = ++index % 30;
                    if (freshValues < 30) {
                        freshValues++;
                    }
                    // calculate average over the last few values to smooth the result
                    motionLevel = 0;
                    for (int i = 0; i < freshValues; i++) {
                        motionLevel += lastMotion[i];
                    }
                    motionLevel /= freshValues;
                    // refocus once the motion level drops below the threshold (the device has settled)
                    if (previousMotionLevel >= motionLevelThreshold && motionLevel < motionLevelThreshold &&
                            !mFocusView.isShown() && !focusLocked) {
                        cameraView.focusCenter();
                    }
                    previousMotionLevel = motionLevel;
                } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
                    magnetValues = event.values.clone();
                }
                // The matrix uses the latest stored accelerometer and magnetometer arrays,
                // whichever sensor produced this event.
                SensorManager.getRotationMatrix(rotationMatrix, null, accelValues, magnetValues);
                SensorManager.getOrientation(rotationMatrix, orientationAngles);
                float pitch = (float) Math.toDegrees(orientationAngles[1]);
                float roll = (float) Math.toDegrees(orientationAngles[2]);
                // Pitch and roll in degrees select the icon rotation. A nearly flat device (both
                // within ±30°) gives 0, and any other combination keeps the previous value.
                if (pitch > -45 && pitch < 45 && roll > -90 && roll < -45) {
                    rotationDegrees = 0;
                } else if (pitch > -90 && pitch < -45 && roll > -45 && roll < 45) {
                    rotationDegrees = 90;
                } else if (pitch > -45 && pitch < 45 && roll > 45 && roll < 90) {
                    rotationDegrees = 180;
                } else if (pitch > 45 && pitch < 90 && roll > -45 && roll < 45) {
                    rotationDegrees = 270;
                } else if (pitch > -30 && pitch < 30 && roll > -30 && roll < 30) {
                    rotationDegrees = 0;
                }
                // rotateViews receives the old and new angles, and orientation is updated
                // afterward so the next comparison uses the new value.
                if (rotationDegrees != orientation) {
                    rotateViews(orientation, rotationDegrees);
                    orientation = rotationDegrees;
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * Holds the activity only weakly. message.what is a BleConstants.MessageType ordinal, and for
     * WINDOW_FLASH and WINDOW_HDR message.obj carries an Integer index.
     */
    static class ActivityHandler extends Handler {
        WeakReference<CameraActivity> activityRef;

        private ActivityHandler(CameraActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            CameraActivity activity = activityRef.get();
            BleConstants.MessageType type = BleConstants.MessageType.values()[message.what];
            switch (type) {
                case WINDOW_REC:
                    // recSeconds is formatted as minutes and seconds; for example, 75 shows as
                    // "01:15".
                    activity.recSeconds++;
                    activity.mRecTime.setText(String.format(Locale.getDefault(), "%02d:%02d",
                            activity.recSeconds / 60, activity.recSeconds % 60));
                    break;
                case WINDOW_FLASH:
                    switch ((int) message.obj) {
                        case 0:
                            activity.mIconFlash.setText(activity.getString(R.string.icon_flash_auto));
                            activity.cameraView.setFlashMode("auto");
                            break;
                        case 1:
                            activity.mIconFlash.setText(activity.getString(R.string.icon_flash_off));
                            activity.cameraView.setFlashMode("off");
                            break;
                        case 2:
                            activity.mIconFlash.setText(activity.getString(R.string.icon_flash_on));
                            activity.cameraView.setFlashMode("on");
                            break;
                        case 3:
                            activity.cameraView.setFlashMode("torch");
                            activity.mIconFlash.setText(activity.getString(R.string.icon_flash_torch));
                            break;
                        default:
                            break;
                    }
                    break;
                case WINDOW_HDR:
                    if ((int) message.obj == 0) {
                        activity.cameraView.setSceneMode(Camera.Parameters.SCENE_MODE_HDR);
                        activity.mIconHdr.setText(activity.getString(R.string.icon_hdr_on));
                    } else {
                        activity.cameraView.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                        activity.mIconHdr.setText(activity.getString(R.string.icon_hdr_off));
                    }
                    break;
                case INTERNET_ERR:
                    Toast.makeText(activity, activity.getString(R.string.update_json_error), Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scheduled every second from onCreate and runs on its Timer thread. It queues command 0x27
     * only while l_bt is shown and the command queue is ready.
     */
    class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            if (findViewById(R.id.l_bt).isShown() && BluetoothLeService.getInstance().isQueueReady()) {
                BluetoothLeService.getInstance().enqueueCommand(1, 0x27, 0);
            }
        }
    }

    /**
     * Runs on the Timer thread and only posts a message, leaving the counting and view update to
     * ActivityHandler on the UI thread.
     */
    class RecordTimerTask extends TimerTask {
        @Override
        public void run() {
            if (!paused) {
                handler.sendEmptyMessage(BleConstants.MessageType.WINDOW_REC.ordinal());
            }
        }
    }

    /**
     * Every 100 ms while zooming, it moves the zoom by one step. A target outside 0..max is
     * skipped; for example, at max 30 with step +1 the value 31 is not applied.
     */
    class ZoomStepTask extends TimerTask {
        @Override
        public void run() {
            if (zooming) {
                int z = cameraView.getZoom() + zoomStep;
                if (z >= 0 && z <= cameraView.getMaxZoom()) {
                    if (cameraView.isSmoothZoomSupported()) {
                        cameraView.smoothZoom(z);
                    } else {
                        cameraView.setZoom(z);
                    }
                }
            }
        }
    }

    /**
     * scaleZoom starts at the current zoom when a pinch begins.
     */
    private class ZoomScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

        private float scaleZoom;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Each callback adds (factor − 1) × 40; for example, a factor of 1.05 adds 2. The
            // float is truncated when applied, and out-of-range values are skipped but still
            // accumulated.
            scaleZoom = scaleZoom + (((detector.getScaleFactor() - 1) * 40));
            if ((int) scaleZoom >= 0 && (int) scaleZoom <= cameraView.getMaxZoom()) {
                if (cameraView.isSmoothZoomSupported()) {
                    cameraView.smoothZoom((int) scaleZoom);
                } else {
                    cameraView.setZoom((int) scaleZoom);
                }
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            scaleZoom = cameraView.getZoom();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Only taps inside the preview's horizontal span count, and only while the camera is
            // not tracking. The focus x is made relative to the preview.
            if ((int) e.getX() > cameraView.getLeft() && (int) e.getX() < cameraView.getRight()
                    && !cameraView.isTracking()) {
                cameraView.focusAt((int) e.getX() - cameraView.getLeft(), (int) e.getY());
                if (!focusLocked && cameraView.getCameraIndex() != 1) { // no focus indicator for the front camera
                    mFocusView.showAt(false, (int) e.getX(), (int) e.getY());
                }
            }
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // A long press locks focus. The indicator and the "lock on" text appear only when
            // focus was not already locked and the camera index is not 1.
            if ((int) e.getX() > cameraView.getLeft() && (int) e.getX() < cameraView.getRight()
                    && !cameraView.isTracking()) {
                cameraView.lockFocus();
                if (!focusLocked && cameraView.getCameraIndex() != 1) { // no focus indicator for the front camera
                    mFocusView.showAt(false, (int) e.getX(), (int) e.getY());
                    mTextState.setInforText(getString(R.string.lock_on));
                }
            }
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Needs a ready camera and no active recording. The dominant velocity axis must also
            // have moved more than 450 px.
            if (cameraView.isReady() && !recording) {
                float dX = Math.abs(e1.getX() - e2.getX());
                float dY = Math.abs(e1.getY() - e2.getY());
                if (Math.abs(velocityX) > Math.abs(velocityY) && dX > 450) {
                    // horizontal fling to turn the camera
                    mTrackView.setVisibility(View.GONE);
                    cameraView.switchCamera();
                } else if (Math.abs(velocityY) > Math.abs(velocityX) && dY > 450) {
                    // vertical fling to change mode
                    mode = ++mode % 2;
                    mWheelPicker.setSelectedItemPosition(mode);
                    updateModeUi();
                }
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }
    }

    /**
     * Always hides the overlay and stops tracking. The follow mode is sent back only when the
     * gimbal is connected, a mode was saved and it differs from the current one.
     */
    private void resetTracking() {
        mTrackView.setVisibility(View.GONE);
        cameraView.stopTracking();
        trackingMode = false;
        mIconTrack.setTextColor(getResources().getColor(R.color.white));
        if (BluetoothLeService.getInstance().isConnected()) {
            if (savedFollowMode != -1 && followMode != savedFollowMode) { // change state of follow mode to whichever it was before
                BluetoothLeService.getInstance().enqueueCommand(1, 0x8027, savedFollowMode);
                // Clearing the saved value means the restore command is sent at most once per
                // tracking session. While disconnected, the saved mode is kept for a later reset.
                savedFollowMode = -1; // drop it afterwards
            }
        }
    }

    /**
     * -1 means no follow mode was saved.
     */
    private int savedFollowMode = -1;
    /**
     * True while the user is selecting or following a target. The camera's own tracking state is
     * read from cameraView.isTracking.
     */
    private boolean trackingMode = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onTrackShow(IntArrayHolder holder) {
        if (cameraView.isTracking()) {
            int[] rects = holder.getValues();
            Rect rect = new Rect(rects[0], rects[1], rects[0] + rects[2], rects[1] + rects[3]);
            if (rect.width() == 0) {
                mTrackView.setVisibility(View.GONE);
            } else {
                rect.left = rect.left + cameraView.getLeft();
                rect.right = rect.right + cameraView.getLeft();
                mTrackView.showRect(rect);
                // map the target center to [-1000, 1000] on both axes
                int X = (rect.centerX() - cameraView.getLeft()) * 2000 / cameraView.getWidth() - 1000;
                int Y = rect.centerY() * 2000 / cameraView.getHeight() - 1000;
                // only send when the queue is ready and the target is far enough from the center
                if (BluetoothLeService.getInstance().isQueueReady() && (Math.abs(X) >= 200 || Math.abs(Y) >= 250)) {
                    int p, t; // pan and tilt to be sent to the gimbal
                    // p and t are centered on 2048 and move 1024 per 1000 of offset. Example:
                    // X=500 and Y=0 on the back camera give p=2560 and t=2048.
                    if (cameraView.getCameraIndex() == Camera.CameraInfo.CAMERA_FACING_BACK) {
                        p = 2048 + (int)(X * 1024.0 / 1000.0);
                        t = 2048 - (int)(Y * 1024.0 / 1000.0);
                    } else { // directions are inverted for the front camera
                        p = 2048 - (int)(X * 1024.0 / 1000.0);
                        t = 2048 + (int)(Y * 1024.0 / 1000.0);
                    }
                    // Pan is clamped to 0..4095 before any reversal, while tilt is clamped only
                    // after reversal.
                    if (p < 0) {
                        p = 0;
                    }
                    if (p > 4095) {
                        p = 4095;
                    }
                    // Reversal mirrors the value around 2048; for example, t=1000 becomes 1000 +
                    // 2×1048 = 3096.
                    if (pitchReversed) {
                        if (t < 2048) {
                            t = t + 2 * (2048 - t);
                        } else if (t > 2048) {
                            t = t - 2 * (t - 2048);
                        }
                    }
                    if (panReversed) {
                        if (p < 2048) {
                            p = p + 2 * (2048 - p);
                        } else if (p > 2048) {
                            p = p - 2 * (p - 2048);
                        }
                    }
                    if (t < 0) {
                        t = 0;
                    }
                    if (t > 4095) {
                        t = 4095;
                    }
                    Log.e("CameraActivity", "pan=" + p + "\npitch=" + t);
                    // The pan, 0x1002 and tilt commands are queued in this order by chaining,
                    // because each enqueueCommand returns the service.
                    BluetoothLeService.getInstance().enqueueCommand(0, 0x1003, p).
                            enqueueCommand(0, 0x1002, 0x800).enqueueCommand(0, 0x1001, t);
                }
            }
        }
    }
}
