/*
 * Callback that takes no arguments, invoked through onAction.
 */
package com.dorratec.gimbal.dialog2;

/**
 * 无参数回调
 */

public interface Callback2 {
    void onAction();
}
