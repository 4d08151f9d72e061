package com.dorratec.gimbal.listener;

public interface AppUpdateListener {
    void onCheckFailed();

    void onLatestVersion();

    void onNewVersion(String title, String changelog);
}
