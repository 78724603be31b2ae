/*
 * Holds the callback that a VelneZaWebView calls after its page opens an offer.
 */
package com.velneza.sdk;

public class Listeners {

    public interface IconViewListener {
        void onIconViewClick();
    }
}
