/*
 * Callbacks for three float attitude values, an int side, and completion.
 */
package com.dorratec.gimbal.listener;

public interface GimbalListener {
    void onAttitude(float x, float y, float z);

    void onSideChanged(int side);

    void onFinished();
}
