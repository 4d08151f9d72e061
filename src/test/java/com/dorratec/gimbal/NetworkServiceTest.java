/*
 * Exercises NetworkService against WebHost, which serves a directory tree over HTTP: the bundled
 * sample site or files that site() writes into a temporary folder. start serves the tree, idles
 * the main looper so the Application binds the service, and waits until its start requests finish,
 * so tests see what startup already fetched. Listener callbacks are logged in order into calls.
 * Tests compare that log, the service's getters and the stored files with files read from the
 * served tree.
 */
package com.dorratec.gimbal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Looper;

import com.dorratec.gimbal.host.WebHost;
import com.dorratec.gimbal.listener.ConnectionListener;
import com.dorratec.gimbal.listener.FileListener;
import com.dorratec.gimbal.listener.ScanListener;
import com.dorratec.gimbal.listener.StartStopListener;
import com.dorratec.gimbal.util.PrefsUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NetworkServiceTest {

    /**
     * Host the URLs use; on disk it is the top directory under the served root, so paths below it
     * are the request paths.
     */
    private static final String WWW = "www.acme-gimbal.example";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> calls = new ArrayList<>();

    /** Serves the site, lets the Application bind NetworkService and its start requests finish. */
    private NetworkService start(File site) throws IOException {
        WebHost.serve(site);
        shadowOf(Looper.getMainLooper()).idle();
        // Waits for both HTTP clients to drain, so the splash caching and the app update check run
        // at startup have finished before start returns.
        NetWait.settle();
        return NetworkService.getInstance();
    }

    /**
     * Reads a sample-site file as UTF-8 to compare with what the service reports.
     */
    private static String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(WebHost.SAMPLE_SITE, path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Writes one file under the temporary root and returns the root, so several calls build one
     * site and the last result can go to start.
     */
    private File site(String path, String text) throws IOException {
        File file = new File(temp.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return temp.getRoot();
    }

    /**
     * Logs "failed", "latest", or the new version's title and changelog joined by "|".
     */
    private ConnectionListener updateListener() {
        return new ConnectionListener() {
            @Override public void onCheckFailed() { calls.add("failed"); }
            @Override public void onLatestVersion() { calls.add("latest"); }
            @Override public void onNewVersion(String title, String changelog) { calls.add(title + "|" + changelog); }
        };
    }

    @Test
    public void appUpdateAlertsNewerVersionWithChangelogAndDownloadsApk() throws IOException {
        NetworkService service = start(WebHost.SAMPLE_SITE); // the start's check finds it before any listener is set
        service.setUpdateListener(updateListener());
        service.setUpdateListener(updateListener()); // handed on once
        // The changelog expected is the exact text of the English changelog file beside the app on
        // the same host.
        assertEquals(Arrays.asList("Gimbal V0.11|" + read(WWW + "/App/Assistant-Gimbal/changelog-en.txt")), calls);

        // Downloading enqueues exactly one DownloadManager request, for the versioned apk in the
        // same folder as the changelog.
        service.downloadAppUpdate();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(shadowOf(dm).getRequestCount() - 1);
        assertEquals("http://" + WWW + "/App/Assistant-Gimbal/Assistant-Gimbal_V0.11.apk",
                shadowOf(request).getUri().toString());
    }

    @Test
    public void appUpdateReportsLatestAndFailedRequest() throws IOException {
        // Only the Assistant-Gimbal entry counts: the other device's 99 is ignored and version 10
        // is reported as latest. The log has no entry from the start's own check, so a latest
        // result found then is not replayed to a listener set later.
        NetworkService service = start(site(WWW + "/App/AppUpdate.json",
                "[{\"device\": \"Assistant-Camera\", \"version\": 99}, {\"device\": \"Assistant-Gimbal\", \"version\": 10}]"));
        service.setUpdateListener(updateListener());
        service.checkAppUpdate();
        NetWait.settle();
        // With the json gone the next check's request fails, which must be reported as "failed",
        // not as latest.
        new File(temp.getRoot(), WWW + "/App/AppUpdate.json").delete();
        service.checkAppUpdate();
        NetWait.settle();
        assertEquals(Arrays.asList("latest", "failed"), calls);
    }

    @Test
    public void splashImageNamedForTheLocaleIsCachedAtStart() throws IOException {
        start(WebHost.SAMPLE_SITE);
        // The English splash is chosen: its name is stored under the "splash" preference and the
        // file is cached byte for byte in the cache dir.
        assertEquals("splash_en_2.png", PrefsUtil.getString(app, "splash", null));
        assertArrayEquals(Files.readAllBytes(new File(WebHost.SAMPLE_SITE, WWW + "/App/Splash/splash_en_2.png").toPath()),
                Files.readAllBytes(new File(app.getCacheDir(), "splash_en_2.png").toPath()));
    }

    @Test
    public void splashNameLeavingTheCacheDirIsRefused() throws IOException {
        // escape.png sits at the host root, which ../../ reaches from /App/Splash/, so it can be
        // fetched; the check is that nothing lands two levels above the cache dir and no name is
        // stored.
        site(WWW + "/escape.png", "not an image");
        start(site(WWW + "/App/Splash/Splash.json", "[{\"url\": \"../../escape.png\", \"language\": \"en\"}]"));
        assertFalse(new File(app.getCacheDir(), "../../escape.png").exists());
        assertNull(PrefsUtil.getString(app, "splash", null));
    }

    @Test
    public void bannerListsShownSlidesImagesAndLinks() throws IOException {
        NetworkService service = start(WebHost.SAMPLE_SITE);
        List<List<String>> lists = new ArrayList<>();
        // Only lists is filled on success, images first and links second.
        service.setBannerListener(new ScanListener() {
            @Override public void onBannerFailed() { calls.add("failed"); }
            @Override public void onBanner(List<String> images, List<String> links) { lists.add(images); lists.add(links); }
        });
        service.checkBanner();
        NetWait.until(() -> !lists.isEmpty());
        // Image and link URLs arrive absolute on the same host, in slide order, and links carry
        // lang=en.
        assertEquals(Arrays.asList("http://" + WWW + "/images/banner-1.png", "http://" + WWW + "/images/banner-2.png"), lists.get(0));
        assertEquals(Arrays.asList("http://" + WWW + "/product/crane-m.html?lang=en", "http://" + WWW + "/product/rider-m.html?lang=en"),
                lists.get(1));
    }

    @Test
    public void firmwareVersionsOfConnectedModelAndFirmwareDownload() throws Exception {
        NetworkService service = start(WebHost.SAMPLE_SITE);
        // No gimbal is connected here: set the model name and a connected state on the BLE service.
        BluetoothLeService ble = BluetoothLeService.getInstance();
        ReflectionHelpers.setField(ble, "modelName", "Crane-M");
        // The nested enum is loaded by its binary name with BluetoothLeService's class loader, as
        // the test does not refer to the type.
        Class<?> state = Class.forName(BluetoothLeService.class.getName() + "$ConnectState", true, BluetoothLeService.class.getClassLoader());
        ReflectionHelpers.setField(ble, "connectState", state.getEnumConstants()[1]); // SEND_DISABLE
        service.setFirmwareListener(new StartStopListener() {
            @Override public void onFirmwareInfo() { calls.add("firmware"); }
            @Override public void onOtaInfo() { calls.add("ble"); }
        });
        // The check answers through two callbacks, firmware and BLE, so the wait is for both
        // entries in calls.
        service.checkFirmwareUpdates();
        NetWait.until(() -> calls.size() == 2);
        assertEquals("Crane-M Firmware V1.05", service.getFirmwareVersionLabel());
        assertEquals("Acme BLE V1.0.3", service.getBleVersionLabel());
        assertTrue(service.isFirmwareUpdateAvailable());
        assertEquals(read(WWW + "/App/Crane-M/changelog-en.txt"), service.getFirmwareChangelog());
        assertEquals(read(WWW + "/App/BLE/changelog-en.txt"), service.getOtaChangelog());

        List<Float> progress = new ArrayList<>();
        List<File> saved = new ArrayList<>();
        service.setDownloadListener(new FileListener() {
            @Override public void onFile(File file) { saved.add(file); }
            @Override public void onFailed() { calls.add("download failed"); }
            @Override public void onProgress(float value) { progress.add(value); }
        });
        // The firmware is saved in the cache dir as Update.ptz whatever the served file is called,
        // its bytes equal to the served Crane-M_Firmware_V1.05.ptz, and the last progress reported
        // is 1.
        service.downloadFirmware();
        NetWait.until(() -> !saved.isEmpty());
        assertEquals(new File(app.getCacheDir(), "Update.ptz"), saved.get(0));
        assertArrayEquals(Files.readAllBytes(new File(WebHost.SAMPLE_SITE, WWW + "/App/Crane-M/Crane-M_Firmware_V1.05.ptz").toPath()),
                Files.readAllBytes(saved.get(0).toPath()));
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }
}
