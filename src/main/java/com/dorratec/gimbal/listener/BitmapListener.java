/*
 * Callback that receives a single Bitmap.
 */
package com.dorratec.gimbal.listener;

import android.graphics.Bitmap;

public interface BitmapListener {
    void onBitmap(Bitmap bitmap);
}
