package com.dorratec.gimbal.listener;

public interface ErrorListener {
    void onErrorMessage(String s);

    void onErrorCode(int code);

    void onStart();
}
