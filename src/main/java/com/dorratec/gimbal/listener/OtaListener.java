package com.dorratec.gimbal.listener;

public interface OtaListener {
    void onErrorMessage(String message);

    void onProgress(int percent);

    void onFinished();
}
