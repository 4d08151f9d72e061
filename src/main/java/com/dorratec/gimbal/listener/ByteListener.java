/*
 * Callback that receives a byte array.
 */
package com.dorratec.gimbal.listener;

public interface ByteListener {
    void onBytes(byte[] bytes);
}
