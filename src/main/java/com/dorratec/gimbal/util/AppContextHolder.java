package com.dorratec.gimbal.util;

import android.content.Context;

/**
 * Holds the application context for code that has no context of its own. MyApplicationLike sets it.
 */
public class AppContextHolder {
    private static final AppContextHolder instance = new AppContextHolder();

    private Context context;

    public static AppContextHolder getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    public Context getContext() {
        return context;
    }
}
