/*
 * The single failure reason the ad views report, used whenever a page load fails.
 */
package com.velneza.sdk.common;

public enum ErrorCode {
    NETWORK_ERROR
}
