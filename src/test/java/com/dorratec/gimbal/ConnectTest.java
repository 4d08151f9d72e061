/*
 * Walks the connect screen as a user would, with one or more GimbalStandIn devices powered on. The
 * flows cover switching Bluetooth on, scanning, tapping rows to connect, switch or disconnect,
 * pulling to refresh, and answering the location permission. openConnect and back build and tear
 * down activities in the lifecycle order of a real screen change. Time moves only through idle,
 * since scans and connections finish in posted work. rows and tap read the list through its
 * adapter, building each row view afresh, and touch is shared with ControlTest.
 */
package com.dorratec.gimbal;

import static com.dorratec.gimbal.host.GimbalStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratec.gimbal.activity.ConnectActivity;
import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.host.GimbalStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    /**
     * Address given to the second gimbal; tap finds its row by matching this text.
     */
    private static final String SMOOTH = "C0:FF:EE:00:05:0A";
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void switchOnScanConnectSwitchRefreshAndDisconnect() {
        GimbalStandIn crane = GimbalStandIn.powerOn(app, "Crane-M", "Crane-M");
        GimbalStandIn.powerOnAnother(app, "Smooth-Q", "Smooth", SMOOTH).setRssi(-75);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Both the enabled flag and the state are set, so the screen opens in the off state.
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_OFF);
        idle(0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        BluetoothLeService ble = BluetoothLeService.getInstance();

        ActivityController<ConnectActivity> connect = openConnect(main);
        View button = connect.get().findViewById(R.id.button_switch);
        assertEquals("Bluetooth off", text(connect.get(), R.id.bluetooth_state));
        assertEquals(R.mipmap.switch_off_up, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());
        // A down followed by an up on the switch must turn the adapter on.
        touch(button, MotionEvent.ACTION_DOWN, 0, 0);
        touch(button, MotionEvent.ACTION_UP, 0, 0);
        assertTrue(adapter.isEnabled());
        // The screen's text and icon follow the state-change broadcast, which is sent here by hand
        // with STATE_ON.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle(0);
        assertEquals("Bluetooth on", text(connect.get(), R.id.bluetooth_state));
        assertEquals(R.mipmap.switch_on_up, shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId());

        // Two seconds let the scan report both gimbals; -60 maps to strength4 and -75 to
        // strength2.
        idle(2000);
        crane.setRssi(-90); // heard again while the scan runs: no second row
        assertEquals("[Crane-M strength4 , Smooth-Q strength2 ]", rows(connect.get()).toString());

        tap(connect.get(), GimbalStandIn.ADDRESS);
        // The tapped row shows Connecting… at once; the screen closes only once the connection
        // succeeds.
        assertEquals("[Crane-M strength4 Connecting…, Smooth-Q strength2 ]", rows(connect.get()).toString());
        waitUntil(connect.get()::isFinishing);
        assertEquals(GimbalStandIn.ADDRESS, ble.getDevice().getAddress());
        back(connect, main);

        connect = openConnect(main);
        // Reopened while connected, the list shows only the connected gimbal until a refresh.
        assertEquals("[Crane-M strength2 Connected]", rows(connect.get()).toString());
        pullToRefresh(connect.get());
        assertEquals("[Crane-M strength2 Connected, Smooth-Q strength2 ]", rows(connect.get()).toString());
        tap(connect.get(), SMOOTH);
        // Tapping another row clears the connected row's state and starts the new connection;
        // idle(500) lets the switch run.
        assertEquals("[Crane-M strength2 , Smooth-Q strength2 Connecting…]", rows(connect.get()).toString());
        idle(500);
        waitUntil(connect.get()::isFinishing);
        assertEquals(SMOOTH, ble.getDevice().getAddress());
        back(connect, main);

        connect = openConnect(main);
        // Tapping the connected gimbal disconnects it, and its row is left with no state text.
        tap(connect.get(), SMOOTH);
        assertFalse(ble.isConnected());
        assertEquals("[Smooth-Q strength2 ]", rows(connect.get()).toString());
    }

    @Test
    public void tappingAnotherGimbalWhileOneIsConnectedSwitchesToIt() {
        GimbalStandIn crane = GimbalStandIn.powerOn(app, "Crane-M", "Crane-M");
        GimbalStandIn.powerOnAnother(app, "Smooth-Q", "Smooth", SMOOTH).setRssi(-75);
        idle(0);
        crane.connectAndWaitReady(); // before the screen opens: no row tapped yet
        ActivityController<ConnectActivity> connect = openConnect(Robolectric.buildActivity(MainActivity.class).setup());
        idle(2000);
        tap(connect.get(), SMOOTH);
        assertEquals("[Crane-M strength2 , Smooth-Q strength2 Connecting…]", rows(connect.get()).toString());
        idle(500);
        waitUntil(connect.get()::isFinishing);
        assertEquals(SMOOTH, BluetoothLeService.getInstance().getDevice().getAddress());
    }

    @Test
    public void rssiIconBucketsAndLocationPermission() {
        // Each value sits on one side of a bucket edge: -60 is strength4, -61 to -70 strength3,
        // -71 to -80 strength2, and -81 strength1.
        int[] rssis = {-60, -61, -70, -71, -80, -81};
        for (int i = 0; i < rssis.length; i++) {
            GimbalStandIn.powerOnAnother(app, "Crane " + rssis[i], "Crane", "C0:FF:EE:00:06:0" + i).setRssi(rssis[i]);
        }
        idle(0);
        ConnectActivity connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
        // With no rationale to show, the screen asks for coarse location as soon as it is set up.
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(connect).getLastRequestedPermission().requestedPermissions[0]);
        idle(2000);
        assertEquals("[Crane -60 strength4 , Crane -61 strength3 , Crane -70 strength3 , Crane -71 strength2 , "
                + "Crane -80 strength2 , Crane -81 strength1 ]", rows(connect).toString());

        // With a rationale due, the screen asks nothing on creation and shows a dialog instead;
        // only the positive button leads to the request.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            connect = Robolectric.buildActivity(ConnectActivity.class).setup().get();
            assertNull(shadowOf(connect).getLastRequestedPermission());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
            idle(0);
            assertEquals(button == DialogInterface.BUTTON_POSITIVE,
                    shadowOf(connect).getLastRequestedPermission() != null);
        }
    }

    /**
     * The Connect intent comes from the main row's click. Main is paused before Connect is built
     * and stopped after it is set up, as when a real screen opens over another.
     */
    private static ActivityController<ConnectActivity> openConnect(ActivityController<MainActivity> main) {
        main.get().findViewById(R.id.linear_connect).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<ConnectActivity> connect = Robolectric.buildActivity(ConnectActivity.class, intent).setup();
        main.stop();
        return connect;
    }

    /**
     * Returns to main in lifecycle order: the top screen pauses, main restarts and resumes, then
     * the top screen stops and is destroyed.
     */
    private static void back(ActivityController<?> top, ActivityController<MainActivity> main) {
        top.pause();
        main.restart().resume();
        top.stop().destroy();
        idle(0);
    }

    /** Each row as the list shows it: name, signal icon, state. Sorted: the scan reports in no fixed order. */
    private static List<String> rows(ConnectActivity connect) {
        ListView list = connect.findViewById(R.id.list_disconnected);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing null as the convert view makes the adapter build a fresh row each time.
            View row = list.getAdapter().getView(i, null, list);
            // The signal icon is read through its resource entry name, with the listview_ prefix
            // stripped.
            int icon = shadowOf(((ImageView) row.findViewById(R.id.bluetooth_strength)).getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.bluetooth_name)).getText() + " "
                    + connect.getResources().getResourceEntryName(icon).replace("listview_", "") + " "
                    + ((TextView) row.findViewById(R.id.bluetooth_state)).getText());
        }
        Collections.sort(rows);
        return rows;
    }

    private static void tap(ConnectActivity connect, String address) {
        ListView list = connect.findViewById(R.id.list_disconnected);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // contentEquals compares directly with the row's CharSequence.
            if (address.contentEquals(((TextView) row.findViewById(R.id.bluetooth_addr)).getText())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    private static void pullToRefresh(ConnectActivity connect) {
        View refresh = connect.findViewById(R.id.refresh);
        // A drag from y 10 down to 600 in 30 px moves, then a release at the bottom.
        touch(refresh, MotionEvent.ACTION_DOWN, 100, 10);
        for (int y = 30; y <= 600; y += 30) {
            touch(refresh, MotionEvent.ACTION_MOVE, 100, y);
        }
        touch(refresh, MotionEvent.ACTION_UP, 100, 600);
        // Three rounds of a drawn frame and 500 ms let the refresh run and its results reach the
        // list.
        for (int frame = 0; frame < 3; frame++) {
            drawFrame(connect);
            idle(500);
        }
    }

    /** Draws the screen once, as the display would each frame (Robolectric draws none): view animations advance. */
    private static void drawFrame(ConnectActivity connect) {
        View root = connect.getWindow().getDecorView();
        // Draw-time animations take their time from mDrawingTime on the attach info, so it is set
        // to the current uptime before each draw.
        ReflectionHelpers.setField(ReflectionHelpers.getField(root, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        // Draws into a throwaway bitmap of the root's size; only the side effects on animations
        // matter.
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Down time and event time are both now, and the event is recycled after dispatch because
     * obtain takes it from a pool.
     */
    static void touch(View view, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String text(ConnectActivity connect, int id) {
        return ((TextView) connect.findViewById(id)).getText().toString();
    }

    /**
     * idle(0) runs only work that is due now; a larger value also runs work posted with a delay up
     * to that time, moving the clock forward.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
