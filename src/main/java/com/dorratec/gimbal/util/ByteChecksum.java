package com.dorratec.gimbal.util;

/**
 * The 16-bit checksum of the gimbal's frames: CRC-16/CCITT (polynomial 0x1021, start 0xFFFF).
 */
public class ByteChecksum {
    public static int checksum(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
