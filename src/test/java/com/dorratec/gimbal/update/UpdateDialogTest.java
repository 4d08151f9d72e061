/*
 * Robolectric tests for the app-update flows. They cover the start-time update alert, and
 * UpdateDialogFragment, whose update-now button downloads the APK through DownloadService with a
 * progress notification and then starts the install. A forced dialog must survive back and outside
 * touches. A failed download offers a retry. When the answer gives no file URL, the companion app
 * is opened or the error toasted. Each test swaps Retrofit's shared OkHttp client for one that
 * runs calls on the calling thread, and clears it afterwards. Sites come from the sample folder or
 * from files written into a temporary folder.
 */
package com.dorratec.gimbal.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.google.common.util.concurrent.MoreExecutors;

import com.dorratec.gimbal.NetWait;
import com.dorratec.gimbal.NetworkService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.StartTest;
import com.dorratec.gimbal.activity.MainActivity;
import com.dorratec.gimbal.activity.MoreTest;
import com.dorratec.gimbal.activity.SplashActivity;
import com.dorratec.gimbal.host.WebHost;
import com.dorratec.gimbal.net.ApiLogInterceptor;
import com.dorratec.gimbal.net.RetrofitConfig;
import com.dorratec.gimbal.update.download.DownloadService;
import com.dorratec.gimbal.update.service.check.UpdateChecker;
import com.dorratec.gimbal.update.service.pref.VersionPreference;
import com.dorratec.gimbal.util.StorageUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogTest {

    private static final String SITE_APK = "www.acme-gimbal.example/App/Assistant-Gimbal/Assistant-Gimbal_V0.11.apk";
    /**
     * Package name given to the companion app installed in the last test.
     */
    private static final String ZYPLAY = "com.dorratec.zyplay";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void clicksOn() { // ButterKnife's debounce flag is static: a test ended right after a click leaves it off
        ReflectionHelpers.setStaticField(DebouncingOnClickListener.class, "enabled", true);
    }

    /**
     * On Android, Retrofit calls back on the main thread; under Robolectric it calls back on OkHttp's thread, where the
     * dialog's views and toasts cannot be touched. Its calls run on the main thread here instead.
     */
    @Before
    public void retrofitOnMainThread() {
        // A Dispatcher over a direct executor service runs each enqueued call at once on the
        // thread that enqueues it, so callbacks reach the dialog on the main thread.
        ReflectionHelpers.setStaticField(RetrofitConfig.class, "mOkHttpClient", new OkHttpClient.Builder()
                .addInterceptor(new ApiLogInterceptor()).dispatcher(new Dispatcher(MoreExecutors.newDirectExecutorService())).build());
    }

    @After
    public void retrofitAsBuilt() {
        // Setting null removes this test's client, so it does not carry into later tests.
        ReflectionHelpers.setStaticField(RetrofitConfig.class, "mOkHttpClient", null);
    }

    private static UpdateDialogFragment dialogOf(MainActivity main) {
        // Returns null when the main screen has not shown the dialog.
        return (UpdateDialogFragment) main.getFragmentManager().findFragmentByTag("UpdateDialogFragment");
    }

    /**
     * Builds the main screen directly, without the splash; the dialog shown at start is returned.
     */
    private UpdateDialogFragment startMain(File site) throws Exception {
        WebHost.serve(site);
        NetWait.settle();
        return dialogOf(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Launcher -> splash -> main screen; the start's requests are answered while the splash shows. */
    private MainActivity launch(File site) throws Exception {
        WebHost.serve(site);
        // Runs what serving posted before the splash starts.
        shadowOf(Looper.getMainLooper()).idle();
        SplashActivity splash = StartTest.launch();
        NetWait.settle();
        // 2.1 s of looper time lets the splash's delayed start of the main screen run; that intent
        // then builds MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /**
     * Counts every SweetAlertDialog shown since the test began, not only the ones still showing.
     */
    private static long updateAlerts() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog instanceof SweetAlertDialog).count();
    }

    /**
     * Writes one file under the temporary root, creating its folders; repeated calls add to the
     * same site, and the root is returned for serving.
     */
    private File site(String path, String text) throws Exception {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return temp.getRoot();
    }

    private void tap(View button) {
        shadowOf(Looper.getMainLooper()).idle(); // lets the debounced button take clicks again
        button.performClick();
        // Settling after the click lets any request the click started finish before the test reads
        // results.
        NetWait.settle();
    }

    /**
     * Notification id 100 is the download notification; its RemoteViews are inflated so its views
     * can be read.
     */
    private View notification() {
        return shadowOf(nm).getNotification(100).contentView.apply(app, new FrameLayout(app));
    }

    private String progressText() {
        return ((TextView) notification().findViewById(R.id.notify_progress_tv)).getText().toString();
    }

    /**
     * Skips other started services until DownloadService; startService only records an intent
     * here, so the service is created and started by hand.
     */
    private void startDownloadService() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !DownloadService.class.getName().equals(intent.getComponent().getClassName()));
        assertNotNull("DownloadService not started", intent);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    private void assertInstallsDownloadedApk(File site) throws Exception {
        // The download notification is gone once the download has ended.
        NetWait.until(() -> shadowOf(nm).getAllNotifications().isEmpty());
        // The file must match the served APK byte for byte before the install intent is checked.
        File apk = new File(StorageUtil.getDownloadDir(), "Assistant-Gimbal_V0.11.apk");
        assertArrayEquals(Files.readAllBytes(new File(site, SITE_APK).toPath()), Files.readAllBytes(apk.toPath()));
        // The install intent is ACTION_VIEW on the file's URI with the APK MIME type.
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW + " " + Uri.fromFile(apk) + " application/vnd.android.package-archive",
                install.getAction() + " " + install.getData() + " " + install.getType());
    }

    @Test
    public void mainScreenAlertAtStartShowsNewerVersionAndConfirmDownloadsApk() throws Exception {
        launch(WebHost.SAMPLE_SITE);
        // Exactly one alert at start, for the sample site's V0.11.
        assertEquals(1, updateAlerts());
        assertEquals(Arrays.asList("Gimbal V0.11",
                new String(Files.readAllBytes(new File(WebHost.SAMPLE_SITE, "www.acme-gimbal.example/App/Assistant-Gimbal/changelog-en.txt").toPath()), "UTF-8"),
                "http://" + SITE_APK), MoreTest.confirmUpdateAlert());
    }

    @Test
    public void noUpdateAlertAtStartForTheSameVersion() throws Exception {
        // The only version on this site is code 10, the installed V0.10, so no alert may appear.
        launch(site("www.acme-gimbal.example/App/AppUpdate.json", "[{\"device\": \"Assistant-Gimbal\", \"version\": 10}]"));
        assertEquals(0, updateAlerts());
    }

    @Test
    public void forcedDialogUpdateNowDownloadsWithProgressAndInstalls() throws Exception {
        UpdateDialogFragment dialog = dialogOf(launch(WebHost.SAMPLE_SITE));
        // The sample site makes the update forced, which hides the exit button.
        assertTrue(VersionPreference.isForceUpdate());
        assertEquals(View.INVISIBLE, dialog.mUpdateExitBtn.getVisibility());

        tap(dialog.mUpdateNowBtn);
        startDownloadService();
        assertEquals("Downloading…", progressText());
        // Waits up to 5 s (500 x 10 ms) for the download thread to post its first progress to the
        // main looper.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).runOneTask(); // the first progress report only
        // The first progress report already reads 100%.
        assertEquals("Downloaded 100%", progressText());
        assertInstallsDownloadedApk(WebHost.SAMPLE_SITE);
    }

    @Test
    public void exitClosesAnUnforcedDialogWhileBackAndOutsideTouchesLeaveAForcedOne() throws Exception {
        UpdateDialogFragment free = startMain(WebHost.SAMPLE_SITE);
        assertEquals(View.VISIBLE, free.mUpdateExitBtn.getVisibility());
        // Exit dismisses a dialog that is not forced.
        tap(free.mUpdateExitBtn);
        assertFalse(free.isAdded());

        // The force check must store the forced flag before a new main screen is built with a
        // forced dialog.
        UpdateChecker.checkForceUpdate();
        NetWait.until(VersionPreference::isForceUpdate);
        UpdateDialogFragment forced = dialogOf(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(View.INVISIBLE, forced.mUpdateExitBtn.getVisibility());
        Dialog shown = forced.getDialog();
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shown.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // A touch at (-50, -50) lies outside the dialog window.
        shown.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, -50, -50, 0));
        shown.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, -50, -50, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Neither back nor the outside touch may close a forced dialog.
        assertTrue(shown.isShowing() && forced.isAdded());
    }

    @Test
    public void failedDownloadShowsRetryWhoseBroadcastDownloadsAgain() throws Exception {
        // The empty temporary root has no APK, so the first download must fail.
        File site = temp.getRoot();
        WebHost.serve(site);
        NetWait.settle();
        Intent intent = new Intent(app, DownloadService.class).putExtra("download_url", "http://" + SITE_APK);
        Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
        // "Download failed" is the text the notification shows on failure, with the retry button
        // made visible.
        NetWait.until(() -> "Download failed".equals(progressText()));
        View retry = notification().findViewById(R.id.notify_download_btn);
        assertEquals(View.VISIBLE, retry.getVisibility());

        // The APK is served only now, so the retry is what succeeds.
        new File(site, SITE_APK).getParentFile().mkdirs();
        Files.copy(new File(WebHost.SAMPLE_SITE, SITE_APK).toPath(), new File(site, SITE_APK).toPath(), StandardCopyOption.REPLACE_EXISTING);
        retry.performClick();
        assertInstallsDownloadedApk(site);
    }

    @Test
    public void noFileUrlOpensTheCompanionAppOrToastsTheErrorAndOnlyANewerCompanionIsOpenedInstead() throws Exception {
        // Path of the latest-version answer, rewritten in this test to change what update-now
        // does.
        String answer = "api.example/v1/app/queryLatestVersionInfo";
        site(answer, "{\"errcode\": 0, \"result\": {\"version\": \"0.11\"}}");
        // lock.json marks the update as not forced; the answer above has no fileURL.
        UpdateDialogFragment dialog = startMain(site("apps.data.example/zyGimbalAssistant/lock.json", "{\"force\": false}"));
        tap(dialog.mUpdateNowBtn);
        // With no fileURL and no companion installed, the tap toasts "Network error".
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());

        PackageInfo companion = new PackageInfo();
        companion.packageName = ZYPLAY;
        companion.versionName = "0.11";
        // Companion version 0.11 equals the answer's version and has a launcher activity, so
        // update-now must open it.
        shadowOf(app.getPackageManager()).installPackage(companion);
        ComponentName launcher = new ComponentName(ZYPLAY, ZYPLAY + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        tap(dialog.mUpdateNowBtn);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());

        // Even with a fileURL, a companion at the answer's version is opened instead of
        // downloading, and the button stays enabled.
        site(answer, "{\"errcode\": 0, \"result\": {\"version\": \"0.11\", \"fileURL\": \"http://" + SITE_APK + "\"}}");
        tap(dialog.mUpdateNowBtn);
        assertEquals(launcher, shadowOf(app).getNextStartedActivity().getComponent());
        assertTrue(dialog.mUpdateNowBtn.isEnabled());

        companion.versionName = "0.9"; // older than 0.11, though "0.9" sorts after "0.11" as text
        shadowOf(app.getPackageManager()).installPackage(companion);
        tap(dialog.mUpdateNowBtn);
        // Companion 0.9 is older than 0.11, so update-now must start DownloadService; the helper
        // fails if it was not started.
        startDownloadService();
    }
}
