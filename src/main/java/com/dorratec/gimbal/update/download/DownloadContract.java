/*
 * Pairs a download view, which gets its presenter and hears start, progress, success with the
 * saved path, and failure, with a presenter that downloads a URL.
 */
package com.dorratec.gimbal.update.download;

import com.dorratec.gimbal.base.Callback2;
import com.dorratec.gimbal.base.ValueCallback;

public class DownloadContract {

    interface DownloadView extends ValueCallback<DownloadPresenter> {

        void onDownloadStart();

        void updateProgress(int progress);

        void onDownloadSuccess(String filePath);

        void onDownloadFailed();
    }

    interface DownloadPresenter extends Callback2 {

        void startDownload(String downloadUrl);
    }
}
