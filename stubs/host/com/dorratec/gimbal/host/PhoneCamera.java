/*
 * Stands in for the phone's camera sensor behind android.hardware.Camera: Robolectric's ShadowCamera
 * (listed in robolectric.properties), except that takePicture answers later on the main looper, as a
 * phone's camera does, and hands the JPEG callback a real JPEG of the set picture size showing the
 * last preview frame's brightness (grey before any frame). inUse() is the camera the app holds open,
 * for a driver to feed preview frames to.
 */
package com.dorratec.gimbal.host;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class PhoneCamera extends ShadowCamera {
    private static Camera inUse;
    @RealObject private Camera camera;
    private byte[] lastFrame;

    public static Camera inUse() {
        return inUse;
    }

    @Implementation
    protected static Camera open(int id) {
        inUse = ShadowCamera.open(id);
        return inUse;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (inUse == camera) {
            inUse = null;
        }
    }

    @Resetter
    public static void reset() {
        inUse = null;
    }

    @Override
    public void invokePreviewCallback(byte[] frame) {
        lastFrame = frame;
        super.invokePreviewCallback(frame);
    }

    @Implementation
    @Override
    protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
        new Handler(Looper.getMainLooper()).post(() -> {
            super.takePicture(shutter, raw, null);
            if (jpeg != null) {
                jpeg.onPictureTaken(encodeJpeg(), camera);
            }
        });
    }

    private byte[] encodeJpeg() {
        Camera.Size size = getParameters().getPictureSize();
        Camera.Size preview = getParameters().getPreviewSize();
        boolean fromFrame = lastFrame != null && lastFrame.length >= preview.width * preview.height;
        BufferedImage image = new BufferedImage(size.width, size.height, BufferedImage.TYPE_BYTE_GRAY);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                int grey = 128;
                if (fromFrame) {
                    grey = lastFrame[(y * preview.height / size.height) * preview.width + x * preview.width / size.width] & 0xFF;
                }
                image.getRaster().setSample(x, y, 0, grey);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }
}
