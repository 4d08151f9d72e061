package com.dorratec.gimbal.listener;

public interface GimbalListener {
    void onAttitude(float pitch, float roll, float yaw);

    void onMode(int mode);

    void onIdle();
}
