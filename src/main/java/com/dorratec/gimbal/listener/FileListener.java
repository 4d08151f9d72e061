/*
 * Callbacks for a resulting File, for failure, and for float progress.
 */
package com.dorratec.gimbal.listener;

import java.io.File;

public interface FileListener {
    void onFile(File file);

    void onFailed();

    void onProgress(float progress);
}
