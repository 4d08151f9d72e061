/*
 * Callbacks for a failed check, the latest version, or a new version with its title and changelog.
 */
package com.dorratec.gimbal.listener;

public interface ConnectionListener {
    void onCheckFailed();

    void onLatestVersion();

    void onNewVersion(String title, String changelog);
}
