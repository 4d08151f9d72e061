/*
 * Tests StabilizerSettingActivity against a GimbalStandIn: open connects a gimbal, loads REGISTERS
 * with values, and opens the settings screen through the main screen's row. Frames the gimbal
 * receives are counted by address; a frame to 0x0169 marks that a reading pass has reached the
 * gimbal, and requery waits on it after a pause and resume. Edits go through picker popups whose
 * wheels are dragged with synthetic touches, and shown() joins every row's text for comparison.
 */
package com.dorratec.gimbal;

import static com.dorratec.gimbal.host.GimbalStandIn.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dorratec.gimbal.activity.ConnectActivity;
import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.activity.StabilizerSettingActivity;
import com.dorratec.gimbal.host.GimbalStandIn;
import com.dorratec.gimbal.view.MyLoopView;

import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Collectors;

import cn.pedant.SweetAlert.SweetAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StabilizerSettingTest {
    /**
     * The sixteen rows shown() reads, in display order; the camera row holds one text with a
     * space, such as "Camera 2".
     */
    private static final int[] ROWS = {R.id.dead_zone_pitch, R.id.dead_zone_roll, R.id.dead_zone_pan,
            R.id.follow_speed_pitch, R.id.follow_speed_roll, R.id.follow_speed_pan, R.id.smooth_pitch, R.id.smooth_roll,
            R.id.smooth_pan, R.id.control_speed_pitch, R.id.control_speed_roll, R.id.control_speed_pan, R.id.fine_pitch,
            R.id.fine_roll, R.id.camera_manufacturer, R.id.intensity};
    /**
     * Paired by index with VALUES, 17 each; 0x25 and 0x26 are the fine trims shown with two
     * decimals, and 0x67 is the reverse bitmask, driving the three switches instead of a row.
     */
    private static final int[] REGISTERS = {0x5B, 0x5C, 0x5D, 0x5E, 0x5F, 0x60, 0x61, 0x62, 0x63, 0x64, 0x65, 0x66,
            0x25, 0x26, 0x67, 0x68, 0x69};
    /**
     * Formatting examples: dead zone 250 shows 2.5, follow speed 8000 shows 80, smooth 100 shows
     * 100, control speed 2500 shows 25, fine -125 shows -1.25 and intensity 1 shows Medium.
     */
    private static final int[] VALUES = {250, 300, 1000, 8000, 7000, 6000, 100, 120, 150, 2500, 3000, 4500, -125, 30, 5, 2, 1};
    private GimbalStandIn gimbal;
    private ActivityController<StabilizerSettingActivity> controller;
    private StabilizerSettingActivity activity;

    /** Connects a `model` gimbal holding `values` in REGISTERS and opens settings from the main screen's row. */
    private void open(String model, int... values) {
        gimbal = GimbalStandIn.powerOn(RuntimeEnvironment.getApplication(), model, model);
        shadowOf(Looper.getMainLooper()).idle();
        gimbal.connectAndWaitReady();
        // Registers are set after the link is ready and before the settings screen opens, so its
        // first reading pass returns them.
        for (int i = 0; i < values.length; i++) {
            gimbal.setRegister(REGISTERS[i], values[i]);
        }
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The row gives the settings screen the intent the app itself starts; main is paused so it
        // no longer polls while settings reads.
        main.get().findViewById(R.id.re_settings).performClick();
        Intent next = shadowOf(main.get()).getNextStartedActivity();
        main.pause();
        controller = Robolectric.buildActivity(StabilizerSettingActivity.class, next).setup();
        activity = controller.get();
        // With no values, as for ZW-B0, no reading pass is expected and the wait is skipped;
        // otherwise the looper is idled once more so replies reach the rows.
        if (values.length > 0) {
            waitUntil(() -> count(0x0169) > 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private String shown() {
        StringBuilder text = new StringBuilder();
        for (int id : ROWS) {
            text.append(((TextView) activity.findViewById(id)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    /** The gimbal changes a register; leaving and resuming the screen reads every value again. */
    private void requery(int register, int value) {
        gimbal.setRegister(register, value);
        // The mark is taken before pause and resume so only a pass started by the resume ends the
        // wait.
        int mark = count(0x0169);
        controller.pause().resume();
        waitUntil(() -> count(0x0169) > mark);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int count(int address) {
        // Counts every frame logged for one address; nothing here clears the log, so counts grow
        // across a whole test.
        return (int) gimbal.received().stream().filter(frame -> frame.address == address).count();
    }

    /** Taps a row and returns the picker it opens. */
    private PopupWindow tap(int row) {
        activity.findViewById(row).performClick();
        // 100 ms of looper clock lets the popup appear before the latest one is fetched.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String wheels(PopupWindow popup) {
        StringBuilder text = new StringBuilder();
        for (int id : new int[] {R.id.wheel, R.id.wheel_two, R.id.wheel_three}) {
            MyLoopView wheel = popup.getContentView().findViewById(id);
            if (wheel != null) {
                // Only wheels the popup has are joined, so a one-wheel picker gives "80" and a
                // three-wheel one "-1|2|5".
                text.append(text.length() > 0 ? "|" : "").append(wheel.getSelectedItemText());
            }
        }
        return text.toString();
    }

    /** Drags a wheel by `items` rows, one row a drag (negative: up, to later items). */
    private static void drag(PopupWindow popup, int id, int items) {
        MyLoopView wheel = popup.getContentView().findViewById(id);
        // Each move is a fifth of the wheel's height, signed by items; all three events share one
        // timestamp and start at y 500.
        float step = Math.signum(items) * wheel.getHeight() / 5f;
        for (int i = 0; i < Math.abs(items); i++) {
            long t = SystemClock.uptimeMillis();
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 500, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 500 + step, 0));
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 500 + step, 0));
        }
    }

    /** Waits until the picker takes a result (a second after the tap), then taps outside it. */
    private static void pick(PopupWindow popup) throws InterruptedException {
        Thread.sleep(1000);
        dismiss(popup);
    }

    private static void dismiss(PopupWindow popup) {
        long t = SystemClock.uptimeMillis();
        // ACTION_OUTSIDE on the popup's root view acts as a tap outside it, which closes the
        // popup.
        popup.getContentView().getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsEditsOnOneTwoThreeWheelsAndSavesOnExit() throws InterruptedException {
        open("Crane-M", VALUES);
        // Every VALUES entry shows formatted, with the 0x67 bitmask seen only in the switches.
        assertEquals("2.5 3.0 10.0 80 70 60 100 120 150 25 30 45 -1.25 0.30 Camera 2 Medium", shown());

        // One drag up moves 80 to 81; the changed row turns orange and the save icon appears.
        PopupWindow popup = tap(R.id.r_follow_speed_pitch);
        assertEquals("80", wheels(popup));
        drag(popup, R.id.wheel, -1);
        pick(popup);
        TextView speed = activity.findViewById(R.id.follow_speed_pitch);
        assertEquals(activity.getResources().getColor(R.color.orange), speed.getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.image_save).getVisibility());

        // Dead zone is picked on two wheels, whole and tenths: four rows down from 2|5 gives 2|1,
        // written as 210.
        popup = tap(R.id.r_dead_zone_pitch);
        assertEquals("2|5", wheels(popup));
        drag(popup, R.id.wheel_two, 4);
        pick(popup);

        // Three rows later than -1 reaches 1, passing the separate -0 and 0 entries the trim
        // presets show; two rows down the second wheel turns 2 into 0, so -1.25 becomes 1.05.
        popup = tap(R.id.r_fine_pitch);
        assertEquals("-1|2|5", wheels(popup));
        drag(popup, R.id.wheel, -3);
        drag(popup, R.id.wheel_two, 2);
        pick(popup);
        waitUntil(() -> count(0x8109) == 2);
        // picked values reach the gimbal and the rows exactly (2.1f * 100 is 209.99998, 1.05f * 100 is 104.99999)
        assertEquals("2.1 3.0 10.0 81 70 60 100 120 150 25 30 45 1.05 0.30 Camera 2 Medium", shown());
        assertEquals(8100, gimbal.getRegister(0x5E));
        assertEquals(210, gimbal.getRegister(0x5B));
        // The cast reads the stored value as signed 16-bit, since trims can be negative.
        assertEquals(105, (short) gimbal.getRegister(0x25));
        assertEquals(0, gimbal.getRegister(0x09));

        // Saving sends one frame to 0xC105 and hides the save icon.
        activity.findViewById(R.id.image_save).performClick();
        waitUntil(() -> count(0xC105) == 1);
        assertEquals(View.GONE, activity.findViewById(R.id.image_save).getVisibility());

        // Turning roll on makes bitmask 5 into 7; leaving with that unsaved change asks to save,
        // and confirming sends a second save, leaves 7 in 0x67 and finishes after 300 ms of looper
        // time.
        activity.findViewById(R.id.switch_roll).performClick();
        activity.findViewById(R.id.linear_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        waitUntil(() -> count(0xC105) == 2);
        assertEquals(7, gimbal.getRegister(0x67));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void resetWritesDefaultsAndDisconnectOffersReconnect() {
        open("Crane-M", VALUES);
        // Reset shows the defaults at once and writes them in a pass ending at 0x8169: dead zones
        // 200 and 500 show as 2.0 and 5.0, and the trim, bitmask, camera and intensity registers
        // all become 0.
        activity.findViewById(R.id.button_reset).performClick();
        assertEquals("2.0 5.0 5.0 80 80 60 100 100 100 25 25 45 0.00 0.00 Camera 1 Low", shown());
        assertEquals(activity.getString(R.string.setting_reset), ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(cn.pedant.SweetAlert.R.id.title_text)).getText().toString());
        waitUntil(() -> count(0x8169) == 1);
        StringBuilder registers = new StringBuilder();
        for (int register : REGISTERS) {
            registers.append(gimbal.getRegister(register)).append(' ');
        }
        assertEquals("200 500 500 8000 8000 6000 100 100 100 2500 2500 4500 0 0 0 0 0 ", registers.toString());
        // The reset notice closes itself within two seconds of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Power-off raises a dialog whose confirm button opens ConnectActivity.
        gimbal.powerOff();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        assertEquals(ConnectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(Looper.getMainLooper()).idle();
        // Leaving after the reset asks to save; the back key closes that prompt without leaving,
        // and cancelling the next one finishes with no frame to 0xC105.
        activity.findViewById(R.id.linear_back).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        prompt.onBackPressed(); // the back key closes the save prompt
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(prompt.isShowing());
        activity.findViewById(R.id.linear_back).performClick(); // and back asks again
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(activity.isFinishing());
        assertEquals(0, count(0xC105));
    }

    @Test
    public void zwB0SkipsTheReadsAndTheReset() {
        // No values are set, so open skips the wait; for this model the expanded section is
        // hidden, rows stay empty, reset shows no alert, and no frame goes to 0x015B or 0x815B.
        open("ZW-B0");
        activity.findViewById(R.id.button_reset).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.findViewById(R.id.linear_expand).getVisibility());
        assertEquals("", shown());
        assertFalse(ShadowDialog.getLatestDialog() instanceof SweetAlertDialog);
        assertEquals(0, count(0x015B) + count(0x815B));
    }

    @Test
    public void repliesAreFormatted() {
        // Values are cut, not rounded: dead zone 3099 shows 30.9, follow speed 99 shows 0 and
        // control speed 150 shows 1; fine 500 shows 5.00 and intensity 2 shows High.
        open("Crane", 0, 5, 3099, 12000, 0, 99, 50, 200, 75, 10000, 150, 0, -25, 500, 0, 3, 2);
        assertEquals("0.0 0.0 30.9 120 0 0 50 200 75 100 1 0 -0.25 5.00 Camera 3 High", shown());
        // These changes wait for the next pass: requery sets 0x26 to 7, read as 0.07, and the same
        // pass shows -500 as -5.00 and intensity 0 as Low.
        gimbal.setRegister(0x25, -500);
        gimbal.setRegister(0x68, 1);
        gimbal.setRegister(0x69, 0);
        requery(0x26, 7);
        assertEquals("0.0 0.0 30.9 120 0 0 50 200 75 100 1 0 -5.00 0.07 Camera 3 Low", shown());
    }

    @Test
    public void fineTrimPresetsItsThreeWheels() {
        open("Crane-M", VALUES);
        // Each trim presets sign and whole, tenths and hundredths: -25 keeps its sign as -0|2|5,
        // -450 gives -4|5|0 and 499 gives 4|9|9; dismissing without waiting picks nothing, so no
        // 0x8125 write is sent.
        int[] trims = {-25, -450, 0, 7, 499, -100};
        String[] presets = {"-0|2|5", "-4|5|0", "0|0|0", "0|0|7", "4|9|9", "-1|0|0"};
        for (int i = 0; i < trims.length; i++) {
            requery(0x25, trims[i]);
            PopupWindow popup = tap(R.id.r_fine_pitch);
            assertEquals(presets[i], wheels(popup));
            dismiss(popup);
        }
        assertEquals(0, count(0x8125));
    }

    @Test
    public void reverseSwitchesSendTheBitmask() {
        open("Crane-M", VALUES);
        int[] switches = {R.id.switch_pitch, R.id.switch_roll, R.id.switch_pan};
        // Bitmask 5 checks pitch and pan. Each tap flips one bit of the current mask: pitch off
        // gives 4, roll on 6, pan off 2, so pitch, roll and pan are bits 1, 2 and 4.
        assertEquals("[true, false, true]", Arrays.toString(checked(switches)));
        for (int id : switches) {
            activity.findViewById(id).performClick();
        }
        waitUntil(() -> count(0x8167) == 3);
        assertEquals("[4, 6, 2]", gimbal.received().stream().filter(frame -> frame.address == 0x8167)
                .map(frame -> frame.value).collect(Collectors.toList()).toString());
        // A reading pass sets the switches from 1, pitch only, without writing back, so the 0x8167
        // count stays at 3.
        requery(0x67, 1);
        assertEquals("[true, false, false]", Arrays.toString(checked(switches)));
        assertEquals(3, count(0x8167));
    }

    private boolean[] checked(int[] ids) {
        boolean[] on = new boolean[ids.length];
        for (int i = 0; i < ids.length; i++) {
            on[i] = ((CompoundButton) activity.findViewById(ids[i])).isChecked();
        }
        return on;
    }
}
