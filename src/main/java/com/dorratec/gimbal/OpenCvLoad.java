/*
 * Declares three static native methods whose implementations live in native code.
 */
package com.dorratec.gimbal;

public class OpenCvLoad {
    public static native void CmtTrackerInit(int x, int y, int w, int h, long native_ptr);

    public static native int[] CmtTrackerUpdate(long native_ptr);

    public static native boolean Pano(long[] addresses, String outputPath);
}
