/*
 * Holder for a device name, an integer version, a date string and a file name, with getters but no
 * setters or constructor.
 */
package com.dorratec.gimbal.model;

public class UpdateJson {

    private String device;
    private int version;
    private String date;
    private String fileName;

    public String getDevice() {
        return device;
    }

    public int getVersion() {
        return version;
    }

    public String getDate() {
        return date;
    }

    public String getFileName() {
        return fileName;
    }
}
