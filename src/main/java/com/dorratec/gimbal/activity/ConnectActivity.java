/*
 * Lists nearby Bluetooth LE devices reported by the shared BluetoothLeService singleton and lets
 * the user connect or disconnect by tapping a row, or turn Bluetooth on and off with a switch
 * button. The devices list of maps backs a SimpleAdapter, and every change to it is followed by
 * notifyDataSetChanged so the ListView redraws. A scan listener set in onCreate, and dropped in
 * onDestroy, fills the list as devices are found. A connection listener set in onResume closes
 * the screen once the service reports ready, and clears a row's connecting label when a message
 * for its address arrives; the main screen's own replaces it when this screen closes. Scans are
 * started and stopped on Handler timers and also stopped in onPause, and permission handling is
 * forwarded to ConnectPermissionHelper.
 */
package com.dorratec.gimbal.activity;

import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.dorratec.gimbal.BluetoothLeService;
import com.dorratec.gimbal.R;
import com.dorratec.gimbal.listener.BluetoothListener;
import com.dorratec.gimbal.listener.MessageListener;

import permissions.dispatcher.PermissionRequest;
import ui.statusbar.StatusBarHelper;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectActivity extends AppCompatActivity {

    /**
     * Static, so its value is shared by every instance of this activity. It is -1 until a row is
     * tapped, and afterwards holds the devices index of the row last marked connecting or
     * disconnected.
     */
    private static int selectedIndex = -1;
    private SimpleAdapter adapter;
    /**
     * Each map is one list row. The copy-on-write list lets the loops in addDevice and
     * syncConnectedDevice iterate over a snapshot while the list changes, but the adapter reads
     * this same list, so every change must be followed by notifyDataSetChanged.
     */
    private List<HashMap<String, Object>> devices = new CopyOnWriteArrayList<>();

    /**
     * The four row keys. The adapter's from array binds them in this order to the strength, name,
     * address and state views, so every row map needs all four.
     */
    private final String strengthKey = "ItemStrength";
    private final String nameKey = "ItemName";
    private final String addressKey = "ItemAddr";
    private final String stateKey = "ItemState";

    @BindView(R.id.refresh)
    SwipeRefreshLayout mRefreshLayout;
    @BindView(R.id.bluetooth_state)
    TextView mBluetoothState;
    @BindView(R.id.button_switch)
    ImageButton mBluetoothSwitchButton;
    @BindView(R.id.list_disconnected)
    ListView mListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect);
        ButterKnife.bind(this);
        StatusBarHelper.setColor(this, getResources().getColor(R.color.gray_bg));

        // The strength value is stored as a drawable resource id and the other three values as
        // strings, so each value matches the kind of view it is bound to.
        adapter = new SimpleAdapter(this,
                devices,
                R.layout.list_device_item,
                new String[]{strengthKey, nameKey, addressKey, stateKey},
                new int[]{R.id.bluetooth_strength, R.id.bluetooth_name, R.id.bluetooth_addr, R.id.bluetooth_state});
        mListView.setAdapter(adapter);//绑定适配器

        // The switch image and label start out reflecting the current Bluetooth state, and
        // scanning starts only when Bluetooth is already on.
        if (BluetoothLeService.getInstance().isBluetoothEnabled()) {
            mBluetoothSwitchButton.setImageResource(R.mipmap.switch_on_up);
            mBluetoothState.setText(R.string.connect_state_on);
            scanForDevices();
        } else {
            mBluetoothSwitchButton.setImageResource(R.mipmap.switch_off_up);
            mBluetoothState.setText(R.string.connect_state_off);
        }

        mRefreshLayout.setColorSchemeResources(R.color.orange);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                if (BluetoothLeService.getInstance().isBluetoothEnabled()) {
                    // Pull-to-refresh scans for 10000 ms: this timer stops the scan and hides the
                    // spinner. The list is cleared first and the connected device is added back,
                    // so it stays visible while the new scan runs.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            BluetoothLeService.getInstance().setScanning(false);
                            mRefreshLayout.setRefreshing(false);
                        }
                    }, 10000);

                    devices.clear();
                    adapter.notifyDataSetChanged();
                    syncConnectedDevice();
                    BluetoothLeService.getInstance().setScanning(true);
                } else {
                    // With Bluetooth off there is nothing to scan, so the spinner is hidden at
                    // once.
                    mRefreshLayout.setRefreshing(false);
                }
            }
        });


        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Ignores positions outside the current list, which a clear from a rescan can
                // shrink.
                if (position >= 0 && position < devices.size()) {
                    // Any scan is stopped before a connect or disconnect begins.
                    BluetoothLeService.getInstance().setScanning(false);
                    mRefreshLayout.setRefreshing(false);
                    // No device is connected: the tapped row is marked connecting and a connect to
                    // its address is started, with 10000 as the second argument.
                    if (BluetoothLeService.getInstance().getDevice() == null) {
                        selectedIndex = position;
                        devices.get(selectedIndex).put(stateKey, getString(R.string.connect_connecting));
                        adapter.notifyDataSetChanged();
                        BluetoothLeService.getInstance().connect((String) devices.get(selectedIndex).get(addressKey), 10000);
                    } else if (BluetoothLeService.getInstance().getDevice().getAddress().equals(devices.get(position).get(addressKey))) {
                        BluetoothLeService.getInstance().disconnect();
                        selectedIndex = position;
                        devices.get(selectedIndex).put(stateKey, "");
                        adapter.notifyDataSetChanged();
                    } else {
                        // The row of the device being left is found by its address: selectedIndex
                        // is -1 when it was connected before this screen opened.
                        String connected = BluetoothLeService.getInstance().getDevice().getAddress();
                        BluetoothLeService.getInstance().disconnect();
                        clearConnectingState(connected);
                        selectedIndex = position;
                        devices.get(selectedIndex).put(stateKey, getString(R.string.connect_connecting));
                        adapter.notifyDataSetChanged();

                        // The new connect runs 500 ms after the disconnect, to the address tapped:
                        // a rescan may clear the list in between.
                        final String address = (String) devices.get(selectedIndex).get(addressKey);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                BluetoothLeService.getInstance().connect(address, 10000);
                            }
                        }, 500);
                    }
                }
            }
        });

        BluetoothLeService.getInstance().setScanListener(new BluetoothListener() {
            @Override
            public void onBluetoothStateChanged(boolean enabled) {
                // Both branches empty the list. When the value is true, the switch shows on and a
                // new scan is scheduled; when false, the switch shows off.
                if (enabled) {
                    devices.clear();
                    adapter.notifyDataSetChanged();
                    mBluetoothSwitchButton.setImageResource(R.mipmap.switch_on_up);
                    mBluetoothState.setText(R.string.connect_state_on);
                    scanForDevices();
                } else {
                    devices.clear();
                    adapter.notifyDataSetChanged();
                    mBluetoothSwitchButton.setImageResource(R.mipmap.switch_off_up);
                    mBluetoothState.setText(R.string.connect_state_off);
                }
            }

            @Override
            public void onDeviceFound(final BluetoothDevice bluetoothDevice, final int rssi) {
                // The device callback is posted to the UI thread because the adapter's list may
                // only be changed and redrawn there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addDevice(bluetoothDevice, bluetoothDevice.getName(), rssi);
                    }
                });
            }
        });

        ConnectPermissionHelper.requestLocationPermission(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume so a device connected while this screen was hidden appears in the
        // list. The new listener replaces whatever connection listener the service held before.
        syncConnectedDevice();
        BluetoothLeService.getInstance().setConnectionListener(new MessageListener() {
            @Override
            public void onReady() {
                finish();
            }

            @Override
            public void onDisconnected(final String address) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing is posted to the UI thread for the same reason as device
                        // discovery.
                        clearConnectingState(address);
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops scanning while the screen is hidden. Timers already posted by scanForDevices still
        // fire later.
        BluetoothLeService.getInstance().setScanning(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the scan listener set in onCreate, so the service no longer calls this screen.
        BluetoothLeService.getInstance().setScanListener(null);
    }


    @OnClick({R.id.linear_back})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.linear_back:
                finish();
                break;
        }
    }

    @OnTouch(R.id.button_switch)
    public boolean onTouch(MotionEvent motionEvent) {
        // ACTION_DOWN only swaps to the pressed image for the current state. ACTION_UP does the
        // toggle, and the resting image is set later by onBluetoothStateChanged.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (BluetoothLeService.getInstance().isBluetoothEnabled()) {
                mBluetoothSwitchButton.setImageResource(R.mipmap.switch_on_down);
            } else {
                mBluetoothSwitchButton.setImageResource(R.mipmap.switch_off_down);
            }
        }else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
            if (BluetoothLeService.getInstance().isBluetoothEnabled()) {
                BluetoothLeService.getInstance().setScanning(false);
                // Scanning is stopped before Bluetooth is turned off, and the spinner is hidden
                // along with it.
                BluetoothLeService.getInstance().disableBluetooth();
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
            } else {
                BluetoothLeService.getInstance().enableBluetooth();
            }
        }
        // Returning false leaves the touch unconsumed, so the button's own touch handling still
        // runs.
        return false;
    }

    /**
     * Blanks the state label of the first row whose address matches. If no row matches, nothing
     * changes.
     */
    private void clearConnectingState(String address) {
        for (int i = 0; i < devices.size(); i++) {
            if (devices.get(i).get(addressKey).equals(address)) {
                devices.get(i).put(stateKey, "");
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    private void addDevice(BluetoothDevice device, String name, int RSSI) {
        for (HashMap<String, Object> hashMap : devices) {
            // Skips a device that is already listed. containsValue compares the address against
            // every value in a row, not just the address entry.
            if (hashMap.containsValue(device.getAddress())) {
                return;
            }
        }

        HashMap<String, Object> item = new HashMap<>();
        // Buckets the signal into four icons: for example, -50 gives strength4, -65 gives
        // strength3, -75 gives strength2, and -85 or lower gives strength1.
        if (RSSI >= -60) {
            item.put(strengthKey, R.mipmap.listview_strength4);
        } else if (RSSI < -60 && RSSI >= -70) {
            item.put(strengthKey, R.mipmap.listview_strength3);
        } else if (RSSI < -70 && RSSI >= -80) {
            item.put(strengthKey, R.mipmap.listview_strength2);
        } else {
            item.put(strengthKey, R.mipmap.listview_strength1);
        }
        // The name comes from BluetoothDevice.getName, which can be null. In that case the row
        // shows an empty name.
        item.put(nameKey, name);
        item.put(addressKey, device.getAddress());
        item.put(stateKey, "");
        devices.add(item);
        adapter.notifyDataSetChanged();
    }

    private void scanForDevices() {
        // The scan begins 2000 ms after this call and the stop timer fires at 12000 ms, which
        // gives a 10000 ms scan, the same length as a pull-to-refresh scan.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                BluetoothLeService.getInstance().setScanning(true);
                mRefreshLayout.setRefreshing(true);
            }
        }, 2000);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                BluetoothLeService.getInstance().setScanning(false);
                if (mRefreshLayout.isRefreshing()) {
                    mRefreshLayout.setRefreshing(false);
                }
            }
        }, 12000);
    }

    private void syncConnectedDevice() {
        // Does nothing unless the service exists and reports a connection.
        if (BluetoothLeService.getInstance() == null || !BluetoothLeService.getInstance().isConnected()) {
            return;
        }

        // Returns early if the connected address is already in a row, so the device is never
        // listed twice.
        for (HashMap<String, Object> hashMap : devices) {
            if (hashMap.containsValue(BluetoothLeService.getInstance().getDevice().getAddress())) {
                return;
            }
        }
        HashMap<String, Object> item = new HashMap<>();
        // There is no RSSI for an already connected device, so a fixed mid-level strength icon is
        // used, and the row is labelled connected.
        item.put(strengthKey, R.mipmap.listview_strength2);
        item.put(nameKey, BluetoothLeService.getInstance().getDevice().getName());
        item.put(addressKey, BluetoothLeService.getInstance().getDevice().getAddress());
        item.put(stateKey, getString(R.string.connect_connected));
        devices.add(item);
        adapter.notifyDataSetChanged();
    }

    /**
     * Intentionally empty; a granted permission needs no further action here.
     */
    void onPermissionGranted() {
    }

    /**
     * Shows the rationale text in the same two-button dialog used for permissions.
     */
    void showPermissionRationale(PermissionRequest callback) {
        showPermissionDialog(R.string.permission_rationale, callback);
    }

    /**
     * Intentionally empty: nothing happens when the user denies permission.
     */
    void onPermissionDenied() {
        // 用户拒绝授权
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the request code and grant results to ConnectPermissionHelper, which decides what
        // to do with them.
        ConnectPermissionHelper.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    private void showPermissionDialog(@StringRes int res, final PermissionRequest callback) {
        // The dialog cannot be cancelled, so it closes only through one of its buttons, and each
        // button reports its choice to the callback.
        new AlertDialog.Builder(this)
                .setPositiveButton(R.string.permission_allow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.proceed();
                    }
                })
                .setNegativeButton(R.string.permission_deny, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(@NonNull DialogInterface dialog, int which) {
                        callback.cancel();
                    }
                })
                .setCancelable(false)
                .setMessage(res)
                .show();
    }
}
