/*
 * Robolectric tests for UpdateActivity with a gimbal of model Crane-M powered on and the sample
 * site served. The first test checks that the screen shows loading until the gimbal connects, then
 * firmware and BLE versions with their changelogs, and that start copies the firmware file into
 * the cache as Update.ptz. The second test closes the screen before the gimbal connects and lets
 * the version answers arrive with no screen; it passes if nothing throws.
 */
package com.dorratec.gimbal.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import com.dorratec.gimbal.NetWait;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.host.GimbalStandIn;
import com.dorratec.gimbal.host.WebHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /**
     * App folder of the sample site, which holds the changelogs and firmware the screen is
     * expected to show and download.
     */
    private static final File APP = new File(WebHost.SAMPLE_SITE, "www.acme-gimbal.example/App");

    @Before
    public void clicksOn() { // ButterKnife's debounce flag is static: a test ended right after a click leaves it off
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(APP, path).toPath()), "UTF-8");
    }

    @Test
    public void loadingThenConnectedModelsVersionsAndChangelogsAndStartDownloadsFirmware() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The gimbal is powered on but not connected yet, so the screen has nothing to show but
        // loading.
        GimbalStandIn gimbal = GimbalStandIn.powerOn(app, "Crane-M", "Crane-M");
        WebHost.serve(WebHost.SAMPLE_SITE);
        NetWait.settle();
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        // Runs the work posted during setup, so the loading state is read after it has settled.
        shadowOf(Looper.getMainLooper()).idle();
        View loading = screen.findViewById(R.id.linear_loading);
        assertEquals(View.VISIBLE, loading.getVisibility());

        gimbal.connectAndWaitReady();
        int[] shown = {R.id.text_fw_version, R.id.text_fw_log, R.id.text_ota_version, R.id.text_ota_log};
        String[] texts = new String[4];
        // Polls until both changelog views are non-empty; texts keeps the last values read, which
        // are asserted below.
        NetWait.until(() -> {
            for (int i = 0; i < 4; i++) {
                texts[i] = ((TextView) screen.findViewById(shown[i])).getText().toString();
            }
            return !texts[1].isEmpty() && !texts[3].isEmpty();
        });
        // The loading view is hidden once the versions have been shown.
        assertEquals(View.GONE, loading.getVisibility());
        // The expected order is firmware version, firmware changelog, BLE version, BLE changelog,
        // matching the ids in shown.
        assertEquals(Arrays.asList("Crane-M Firmware V1.05", read("Crane-M/changelog-en.txt"), "Acme BLE V1.0.3", read("BLE/changelog-en.txt")),
                Arrays.asList(texts));

        screen.findViewById(R.id.button_start).performClick();
        NetWait.settle();
        // The downloaded file must equal the served firmware byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(APP, "Crane-M/Crane-M_Firmware_V1.05.ptz").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), "Update.ptz").toPath()));
    }

    @Test
    public void versionsFoundAfterTheScreenClosedReachNoDetachedFragment() throws Exception {
        GimbalStandIn gimbal = GimbalStandIn.powerOn(RuntimeEnvironment.getApplication(), "Crane-M", "Crane-M");
        WebHost.serve(WebHost.SAMPLE_SITE);
        NetWait.settle();
        // setup() runs create through resume, so the screen is fully shown before it is closed.
        ActivityController<UpdateActivity> screen = Robolectric.buildActivity(UpdateActivity.class).setup();
        // Back is tapped before the lifecycle is ended by hand, as when a user leaves the screen.
        screen.get().findViewById(R.id.linear_back).performClick();
        screen.pause().stop().destroy();
        gimbal.connectAndWaitReady(); // the versions are asked only now
        NetWait.settle(); // their answers come without a screen
    }
}
