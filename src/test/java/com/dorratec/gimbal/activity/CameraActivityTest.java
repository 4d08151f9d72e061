/*
 * Exercises CameraActivity, its settings screens and its link to the gimbal under Robolectric.
 * phone() sets up each test: a powered gimbal in range, back camera 0 and front camera 1 with
 * flattened parameters and a 720p recording profile, media inserts only recorded, and AsyncTasks
 * run inline. open() then builds the activity, hands its preview a 640x360 surface and idles, and
 * leave() destroys whatever controller is left. Tests act through clicks, synthetic touches,
 * gimbal slider and button calls and EventBus posts. They check the camera parameters through
 * PhoneCamera.inUse(), plus saved files, content-resolver inserts, started intents and the frames
 * the gimbal or the BLE queue received. Several tests mix the paused looper clock with wall-clock
 * sleeps because timers and tracking run on their own threads.
 */
package com.dorratec.gimbal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.host.GimbalStandIn;
import com.dorratec.gimbal.host.PhoneCamera;
import com.dorratec.gimbal.host.PhoneRecorder;
import com.dorratec.gimbal.listener.ByteListener;
import com.dorratec.gimbal.model.ControlFrame;
import com.dorratec.gimbal.util.PrefsUtil;
import com.dorratec.gimbal.util.StorageUtil;
import com.dorratec.gimbal.values.IntArrayHolder;
import com.dorratec.gimbal.view.CameraTextureView;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * The screen is 640x360 dp in landscape; the preview widths asserted later (360, 640, 480) come
 * from this size.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp")
public class CameraActivityTest {
    /**
     * Back camera: the largest picture size 1600x1200 is listed first, previews offer 16:9
     * 1280x720 and square 720x720, zoom runs to 30, hdr is a scene mode and one focus area is
     * allowed; the settings, sizing, zoom and focus tests assert values drawn from this string.
     */
    private static final String BACK = "picture-size=640x480;picture-size-values=1600x1200,1280x720,1080x1080;"
            + "video-size-values=1280x720,640x480;preview-size=640x480;preview-size-values=1280x720,960x720,720x720,640x480;"
            + "zoom=0;max-zoom=30;zoom-supported=true;smooth-zoom-supported=false;flash-mode=auto;"
            + "flash-mode-values=auto,on,off,torch;scene-mode=auto;scene-mode-values=auto,hdr;iso=auto;iso-values=auto,100,200,400;"
            + "whitebalance=auto;exposure-compensation=0;max-exposure-compensation=3;min-exposure-compensation=-3;"
            + "focus-mode=auto;focus-mode-values=auto,continuous-video;max-num-focus-areas=1;max-num-metering-areas=1";
    /**
     * Front camera: max zoom 5, flash off only, fixed focus and no scene-mode-values, so the tests
     * can check that hdr is not applied and zoom steps by 1 here.
     */
    private static final String FRONT = "picture-size=640x480;picture-size-values=1280x960,640x480;preview-size=320x240;"
            + "preview-size-values=640x480,320x240;zoom=0;max-zoom=5;zoom-supported=true;flash-mode=off;flash-mode-values=off;"
            + "scene-mode=auto;whitebalance=auto;exposure-compensation=0;focus-mode=fixed;focus-mode-values=fixed";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set by open(); a test that destroys the activity itself sets it to null so leave() does not
     * destroy it twice.
     */
    private ActivityController<CameraActivity> controller;
    private CameraActivity activity;
    /**
     * The gimbal the app's BLE service talks to; tests press its button, move its slider, set its
     * registers and read back the frames it received.
     */
    private GimbalStandIn gimbal;

    @Before
    public void phone() {
        gimbal = GimbalStandIn.powerOn(app, "Crane-M", "Crane-M"); // in range, not connected
        idle(); // the Application binds its services
        // No media provider, inserts are only recorded: Robolectric's own refuses the file path (_data)
        // that an app targeting SDK 26 gives, as the phones it was made for take it.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Each AsyncTask runs on the calling thread as soon as it is executed, so saving a picture
        // or merging a video has finished when click() returns; the video test swaps in its own
        // executor to look at the segments first.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        camera(0, BACK);
        camera(1, FRONT);
    }

