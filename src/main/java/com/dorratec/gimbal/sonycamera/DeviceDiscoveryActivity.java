/*
 * Lists nearby Wi-Fi networks whose SSID starts with "DIRECT-" and lets the user join one by
 * tapping it or by scanning a QR code; once Wi-Fi reports connected, it searches for a camera and
 * opens SampleCameraActivity with it. onCreate either turns Wi-Fi on, searches at once if already
 * on a DIRECT- network, or starts a scan. The broadcast receiver, registered only between onResume
 * and onPause, drives the rest: Wi-Fi turning on triggers a scan, scan results fill the devices
 * list shown by the adapter, and a connected state starts the camera search. Joining reuses a
 * saved configuration with a matching quoted SSID, or else adds a new pre-shared-key entry with
 * the given password.
 */
package com.dorratec.gimbal.sonycamera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.uuzuche.lib_zxing.activity.CaptureActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.dorratec.gimbal.MyApplicationLike;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.dialog.WifiPswDialog;
import com.dorratec.gimbal.listener.TextListener;
import com.dorratec.gimbal.util.ActivityLauncher;

import ui.statusbar.StatusBarHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DeviceDiscoveryActivity extends AppCompatActivity {
    /**
     * Taken from the application context in onCreate; every helper and the receiver use it, so
     * none of them may run before onCreate.
     */
    private WifiManager wifiManager;
    private SimpleAdapter adapter;
    @BindView(R.id.list_wifi)
    ListView mListViewWifi;
    /**
     * Backing list for the adapter; each entry maps nameKey to the SSID and rssiKey to a signal
     * drawable id. Iteration runs over a snapshot, so adding while looping does not throw
     * ConcurrentModificationException.
     */
    private List<HashMap<String, Object>> devices = new CopyOnWriteArrayList<>();
    private final String nameKey = "ItemName";
    private final String rssiKey = "ItemRssi";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sony_discovery);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.blue));
        ButterKnife.bind(this);
        // The adapter reads devices directly, pairing rssiKey with image_rssi and nameKey with
        // txt_name, so each change to the list must be followed by notifyDataSetChanged.
        adapter = new SimpleAdapter(this, devices, R.layout.list_wifi_item, new String[]{rssiKey, nameKey}, new int[]{R.id.image_rssi,
                R.id.txt_name});
        mListViewWifi.setAdapter(adapter);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // When Wi-Fi is off, enabling it later produces WIFI_STATE_ENABLED, and the receiver
        // answers that by starting the scan.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        } else {
            String ssid = wifiManager.getConnectionInfo().getSSID();
            // Already on a DIRECT- network, so scanning is skipped and the camera search starts
            // right away. getSSID gives the name in double quotes.
            if (ssid.replace("\"", "").startsWith("DIRECT-")) {
                connectToCamera();
            } else {
                wifiManager.startScan();
            }
        }
        mListViewWifi.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes devices directly because the adapter is built over that
                // same list.
                final String ssid = (String) devices.get(position).get(nameKey);
                // For an unknown network, the password comes from the dialog and a new
                // configuration is added. enableNetwork with true disables the other saved
                // networks, so the device moves to this one.
                if (!isConfigured(ssid)) {
                    new WifiPswDialog(DeviceDiscoveryActivity.this, ssid, new TextListener() {
                        @Override
                        public void onText(String text) {
                            int networkId = addNetwork(ssid, text);
                            wifiManager.enableNetwork(networkId, true);
                        }
                    }).show();
                } else {
                    // isConfigured has just found a match, so this normally returns that entry's
                    // id.
                    int networkId = findNetworkId(ssid);
                    wifiManager.enableNetwork(networkId, true);
                }
            }

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver listens only while the screen is in the foreground; broadcasts sent while
        // paused are not seen.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(scanReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This must pair with the registration in onResume, because unregistering a receiver that
        // is not registered throws IllegalArgumentException.
        unregisterReceiver(scanReceiver);
    }

    @OnClick({R.id.linear_back, R.id.bt_qrc})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_back:
                DeviceDiscoveryActivity.this.finish();
                break;
            case R.id.bt_qrc:
                Intent intent = new Intent(this, CaptureActivity.class);
                // Request code 0 marks the QR scan, which is the only request onActivityResult
                // handles.
                startActivityForResult(intent, 0);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0 && data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null) {
                if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_SUCCESS) {
                    String result = bundle.getString(CodeUtils.RESULT_STRING);
                    if (result != null) {
                        // The payload is split into semicolon-separated fields, matched with
                        // contains rather than prefixes, and checked in the order P, S, C. For
                        // example, "S:X:NAME;P:secret;C:ab" gives ssid "NAME" (index 2 of the S
                        // field), pwd "secret" and channel "ab". The S field needs at least two
                        // colons and the P and C fields at least one, or the index lookup throws.
                        String[] info = result.split(";");
                        String pwd = "";
                        String ssid = "";
                        String channel = "";
                        for (String str : info) {
                            if (str.contains("P:")) {
                                pwd = str.split(":")[1];
                            } else if (str.contains("S:")) {
                                ssid = str.split(":")[2];
                            } else if (str.contains("C:")) {
                                channel = str.split(":")[1];
                            }
                        }
                        // With the example above, the result is "DIRECT-NAME:ab". Fields that are
                        // absent stay empty, which gives "DIRECT-:".
                        String name = "DIRECT-" + ssid + ":" + channel;
                        // This uses the same reuse-or-add choice as the list tap handler.
                        if (!isConfigured(name)) {
                            int id = addNetwork(name, pwd);
                            wifiManager.enableNetwork(id, true);
                        } else {
                            int id = findNetworkId(name);
                            wifiManager.enableNetwork(id, true);
                        }

                    }
                } else if (bundle.getInt(CodeUtils.RESULT_TYPE) == CodeUtils.RESULT_FAILED) {
                    Toast.makeText(DeviceDiscoveryActivity.this, getString(R.string.wifi_qrc_err),
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * WifiConfiguration keeps SSIDs wrapped in double quotes, so the plain name is quoted before
     * it is compared.
     */
    private boolean isConfigured(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return true;
            }
        }
        return false;
    }

    /**
     * SSID and passphrase are quoted, as WifiConfiguration expects for text values. Setting
     * preSharedKey makes this a WPA-PSK entry. WifiManager.addNetwork returns -1 when it fails.
     */
    private int addNetwork(String SSID, String pwd) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + SSID + "\"";
        config.preSharedKey = "\"" + pwd + "\"";
        config.hiddenSSID = false;
        config.status = WifiConfiguration.Status.ENABLED;
        return wifiManager.addNetwork(config);
    }

    /**
     * This is a linear scan in which the first quoted match wins, and it returns -1 when nothing
     * matches.
     */
    private int findNetworkId(String SSID) {
        List<WifiConfiguration> existingConfigs = wifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : existingConfigs) {
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return existingConfig.networkId;
            }
        }
        return -1;
    }

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // WIFI开关变化
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // A missing extra defaults to 0, which is not WIFI_STATE_ENABLED, so no scan
                // starts.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                switch (wifiState) {
                    case WifiManager.WIFI_STATE_ENABLED:
                        // WIFI开启后，再次启动扫描
                        wifiManager.startScan();
                        break;
                }
            }
            // 扫描ssid列表
            else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(intent.getAction())) {
                // Each broadcast replays the whole result list, and addScanResult drops names
                // already listed. The list therefore only grows, and networks that vanish stay
                // shown.
                List<ScanResult> results = wifiManager.getScanResults();
                for (ScanResult scanResult : results) {
                    addScanResult(scanResult.level, scanResult.SSID);
                }
            }
            // 网络状态改变
            else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                // Any Wi-Fi connection starts the search, whichever SSID was joined. Each
                // CONNECTED broadcast creates a new CameraSearcher.
                if (NetworkInfo.State.CONNECTED == wifiNetworkInfo.getState()) {
                    connectToCamera();
                } else if (NetworkInfo.State.CONNECTING == wifiNetworkInfo.getState()) {
                    Toast.makeText(DeviceDiscoveryActivity.this, getString(R.string.connect_connecting),
                            Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Only DIRECT- names are kept. The duplicate check looks for the name among each map's values;
     * the rssi value is an Integer, so it cannot match. The first signal level seen is kept and
     * never updated.
     */
    private void addScanResult(int rssi, String name) {
        if (name.startsWith("DIRECT-")) {
            for (HashMap<String, Object> hashMap : devices) {
                if (hashMap.containsValue(name)) {
                    return;
                }
            }
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Signal buckets: -55 gives strength4, -65 gives strength3, -75 gives strength2, and
            // -85 or below gives strength1.
            if (rssi >= -60) {
                map.put(rssiKey, R.mipmap.listview_strength4);
            } else if (rssi < -60 && rssi >= -70) {
                map.put(rssiKey, R.mipmap.listview_strength3);
            } else if (rssi < -70 && rssi >= -80) {
                map.put(rssiKey, R.mipmap.listview_strength2);
            } else {
                map.put(rssiKey, R.mipmap.listview_strength1);
            }
            map.put(nameKey, name);
            devices.add(map);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * A fresh searcher is made on every call. onStart and onComplete do nothing, so nothing is
     * shown while searching or when no camera turns up.
     */
    private void connectToCamera() {
        CameraSearcher cameraSearcher = new CameraSearcher();
        cameraSearcher.search(new CameraSearcher.SearchListener() {
            @Override
            public void onDeviceFound(CameraDevice cameraDevice) {
                // The device is handed on through a static field rather than intent extras. It is
                // set before the launch, and this activity then finishes so Back does not return
                // here.
                MyApplicationLike.mTargetDevice = cameraDevice;
                Intent intent = new Intent(DeviceDiscoveryActivity.this, SampleCameraActivity.class);
                ActivityLauncher.launch(DeviceDiscoveryActivity.this,intent);
                DeviceDiscoveryActivity.this.finish();
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onComplete() {

            }
        });
    }
}
