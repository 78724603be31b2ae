/*
 * The kinds of ad; together with placement and rewarded flag, a kind keys each cached VideoAd.
 */
package com.velneza.sdk.common;

public enum AdType {
    VIDEO_ICON, ICON, INTERSTITIAL, VIDEO
}
