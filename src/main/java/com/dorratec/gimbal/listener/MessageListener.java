/*
 * Callbacks for a disconnect with its address string, and for readiness.
 */
package com.dorratec.gimbal.listener;

public interface MessageListener {
    void onDisconnected(String address);

    void onReady();
}
