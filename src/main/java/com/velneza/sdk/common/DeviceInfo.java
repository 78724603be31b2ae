/*
 * Two device classes, given to InterstitialActivity.show and to VelneZaWebView.setPlatform.
 */
package com.velneza.sdk.common;

/**
 * The platform an ad is shown on; passed by name through intents.
 */
public enum DeviceInfo {
    PHONE, TABLET
}
