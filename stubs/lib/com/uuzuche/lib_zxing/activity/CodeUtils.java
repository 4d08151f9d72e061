/*
 * Stands in for the zxing-library's CodeUtils, which no registry serves: a replacement written for
 * this project from DeviceDiscoveryActivity's calls. The keys and values of the scan result that
 * CaptureActivity puts in its result Intent's extras.
 */
package com.uuzuche.lib_zxing.activity;

public class CodeUtils {

    public static final String RESULT_TYPE = "result_type";
    public static final String RESULT_STRING = "result_string";
    public static final int RESULT_SUCCESS = 1;
    public static final int RESULT_FAILED = 2;
}
