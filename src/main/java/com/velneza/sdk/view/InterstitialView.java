/*
 * An INTERSTITIAL view without a placement that keeps the last HTML it loaded, so refresh loads
 * the same page again.
 */
package com.velneza.sdk.view;

import android.content.Context;

import com.velneza.sdk.common.AdType;

public class InterstitialView extends VelneZaWebView {

    private String mHtml;

    public InterstitialView(Context context) {
        super(context, null, AdType.INTERSTITIAL, null, false);
    }

    public void setContent(String html) {
        mHtml = html;
        loadContent(html);
    }

    /**
     * Loads the same page again.
     */
    public void refresh() {
        loadContent(mHtml);
    }
}
