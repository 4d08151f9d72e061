/*
 * Callback that receives a single int value.
 */
package com.dorratec.gimbal.listener;

public interface IntListener {
    void onValue(int value);
}
