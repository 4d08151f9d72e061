package com.dorratec.gimbal.listener;

public interface FirmwareInfoListener {
    void onFirmwareInfo();

    void onOtaInfo();
}
