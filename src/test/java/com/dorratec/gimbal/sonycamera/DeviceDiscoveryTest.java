/*
 * Robolectric tests for the screen launched from the "Wi-Fi camera" launcher entry. They cover
 * listing camera Wi-Fi networks from scan results and joining one, either by tapping it and typing
 * a password or by scanning a QR code. Once Wi-Fi connects, the camera is found over SSDP and
 * SampleCameraActivity opens. Each test starts a WifiCamera whose SSDP address goes into the
 * system properties ssdp.host and ssdp.port, and clears them afterwards. Shadows of WifiManager,
 * ConnectivityManager and the camera are set before launch or between steps, and each broadcast or
 * click is followed by idling the main looper.
 */
package com.dorratec.gimbal.sonycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.host.WifiCamera;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceDiscoveryTest {

    /**
     * JUnit makes a new instance for each test, so these fields are fresh per test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    /**
     * Replaced in startCamera and closed in stopCamera, so every test has its own camera.
     */
    private WifiCamera camera;

    @Before
    public void startCamera() throws Exception {
        camera = new WifiCamera("Camera A", "ILCE-6000");
        // The camera's SSDP port is published here; stopCamera clears both properties so later
        // tests do not see them.
        System.setProperty("ssdp.host", "127.0.0.1");
        System.setProperty("ssdp.port", String.valueOf(camera.getSsdpPort()));
    }

    @After
    public void stopCamera() {
        camera.close();
        System.clearProperty("ssdp.host");
        System.clearProperty("ssdp.port");
    }

    /**
     * Only SSID and level (in dBm) are set, the fields the list shows.
     */
    private static ScanResult scan(String ssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.level = level;
        return result;
    }

    /**
     * Idling after sending lets the receivers run before the test goes on.
     */
    private void send(Intent intent) {
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen as the phone's launcher does: from its own entry, MAIN/LAUNCHER labelled "Wi-Fi camera". */
    private DeviceDiscoveryActivity launch() {
        PackageManager pm = app.getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Searches the app's own MAIN/LAUNCHER entries; the one labelled "Wi-Fi camera" must be
        // DeviceDiscoveryActivity.
        for (ResolveInfo entry : pm.queryIntentActivities(main, 0)) {
            if ("Wi-Fi camera".equals(entry.loadLabel(pm).toString())) {
                assertEquals(DeviceDiscoveryActivity.class.getName(), entry.activityInfo.name);
                // The launch intent keeps the MAIN action and LAUNCHER category, as a launcher's
                // would.
                Intent intent = new Intent(main).setClassName(app, entry.activityInfo.name);
                return Robolectric.buildActivity(DeviceDiscoveryActivity.class, intent).setup().get();
            }
        }
        // Reached only when no entry carries the label.
        throw new AssertionError("no launcher entry labelled Wi-Fi camera");
    }

    /** ButterKnife's click listeners take no click until the main looper has run what the last one posted. */
    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera search answers on its own thread: idles until the camera screen is started. */
    private void assertCameraScreenOpens(Activity activity) throws InterruptedException {
        Intent next = null;
        // Up to 100 rounds of 50 ms, about 5 s, for the camera's SSDP answer arriving on another
        // thread.
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(next);
        // The discovery screen finishes once it has started the camera screen.
        assertTrue(activity.isFinishing());
        SampleCameraActivity screen = Robolectric.buildActivity(SampleCameraActivity.class, next).setup().get();
        // The name and model must be those given to the WifiCamera in startCamera.
        assertEquals("Camera A", ((TextView) screen.findViewById(R.id.text_camera_name)).getText());
        assertEquals("ILCE-6000", ((TextView) screen.findViewById(R.id.text_camera_model)).getText());
    }

    @Test
    public void listsDirectNetworksJoinsWithPasswordAndOpensTheFoundCamera() throws Exception {
        // Wi-Fi starts off; the assert after launch shows the screen turns it on.
        wifi.setWifiEnabled(false);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("DIRECT-ab:ILCE", -55), scan("Home", -40),
                scan("DIRECT-cd:ILCE", -75)));
        DeviceDiscoveryActivity activity = launch();
        assertTrue(wifi.isWifiEnabled());
        // The state broadcast and then the scan-results broadcast make the screen read the scan
        // list.
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        send(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        ListView list = activity.findViewById(R.id.list_wifi);
        shadowOf(list).populateItems();
        // Only the two DIRECT- networks are listed; "Home" is left out.
        assertEquals(2, list.getChildCount());
        // The second row is DIRECT-cd, whose level of -75 dBm gives the strength2 icon below.
        assertEquals("DIRECT-cd:ILCE", ((TextView) list.getChildAt(1).findViewById(R.id.txt_name)).getText());
        ImageView icon = list.getChildAt(1).findViewById(R.id.image_rssi);
        assertEquals(R.mipmap.listview_strength2, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // Tapping DIRECT-ab, which has no saved configuration, opens the password dialog.
        shadowOf(list).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_passwd)).setText("secret");
        // OK must add and enable a network for the tapped SSID with the typed password.
        dialog.findViewById(R.id.bt_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // WifiConfiguration keeps the SSID and the key in double quotes.
        assertEquals("\"DIRECT-ab:ILCE\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        // The newly added network must be the one enabled.
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reporting Wi-Fi as connected, followed by the connectivity broadcast, starts the camera
        // search.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertCameraScreenOpens(activity);
    }

    @Test
    public void qrCodeJoinsTheCameraNetworkWithItsPasswordOrToastsWhenUnread() throws Exception {
        DeviceDiscoveryActivity activity = launch();
        // No camera: the scanner gives up.
        click(activity, R.id.bt_qrc);
        // The QR button asks CaptureActivity for a result.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // The result is handed back by hand; with no camera, CaptureActivity finishes with a
        // result the screen toasts as wifi_qrc_err.
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        assertEquals(activity.getString(R.string.wifi_qrc_err), ShadowToast.getTextOfLatestToast());
        // A failed scan must add no network.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        // A camera whose preview shows the code.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // With a back camera registered, CaptureActivity can open it and get preview frames.
        ShadowCamera.addCameraInfo(0, info);
        click(activity, R.id.bt_qrc);
        request = shadowOf(activity).getNextStartedActivityForResult();
        capture = Robolectric.buildActivity(CaptureActivity.class, request.intent).setup().get();
        // The private field "camera" gives the camera CaptureActivity opened, so the frame matches
        // its preview size.
        Camera back = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = back.getParameters().getPreviewSize();
        // The code is drawn at the preview's full size, so each module maps to whole pixels.
        BitMatrix code = new QRCodeWriter().encode("W01:S:ab12;P:secret;C:ILCE-6000", BarcodeFormat.QR_CODE,
                size.width, size.height);
        // A YUV 4:2:0 frame: width*height luma bytes, then half as many chroma bytes, which stay
        // 0; for 640x480 that is 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only luma is written: 0 (black) where the code has a module and 255 (white)
                // elsewhere.
                frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
            }
        }
        // Delivering the frame lets CaptureActivity decode it and finish with the text as its
        // result.
        shadowOf(back).invokePreviewCallback(frame);
        assertTrue(capture.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        WifiConfiguration added = wifi.getConfiguredNetworks().get(0);
        // From S=ab12 and C=ILCE-6000 the expected SSID is "DIRECT-ab12:ILCE-6000"; P gives the
        // key.
        assertEquals("\"DIRECT-ab12:ILCE-6000\"", added.SSID);
        assertEquals("\"secret\"", added.preSharedKey);
        assertEquals(added.networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void configuredNetworkIsEnabledAgainWithoutAskingOrAdding() {
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"DIRECT-ab:ILCE\"";
        // The network is saved before launch, so the screen finds an existing configuration for
        // DIRECT-ab.
        int id = wifi.addNetwork(saved);
        shadowOf(wifi).setScanResults(Arrays.asList(scan("DIRECT-ab:ILCE", -55)));
        DeviceDiscoveryActivity activity = launch();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(R.id.list_wifi);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(0);
        // A saved network is enabled with no password dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);

        // Records network -1 as the last enabled, so the assert after the QR result passes only if
        // that result enables the saved network again.
        wifi.enableNetwork(-1, false);
        // The QR answer is built by hand in the shape CaptureActivity returns, with no camera
        // involved.
        Intent result = new Intent().putExtra(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS)
                .putExtra(CodeUtils.RESULT_STRING, "W01:S:ab;P:secret;C:ILCE");
        click(activity, R.id.bt_qrc);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, result);
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
        // Still one configuration: the QR path reuses the saved network instead of adding another.
        assertEquals(1, wifi.getConfiguredNetworks().size());
    }

    @Test
    public void alreadyOnADirectNetworkSearchesTheCameraAtOnce() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Already connected to a DIRECT- network, the screen searches for the camera at launch
        // without any broadcast.
        shadowOf(info).setSSID("DIRECT-ab:ILCE");
        shadowOf(wifi).setConnectionInfo(info);
        assertCameraScreenOpens(launch());
    }
}
