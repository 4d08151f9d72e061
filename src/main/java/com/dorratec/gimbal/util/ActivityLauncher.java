/*
 * Starts the given intent from the given context, adding no flags.
 */
package com.dorratec.gimbal.util;

import android.content.Context;
import android.content.Intent;

public class ActivityLauncher {
    public static void launch(Context context, Intent intent) {
        context.startActivity(intent);
    }
}
