package com.dorratec.gimbal.util;

import java.util.UUID;

/**
 * The gimbal's GATT services and characteristics, the calibration gravity table and the codes
 * the screens and services pass around.
 */
public class BleConstants {
    public static final UUID WRITE_SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** The characteristic on which the gimbal's slider sends its events. */
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");

    /** The standard device information service and its characteristics. */
    public static final UUID READ_SERVICE_UUID = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID MANUFACTURER_NAME_UUID = UUID.fromString("00002a29-0000-1000-8000-00805f9b34fb");
    public static final UUID MODEL_NAME_UUID = UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb");
    public static final UUID VERSION_UUID = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    /** The gravity vector (in g) the accelerometer reads on each of the six calibration sides. */
    public static final float[][] CALIBRATION_TABLE = {
            {0f, 0f, 1f}, {0f, 0f, -1f}, {1f, 0f, 0f}, {-1f, 0f, 0f}, {0f, 1f, 0f}, {0f, -1f, 0f}
    };

    public enum StatusCode {
        UPDATE_NO_MATCH, UPDATE_TEST_ERR
    }

    public enum MessageType {
        SELECT_VALUE, MSG_EXIT, WINDOW_FLASH, WINDOW_HDR, WINDOW_REC, INTERNET_ERR
    }
}
