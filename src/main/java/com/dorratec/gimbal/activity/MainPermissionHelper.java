/*
 * Drives MainActivity's storage and phone-state permission request with request code 2. A grant
 * calls onPermissionGranted. Unlike the other two helpers, every refusal path, including a
 * declined rationale, calls finishActivity instead of a denial callback. The rationale callback
 * either re-issues the same request or takes that finishing path.
 */
package com.dorratec.gimbal.activity;

import android.Manifest;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

import java.lang.ref.WeakReference;

final class MainPermissionHelper {

    /**
     * Both entries are requested together under one code, so a single result array arrives for
     * both.
     */
    private static final String[] storagePhonePermissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    };

    static void requestStoragePhonePermissions(MainActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, storagePhonePermissions)) {
            activity.onPermissionGranted();
        } else if (PermissionUtils.shouldShowRequestPermissionRationale(activity, storagePhonePermissions)) {
            activity.showPermissionRationale(new MainPermissionCallback(activity));
        } else {
            // Code 2 must match the case in onRequestPermissionsResult, or the answer is ignored.
            ActivityCompat.requestPermissions(activity, storagePhonePermissions, 2);
        }
    }

    static void onRequestPermissionsResult(MainActivity activity, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case 2: {
                if (PermissionUtils.getTargetSdkVersion(activity) < Build.VERSION_CODES.M &&
                        !PermissionUtils.hasSelfPermissions(activity, storagePhonePermissions)) {
                    activity.finishActivity();
                } else {
                    if (PermissionUtils.verifyPermissions(grantResults)) {
                        activity.onPermissionGranted();
                    } else {
                        activity.finishActivity();
                    }
                }
                break;
            }
        }
    }

    private final static class MainPermissionCallback implements PermissionRequest {

        private final WeakReference<MainActivity> activityRef;

        private MainPermissionCallback(MainActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void proceed() {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                ActivityCompat.requestPermissions(activity, storagePhonePermissions, 2);
            }
        }

        /**
         * Declining the rationale ends in the same finishActivity call as a refused request.
         */
        @Override
        public void cancel() {
            MainActivity activity = activityRef.get();
            if (activity != null) {
                activity.finishActivity();
            }
        }
    }
}
