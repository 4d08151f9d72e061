/*
 * Plain holder of five public int fields with no behavior.
 */
package com.dorratec.gimbal.model;

public class Quint {
    public int first;
    public int second;
    public int third;
    public int fourth;
    public int fifth;
}
