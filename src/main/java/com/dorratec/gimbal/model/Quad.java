/*
 * Plain holder of four public int fields with no behavior.
 */
package com.dorratec.gimbal.model;

public class Quad {
    public int first;
    public int second;
    public int third;
    public int fourth;
}
