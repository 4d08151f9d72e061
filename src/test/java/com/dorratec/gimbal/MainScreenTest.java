package com.dorratec.gimbal;

import static com.dorratec.gimbal.host.GimbalStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.host.GimbalStandIn;
import com.dorratec.gimbal.listener.StartStopListener;
import com.dorratec.gimbal.view.MyCircleProgressBar;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void valuesComeFromTheGimbalFollowItAndResetOnDisconnect() {
        GimbalStandIn gimbal = GimbalStandIn.powerOn(app, "Crane-M", "Crane-M");
        // The expected line follows from these registers: battery 725 shows as 50, mode 0 as
        // Follow, and pan 4500, pitch -200 and roll 1234 divide by 100 into 45.0°, -2.0° and
        // 12.3°, with 12.34 cut to one decimal.
        gimbal.setRegister(0x06, 725);
        gimbal.setRegister(0x27, 0);
        gimbal.setRegister(0x22, -200);
        gimbal.setRegister(0x23, 1234);
        gimbal.setRegister(0x24, 4500);
        idle(0);
        gimbal.connectAndWaitReady();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        settle(main, "Crane-M 50 Follow 45.0° -2.0° 12.3°");

        // The line must follow register changes with no action on the screen: mode 2 shows as
        // Full, pan 100 as 1.0° and pitch 0 as 0.0°, while battery and roll keep their values.
        gimbal.setRegister(0x27, 2);
        gimbal.setRegister(0x22, 0);
        gimbal.setRegister(0x24, 100);
        settle(main, "Crane-M 50 Full 1.0° 0.0° 12.3°");

        controller.pause();
        // The log is cleared only once the BLE service reports monitoring, so frames sent before
        // the pause took effect are not counted; then 300 ms of wall time must pass with nothing
        // arriving.
        waitUntil(BluetoothLeService.getInstance()::isMonitoring);
        gimbal.clearReceived();
        long end = System.currentTimeMillis() + 300;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals("polling stops with the screen", "[]", gimbal.received().toString());
        controller.resume();

        // After power-off the name empties, battery drops to 0 and the angles show "--", while the
        // mode keeps its last value, Full.
        gimbal.powerOff();
        settle(main, " 0 Full -- -- --");
    }

    @Test
    public void batteryScalesByModelAndIsClamped() {
        // Each case is model, battery register value and expected percent. For Smooth, 325 gives 0
        // and 355 gives 40, so 75 units span the gauge and 401 clamps to 100. Crane, Crane-M and
        // Rider-M use twice those readings (710 gives 40, 700 gives 33), and Shining four times
        // (1420 gives 40). Crane-X at 355 clamps to 0, unlike Smooth at the same reading.
        Object[][] cases = {{"Smooth", 355, 40}, {"Smooth", 325, 0}, {"Smooth", 401, 100}, {"Crane", 710, 40},
                {"Crane-M", 800, 100}, {"Rider-M", 700, 33}, {"Crane-X", 355, 0}, {"Shining", 1420, 40},
                {"Shining", 1300, 0}};
        // The activity is built once; each case swaps the gimbal while the screen is paused,
        // disconnecting the previous one first, and resumes so polling reads the new model and
        // battery.
        GimbalStandIn.powerOn(app, "Smooth", "Smooth");
        idle(0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MyCircleProgressBar gauge = main.get().findViewById(R.id.progress_power);
        for (Object[] c : cases) {
            main.pause();
            BluetoothLeService.getInstance().disconnect();
            GimbalStandIn gimbal = GimbalStandIn.powerOn(app, (String) c[0], (String) c[0]);
            gimbal.setRegister(0x06, (Integer) c[1]);
            gimbal.connectAndWaitReady();
            main.resume();
            settle(() -> gauge.getProgress() == (Integer) c[2]);
        }
    }

    @Test
    public void rowsUpdateDotBackTwiceAndPermissions() {
        GimbalStandIn gimbal = GimbalStandIn.powerOn(app, "Crane-M", "Crane-M");
        idle(0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Setup requests exactly these two permissions in this order; a later request of this kind
        // is denied at the end of the test.
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        // Drops intents started during setup so tapRows sees only those its taps start.
        shadowOf(main).clearNextStartedActivities();
        // Disconnected, the control, calibration and settings rows show an alert titled
        // Disconnected instead of opening, update shows Warning, and camera and more open their
        // screens regardless.
        assertEquals("[Disconnected, Disconnected, Warning, Disconnected, CameraActivity, MoreActivity]",
                tapRows(main).toString());
        // Once connected the same taps open their screens, except update, which still warns.
        gimbal.connectAndWaitReady();
        assertEquals("[ControlActivity, CalibrationActivity, Warning, StabilizerSettingActivity, CameraActivity, "
                + "MoreActivity]", tapRows(main).toString());

        // The update dot starts hidden; NetworkService's firmware listener is called directly
        // while the screen is paused, and the dot must show after resume.
        View dot = main.findViewById(R.id.dot_update);
        assertEquals(View.GONE, dot.getVisibility());
        controller.pause();
        ReflectionHelpers.<StartStopListener>getField(NetworkService.getInstance(), "firmwareListener").onFirmwareInfo();
        idle(0);
        controller.resume();
        assertEquals(View.VISIBLE, dot.getVisibility());

        // The first back press only shows the toast and keeps the link; the second disconnects at
        // once but finishes only after the looper clock moves on 300 ms.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertTrue(BluetoothLeService.getInstance().isConnected());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(BluetoothLeService.getInstance().isConnected());
        assertFalse(main.isFinishing());
        idle(300);
        assertTrue(main.isFinishing());

        // A second activity's permission request, answered under request code 2 with both denied,
        // must finish it.
        MainActivity refused = Robolectric.buildActivity(MainActivity.class).setup().get();
        refused.onRequestPermissionsResult(2, shadowOf(refused).getLastRequestedPermission().requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(refused.isFinishing());
    }

    /** Taps each of ContentFragment's rows: the screen it opens, or the title of the alert it shows. */
    private static List<String> tapRows(MainActivity main) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[] {R.id.re_control, R.id.re_calibration, R.id.re_update, R.id.re_settings, R.id.re_camera,
                R.id.re_more}) {
            main.findViewById(id).performClick();
            idle(0);
            Intent next = shadowOf(main).getNextStartedActivity();
            // getLatestDialog can return one from an earlier tap that was dismissed, so only a
            // showing dialog counts; a tap that does neither adds nothing and shortens the list.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (next != null) {
                // The regex strips everything up to the last dot, leaving the simple class name.
                shown.add(next.getComponent().getClassName().replaceAll(".*\\.", ""));
            } else if (dialog != null && dialog.isShowing()) {
                shown.add(((SweetAlertDialog) dialog).getTitleText());
                dialog.dismiss();
            }
        }
        return shown;
    }

    /** Name, battery %, mode and pan, pitch, roll as the main screen shows them. */
    private static void settle(MainActivity main, String expected) {
        MyCircleProgressBar gauge = main.findViewById(R.id.progress_power);
        // Fields are joined with single spaces, so an empty name makes the line start with a
        // space, as the disconnect check expects.
        settle(() -> expected.equals(text(main, R.id.text_name) + " " + gauge.getProgress() + " "
                + gauge.getProgressTitleModeText() + " " + text(main, R.id.text_pan) + " "
                + text(main, R.id.text_pitch) + " " + text(main, R.id.text_roll)));
    }

    /** Waits for the condition while the screen's clock runs on (the gauge animates for a second). */
    private static void settle(BooleanSupplier condition) {
        waitUntil(() -> {
            idle(50);
            return condition.getAsBoolean();
        });
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * idleFor runs the tasks that fall due within the span on the looper's clock; idle(0) runs
     * only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
