/*
 * Holder for a url and a language string, with getters and no setters.
 */
package com.dorratec.gimbal.model;

public class SplashJson {

    private String url;
    private String language;

    public String getLanguage() {
        return language;
    }

    public String getUrl() {
        return url;
    }

}
