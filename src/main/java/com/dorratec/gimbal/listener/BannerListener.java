package com.dorratec.gimbal.listener;

import java.util.List;

public interface BannerListener {
    void onBannerFailed();

    void onBanner(List<String> images, List<String> links);
}
