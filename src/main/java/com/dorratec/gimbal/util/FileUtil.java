package com.dorratec.gimbal.util;

public class FileUtil {
    /** The last path segment of a URL or path. */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }
}
