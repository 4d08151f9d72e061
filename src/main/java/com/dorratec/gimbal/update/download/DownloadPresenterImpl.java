/*
 * Runs a download for the DownloadService view through the update model and forwards each callback
 * to the view. startDownload reports the start first. It then asks the model to save the file
 * under the storage download directory, using a name taken from the URL. Progress, success and
 * failure each log a line and call the matching view method.
 */
package com.dorratec.gimbal.update.download;

import com.dorratec.gimbal.util.AppLog;
import com.dorratec.gimbal.util.FileUtil;
import com.dorratec.gimbal.util.StorageUtil;
import com.dorratec.gimbal.net.download.DownLoadHelper;
import com.dorratec.gimbal.update.service.UpdateManager;
import com.dorratec.gimbal.update.service.UpdateService;

public class DownloadPresenterImpl implements DownloadContract.DownloadPresenter {

    private DownloadContract.DownloadView view;
    private UpdateService model;

    public DownloadPresenterImpl(DownloadContract.DownloadView view) {
        this.view = view;
        this.model = UpdateManager.getInstance();
        // Hands itself to the view, so the view's presenter field is set during construction.
        this.view.onValue(this);
    }

    @Override
    public void onAction() {
    }

    @Override
    public void startDownload(String downloadUrl) {
        // Runs before the model starts, so DownloadService has built its notification before any
        // progress arrives.
        view.onDownloadStart();
        String savePath = StorageUtil.getDownloadDir();
        String fileName = FileUtil.getFileName(downloadUrl);
        model.download(downloadUrl, fileName, savePath, new DownLoadHelper.OnDownloadCallback() {
            @Override
            public void downloadProgress(int progress) {
                AppLog.d("DownloadPresenter", "download progress : " + progress);
                view.updateProgress(progress);
            }

            @Override
            public void downloadSuccess(String filePath) {
                AppLog.d("DownloadPresenter", "download success ");
                view.onDownloadSuccess(filePath);
            }

            @Override
            public void downloadFailed(Throwable t) {
                AppLog.d("DownloadPresenter", "download failed : " + t.toString());
                view.onDownloadFailed();
            }
        });
    }
}
