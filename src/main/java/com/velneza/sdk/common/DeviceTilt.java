/*
 * Maps between the tilt strings an ad page uses and enum values; UNKNOWN holds the empty string,
 * so an empty tilt parses to it.
 */
package com.velneza.sdk.common;

/**
 * The tilt a video file is made for, as the ad page names it.
 */
public enum DeviceTilt {
    LANDSCAPE("landscape"), PORTRAIT("portrait"), UNKNOWN("");

    private final String mJavascriptString;

    DeviceTilt(String javascriptString) {
        mJavascriptString = javascriptString;
    }

    public String toJavascriptString() {
        return mJavascriptString;
    }

    /**
     * UNKNOWN for null or any name the page does not use.
     */
    public static DeviceTilt fromJavascriptString(String tilt) {
        for (DeviceTilt t : values()) {
            // The comparison is exact and case-sensitive, so "Landscape" gives UNKNOWN.
            if (t.mJavascriptString.equals(tilt)) {
                return t;
            }
        }
        return UNKNOWN;
    }
}
