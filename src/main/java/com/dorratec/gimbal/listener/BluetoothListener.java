/*
 * Callbacks for a found Bluetooth device with its signal strength, and for an on/off change.
 */
package com.dorratec.gimbal.listener;

import android.bluetooth.BluetoothDevice;

public interface BluetoothListener {
    void onDeviceFound(BluetoothDevice device, int rssi);

    void onBluetoothStateChanged(boolean enabled);
}
