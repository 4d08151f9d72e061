/*
 * Callbacks for a StatusCode, an integer percent, and completion.
 */
package com.dorratec.gimbal.listener;

import com.dorratec.gimbal.util.BleConstants.StatusCode;

public interface StatusListener {
    void onStatus(StatusCode status);

    void onProgress(int percent);

    void onFinished();
}
