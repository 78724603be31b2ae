/*
 * A VIDEO ad view that the SDK drives by injecting calls such as startPlayback or notifyMuteState
 * into its page through the bridge. setContent reads both the page's offers and their redirect
 * URLs before loading, so startRedirectUrl can later swap in resolved click URLs. The page's
 * videoEnded and replay come back through the bridge. They go only to registered listeners that
 * implement VideoListener.
 */
package com.velneza.sdk.view;

import android.content.Context;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.util.ArrayList;

/**
 * The page of a full-screen video ad, which plays as the SDK tells it.
 */
public class VelneZaVideoWebView extends VelneZaWebView {

    public interface VideoListener extends VelneZaAdViewListener {
        void onEndVideo(VelneZaVideoWebView view);

        void onReplayVideoPress(VelneZaVideoWebView view);
    }

    /**
     * Set by startPlayback and never cleared. It tells whether playback was ever started on this
     * view, not whether it is playing now.
     */
    private Boolean mWasStartPlaying = false;

    public VelneZaVideoWebView(Context context) {
        this(context, null, false);
    }

    public VelneZaVideoWebView(Context context, String placementName, Boolean isRewarded) {
        super(context, null, AdType.VIDEO, placementName, isRewarded);
    }

    /**
     * The listener also hears the ad view's events; an ad-view listener that is a VideoListener
     * hears the video's.
     */
    public void addVideoAdListener(VideoListener listener) {
        addAdViewListener(listener);
    }

    public void setContent(String html) {
        setmOfferDataMap(OfferData.extractOfferData(html));
        // Both maps are replaced, so the offers of an earlier page do not linger.
        setmOfferRedirectDataMap(OfferRedirectData.extractOfferRedirectData(html));
        loadContent(html);
    }

    public Boolean isWasStartPlaying() {
        return mWasStartPlaying;
    }

    public void startPlayback() {
        mWasStartPlaying = true;
        mMraidBridge.injectJavascript("startPlayback();");
    }

    public void resumePlayback() {
        mMraidBridge.injectJavascript("resumePlayback();");
    }

    public void pausePlayback() {
        mMraidBridge.injectJavascript("pausePlayback();");
    }

    public void notifyBackPress() {
        mMraidBridge.injectJavascript("notifyBackPress();");
    }

    public void notifyMuteState(boolean muted) {
        // Example: true gives notifyMuteState(true);
        mMraidBridge.injectJavascript("notifyMuteState(" + muted + ");");
    }

    public void notifyScreenOrientation(String orientation) {
        mMraidBridge.notifyScreenOrientation(orientation);
    }

    public void notifyScreenOrientationSide(String side) {
        mMraidBridge.injectJavascript("notifyScreenOrientationSide('" + side + "');");
    }

    @Override
    protected void videoEnded() {
        // Iterates over a copy, so a listener may remove itself during the callback.
        for (VelneZaAdViewListener l : new ArrayList<>(mAdListeners)) {
            if (l instanceof VideoListener) {
                ((VideoListener) l).onEndVideo(this);
            }
        }
    }

    @Override
    protected void replay() {
        for (VelneZaAdViewListener l : new ArrayList<>(mAdListeners)) {
            if (l instanceof VideoListener) {
                ((VideoListener) l).onReplayVideoPress(this);
            }
        }
    }
}
