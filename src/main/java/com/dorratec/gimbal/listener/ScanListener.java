/*
 * Callbacks for a banner failure, or for lists of image and link strings.
 */
package com.dorratec.gimbal.listener;

import java.util.List;

public interface ScanListener {
    void onBannerFailed();

    void onBanner(List<String> images, List<String> links);
}
