package com.dorratec.gimbal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.activity.SplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void splashOpensMainAfterTheDelayOnceBothServicesAreUp() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(1900);
        assertNotNull(BluetoothLeService.getInstance());
        assertNotNull(NetworkService.getInstance());
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(200);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void servicesUpAfterTheDelayOpenMainOnce() {
        shadowOf(Looper.getMainLooper()).idle();
        ServiceConnection connection = shadowOf(app).getBoundServiceConnections().get(0);
        BluetoothLeService ble = BluetoothLeService.getInstance();
        NetworkService net = NetworkService.getInstance();
        // The services are not up when the delay ends; they come up and connect later (the Application's
        // connection posts their events).
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "instance", null);
        ReflectionHelpers.setStaticField(NetworkService.class, "instance", null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        idleFor(2100);
        assertNull(shadowOf(app).getNextStartedActivity());
        ReflectionHelpers.setStaticField(BluetoothLeService.class, "instance", ble);
        ReflectionHelpers.setStaticField(NetworkService.class, "instance", net);
        connection.onServiceConnected(new ComponentName(app, BluetoothLeService.class), null);
        connection.onServiceConnected(new ComponentName(app, NetworkService.class), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void mainScreenShowsResetTextsWithoutGimbal() {
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        TextView name = main.findViewById(R.id.text_name);
        name.setText("Crane");
        ((TextView) main.findViewById(R.id.text_pan)).setText("5.0°");
        ((ProgressBar) main.findViewById(R.id.progress_power)).setProgress(50);
        controller.pause().resume();
        assertEquals("", name.getText().toString());
        for (int id : new int[] {R.id.text_pan, R.id.text_pitch, R.id.text_roll}) {
            assertEquals(main.getString(R.string.monitor_value), ((TextView) main.findViewById(id)).getText().toString());
        }
        assertEquals(0, ((ProgressBar) main.findViewById(R.id.progress_power)).getProgress());
    }
}
