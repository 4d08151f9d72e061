/*
 * Process-wide singleton that implements UpdateService by forwarding each call to UpdateChecker or
 * VersionPreference. It keeps no state of its own.
 */
package com.dorratec.gimbal.update.service;

import com.dorratec.gimbal.net.download.DownLoadHelper;
import com.dorratec.gimbal.update.service.check.UpdateChecker;
import com.dorratec.gimbal.update.service.pref.VersionPreference;

public class UpdateManager implements UpdateService {
    /**
     * volatile so a thread that skips the lock still sees a fully built instance.
     */
    private volatile static UpdateManager instance = null;

    private UpdateManager() {

    }

    public static UpdateManager getInstance() {
        if (instance == null) {
            synchronized (UpdateManager.class) {
                // Checked again under the lock so two first callers racing each other create only
                // one instance.
                if (instance == null) {
                    instance = new UpdateManager();
                }
            }
        }
        return instance;
    }


    @Override
    public void download(String url, String fileName, String filePath, DownLoadHelper.OnDownloadCallback callback) {
        UpdateChecker.download(url, fileName, filePath, callback);
    }

    @Override
    public void setListener(UpdateChecker.UpdateListener listener) {
        // Setting a listener also starts a new version check.
        UpdateChecker.start(listener);
    }

    @Override
    public boolean isForceUpdate() {
        return VersionPreference.isForceUpdate();
    }
}
