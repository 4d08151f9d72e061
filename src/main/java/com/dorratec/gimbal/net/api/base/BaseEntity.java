/*
 * Holder for an integer errcode and its errmsg text, with no behavior.
 */
package com.dorratec.gimbal.net.api.base;

public class BaseEntity {
    public int errcode;
    public String errmsg;
}
