/*
 * Callback that receives a KeyType; the enum lists the button event, the slider events, an Fn
 * slider event, and NONE.
 */
package com.dorratec.gimbal.listener;

public interface KeyListener {
    void onKey(KeyType key);

    public enum KeyType {
        BUTTON,
        SLIDER_UP,
        SLIDER_DOWN,
        SLIDER_UP_1S,
        SLIDER_DOWN_1S,
        SLIDER_UP_3S,
        SLIDER_DOWN_3S,
        SLIDER_FN_1S,
        NONE
    }
}
