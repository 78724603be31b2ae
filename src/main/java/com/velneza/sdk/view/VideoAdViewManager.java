/*
 * Maps cache keys to pre-built video web views in one process-wide instance. Both accessors are
 * synchronized on that instance, so a put and a get from different threads see one map. An unknown
 * key gives null.
 */
package com.velneza.sdk.view;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the pre-fetched full-screen video views by the key of their cached ad.
 */
public class VideoAdViewManager {

    private static final VideoAdViewManager sInstance = new VideoAdViewManager();

    private final Map<String, VelneZaVideoWebView> mViews = new HashMap<>();

    public static VideoAdViewManager getInstance() {
        return sInstance;
    }

    public synchronized VelneZaVideoWebView getView(String key) {
        return mViews.get(key);
    }

    synchronized void putView(String key, VelneZaVideoWebView view) {
        mViews.put(key, view);
    }
}
