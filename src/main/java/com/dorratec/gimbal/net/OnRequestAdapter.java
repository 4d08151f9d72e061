/*
 * Callbacks receiving either a request's parsed body or its failure.
 */
package com.dorratec.gimbal.net;

public interface OnRequestAdapter<T> {
    public void onSuccess(T response);

    public void onFailed(Throwable t);
}
