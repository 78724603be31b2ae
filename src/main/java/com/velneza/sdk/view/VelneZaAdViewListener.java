/*
 * The events of one ad view, delivered on the main thread by its WebView client or page bridge.
 */
package com.velneza.sdk.view;

import com.velneza.sdk.common.ErrorCode;

public interface VelneZaAdViewListener {
    void onAdLoaded(VelneZaWebView ad);

    void onAdFailed(VelneZaWebView ad, ErrorCode error);

    void onAdClicked(VelneZaWebView ad);

    void onAdClose(VelneZaWebView ad);
}
