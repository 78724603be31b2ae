/*
 * An ad-view listener that also hears when a video icon goes full screen.
 */
package com.velneza.sdk.view;

public interface VelneZaIconListener extends VelneZaAdViewListener {
    /**
     * The video icon opened its full-screen ad.
     */
    void onIconMaximized();
}
