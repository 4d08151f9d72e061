/*
 * Drives the update dialog from the model that UpdateManager.getInstance returns. The constructor
 * binds itself to the view through onValue, and onAction copies the model's forced-update flag
 * into the view. startUpdate registers a listener on the model. When update info arrives, the
 * listener opens an already installed app, shows an error toast, or passes the download URL to the
 * view.
 */
package com.dorratec.gimbal.update;

import android.text.TextUtils;
import android.widget.Toast;

import com.dorratec.gimbal.R;
import com.dorratec.gimbal.util.ApkHelper;
import com.dorratec.gimbal.util.AppContextHolder;
import com.dorratec.gimbal.update.service.UpdateManager;
import com.dorratec.gimbal.update.service.UpdateService;
import com.dorratec.gimbal.update.service.check.UpdateChecker;

public class UpdatePresenterImpl implements UpdateContract.UpdatePresenter{

    private UpdateService model;
    UpdateContract.UpdateView view;

    public UpdatePresenterImpl(UpdateContract.UpdateView view) {
        model = UpdateManager.getInstance();
        this.view = view;
        // The view learns its presenter here, during construction, before any other call.
        view.onValue(this);
    }

    @Override
    public void onAction() {
        view.setForceUpdate(model.isForceUpdate());
    }

    @Override
    public void startUpdate() {
        // Replaces whatever listener the model held. This presenter does not request a check
        // itself; it only waits for the next onUpdateInfo callback.
        model.setListener(new UpdateChecker.UpdateListener() {

            @Override
            public void onUpdateInfo(UpdateInfo info) {
                // Without info or a file URL there is nothing to download. The fixed package is
                // opened if it is installed; otherwise a toast reports bad update data.
                if (info == null || TextUtils.isEmpty(info.getFileUrl())) {
                    if (ApkHelper.isInstalled("com.dorratec.zyplay")) {
                        ApkHelper.openApp("com.dorratec.zyplay");
                    } else {
                        Toast.makeText(AppContextHolder.getInstance().getContext(), AppContextHolder.getInstance().getContext().getString(R.string.update_json_error), Toast.LENGTH_SHORT).show();
                    }
                    return;
                }

                // Forced mode is read again after the info arrives, so the dialog matches the
                // model at this point.
                view.setForceUpdate(model.isForceUpdate());

                /*如果已经安装，并且版本比它低，直接打开*/
                String ver = ApkHelper.getVersionName("com.dorratec.zyplay");
                if(!TextUtils.isEmpty(ver)) {
                    // A result of 0 or less means the offered version is not newer than the
                    // installed one. For example, offered 2.0 against installed 2.0.1 gives -1 at
                    // the third part, so the app is launched and no download starts.
                    if(compareVersion(info.getVersion(), ver)<=0) {
                        ApkHelper.openApp("com.dorratec.zyplay");
                        return;
                    }
                }
                // Reached when the package is absent, its version name is empty, or the offered
                // version is newer.
                view.showUpdateInfo(info.getFileUrl());
            }
        });
    }

    /*按数字逐段比较版本号，如 1.10 高于 1.9*/
    private static int compareVersion(String version, String other) {
        // Returns a positive value when version is newer, a negative one when it is older, and 0
        // when they are equal. Missing parts count as "0", so 2 equals 2.0.
        String[] parts = version.split("\\."), otherParts = other.split("\\.");
        for (int i = 0; i < parts.length || i < otherParts.length; i++) {
            String part = i < parts.length ? parts[i] : "0", otherPart = i < otherParts.length ? otherParts[i] : "0";
            // A part with more characters counts as larger, and parts of equal length compare as
            // strings, which orders digit strings numerically; for example, 12 against 9 gives 2 -
            // 1 = 1.
            int diff = part.length() != otherPart.length() ? part.length() - otherPart.length() : part.compareTo(otherPart);
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }
}
