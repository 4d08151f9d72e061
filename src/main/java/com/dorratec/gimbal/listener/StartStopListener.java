/*
 * Two callbacks with no arguments, one for firmware info and one for OTA info.
 */
package com.dorratec.gimbal.listener;

public interface StartStopListener {
    void onFirmwareInfo();

    void onOtaInfo();
}
