package com.dorratec.gimbal.listener;

public interface MessageListener {
    void onMessage(String message);

    void onReady();
}
