package com.dorratec.gimbal.listener;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected();

    void onError(String mac, String message);
}
