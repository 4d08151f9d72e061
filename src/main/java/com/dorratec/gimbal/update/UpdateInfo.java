/*
 * Mutable holder for an update's version, file URL and forced flag. Version and URL start as empty
 * strings, so fields that were never set read as empty rather than null.
 */
package com.dorratec.gimbal.update;

public class UpdateInfo {
    private String version = "";
    private String fileUrl = "";
    //强制升级
    private boolean forced;

    public void setForced(boolean forced) {
        this.forced = forced;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }
}
