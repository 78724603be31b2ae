/*
 * Keeps one VideoAd per ad type, placement and rewarded flag in a static map, and fills it from
 * the ad server. cache marks the instance RUNNING, fetches JSON on a new thread and hands it to
 * keep on the main looper. keep stores the page, tilt and forced orientation under a fresh key and
 * pre-builds a view for video kinds. It then sets READY, or FAILED when there is no answer.
 * Results from full-screen screens reach the registered listeners through sendEventsToListeners.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.utils.GlobalSettings;

import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * The cached ad of one ad type, placement and rewarded flag, fetched from the ad server.
 */
public class VideoAd {

    /**
     * RUNNING while a request is out; FAILED after any answer that could not be fetched or parsed.
     */
    public enum State { RUNNING, READY, FAILED }

    public interface VideoAdListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Keyed by instanceKey. Entries are never removed, so each combination keeps its instance and
     * listeners for the life of the process.
     */
    private static final Map<String, VideoAd> sInstances = new HashMap<>();
    /**
     * The application context, kept to pre-fetch the full-screen views.
     */
    private static Context sContext;

    public State mState;
    public String mCachedHtml;
    public String mKey;
    public DeviceTilt mVideoFileTilt;
    public String mForceOrientation;
    public List<VideoAdListener> mListeners = new ArrayList<>();

    private final AdType mAdType;
    private final String mPlacementName;
    private final Boolean mIsRewarded;

    private VideoAd(AdType adType, String placementName, Boolean isRewarded) {
        mAdType = adType;
        mPlacementName = placementName;
        mIsRewarded = isRewarded;
    }

    private static String instanceKey(AdType adType, String placementName, Boolean isRewarded) {
        // Example: ICON, "home", false gives "ICON/home/false"; a null placement appears as "null"
        // in the key.
        return adType + "/" + placementName + "/" + isRewarded;
    }

    public static synchronized VideoAd getVideoAdInstance(Context context, VideoAdListener listener, AdType adType, String placementName, Boolean isRewarded) {
        if (context != null) {
            // Only the application context is kept; a null context leaves the earlier one in
            // place.
            sContext = context.getApplicationContext();
        }
        String key = instanceKey(adType, placementName, isRewarded);
        VideoAd ad = sInstances.get(key);
        if (ad == null) {
            ad = new VideoAd(adType, placementName, isRewarded);
            sInstances.put(key, ad);
        }
        // The same listener is added only once, however often it registers.
        if (listener != null && !ad.mListeners.contains(listener)) {
            ad.mListeners.add(listener);
        }
        return ad;
    }

    public static synchronized Boolean isReady(AdType adType, String placementName, Boolean isRewarded) {
        VideoAd ad = sInstances.get(instanceKey(adType, placementName, isRewarded));
        return ad != null && ad.mState == State.READY;
    }

    /**
     * Asks the ad server for a new ad off the main thread and keeps it on the main thread.
     */
    public static void cache(final AdType adType, final Boolean isRewarded, final String placementName) {
        final VideoAd ad = getVideoAdInstance(null, null, adType, placementName, isRewarded);
        synchronized (ad) {
            // Set at once on the calling thread, so isReady is false from here until keep runs,
            // even if an earlier ad was READY.
            ad.mState = State.RUNNING;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject answer = null;
                try {
                    // The placement is URL-encoded; a null placement is sent as the text null.
                    answer = new JSONObject(fetch(GlobalSettings.getInstance().getServerUrl() + "/ad?type=" + adType
                            + "&placement=" + URLEncoder.encode(String.valueOf(placementName), "UTF-8")
                            + "&rewarded=" + isRewarded));
                } catch (Exception e) {
                    // Any failure, whether a bad URL, a non-200 status, an empty body or
                    // unparsable JSON, leaves answer null.
                    AgLog.c("Caching " + adType + " of " + placementName + " failed: " + e);
                }
                final JSONObject json = answer;
                // keep always runs on the main thread, where the WebView it may build has to be
                // created.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ad.keep(json);
                    }
                });
            }
        }).start();
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            // The \A delimiter makes next() return the whole body as one token; an empty body
            // throws, and cache counts that as a failure.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Keeps the server's answer under a new key and pre-fetches its full-screen view; FAILED
     * without an answer.
     */
    private synchronized void keep(JSONObject json) {
        if (json == null) {
            mState = State.FAILED;
            return;
        }
        mCachedHtml = json.optString("html");
        mVideoFileTilt = DeviceTilt.fromJavascriptString(json.optString("tilt"));
        mForceOrientation = json.optString("forceOrientation");
        // Each answer gets a new key, so each pre-built view is stored under a key of its own.
        mKey = UUID.randomUUID().toString();
        // If no context has been given yet, no view is built, but the ad still becomes READY.
        if (sContext != null && (mAdType == AdType.VIDEO_ICON || mAdType == AdType.VIDEO)) {
            VelneZaVideoWebView view = new VelneZaVideoWebView(sContext, mPlacementName, mIsRewarded);
            view.setContent(mCachedHtml);
            VideoAdViewManager.getInstance().putView(mKey, view);
        }
        mState = State.READY;
    }

    /**
     * Hands a full-screen result to every listener of the ads of that placement and flag.
     */
    public static synchronized void sendEventsToListeners(int requestCode, int resultCode, Intent data, String placementName, Boolean isRewarded) {
        for (VideoAd ad : sInstances.values()) {
            // Matches placement and flag, not ad type. The host registers itself for both icon
            // types of "home", so it hears each result twice.
            if (TextUtils.equals(ad.mPlacementName, placementName) && ad.mIsRewarded.equals(isRewarded)) {
                for (VideoAdListener l : new ArrayList<>(ad.mListeners)) {
                    l.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
