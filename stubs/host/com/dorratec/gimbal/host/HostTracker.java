/*
 * Stands in for OpenCvLoad's native tracker and panorama stitcher (a native library that no host
 * here loads): a Robolectric shadow of OpenCvLoad (listed in robolectric.properties) that does the
 * work with the served OpenCV, whose natives the driver loads (nu.pattern.OpenCV.loadLocally()).
 * Init keeps the patch under the rectangle; Update finds it again in the new frame by template
 * matching and returns {x, y, w, h}; Pano joins the frames side by side and writes the JPEG.
 */
package com.dorratec.gimbal.host;

import com.dorratec.gimbal.OpenCvLoad;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(OpenCvLoad.class)
public class HostTracker {
    // Wrappers of the caller's Mats, kept so that their finalizer never frees what the caller owns.
    private static final List<Mat> borrowed = new ArrayList<>();
    private static Mat patch;

    private static Mat borrow(long address) {
        Mat mat = new Mat(address);
        borrowed.add(mat);
        return mat;
    }

    @Implementation
    protected static void CmtTrackerInit(int x, int y, int w, int h, long address) {
        Mat frame = borrow(address);
        Rect rect = new Rect(x, y, w, h);
        rect.x = Math.max(0, Math.min(rect.x, frame.cols() - 1));
        rect.y = Math.max(0, Math.min(rect.y, frame.rows() - 1));
        rect.width = Math.min(rect.width, frame.cols() - rect.x);
        rect.height = Math.min(rect.height, frame.rows() - rect.y);
        patch = frame.submat(rect).clone();
    }

    @Implementation
    protected static int[] CmtTrackerUpdate(long address) {
        Mat scores = new Mat();
        Imgproc.matchTemplate(borrow(address), patch, scores, Imgproc.TM_SQDIFF);
        Core.MinMaxLocResult best = Core.minMaxLoc(scores);
        return new int[] {(int) best.minLoc.x, (int) best.minLoc.y, patch.cols(), patch.rows()};
    }

    @Implementation
    protected static boolean Pano(long[] addresses, String outputPath) {
        List<Mat> frames = new ArrayList<>();
        for (long address : addresses) {
            frames.add(borrow(address));
        }
        Mat joined = new Mat();
        Core.hconcat(frames, joined);
        return Imgcodecs.imwrite(outputPath, joined);
    }

    @Resetter
    public static void reset() {
        patch = null;
    }
}
