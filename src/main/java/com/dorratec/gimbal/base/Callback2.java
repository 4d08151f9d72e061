/*
 * Callback that takes no arguments, invoked through onAction.
 */
package com.dorratec.gimbal.base;

/**
 * 无参数回调
 */

public interface Callback2 {
    void onAction();
}
