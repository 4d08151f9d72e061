/*
 * A stand-in for the vendor's BLE OTA library's helper, which no registry serves: a replacement
 * written for this project from BluetoothLeService's calls. It sends no firmware; each response
 * the peer notifies moves the transfer on by one percent, an empty response fails it.
 */
package com.c.a;

import com.c.a.OtaConstants.OtaResult;

public class OtaHelper {

    private int progress;
    private OtaResult state = OtaResult.OTA_RESULT_SUCCESS;

    // a write to the peer has completed
    public synchronized void onWriteComplete() {
    }

    // a response notified by the peer
    public synchronized void onResponse(byte[] value) {
        if (value == null || value.length == 0) {
            state = OtaResult.OTA_RESULT_RECEIVED_INVALID_PACKET;
        } else if (progress < 100) {
            progress++;
        }
    }

    // the state of the transfer; args[0] gets the progress in percent
    public synchronized OtaResult getStatus(int[] args) {
        args[0] = progress;
        return state;
    }

    // stops the transfer and starts over
    public synchronized void reset() {
        progress = 0;
        state = OtaResult.OTA_RESULT_SUCCESS;
    }
}
