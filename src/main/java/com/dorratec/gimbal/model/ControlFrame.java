/*
 * Packs a type, a 16-bit address and a 16-bit value into seven bytes. The first byte is a fixed 6.
 * Byte 1 is the type OR'd with the address high byte, byte 2 is the address low byte, and bytes
 * 3–4 hold the value big-endian. The last two bytes are the checksum.
 */
package com.dorratec.gimbal.model;

import com.dorratec.gimbal.util.ByteChecksum;

public class ControlFrame {
    private byte[] data = new byte[7];

    public ControlFrame(int type, int address, int value) {
        final byte[] frame = new byte[5];
        frame[0] = (byte) 6;
        frame[1] = (byte) ((type | (address >> 8)));
        frame[2] = (byte) address;
        frame[3] = (byte) (value >> 8);
        frame[4] = (byte) value;

        // checksum over the first five bytes, appended big-endian
        int crc = ByteChecksum.checksum(frame);

        this.data[0] = frame[0];
        this.data[1] = frame[1];
        this.data[2] = frame[2];
        this.data[3] = frame[3];
        this.data[4] = frame[4];
        this.data[5] = (byte) (crc >> 8);
        this.data[6] = (byte) crc;
    }

    public int getHeader() {
        return (data[0] & 0xFF);
    }

    public int getAddress() {
        // Type bits in byte 1 come back as part of the address: type 0x80 with address 0x0123
        // stores 0x81 there, so this returns 0x8123.
        return (((data[1] & 0xFF) << 8) | (data[2] & 0xFF));
    }

    public byte[] getBytes() {
        return data;
    }
}
