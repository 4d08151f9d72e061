/*
 * Drives ConnectActivity's runtime coarse-location permission request with request code 1.
 * requestLocationPermission calls onPermissionGranted at once, passes a callback to
 * showPermissionRationale, or asks the system directly. onRequestPermissionsResult maps the answer
 * for code 1 to onPermissionGranted or onPermissionDenied, and the rationale callback either
 * re-requests or reports denial.
 */
package com.dorratec.gimbal.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class ConnectPermissionHelper {

    private static final String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    static void requestLocationPermission(ConnectActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
            activity.onPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, locationPermissions)) {
            activity.showPermissionRationale(new ConnectPermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, locationPermissions, 1);
        }
    }

    /**
     * Codes other than 1 are ignored, so the activity can pass every result through here.
     */
    static void onRequestPermissionsResult(ConnectActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // On this branch, denial is reported without reading grantResults at all.
                if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M &&
                        !PermissionUtils.hasSelfPermissions(activity, locationPermissions)) {
                    activity.onPermissionDenied();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.onPermissionGranted();
                    } else {
                        activity.onPermissionDenied();
                    }
                }
                break;
            }
        }
    }

    private final static class ConnectPermissionCallback implements PermissionRequest {

        /**
         * Held weakly, so if the activity has been collected before the user answers the
         * rationale, both callback methods do nothing.
         */
        private final WeakReference<ConnectActivity> activityRef;

        private ConnectPermissionCallback(ConnectActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            ConnectActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, locationPermissions, 1);
            }
        }

        @Override
        public void cancel() {
            ConnectActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPermissionDenied();
            }
        }
    }
}
