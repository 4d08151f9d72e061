/*
 * A stand-in for the vendor's BLE OTA library's helper, which no registry serves: a replacement
 * written for this project from BluetoothLeService's calls. It sends no firmware; each response
 * the peer notifies moves the transfer on by one percent, an empty response fails it.
 */
package com.c.a;

public class c_2 {

    private int progress;
    private b_2.b_3 state = b_2.b_3.OTA_RESULT_SUCCESS;

    // a write to the peer has completed
    public synchronized void a() {
    }

    // a response notified by the peer
    public synchronized void a(byte[] value) {
        if (value == null || value.length == 0) {
            state = b_2.b_3.OTA_RESULT_RECEIVED_INVALID_PACKET;
        } else if (progress < 100) {
            progress++;
        }
    }

    // the state of the transfer; args[0] gets the progress in percent
    public synchronized b_2.b_3 a(int[] args) {
        args[0] = progress;
        return state;
    }

    // stops the transfer and starts over
    public synchronized void b() {
        progress = 0;
        state = b_2.b_3.OTA_RESULT_SUCCESS;
    }
}
