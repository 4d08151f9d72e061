/*
 * Wraps an int array and returns the same reference, not a copy.
 */
package com.dorratec.gimbal.values;

public class IntArrayHolder {

    private int[] values;

    public IntArrayHolder(int[] values) {
        this.values = values;
    }

    public int[] getValues() {
        return values;
    }
}
