/*
 * Reads and writes one boolean under key forceUpdate and KEY_VERSION_INFO through PrefsHelper,
 * using the application context from AppContextHolder. Reads pass false as the default.
 */
package com.dorratec.gimbal.update.service.pref;

import android.content.Context;

import com.dorratec.gimbal.common.PrefsHelper;
import com.dorratec.gimbal.util.AppContextHolder;

public class VersionPreference extends PrefsHelper {
    private static Context getContext() {
        return AppContextHolder.getInstance().getContext();
    }

    private static final String KEY_VERSION_INFO = "version_info_preference";

    public static void setForceUpdate(boolean forceUpdate) {
        putBoolean(getContext(), KEY_VERSION_INFO, "forceUpdate", forceUpdate);
    }

    public static boolean isForceUpdate() {
        return getBoolean(getContext(), KEY_VERSION_INFO, "forceUpdate", false);
    }
}
