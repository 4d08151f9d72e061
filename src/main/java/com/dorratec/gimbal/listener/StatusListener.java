package com.dorratec.gimbal.listener;

import com.dorratec.gimbal.util.BleConstants.StatusCode;

public interface StatusListener {
    void onStatus(StatusCode s);

    void onCode(int i);

    void onReset();
}
