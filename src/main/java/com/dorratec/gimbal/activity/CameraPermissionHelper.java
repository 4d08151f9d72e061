/*
 * Drives CameraActivity's runtime request for camera, fine location and audio recording
 * permissions, using request code 0. requestCameraPermissions takes one of three paths: it calls
 * onPermissionAllowed at once, hands the activity a rationale callback that can re-issue the
 * request, or asks the system directly. onRequestPermissionsResult then turns the answer for code
 * 0 into onPermissionAllowed or onPermissionDenied.
 */
package com.dorratec.gimbal.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class CameraPermissionHelper {

    /**
     * One array serves every check and request here, so adding a permission covers both paths.
     */
    private static final String[] cameraPermissions = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.RECORD_AUDIO};

    static void requestCameraPermissions(CameraActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
            activity.onPermissionAllowed();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, cameraPermissions)) {
            activity.requestCameraPermission(new CameraPermissionCallback(activity));
        } else {
            ActivityCompat.requestPermissions(activity, cameraPermissions, 0);
        }
    }

    /**
     * Any request code other than 0 falls through the switch, so the activity may forward every
     * result here.
     */
    static void onRequestPermissionsResult(CameraActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 0: {
                if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M &&
                        !PermissionUtils.hasSelfPermissions(activity, cameraPermissions)) {
                    activity.onPermissionDenied();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.onPermissionAllowed();
                    } else {
                        activity.onPermissionDenied();
                    }
                }
                break;
            }
        }
    }


    private final static class CameraPermissionCallback implements PermissionRequest {

        /**
         * Held weakly so a rationale still pending after the activity is gone does not keep it
         * alive. The null checks then skip the action.
         */
        private final WeakReference<CameraActivity> activityRef;

        private CameraPermissionCallback(CameraActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, cameraPermissions, 0);
            }
        }

        @Override
        public void cancel() {
            CameraActivity activity = activityRef.get();
            if (activity != null) {
                activity.onPermissionDenied();
            }
        }
    }
}
