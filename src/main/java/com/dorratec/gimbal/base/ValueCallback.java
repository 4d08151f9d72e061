/*
 * Callback that passes a single non-null value of type T to onValue.
 */
package com.dorratec.gimbal.base;

import android.support.annotation.NonNull;

public interface ValueCallback<T> {

    /**
     * 传值回调
     * @param t 值
     */
    void onValue(@NonNull T t);
}
