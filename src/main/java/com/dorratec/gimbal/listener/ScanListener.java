package com.dorratec.gimbal.listener;

import java.util.List;

public interface ScanListener {
    void onScanStart();

    void onScanResult(List<String> macs, List<String> devices);
}
