// Stands in for the radio link to the gimbal: a ShadowBluetoothGatt (listed in robolectric.properties)
// that hands every characteristic the app writes to the GimbalStandIn that took the connection.
package com.dorratec.gimbal.host;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class GimbalGattShadow extends ShadowBluetoothGatt {
    GimbalStandIn peer;

    @Implementation(minSdk = Build.VERSION_CODES.O)
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (peer != null) {
            peer.onWrite(characteristic.getValue());
        }
        return super.writeCharacteristic(characteristic);
    }
}
