/*
 * Stands in for the permission library's utilities, which no registry serves: a replacement
 * written for this project from the permission helpers' calls.
 */
package a.a;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public final class b_2 {

    private b_2() {
    }

    // true when every permission is granted
    public static boolean a(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // true when a rationale should be shown for any of the permissions
    public static boolean a(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    // the app's targetSdkVersion
    public static int a(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }

    // true when every result is PERMISSION_GRANTED (and there is at least one)
    public static boolean a(int... grantResults) {
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
