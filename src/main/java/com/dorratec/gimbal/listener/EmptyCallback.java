/*
 * Interface with no methods, so it has nothing to implement.
 */
package com.dorratec.gimbal.listener;

public interface EmptyCallback {
}
