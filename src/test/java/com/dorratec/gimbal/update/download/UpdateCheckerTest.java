/*
 * Runs the app's update path under Robolectric against a local web host that serves files from a
 * site folder. The first test launches the splash screen and waits until the force-update
 * preference is set. It then registers a listener on the UpdateManager singleton and checks the
 * reported APK URL and version. Finally it downloads that URL through DownloadPresenterImpl and
 * compares the saved file byte for byte with the served one. The second test serves only a lock
 * file whose force is false, presets the preference to true and runs UpdateChecker directly.
 */
package com.dorratec.gimbal.update.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorratec.gimbal.NetWait;
import com.dorratec.gimbal.activity.SplashActivity;
import com.dorratec.gimbal.host.WebHost;
import com.dorratec.gimbal.update.UpdateInfo;
import com.dorratec.gimbal.update.service.UpdateManager;
import com.dorratec.gimbal.update.service.check.UpdateChecker;
import com.dorratec.gimbal.update.service.pref.VersionPreference;
import com.dorratec.gimbal.util.StorageUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {

    private static final String APK = "http://www.acme-gimbal.example/App/Assistant-Gimbal/Assistant-Gimbal_V0.11.apk";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The listener callbacks write this and the polling conditions read it, so AtomicReference
     * makes the write visible across threads; JUnit builds a fresh instance per test, so each test
     * starts with null.
     */
    private final AtomicReference<UpdateInfo> info = new AtomicReference<>();

    @Test
    public void forceFlagLatestVersionAndDownloadReportedToTheView() throws IOException {
        WebHost.serve(WebHost.SAMPLE_SITE);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildActivity(SplashActivity.class).setup();
        NetWait.until(VersionPreference::isForceUpdate);

        UpdateManager.getInstance().setListener(info::set);
        NetWait.until(() -> info.get() != null);
        assertEquals(APK, info.get().getFileUrl());
        assertEquals("0.11", info.get().getVersion());
        assertTrue(UpdateManager.getInstance().isForceUpdate());

        List<String> events = new ArrayList<>();
        List<Integer> progress = new ArrayList<>();
        AtomicReference<String> saved = new AtomicReference<>();
        // The view records callbacks in order: events collects presenter, start and failed as they
        // come, progress keeps every reported value, and saved holds the final path.
        new DownloadPresenterImpl(new DownloadContract.DownloadView() {
            @Override public void onValue(DownloadContract.DownloadPresenter presenter) { events.add("presenter"); }
            @Override public void onDownloadStart() { events.add("start"); }
            @Override public void updateProgress(int value) { progress.add(value); }
            @Override public void onDownloadSuccess(String path) { saved.set(path); }
            @Override public void onDownloadFailed() { events.add("failed"); }
        }).startDownload(APK);
        NetWait.until(() -> saved.get() != null);
        File apk = new File(StorageUtil.getDownloadDir(), "Assistant-Gimbal_V0.11.apk");
        assertEquals(apk.getAbsolutePath(), saved.get());
        assertArrayEquals(Files.readAllBytes(new File(WebHost.SAMPLE_SITE, "www.acme-gimbal.example/App/Assistant-Gimbal/Assistant-Gimbal_V0.11.apk").toPath()),
                Files.readAllBytes(apk.toPath()));
        // An exact match means onValue came before onDownloadStart and onDownloadFailed was never
        // called.
        assertEquals(List.of("presenter", "start"), events);
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void forceFlagIsKeptOnceSetAndNoLatestVersionGivesNoFile() throws IOException {
        File lock = new File(temp.getRoot(), "apps.data.example/zyGimbalAssistant/lock.json");
        lock.getParentFile().mkdirs();
        Files.write(lock.toPath(), "{\"force\": false}".getBytes(StandardCharsets.UTF_8));
        WebHost.serve(temp.getRoot());
        shadowOf(Looper.getMainLooper()).idle();
        // The preference is set before the check, so the last assertion shows that the served
        // force false does not clear it.
        VersionPreference.setForceUpdate(true);

        UpdateChecker.checkForceUpdate();
        UpdateChecker.start(info::set);
        NetWait.until(() -> info.get() != null);
        NetWait.settle();
        // The served site has no latest version, so the reported info carries an empty file URL.
        assertEquals("", info.get().getFileUrl());
        assertTrue(UpdateManager.getInstance().isForceUpdate());
    }
}
