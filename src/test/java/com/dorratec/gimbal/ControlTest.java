/*
 * Checks that the control screen's joysticks, mode radios, power button and restore button reach
 * the gimbal, and that a mode changed on the gimbal shows on the screen. Each test connects a
 * gimbal in a given mode and opens Control from the main screen's row. axes() reduces the gimbal's
 * frame log to the last pitch, yaw and roll written. Joysticks are driven with ConnectTest.touch,
 * starting from their centre at (75,75).
 */
package com.dorratec.gimbal;

import static com.dorratec.gimbal.host.GimbalStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorratec.gimbal.activity.ControlActivity;
import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.host.GimbalStandIn;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ControlTest {
    /**
     * Axis values with both joysticks centred or released.
     */
    private static final String REST = "2048 2048 2048";
    private final Application app = RuntimeEnvironment.getApplication();
    private GimbalStandIn gimbal;
    private ControlActivity control;

    @Test
    public void joystickModesPowerAndRestoreReachTheGimbal() {
        open("Crane-M", 1);
        TextView power = control.findViewById(R.id.txt_power);
        // Mode 1, set in open, must show as the lock radio, and power starts stopped.
        waitUntil(() -> "Stopped".contentEquals(power.getText()) && radio(R.id.radio_lock).isChecked());
        assertEquals(R.mipmap.control_power_off, powerIcon());

        // 50 px right of centre drives yaw to 3686, the full throw.
        drag(R.id.joystick, 125, 75);
        waitUntil(() -> axes().equals("2048 3686 2048"));
        release(R.id.joystick);
        waitUntil(() -> axes().equals(REST));

        for (int id : new int[] {R.id.radio_follow, R.id.radio_lock, R.id.radio_full}) {
            click(id);
        }
        // Each radio writes its mode to 0x27, in the order clicked: follow 0, lock 1, full 2.
        waitUntil(() -> gimbal.received().toString().matches(".*8127=0000.*8127=0001.*8127=0002.*"));
        drag(R.id.joystick, 110, 40);
        // 35 px right and up in lock mode moves yaw only: 2048 + 1638 × 35/50 ≈ 3194.
        waitUntil(() -> axes().equals("2048 3194 2048"));
        // A cancel must bring the axes back to rest just as a release does.
        ConnectTest.touch(control.findViewById(R.id.joystick), MotionEvent.ACTION_CANCEL, 75, 75); // a parent takes the gesture
        waitUntil(() -> axes().equals(REST));

        click(R.id.button_power);
        waitUntil(() -> "Running".contentEquals(power.getText()));
        assertEquals(R.mipmap.control_power_on, powerIcon());
        click(R.id.button_power);
        waitUntil(() -> "Stopped".contentEquals(power.getText()));
        assertEquals(R.mipmap.control_power_off, powerIcon());
        click(R.id.button_restore);
        click(R.id.button_backward);
        waitUntil(() -> gimbal.received().toString().contains("c121=0001"));
        // The expected frames must appear in this order, from restore through the two backward
        // writes.
        assertTrue(gimbal.received().toString().matches(".*c103=aa55, 0127=0000.*c104=55aa.*c121=0000.*c121=0001.*"));
    }

    @Test
    public void joysticksMapToAxisValues() {
        open("Crane-M", 1);
        waitUntil(() -> radio(R.id.radio_lock).isChecked());
        // The values fit a throw of 1638 per 50 px each side of 2048, capped there: 75 px right
        // still gives 3686, and 50 px down gives 409. On the pan joystick only horizontal distance
        // counts, so (85,140) is 10 px right: 2048 + 1638 × 10/50 ≈ 2375.
        Object[][] drags = {{R.id.joystick, 75, 25, "3686 2048 2048"}, {R.id.joystick, 75, 125, "409 2048 2048"},
                {R.id.joystick, 125, 75, "2048 3686 2048"}, {R.id.joystick, 25, 75, "2048 409 2048"},
                {R.id.joystick, 150, 75, "2048 3686 2048"}, {R.id.joystick_pan, 125, 75, "2048 2048 3686"},
                {R.id.joystick_pan, 25, 75, "2048 2048 409"}, {R.id.joystick_pan, 110, 40, "2048 2048 3194"},
                {R.id.joystick_pan, 85, 140, "2048 2048 2375"}}; // far out along the disabled axis
        for (Object[] d : drags) {
            drag((Integer) d[0], (Integer) d[1], (Integer) d[2]);
            waitUntil(() -> axes().equals(d[3]));
            release((Integer) d[0]);
            waitUntil(() -> axes().equals(REST));
        }
    }

    @Test
    public void modeReplyChecksTheRadioAndSetsTheAxes() {
        open("Crane-M", 1);
        int[] radios = {R.id.radio_follow, R.id.radio_lock, R.id.radio_full};
        // With both sticks at (110,40): follow moves pitch only, lock moves yaw only, full moves
        // all three.
        String[] axes = {"3194 2048 2048", "3194 3194 3194", "2048 3194 2048"};
        // The order 0, 2, 1 changes the mode at each step, starting from 1, so every radio must
        // move; the change comes from the gimbal's register, with no click.
        for (int mode : new int[] {0, 2, 1}) {
            gimbal.setRegister(0x27, mode);
            waitUntil(() -> radio(radios[mode]).isChecked());
            drag(R.id.joystick, 110, 40);
            drag(R.id.joystick_pan, 110, 40);
            waitUntil(() -> axes().equals(axes[mode]));
            release(R.id.joystick);
            release(R.id.joystick_pan);
            waitUntil(() -> axes().equals(REST));
        }

        BluetoothLeService.getInstance().disconnect();
        // The Shining model hides the follow radio but keeps lock.
        open("Shining", 1);
        assertEquals(View.GONE, radio(R.id.radio_follow).getVisibility());
        assertEquals(View.VISIBLE, radio(R.id.radio_lock).getVisibility());
    }

    /** The gimbal in the given mode, connected; the user opens Control from the main screen's row. */
    private void open(String model, int mode) {
        gimbal = GimbalStandIn.powerOn(app, model, model);
        gimbal.setRegister(0x27, mode);
        shadowOf(Looper.getMainLooper()).idle();
        gimbal.connectAndWaitReady();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Drops any activity started while main was set up, so the next intent is the one from the
        // Control row.
        shadowOf(main.get()).clearNextStartedActivities();
        main.get().findViewById(R.id.re_control).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        control = Robolectric.buildActivity(ControlActivity.class, intent).setup().get();
        main.stop();
    }

    /** The axis values last received by the gimbal: pitch (0x1001), yaw (0x1002), roll (0x1003). */
    private String axes() {
        // Later frames overwrite earlier ones, so each value is the last one written; an axis that
        // was never written reads 0.
        int[] values = new int[3];
        List<GimbalStandIn.Frame> frames = gimbal.received();
        for (GimbalStandIn.Frame frame : frames) {
            if (frame.address >= 0x1001 && frame.address <= 0x1003) {
                values[frame.address - 0x1001] = frame.value;
            }
        }
        return values[0] + " " + values[1] + " " + values[2];
    }

    private void drag(int joystick, int x, int y) {
        View view = control.findViewById(joystick);
        // Every drag starts with a down at the joystick's centre.
        ConnectTest.touch(view, MotionEvent.ACTION_DOWN, 75, 75);
        ConnectTest.touch(view, MotionEvent.ACTION_MOVE, x, y);
    }

    private void release(int joystick) {
        ConnectTest.touch(control.findViewById(joystick), MotionEvent.ACTION_UP, 75, 75);
    }

    private void click(int id) {
        control.findViewById(id).performClick();
        // Idles so the click's posted work runs before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RadioButton radio(int id) {
        return control.findViewById(id);
    }

    private int powerIcon() {
        // The power state is read from the button's background resource.
        return shadowOf(control.findViewById(R.id.button_power).getBackground()).getCreatedFromResId();
    }
}
