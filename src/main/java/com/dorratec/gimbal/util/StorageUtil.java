/*
 * Gives the app's media folder under DCIM and the public Downloads folder, creating each one on
 * request. It also finds the most recently modified entry in the media folder for the album
 * button.
 */
package com.dorratec.gimbal.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where photos, videos and downloads are stored, and the newest media file for the album button.
 */
public class StorageUtil {
    public Uri latestUri;

    /**
     * Builds a new object and scans the media folder on every call. latestUri stays null when the
     * folder is empty or cannot be listed.
     */
    public static StorageUtil getInstance(Context context) {
        StorageUtil storage = new StorageUtil();
        File latest = null;
        File[] files = new File(getMediaDir()).listFiles();
        if (files != null) {
            for (File file : files) {
                // The strict comparison keeps the first of several equally recent files in listing
                // order.
                if (latest == null || file.lastModified() > latest.lastModified()) {
                    latest = file;
                }
            }
        }
        storage.latestUri = latest == null ? null : Uri.fromFile(latest);
        return storage;
    }

    public static String getMediaDir() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Gimbal");
        // The result of mkdirs is ignored, so the path is returned even when the folder already
        // exists or could not be created.
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static String getDownloadDir() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
