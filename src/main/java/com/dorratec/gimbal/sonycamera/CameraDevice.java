package com.dorratec.gimbal.sonycamera;

/**
 * A camera found by CameraSearcher, as its device description names it. The service URL is the
 * X_ScalarWebAPI_ActionList_URL of the description, or null if it has none.
 */
public class CameraDevice {

    private String friendlyName;
    private String modelName;
    private String serviceUrl;

    public CameraDevice(String friendlyName, String modelName, String serviceUrl) {
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.serviceUrl = serviceUrl;
    }

    public String getFriendlyName() {
        return friendlyName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getServiceUrl() {
        return serviceUrl;
    }
}
