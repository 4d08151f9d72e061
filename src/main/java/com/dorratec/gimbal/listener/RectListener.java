/*
 * Callbacks for a Rect, and for a focus result with a success flag and a Rect.
 */
package com.dorratec.gimbal.listener;

import android.graphics.Rect;

public interface RectListener {
    void onRect(Rect rect);

    void onFocus(boolean success, Rect rect);
}
