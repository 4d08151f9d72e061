package com.dorratec.gimbal.listener;

public interface StartStopListener {
    void onStart();

    void onStop();
}
