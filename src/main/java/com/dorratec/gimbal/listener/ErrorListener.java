/*
 * Callbacks for an error message, an integer percent, and completion.
 */
package com.dorratec.gimbal.listener;

public interface ErrorListener {
    void onErrorMessage(String message);

    void onProgress(int percent);

    void onFinished();
}
