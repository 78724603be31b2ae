/*
 * Connects one VelneZaWebView with its page in both directions. Calls from the page arrive on a
 * WebView background thread. Each one is posted to the main looper before it reaches the view's
 * open, close, maximizeIconVideo, videoEnded or replay. Calls to the page are built as JavaScript
 * strings and evaluated in the view's WebView, which must happen on the main thread.
 */
package com.velneza.sdk.view;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

/**
 * The bridge between one view and its ad page. The page calls the methods marked
 * JavascriptInterface on the object "MraidBridge"; each is handed to the view on the main thread.
 */
public class MraidBridge {

    public static final String NAME = "MraidBridge";

    private final VelneZaWebView mView;
    /**
     * Bound to the main looper, whichever thread creates the bridge.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    MraidBridge(VelneZaWebView view) {
        mView = view;
    }

    @JavascriptInterface
    public void open(final String offerIdOrUrl) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.open(offerIdOrUrl);
            }
        });
    }

    @JavascriptInterface
    public void close() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.close();
            }
        });
    }

    @JavascriptInterface
    public void expand() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.maximizeIconVideo();
            }
        });
    }

    @JavascriptInterface
    public void videoEnded() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.videoEnded();
            }
        });
    }

    @JavascriptInterface
    public void replay() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mView.replay();
            }
        });
    }

    public void injectJavascript(String js) {
        // The result callback is null, so whatever the script returns is dropped.
        mView.getWebView().evaluateJavascript(js, null);
    }

    public void notifyScreenOrientation(String orientation) {
        // Example: "landscape" becomes notifyScreenOrientation('landscape');
        injectJavascript("notifyScreenOrientation('" + orientation + "');");
    }

    public void notifyIconReady() {
        injectJavascript("notifyIconReady();");
    }
}
