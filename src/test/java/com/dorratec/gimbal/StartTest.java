/*
 * Drives the app's start under Robolectric: the launcher intent opens the splash screen, which
 * shows a bundled or cached picture and then starts MainActivity and finishes once its delay has
 * passed and both the Bluetooth LE and network service instances exist. The tests step the paused
 * main looper's clock with idleFor and read started activities off the application shadow. They
 * also put the service singletons in and out through reflection to choose when the services
 * appear. assertShows compares a shown picture by drawing it at 9x9 and checking the centre
 * colour, and every test begins with a fresh Glide.
 */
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
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.activity.SplashActivity;
import com.dorratec.gimbal.host.WebHost;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Glide is one per JVM: a load of the same picture left in flight by an earlier test would never end in this one. */
    @Before
    public void freshGlide() {
        ReflectionHelpers.callStaticMethod(Glide.class, "tearDown");
    }

    /**
     * Moves the paused main looper's clock forward by ms and runs each task that falls due on the
     * way; posted delayed work such as the splash delay runs only through this or idle().
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** As the phone's launcher starts the app. */
    public static SplashActivity launch() {
        return starting().get();
    }

    /**
     * Asserts that the package's launcher intent names SplashActivity before building from it, so
     * a launcher entry pointing elsewhere fails here; the controller is returned so a test can
     * drive pause, stop and destroy itself.
     */
    private static ActivityController<SplashActivity> starting() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(SplashActivity.class, launch).setup();
    }

    private static int centre(Bitmap picture) {
        return picture.getPixel(picture.getWidth() / 2, picture.getHeight() / 2);
    }

    /** `view` shows `expected` once Glide has decoded it: the same centre colour, Glide's RGB 565 decode aside. */
    static void assertShows(Bitmap expected, ImageView view) {
        // Drawing into fresh 9x9 bounds scales any picture to one size, so only colours are
        // compared; for 9x9 the centre is pixel (4, 4).
        NetWait.until(() -> view.getDrawable() != null);
        Drawable shown = view.getDrawable();
        Bitmap picture = Bitmap.createBitmap(9, 9, Bitmap.Config.ARGB_8888);
        shown.setBounds(0, 0, 9, 9);
        shown.draw(new Canvas(picture));
        int want = centre(expected);
        int got = centre(picture);
        // Shifts 0, 8 and 16 take blue, green and red; alpha is not compared. Each channel may
        // differ by up to 7, the most that cutting a channel to 5 bits loses: want 0x3366CC shown
        // as 0x3165CE passes with differences 2, 1 and 2.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(want) + " shown as " + Integer.toHexString(got),
                    Math.abs((want >> shift & 0xFF) - (got >> shift & 0xFF)) < 8);
        }
    }

    @Test
    public void launcherSplashShowsTheBundledPictureAndOpensMainAfterTheDelayOnceBothServicesAreUp() {
        SplashActivity splash = launch();
        assertShows(BitmapFactory.decodeResource(app.getResources(), R.mipmap.splash_en), splash.findViewById(R.id.splash_image));
        // At 1900 ms the services exist but nothing has started; by 2100 ms MainActivity has, so
        // the splash delay ends between the two.
        idleFor(1900);
        assertNotNull(BluetoothLeService.getInstance());
        assertNotNull(NetworkService.getInstance());
        assertNull(shadowOf(app).getNextStartedActivity());
        idleFor(200);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        ActivityController<SplashActivity> splash = starting();
        idleFor(1000); // both services are up
        // Back and then destroy; the 2000 ms that follow pass the point where Main opened in the
        // first test, so the null shows no start comes after the screen is gone.
        splash.get().onBackPressed();
        splash.pause().stop().destroy();
        idleFor(2000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void splashAnnouncedBySplashJsonIsCachedAndShownOnTheNextLaunch() throws Exception {
        // The site is served before the first launch so that launch can fetch the announced
        // splash; NetWait.settle waits for that download before the second launch reads the cache.
        WebHost.serve(WebHost.SAMPLE_SITE);
        launch();
        NetWait.settle();
        SplashActivity next = launch();
        assertShows(BitmapFactory.decodeFile(new File(app.getCacheDir(), "splash_en_2.png").getPath()), next.findViewById(R.id.splash_image));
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
        // One onServiceConnected call per service on the captured connection, after the instances
        // are restored, is what finally lets Main start.
        connection.onServiceConnected(new ComponentName(app, BluetoothLeService.class), null);
        connection.onServiceConnected(new ComponentName(app, NetworkService.class), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // A second read is null, so Main was started once although two services connected.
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
