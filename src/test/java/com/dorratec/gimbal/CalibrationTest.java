/*
 * Plays the gimbal's side of the calibration screen. The test waits for the app to write each step
 * number to register 0x10 and then answers with status bits in register 0x11, checking the pager
 * and the frames sent along the way. Frames are counted by their logged address: 0x8110 is a write
 * to 0x10 and 0x0111 a read of 0x11. Each test enters the screen from the main screen's row and
 * presses start first.
 */
package com.dorratec.gimbal;

import static com.dorratec.gimbal.host.GimbalStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dorratec.gimbal.activity.CalibrationActivity;
import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.host.GimbalStandIn;
import com.dorratec.gimbal.util.BleConstants;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalibrationTest {
    private GimbalStandIn gimbal;

    @Before
    public void connect() {
        new StartTest().freshGlide();
        gimbal = GimbalStandIn.powerOn(RuntimeEnvironment.getApplication(), "Crane-M", "Crane-M");
        shadowOf(Looper.getMainLooper()).idle();
        gimbal.connectAndWaitReady();
        // 0x4000 is the status reported before any step; the per-side bits below are ORed onto it.
        gimbal.setRegister(0x11, 0x4000);
    }

    private int count(int address) {
        // Counts logged frames whose address matches exactly, so reads and writes of one register
        // are counted apart.
        return (int) gimbal.received().stream().filter(frame -> frame.address == address).count();
    }

    /** As the gimbal: once the app has written the step to 0x10 `writes` times, report `status` in 0x11. */
    private void finishStep(int step, int writes, int status) {
        // Counting from a mark means writes made for an earlier step don't count toward this one.
        int mark = count(0x8110);
        waitUntil(() -> count(0x8110) >= mark + writes);
        assertEquals(step, gimbal.getRegister(0x10));
        gimbal.setRegister(0x11, status);
    }

    private ActivityController<CalibrationActivity> startFromMainRow() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().findViewById(R.id.re_calibration).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        ActivityController<CalibrationActivity> calibration = Robolectric.buildActivity(CalibrationActivity.class, next);
        calibration.setup().get().findViewById(R.id.button_start).performClick();
        // Start has taken effect once the app polls the status register for the first time.
        waitUntil(() -> count(0x0111) > 0);
        return calibration;
    }

    @Test
    public void sixSidesThenSingleSideReachTheFinishStep() {
        CalibrationActivity activity = startFromMainRow().get();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // One page per side of the six-sided calibration.
        assertEquals(6, pager.getAdapter().getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // a frame lays the pager out
        StartTest.assertShows(BitmapFactory.decodeResource(activity.getResources(), R.mipmap.crane_step1), (ImageView) pager.getChildAt(0));

        int status = 0x4000;
        for (int side = 0; side < 6; side++) {
            float[] g = BleConstants.CALIBRATION_TABLE[side];
            // Gravity for this side, scaled by 4096, so 1.0 becomes 4096 and -0.5 becomes -2048;
            // the int cast truncates toward zero.
            gimbal.setRegister(0x1C, (int) (g[0] * 4096));
            gimbal.setRegister(0x1D, (int) (g[1] * 4096));
            gimbal.setRegister(0x1E, (int) (g[2] * 4096));
            gimbal.setRegister(0x12, 20);
            // One bit per finished side, plus 0x40 with the last: status is 0x4001 after side 0
            // and 0x407F after side 5.
            status |= 1 << side | (side == 5 ? 0x40 : 0);
            finishStep(side, 2, status);
            // The pager moves to the next side's page; after the sixth side it stays on page 5,
            // the last of six.
            final int page = Math.min(side + 1, 5);
            waitUntil(() -> pager.getCurrentItem() == page);
        }
        // Step 7 needs one more write to 0x10 to have been seen, and steps 8 and 0 need two each;
        // 0x100 in the status at step 8 must be followed by fresh reads of 0x12.
        int tiltReads = count(0x0112);
        finishStep(7, 1, status);
        finishStep(8, 2, status | 0x100);
        assertTrue(count(0x0112) > tiltReads);
        // Back at step 0 with status 0x4100, the finish button is expected to appear.
        finishStep(0, 2, 0x4100);

        waitUntil(() -> activity.findViewById(R.id.button_finish) != null);
        String tail = gimbal.received().toString();
        // The last frames are matched literally; on failure, the message prints the whole log.
        assertTrue(tail, tail.endsWith("8109=0000, 0109=0000, c105=a151, 8109=0000]"));
        activity.findViewById(R.id.button_finish).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rotatedScreenKeepsTheCalibrationStepAlone() {
        CalibrationActivity activity = startFromMainRow().recreate().get();
        // After recreate, the content view holds only the calibration step.
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.content)).getChildCount());
        assertNotNull(activity.findViewById(R.id.view_pager)); // no intro over it
    }

    @Test
    public void leavingTheScreenStopsTheCalibration() {
        ActivityController<CalibrationActivity> calibration = startFromMainRow();
        // Monitoring is off while calibration runs.
        assertTrue(!BluetoothLeService.getInstance().isMonitoring());
        calibration.get().findViewById(R.id.linear_back).performClick();
        assertTrue(calibration.get().isFinishing());
        calibration.pause();
        // Leaving the screen ends with a write of 0 to 0x09 and turns monitoring back on; the test
        // waits for both.
        waitUntil(() -> gimbal.received().toString().endsWith("8109=0000]") && BluetoothLeService.getInstance().isMonitoring());
    }
}
