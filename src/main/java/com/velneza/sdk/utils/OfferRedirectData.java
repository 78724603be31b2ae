/*
 * Pairs each offer id of a page with its data-redirect-url, and can follow that URL's HTTP
 * redirects by hand. VelneZaVideoWebView builds these maps from its page.
 * VelneZaWebView.startRedirectUrl resolves each one on its own thread and stores the final URL as
 * that offer's click URL.
 */
package com.velneza.sdk.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One offer's click-tracking URL, which redirects to the URL the click finally opens.
 */
public class OfferRedirectData {

    /**
     * Redirects followed at most, so a loop ends.
     */
    public static final int MAX_REDIRECTS = 10;

    private final String mOfferId;
    private final String mRedirectUrl;

    public OfferRedirectData(String offerId, String redirectUrl) {
        mOfferId = offerId;
        mRedirectUrl = redirectUrl;
    }

    public String getOfferId() {
        return mOfferId;
    }

    public static Map<String, OfferRedirectData> extractOfferRedirectData(String html) {
        Map<String, OfferRedirectData> redirects = new HashMap<>();
        for (Map.Entry<String, String> e : OfferData.extractOfferAttribute(html, "data-redirect-url").entrySet()) {
            redirects.put(e.getKey(), new OfferRedirectData(e.getKey(), e.getValue()));
        }
        return redirects;
    }

    /**
     * Follows the redirects over the network, so call it off the main thread. Gives the first URL
     * that is not an http redirect, such as a market:// one, or the URL reached after
     * MAX_REDIRECTS hops.
     */
    public String resolve() throws IOException {
        String url = mRedirectUrl;
        // Example: a, 302 to b, 302 to c, 200 gives c after three requests. Ten 3xx answers in a
        // row return the eleventh URL without requesting it.
        for (int hop = 0; hop < MAX_REDIRECTS && url.startsWith("http"); hop++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each redirect must come back as a Location header so it is counted and resolved
            // here, rather than followed inside the connection.
            connection.setInstanceFollowRedirects(false);
            try {
                String location = connection.getHeaderField("Location");
                if (connection.getResponseCode() / 100 != 3 || location == null) {
                    break;
                }
                // A relative Location such as /next is resolved against the URL just requested.
                url = location.contains("://") ? location : new URL(new URL(url), location).toString();
            } finally {
                connection.disconnect();
            }
        }
        return url;
    }
}
