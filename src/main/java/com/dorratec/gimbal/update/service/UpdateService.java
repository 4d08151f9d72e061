/*
 * Contract for reading the stored force flag, registering a listener for update info, and
 * downloading a file.
 */
package com.dorratec.gimbal.update.service;

import com.dorratec.gimbal.net.download.DownLoadHelper;
import com.dorratec.gimbal.update.service.check.UpdateChecker;

public interface UpdateService {
    boolean isForceUpdate();
    void setListener(UpdateChecker.UpdateListener listener);
    void download(String url, String fileName, String filePath, DownLoadHelper.OnDownloadCallback callback);
}
