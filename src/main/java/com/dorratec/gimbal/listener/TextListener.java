/*
 * Callback that receives one String; WifiPswDialog passes the typed password through it.
 */
package com.dorratec.gimbal.listener;

public interface TextListener {
    void onText(String text);
}
