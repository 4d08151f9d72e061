/*
 * Writes and reads one boolean in a named SharedPreferences file, which each call opens in mode 0
 * (private to the app).
 */
package com.dorratec.gimbal.common;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {
    protected static void putBoolean(Context context, String prefsName, String key, boolean value) {
        SharedPreferences preference = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later getBoolean already sees the value.
        edit.apply();
    }

    protected static boolean getBoolean(Context context, String prefsName, String key, boolean defaultValue) {
        SharedPreferences preference = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        return preference.getBoolean(key, defaultValue);
    }
}
