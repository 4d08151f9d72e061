/*
 * Queues an APK download with the system DownloadManager and returns the id it assigns, which
 * identifies the download in later DownloadManager queries.
 */
package com.dorratec.gimbal.util;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

/**
 * Hands an APK download to the system DownloadManager.
 */
public class ApkDownloader {
    public static long download(Context context, String url, String title, String description) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDescription(description);
        request.setMimeType("application/vnd.android.package-archive");
        // The notification stays visible while the download runs and after it completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file keeps the URL's last path segment as its name, e.g. a URL ending in /gimbal.apk
        // is saved as gimbal.apk in the public Downloads folder.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, FileUtil.getFileName(url));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }
}
