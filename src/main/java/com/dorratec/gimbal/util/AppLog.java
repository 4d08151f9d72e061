/*
 * Writes debug-level messages to logcat; d and log behave identically.
 */
package com.dorratec.gimbal.util;

import android.util.Log;

public class AppLog {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