    @After
    public void leave() {
        // Null when the test destroyed the screen itself.
        if (controller != null) {
            controller.pause().stop().destroy(); // closes the camera; the window goes, so its heartbeat stops asking
        }
    }

    /**
     * Facing is set to the id, which under Camera.CameraInfo's constants makes 0 the back and 1
     * the front camera. Opening once unflattens the parameters into the shadow camera for the
     * activity's later opening. The added QUALITY_HIGH profile is MPEG-4 with H.264 at 1280x720
     * and AAC audio, which the video test's 1280x720 preview matches.
     */
    private static void camera(int id, String parameters) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = id;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        camera.getParameters().unflatten(parameters);
        camera.release();
        ShadowCamcorderProfile.addProfile(id, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(30, 1,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264, 8000000, 30, 1280, 720,
                MediaRecorder.AudioEncoder.AAC, 128000, 44100, 1));
    }

    private void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO);
    }

    /**
     * setup() runs create to resume; the preview then gets a SurfaceTexture announced at 640x360
     * through its own listener, and the idle runs what the activity posts on that, so the camera
     * is open when this returns.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        activity = controller.get();
        SurfaceTexture surface = new SurfaceTexture(0);
        preview().setSurfaceTexture(surface);
        preview().getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
        idle();
    }

    /**
     * Granting first keeps the permission request and its rationale dialog out of the way.
     */
    private void open() {
        grant();
        open(new Intent(app, CameraActivity.class));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The preview is the first child of frame_camera; the photo test checks the frame holds only
     * that one child after a shot.
     */
    private CameraTextureView preview() {
        return (CameraTextureView) ((FrameLayout) activity.findViewById(R.id.frame_camera)).getChildAt(0);
    }

    /**
     * Reads from the camera the activity holds now, so after turn it gives the front camera's
     * parameters.
     */
    private static Camera.Parameters params() {
        return PhoneCamera.inUse().getParameters();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    // The gimbal's slider: 0x38 up, 0x37 down, 0x48 held up 1 s
    private void slide(int code) {
        gimbal.slide(code);
        idle();
    }

    /**
     * Counts over everything the gimbal has received since it powered on, not just since the last
     * check.
     */
    private long received(int address) {
        return gimbal.received().stream().filter(frame -> frame.address == address).count();
    }

    private static File[] media(String suffix) {
        return new File(StorageUtil.getMediaDir()).listFiles((dir, name) -> name.endsWith(suffix));
    }

    /**
     * Searches the inserts the content-resolver shadow recorded for one on table whose _data
     * column is this file's path.
     */
    private boolean registered(Uri table, File file) {
        return shadowOf(app.getContentResolver()).getInsertStatements().stream().anyMatch(insert -> insert.getUri().equals(table)
                && file.getPath().equals(insert.getContentValues().getAsString("_data")));
    }

    // One finger (x, y) or two (x0, y0, x1, y1) on the screen, delivered to the activity's window.
    private void touch(View target, long downTime, long time, int action, float... xy) {
        // Two values per pointer: (x, y) gives n = 1, four values give n = 2 with pointer ids 0
        // and 1; a pointer-down or pointer-up action must carry its index in the action bits, as
        // the pinch does.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // After the coordinates: meta and button state 0, x and y precision 1, device 0, edge
        // flags 0, touchscreen source, flags 0.
        target.dispatchTouchEvent(MotionEvent.obtain(downTime, time, action, n, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
    }

    private void swipe(View target, float x0, float y0, float x1, float y1) {
        // Down at t, four moves 10 ms apart each a further quarter of the way, up at t + 50; from
        // 550 to 50 the moves pass 425, 300, 175 and 50, a 500 px fling in 50 ms.
        long t = SystemClock.uptimeMillis();
        touch(target, t, t, MotionEvent.ACTION_DOWN, x0, y0);
        for (int i = 1; i <= 4; i++) {
            touch(target, t, t + 10 * i, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
        }
        touch(target, t, t + 50, MotionEvent.ACTION_UP, x1, y1);
        idle();
    }

    private void wheelTo(int position) {
        View wheel = activity.findViewById(R.id.wheel_picker);
        // A 40 px vertical swipe at the wheel's middle height: upward selects position 1 (video in
        // these tests), downward position 0.
        float y = wheel.getHeight() / 2f;
        swipe(wheel, 10, y, 10, y + (position == 1 ? -40 : 40));
    }

    @Test
    public void photoFromTheMainScreenIsSavedRegisteredAndShownOnTheAlbumButton() throws Exception {
        grant();
        gimbal.connectAndWaitReady();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.re_camera).performClick();
        // The intent MainActivity started is the one the camera screen is built from, so its
        // extras reach the activity.
        open(shadowOf(main).getNextStartedActivity());
        assertEquals(1600, params().getPictureSize().width); // the largest picture size

        click(R.id.button_take);
        idleFor(500); // the picture arrives, is saved, and the thumbnail flies to the album button
        File[] photos = media(".jpg");
        assertEquals(1, photos.length);
        byte[] jpeg = Files.readAllBytes(photos[0].toPath());
        // The first two bytes read big-endian must be FF D8, the JPEG start-of-image marker.
        assertEquals(0xFFD8, (jpeg[0] & 0xFF) << 8 | (jpeg[1] & 0xFF));
        assertTrue(registered(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photos[0]));
        assertNotNull(((ImageView) activity.findViewById(R.id.album)).getDrawable());
        // One child only: whatever carried the thumbnail to the album button has been removed
        // again.
        assertEquals(1, ((FrameLayout) activity.findViewById(R.id.frame_camera)).getChildCount());

        click(R.id.album);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.camera.action.REVIEW", review.getAction());
        assertEquals(Uri.fromFile(photos[0]), review.getData());

        controller.pause().stop().restart().resume(); // back from the album
        gimbal.pressButton(0x26); // the gimbal's button is the shutter too, also after the screen was paused
        idleFor(500);
        assertEquals(2, media(".jpg").length);
    }

    /**
     * Returns the first track of an MP4 and asserts it is audio (handler soun); the IOException is
     * wrapped so this can run inside the executor lambda below.
     */
    private static Track sounds(File mp4) {
        try {
            Track track = MovieCreator.build(mp4.getPath()).getTracks().get(0);
            assertEquals("soun", track.getHandler());
            return track;
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void videoPausedAndResumedIsMergedIntoOneRegisteredMp4() throws Exception {
        open();
        wheelTo(1);
        assertEquals(1280, params().getPreviewSize().width); // video 1280x720: the 16:9 preview
        PhoneRecorder.micInUse = true; // another app records: no start, and nothing of it is merged later
        click(R.id.button_take);
        PhoneRecorder.micInUse = false;
        click(R.id.button_take);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rec_time).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.l_menu).getVisibility());
        assertEquals("00:00", text(activity, R.id.rec_time));
        Thread.sleep(1500); // the record timer runs on wall-clock time
        idle();
        assertEquals("00:01", text(activity, R.id.rec_time));

        click(R.id.shot); // screenshot of the preview
        File[] shots = media(".jpg");
        assertEquals(1, shots.length);
        assertTrue(registered(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shots[0]));

        click(R.id.play); // pause: the first segment ends
        Thread.sleep(2100); // pause and resume are at least 2 s apart
        click(R.id.play); // resume: a second segment
        // The second segment gets 2 s of looper time and 2.1 s of wall time before the next pause.
        idleFor(2000);
        Thread.sleep(2100);
        click(R.id.play); // paused again: the stop comes while paused
        List<Integer> segments = new java.util.ArrayList<>(); // what the merge is given
        // The merge task is caught as it is executed: the segment files still exist then, so their
        // sample counts are what the merge is given; the task then runs inline as before, after
        // which only the merged file is left.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            for (File segment : media(".mp4")) {
                segments.add(sounds(segment).getSamples().size());
            }
            task.run();
        });
        click(R.id.button_take); // stop
        File[] videos = media(".mp4");
        assertEquals(1, videos.length);
        assertTrue(registered(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videos[0]));
        // Two segments: the attempt made while the mic was in use added none.
        assertEquals(2, segments.size());
        assertEquals(segments.get(0) + segments.get(1), sounds(videos[0]).getSamples().size());
        assertEquals(View.GONE, activity.findViewById(R.id.rec_time).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.l_menu).getVisibility());

        click(R.id.button_take); // recording again, and the screen is left at once: the recorder got no data
        controller.pause().resume();
        // Left at once after starting, the screen still ends recording on pause, so the timer is
        // hidden on return.
        assertEquals(View.GONE, activity.findViewById(R.id.rec_time).getVisibility());
    }

    @Test
    public void popupsGesturesAndTheGimbalSliderDriveTheCamera() throws InterruptedException {
        gimbal.connectAndWaitReady();
        open();
        click(R.id.flash);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.flash_on).performClick();
        idle();
        assertEquals("on", params().getFlashMode());
        assertEquals(activity.getString(R.string.icon_flash_on), text(activity, R.id.flash));
        click(R.id.hdr);
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.hdr_on).performClick();
        idle();
        assertEquals("hdr", params().getSceneMode());
        assertEquals(activity.getString(R.string.icon_hdr_on), text(activity, R.id.hdr));

        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis(); // tap at a quarter of the width, three quarters of the height
        touch(window, t, t, MotionEvent.ACTION_DOWN, preview().getWidth() / 4f, preview().getHeight() * 3 / 4f);
        touch(window, t, t + 50, MotionEvent.ACTION_UP, preview().getWidth() / 4f, preview().getHeight() * 3 / 4f);
        idleFor(400);
        // The tap maps into the camera's -1000..1000 area space as centre (-500, 500); the area
        // spans 300 round it, (-650, 350) to (-350, 650), with weight 1000.
        assertEquals("(-650,350,-350,650,1000)", params().get("focus-areas"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.focus_view).getVisibility());
        t = SystemClock.uptimeMillis(); // pinch out
        // Two fingers 200 px apart at y 180 each move 20 px outward per step, five steps, ending
        // 400 px apart at 120 and 520.
        touch(window, t, t, MotionEvent.ACTION_DOWN, 220, 180);
        // The second finger's down: ACTION_POINTER_DOWN with pointer index 1 in the index bits.
        touch(window, t, t, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 220, 180, 420, 180);
        for (int i = 1; i <= 5; i++) {
            touch(window, t, t + 20 * i, MotionEvent.ACTION_MOVE, 220 - 20 * i, 180, 420 + 20 * i, 180);
        }
        touch(window, t, t + 120, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 120, 180, 520, 180);
        touch(window, t, t + 120, MotionEvent.ACTION_UP, 120, 180);
        idleFor(1000);
        assertTrue(params().getZoom() > 0);

        t = SystemClock.uptimeMillis(); // long press
        touch(window, t, t, MotionEvent.ACTION_DOWN, 300, 180);
        // 1000 ms on the looper clock with the finger still down passes the long-press time.
        idleFor(1000);
        touch(window, t, t + 1000, MotionEvent.ACTION_UP, 300, 180);
        assertEquals(activity.getString(R.string.lock_on), text(activity, R.id.state));

        click(R.id.turn);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        click(R.id.hdr); // the front camera has no scene modes
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.hdr_on).performClick();
        idle();
        // Still auto: FRONT lists no scene-mode-values, so the hdr choice is not applied.
        assertEquals("auto", params().getSceneMode());
        swipe(window, 550, 180, 50, 180); // horizontal fling
        // The fling turns back to camera 0; the long slider 0x48 then turns to 1 again.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        slide(0x48); // long slider
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        // With no time passing between them, the first back leaves the screen open and the second
        // finishes it.
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(!activity.isFinishing());
        activity.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(activity.isFinishing());
        View focus = activity.findViewById(R.id.focus_view);
        controller.pause().stop().destroy(); // the focus frame's timer goes with the screen
        controller = null;
        idle();
        // Forced visible after destroy: 600 ms of wall time later it is still visible, so no timer
        // of the destroyed screen hides it.
        focus.setVisibility(View.VISIBLE);
        Thread.sleep(600);
        idle();
        assertEquals(View.VISIBLE, focus.getVisibility());
    }

    @Test
    public void refusedPermissionsFinishTheScreen() {
        open(new Intent(app, CameraActivity.class));
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO}, asked);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED, so only location is refused here.
        activity.onRequestPermissionsResult(0, asked, new int[] {0, -1, 0});
        assertTrue(activity.isFinishing());

        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        open(new Intent(app, CameraActivity.class)); // refused before: the rationale comes first
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsRoundTripThroughListActivityAndApplyWhenTheCameraOpensAgain() {
        open();
        click(R.id.menu);
        Intent menu = shadowOf(activity).getNextStartedActivity();
        assertArrayEquals(new String[] {"1600x1200", "1280x720", "1080x1080"}, menu.getStringArrayExtra("photo_sizes"));
        assertArrayEquals(new String[] {"auto", "100", "200", "400"}, menu.getStringArrayExtra("iso_values"));
        // Stopping the camera screen first lets its restart below reopen the camera with the saved
        // settings.
        controller.pause().stop();
        CameraSettingActivity settings = Robolectric.buildActivity(CameraSettingActivity.class, menu).setup().get();
        assertEquals("1600x1200", text(settings, R.id.photo_resolution));
        assertEquals("1080x1080", pick(settings, R.id.re_photo_ratio, 0, 2, R.id.photo_resolution));
        assertEquals("200", pick(settings, R.id.re_photo_iso, 0, 2, R.id.photo_iso));
        assertEquals(settings.getString(R.string.menu_photo_wb_daylight), pick(settings, R.id.re_photo_wb, 0, 2, R.id.photo_white_balance));
        // Exposure's current index 3 shows 0 and index 5 shows 2, as a list running up from BACK's
        // minimum -3 in steps of 1 gives.
        assertEquals("2", pick(settings, R.id.re_photo_exp, 3, 5, R.id.photo_exposure));
        settings.findViewById(R.id.switch_gps).performClick();
        settings.findViewById(R.id.linear_back).performClick();
        assertTrue(settings.isFinishing());
        assertTrue(PrefsUtil.getBoolean(app, "gps", false));
        assertTrue(PrefsUtil.getBoolean(app, "stable", false)); // stabilisation stays on, as the camera reads it

        controller.restart().resume(); // back on the camera screen: it opens again with the settings
        idle();
        assertEquals("1080x1080", params().get("picture-size"));
        assertEquals("200", params().get("iso"));
        assertEquals("daylight", params().getWhiteBalance());
        assertEquals(2, params().getExposureCompensation());

        click(R.id.menu);
        settings = Robolectric.buildActivity(CameraSettingActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals("1080x1080", text(settings, R.id.photo_resolution));
        settings.findViewById(R.id.reset).performClick();
        assertEquals("1600x1200", text(settings, R.id.photo_resolution)); // the first-seen index
        assertEquals("0", text(settings, R.id.photo_exposure));
    }

    // Taps a settings row, checks ListActivity's list and current index, picks a position, hands the result back.
    private String pick(Activity settings, int row, int current, int position, int shown) {
        settings.findViewById(row).performClick();
        idleFor(300); // the ripple
        IntentForResult forResult = shadowOf(settings).getNextStartedActivityForResult();
        ListActivity list = Robolectric.buildActivity(ListActivity.class, forResult.intent).setup().get();
        ListView items = list.findViewById(R.id.size_list);
        assertEquals(current, items.getCheckedItemPosition());
        items.performItemClick(items.getChildAt(position), position, position);
        idleFor(600);
        assertTrue(list.isFinishing());
        shadowOf(settings).receiveResult(forResult.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return text(settings, shown);
    }

    @Test
    public void previewTakesTheLargestSizeOfThePictureOrVideoRatioAndSizesItself() {
        nu.pattern.OpenCV.loadLocally(); // the host loads the served OpenCV's natives
        gimbal.connectAndWaitReady();
        PrefsUtil.putInt(app, "first_click", 1); // the tracking tutorial was seen
        PrefsUtil.putInt(app, "back_photo_index", 2); // 1080x1080
        open();
        FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) preview().getLayoutParams();
        assertEquals("720x720", params().get("preview-size"));
        assertEquals(360, layout.width); // square: the screen's height
        wheelTo(1); // video 1280x720
        assertEquals("1280x720", params().get("preview-size"));
        assertEquals(640, layout.width); // 16:9: the screen's width
        controller.pause().resume(); // back on the screen: the camera opens again at 1280x720
        wheelTo(0);
        click(R.id.track); // tracking on the square preview gets its 720x720 frames
        swipe(activity.getWindow().getDecorView(), preview().getLeft() + 100, 300, preview().getLeft() + 300, 100);
        // The frame is built at the current preview size, so its length matches 720x720 NV21.
        shadowOf(PhoneCamera.inUse()).invokePreviewCallback(frame(params().getPreviewSize(), 150, 150));
        click(R.id.turn); // front camera, 1280x960
        layout = (FrameLayout.LayoutParams) preview().getLayoutParams();
        assertEquals("640x480", params().get("preview-size"));
        assertEquals(480, layout.width); // 4:3 at the screen's height

        // open() below overwrites controller, so leave() tears down only the new screen.
        controller.pause().stop().destroy();
        camera(0, BACK.replace("720x720,", "")); // no square preview: the first opening keeps 640x480
        open();
        assertEquals("640x480", params().get("preview-size"));
    }

    @Test
    public void gimbalSliderZoomsInTenthsOfTheMaximumWithinRange() {
        gimbal.connectAndWaitReady();
        open();
        slide(0x38);
        assertEquals(3, params().getZoom());
        params().setZoom(29);
        slide(0x38); // 32 would pass the maximum 30
        assertEquals(29, params().getZoom());
        slide(0x37);
        assertEquals(26, params().getZoom());
        params().setZoom(2);
        slide(0x37); // -1 is below 0
        assertEquals(2, params().getZoom());
        click(R.id.turn); // front camera: maximum 5, so steps of 1
        slide(0x38);
        assertEquals(1, params().getZoom());
    }

    @Test
    public void photoRotationFollowsTheOrientationAndKeepsItInTheDeadZones() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        open();
        int[][] orientationToRotation = {{90, 180}, {45, 180}, {170, 270}, {220, 270}, {250, 0}, {310, 0}, {340, 90},
                {130, 90}};
        for (int[] pair : orientationToRotation) {
            // Gravity for orientation o uses a = 90 - o, x = -9.8 cos a, y = 9.8 sin a: for 90, a
            // = 0 gives x = -9.8, y = 0; for 0 it gives x = 0, y = 9.8.
            double a = Math.toRadians(90 - pair[0]); // the phone held at orientation pair[0]
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[] {(float) -Math.cos(a) * 9.8f, (float) Math.sin(a) * 9.8f, 0}).build());
            click(R.id.button_take);
            assertEquals("orientation " + pair[0], pair[1], params().getInt("rotation"));
        }
    }

    // Clears the BLE command queue, hands onTrackShow a tracked rectangle, returns {pan, tilt} sent or null.
    private int[] track(int x, int y, int w, int h) {
        BluetoothLeService.getInstance().clearCommandQueue();
        EventBus.getDefault().post(new IntArrayHolder(new int[] {x, y, w, h}));
        idle();
        return sent();
    }

    private static List<ControlFrame> queue() {
        // The service's private commandQueue, read through reflection.
        return ReflectionHelpers.getField(BluetoothLeService.getInstance(), "commandQueue");
    }

    private int followMode() {
        return ReflectionHelpers.getField(activity, "followMode");
    }

    // {pan, tilt} of the pan/tilt frames in the BLE command queue, or null
    private static int[] sent() {
        int pan = -1;
        int tilt = -1;
        for (ControlFrame frame : queue()) {
            int value = (frame.getBytes()[3] & 0xFF) << 8 | (frame.getBytes()[4] & 0xFF);
            if (frame.getAddress() == 0x1003) {
                pan = value;
            } else if (frame.getAddress() == 0x1001) {
                tilt = value;
            }
        }
        return pan < 0 ? null : new int[] {pan, tilt};
    }

    @Test
    public void trackedRectangleMapsToPanAndTiltWithReversalAndClamping() {
        open();
        preview().startTracking(new Rect(0, 0, 200, 200));
        int w = preview().getWidth();
        int h = preview().getHeight();
        assertNull(track(w / 2 - 50, h / 2 - 50, 100, 100)); // near the centre: nothing sent
        assertArrayEquals(new int[] {2048 + 512, 2048}, track(w * 3 / 4 - 50, h / 2 - 50, 100, 100));
        assertArrayEquals(new int[] {2048, 2048 + 512}, track(w / 2 - 50, h / 4 - 50, 100, 100));
        assertArrayEquals(new int[] {4095, 0}, track(2 * w - 50, 2 * h - 50, 100, 100)); // clamped
        // The service's byte listener, fed a reply directly as if it came from the gimbal.
        ByteListener frames = ReflectionHelpers.getField(BluetoothLeService.getInstance(), "dataListener");
        frames.onBytes(new byte[] {6, 0x01, 0x67, 0, 0x05}); // the gimbal reports pitch and pan reversed
        idle();
        assertArrayEquals(new int[] {2048 - 512, 2048 - 512}, track(w * 3 / 4 - 50, h / 4 - 50, 100, 100));
        assertArrayEquals(new int[] {1, 4095}, track(2 * w - 50, 2 * h - 50, 100, 100));
        click(R.id.turn); // the front camera turns both directions round, the reversal turns them back
        preview().startTracking(new Rect(0, 0, 200, 200));
        assertArrayEquals(new int[] {2048 + 512, 2048 + 512}, track(w * 3 / 4 - 50, h / 4 - 50, 100, 100));
    }

    @Test
    public void leavingTheScreenEndsItsTimers() {
        open();
        long running = timers();
        controller.pause().stop().destroy();
        controller = null;
        GimbalStandIn.waitUntil(() -> timers() <= running - 2); // the zoom step and heartbeat timers
    }

    private static long timers() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on unless given a name, so
        // this counts the running ones.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    // A preview frame (NV21) of the given size: dark, with a bright 100 px square at (x, y).
    private static byte[] frame(Camera.Size size, int x, int y) {
        // NV21 holds a full-size luma plane, then interleaved chroma at half resolution both ways:
        // w x h x 3 / 2 bytes, 777600 for 720x720. Each byte starts at 16, and only luma rows
        // y..y+99, columns x..x+99 are set to 235, so the square must fit inside the frame.
        byte[] nv21 = new byte[size.width * size.height * 3 / 2];
        java.util.Arrays.fill(nv21, (byte) 16);
        for (int row = y; row < y + 100; row++) {
            java.util.Arrays.fill(nv21, row * size.width + x, row * size.width + x + 100, (byte) 235);
        }
        return nv21;
    }

    @Test
    public void trackButtonLocksTheGimbalAndTheTrackerSteersItTowardTheShiftedPatch() throws Exception {
        nu.pattern.OpenCV.loadLocally(); // the host loads the served OpenCV's natives
        gimbal.connectAndWaitReady();
        gimbal.setRegister(0x27, 2); // the follow mode
        open();
        GimbalStandIn.waitUntil(() -> followMode() == 2); // the screen asks the mode every second while l_bt shows
        View panel = activity.findViewById(R.id.l_bt);
        panel.setVisibility(View.GONE); // no question in flight at the click, to be answered with the old mode after it
        // With the panel hidden, 1.1 s and then an empty BLE queue mean the last mode question has
        // left the queue before the click.
        Thread.sleep(1100);
        GimbalStandIn.waitUntil(() -> queue().isEmpty());
        activity.findViewById(R.id.track).performClick();
        panel.setVisibility(View.VISIBLE);
        Dialog tutorial = ShadowDialog.getLatestDialog(); // first use: a frame is drawn in 2 s, then its button shows
        View ok = tutorial.findViewById(R.id.dialog_ensure);
        assertEquals(View.INVISIBLE, ok.getVisibility());
        idle();
        ok.performClick();
        assertFalse(tutorial.isShowing());
        GimbalStandIn.waitUntil(() -> followMode() == 1); // lock mode while tracking (0x8027 = 1), asked again

        // Threads alive before tracking; a TrackingThread not among them is one this test started.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        java.util.function.Predicate<Thread> waiting = t -> !before.contains(t) // the tracker waits for a frame
                && t.getClass().getSimpleName().equals("TrackingThread") && t.getState() == Thread.State.WAITING;
        int left = preview().getLeft();
        swipe(activity.getWindow().getDecorView(), left + 100, 300, left + 300, 100); // draw 200x200, clear of the buttons
        GimbalStandIn.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(waiting));
        Set<Thread> tracking = Thread.getAllStackTraces().keySet();
        long down = SystemClock.uptimeMillis(); // a tap, no drag: the drawn selection starts no second tracker
        touch(activity.getWindow().getDecorView(), down, down, MotionEvent.ACTION_DOWN, left + 200, 200);
        touch(activity.getWindow().getDecorView(), down, down + 50, MotionEvent.ACTION_UP, left + 200, 200);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !tracking.contains(t)
                && t.getClass().getSimpleName().equals("TrackingThread")));
        Camera.Size size = params().getPreviewSize();
        shadowOf(PhoneCamera.inUse()).invokePreviewCallback(frame(size, 150, 150));
        Thread.sleep(500); // the tracker keeps the patch
        // The shifted frame is sent again on each poll until a 0x1001 frame reaches the gimbal, so
        // a frame the tracker was not waiting for does not stall the test.
        GimbalStandIn.waitUntil(() -> { // the patch moved 180 px right
            shadowOf(PhoneCamera.inUse()).invokePreviewCallback(frame(size, 330, 150));
            return received(0x1001) > 0;
        });
        int pan = gimbal.received().stream().filter(frame -> frame.address == 0x1003).findFirst().get().value;
        assertTrue(pan > 2048 + 500); // toward the patch
        assertTrue(received(0x1002) > 0);
        // The selection (left+100, 100)-(left+300, 300) moved 180 px right is (left+280,
        // 100)-(left+480, 300).
        assertEquals(new Rect(left + 280, 100, left + 480, 300), ReflectionHelpers.getField(activity.findViewById(R.id.track_view), "rect"));

        // The tracker is left waiting for a frame again before it is turned off.
        GimbalStandIn.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(waiting));
        click(R.id.track); // off: the follow mode comes back, the tracker's thread ends
        GimbalStandIn.waitUntil(() -> gimbal.getRegister(0x27) == 2);
        GimbalStandIn.waitUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !before.contains(t)
                && t.getClass().getSimpleName().equals("TrackingThread")));
    }
}
