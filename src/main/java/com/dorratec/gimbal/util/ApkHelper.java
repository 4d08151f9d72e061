/*
 * Installs an APK file through the system installer, and looks up or launches other packages by
 * name. The methods that take no context use the application context from AppContextHolder, so
 * they need it to be initialised first.
 */
package com.dorratec.gimbal.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;

/**
 * Installs a downloaded APK and looks up or opens other installed apps.
 */
public class ApkHelper {
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // NEW_TASK lets the installer start from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static boolean isInstalled(String packageName) {
        // A package counts as installed exactly when its PackageInfo can be found.
        return getVersionName(packageName) != null;
    }

    public static String getVersionName(String packageName) {
        try {
            return context().getPackageManager().getPackageInfo(packageName, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The package is not installed.
            return null;
        }
    }

    public static void openApp(String packageName) {
        Intent intent = context().getPackageManager().getLaunchIntentForPackage(packageName);
        // A package without a launch intent, such as one with no launcher activity, is not opened
        // and nothing is reported.
        if (intent != null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context().startActivity(intent);
        }
    }

    private static Context context() {
        return AppContextHolder.getInstance().getContext();
    }
}
