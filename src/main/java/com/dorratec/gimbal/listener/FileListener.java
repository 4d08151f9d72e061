package com.dorratec.gimbal.listener;

import java.io.File;

public interface FileListener {
    void onFile(File fileName);

    void onStart();

    void onProgress(float progress);
}
