/*
 * A process-wide singleton, created when the class loads. The server URL must be set before
 * VideoAd.cache builds its request, or the request string starts with "null".
 */
package com.velneza.sdk.utils;

/**
 * Settings the host app gives the library: debug mode and the ad server's address.
 */
public class GlobalSettings {

    private static final GlobalSettings sInstance = new GlobalSettings();

    private boolean mDebug = false;
    private String mServerUrl;

    public static GlobalSettings getInstance() {
        return sInstance;
    }

    public boolean isDebug() {
        return mDebug;
    }

    public void setDebug(boolean debug) {
        mDebug = debug;
    }

    public String getServerUrl() {
        return mServerUrl;
    }

    public void setServerUrl(String serverUrl) {
        mServerUrl = serverUrl;
    }
}
