/*
 * Static helpers for the view tests. They start the local ad server and point GlobalSettings at
 * it, and they wait with a bounded poll while draining the main looper. They also cache an ad and
 * wait until its fetch settles, and they reach into Robolectric's WebView shadow for the MRAID
 * bridge, the last loaded HTML and the last JavaScript. Recorder turns listener callbacks into
 * strings that tests can compare.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.stubs.AdServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the stand-in ad server, waiting for background work, and the page's side.
 */
class TestSupport {

    static AdServerStub startAdServer() throws Exception {
        // Port 0 takes any free port. The SDK is pointed at that port, so every test that calls
        // this fetches from the local server.
        AdServerStub server = AdServerStub.start(0);
        GlobalSettings.getInstance().setServerUrl(server.getUrl());
        return server;
    }

    /**
     * Runs what background threads post to the main thread until the condition holds.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Waits at most 400 × 10 ms, about 4 s. Idling after each sleep runs what background
        // threads have posted, and that is often what changes the condition. The final assert
        // fails the test on a timeout.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    static VideoAd cache(AdType adType, String placementName) throws InterruptedException {
        // The instance is taken with a null context and listener before the fetch starts. The
        // fetch counts as settled once the state leaves RUNNING, whether it ends READY or FAILED.
        final VideoAd ad = VideoAd.getVideoAdInstance(null, null, adType, placementName, false);
        VideoAd.cache(adType, false, placementName);
        await(() -> ad.mState != VideoAd.State.RUNNING);
        return ad;
    }

    static MraidBridge bridge(VelneZaWebView view) {
        // The bridge is the object the view registered under MraidBridge.NAME; calling it directly
        // plays the page's part.
        return (MraidBridge) shadowOf(view.getWebView()).getJavascriptInterface(MraidBridge.NAME);
    }

    /**
     * Hands the page's call to the view, as the main thread does.
     */
    static void page(Runnable call) {
        // The call runs on the test thread, and idling afterwards runs whatever it posted to the
        // main thread.
        call.run();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The layout that a screen set as its content.
     */
    static ViewGroup layoutOf(Activity screen) {
        // Child 0 of android.R.id.content is the view that was passed to setContentView.
        return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    static String html(VelneZaWebView view) {
        // Reads only the data of the last loadDataWithBaseURL call, so HTML loaded any other way
        // is not seen.
        return shadowOf(view.getWebView()).getLastLoadDataWithBaseURL().data;
    }

    static String lastJavascript(VelneZaWebView view) {
        return shadowOf(view.getWebView()).getLastEvaluatedJavascript();
    }

    static class Recorder implements VelneZaIconListener {
        final List<String> mEvents = new ArrayList<>();

        public void onAdLoaded(VelneZaWebView ad) {
            mEvents.add("loaded");
        }

        public void onAdFailed(VelneZaWebView ad, ErrorCode error) {
            mEvents.add("failed");
        }

        public void onAdClicked(VelneZaWebView ad) {
            mEvents.add("clicked");
        }

        public void onAdClose(VelneZaWebView ad) {
            mEvents.add("close");
        }

        public void onIconMaximized() {
            mEvents.add("maximized");
        }
    }
}
