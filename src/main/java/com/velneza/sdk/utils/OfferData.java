/*
 * Parses the offers out of an ad page's HTML. Every tag that carries both a data-offer-id and a
 * data-offer-url becomes an OfferData keyed by that id. OfferRedirectData uses the same tag scan
 * with another attribute, so both maps agree on which tags are offers.
 */
package com.velneza.sdk.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One offer of an ad page: its id and the URL a click on it opens.
 */
public class OfferData {

    private static final Pattern TAG = Pattern.compile("<[^>]+>");

    private final String mOfferId;
    private final String mOfferUrl;

    public OfferData(String offerId, String offerUrl) {
        mOfferId = offerId;
        mOfferUrl = offerUrl;
    }

    public String getOfferUrl() {
        return mOfferUrl;
    }

    public static Map<String, OfferData> extractOfferData(String html) {
        Map<String, OfferData> offers = new HashMap<>();
        for (Map.Entry<String, String> e : extractOfferAttribute(html, "data-offer-url").entrySet()) {
            offers.put(e.getKey(), new OfferData(e.getKey(), e.getValue()));
        }
        return offers;
    }

    /**
     * Maps data-offer-id to the given attribute's value, for each tag of the HTML that has both.
     */
    static Map<String, String> extractOfferAttribute(String html, String attribute) {
        Map<String, String> values = new HashMap<>();
        // A null page is scanned as empty and gives an empty map. A later tag with the same id
        // replaces the earlier value.
        Matcher tag = TAG.matcher(html == null ? "" : html);
        while (tag.find()) {
            String id = attributeValue(tag.group(), "data-offer-id");
            String value = attributeValue(tag.group(), attribute);
            if (id != null && value != null) {
                values.put(id, value);
            }
        }
        return values;
    }

    private static String attributeValue(String tag, String attribute) {
        // The leading \s keeps the name from matching inside a longer attribute name. The value
        // may be in double or single quotes, and group 2 or group 3 holds it. Example: <a
        // data-offer-id='o1'> gives o1.
        Matcher m = Pattern.compile("\\s" + attribute + "\\s*=\\s*(\"([^\"]*)\"|'([^']*)')").matcher(tag);
        return m.find() ? (m.group(2) != null ? m.group(2) : m.group(3)) : null;
    }
}
