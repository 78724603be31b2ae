/*
 * The base view of every ad kind: a FrameLayout holding one JavaScript-enabled WebView, with an
 * MraidBridge registered as the page's MraidBridge object. Content is loaded as inline HTML, and
 * the WebView client sets readiness and tells listeners whether the page loaded or failed. The
 * page's calls reach open, close and three hooks that subclasses override. open turns an offer id
 * into its URL through the offer map; subclasses fill that map, and startRedirectUrl updates it by
 * way of the main looper.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.velneza.sdk.Listeners.IconViewListener;
import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps the WebView of one ad page, with its bridge to the page and the listeners of its events.
 */
public class VelneZaWebView extends FrameLayout {

    protected Context mContext;
    protected MraidBridge mMraidBridge;
    protected String mDeviceOrientation;
    protected IconViewListener mIconViewListener;
    /**
     * Kept in the order added, without duplicates by equals; notified in that order.
     */
    protected List<VelneZaAdViewListener> mAdListeners = new ArrayList<>();

    private final AdType mAdType;
    private final String mPlacementName;
    private Boolean mIsRewarded;
    private String mAdUnitId;
    private DeviceInfo mPlatform;
    private WebView mWebView;
    /**
     * False until onPageFinished; reset by every new load and by destroy.
     */
    private Boolean mIsReady = false;
    private Map<String, OfferData> mOfferDataMap = new HashMap<>();
    private Map<String, OfferRedirectData> mOfferRedirectDataMap = new HashMap<>();
    private Handler mMainHandler = new Handler(Looper.getMainLooper());

    public VelneZaWebView(Context context, AttributeSet attrs, AdType adType, String placementName, Boolean isRewarded) {
        super(context, attrs);
        mContext = context;
        mAdType = adType;
        mPlacementName = placementName;
        mIsRewarded = isRewarded;
        // Runs during construction, so a subclass override would run before the subclass's own
        // fields are set.
        setupWebView(context, attrs);
    }

    /**
     * The placementName attribute of a view inflated from a layout; null without attributes.
     */
    public static String retrievePlacementName(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return null;
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VelneZaWebView);
        try {
            return a.getString(R.styleable.VelneZaWebView_placementName);
        } finally {
            // Recycled on every path, including when getString throws.
            a.recycle();
        }
    }

    protected void setupWebView(Context context, AttributeSet attrs) {
        mMraidBridge = new MraidBridge(this);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Registered before any load so the first page already sees the object; JavaScript must be
        // on for the page to call it.
        mWebView.addJavascriptInterface(mMraidBridge, MraidBridge.NAME);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mIsReady = true;
                // Iterates over a copy, so a listener may add or remove listeners while it is
                // being notified.
                for (VelneZaAdViewListener l : new ArrayList<>(mAdListeners)) {
                    l.onAdLoaded(VelneZaWebView.this);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Every load error reported through this form of the callback becomes
                // NETWORK_ERROR, whatever its code.
                AgLog.w(mAdType + " page failed: " + description);
                for (VelneZaAdViewListener l : new ArrayList<>(mAdListeners)) {
                    l.onAdFailed(VelneZaWebView.this, ErrorCode.NETWORK_ERROR);
                }
            }
        });
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Loads the page, with the app's assets as base URL for its relative paths.
     */
    protected void loadContent(String html) {
        // Readiness drops before the load, so isReady stays false until the new page finishes.
        mIsReady = false;
        mWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public Boolean getIsRewarded() {
        return mIsRewarded;
    }

    public String getPlacementName() {
        return mPlacementName;
    }

    public AdType getmAdType() {
        return mAdType;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public void setRewarded(Boolean isRewarded) {
        mIsRewarded = isRewarded;
    }

    public void setPlatform(DeviceInfo platform) {
        mPlatform = platform;
    }

    public void setmOfferDataMap(Map<String, OfferData> offerDataMap) {
        mOfferDataMap = offerDataMap;
    }

    public void setmOfferRedirectDataMap(Map<String, OfferRedirectData> offerRedirectDataMap) {
        mOfferRedirectDataMap = offerRedirectDataMap;
    }

    public void addAdViewListener(VelneZaAdViewListener listener) {
        // Adding the same listener twice keeps one entry, so it is notified once per event.
        if (!mAdListeners.contains(listener)) {
            mAdListeners.add(listener);
        }
    }

    public void removeAdViewListener(VelneZaAdViewListener listener) {
        mAdListeners.remove(listener);
    }

    public void addIconViewListener(IconViewListener listener) {
        // Only one icon listener is kept; a new one replaces the old.
        mIconViewListener = listener;
    }

    public void removeIconViewListener() {
        mIconViewListener = null;
    }

    public Boolean isReady() {
        return mIsReady;
    }

    /**
     * Resolves each offer's redirects off the main thread; the final URL becomes the URL that a
     * click on that offer opens.
     */
    public void startRedirectUrl() {
        // Starts one thread per offer with a redirect URL; nothing happens when the page had none.
        for (final OfferRedirectData redirect : mOfferRedirectDataMap.values()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String url = redirect.resolve();
                        mMainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Written on the main thread, where open reads the map, so a click
                                // sees either the old URL or the resolved one. A click before
                                // resolution opens the page's data-offer-url. If the offer had
                                // none, it opens the id itself as a URL.
                                mOfferDataMap.put(redirect.getOfferId(), new OfferData(redirect.getOfferId(), url));
                            }
                        });
                    } catch (IOException e) {
                        // A failed resolution leaves the offer's earlier URL in place.
                        AgLog.w("Redirect of offer " + redirect.getOfferId() + " failed: " + e);
                    }
                }
            }).start();
        }
    }

    /**
     * The page's open(): opens the offer with that id, or the argument itself as a URL.
     */
    void open(String offerIdOrUrl) {
        OfferData offer = mOfferDataMap.get(offerIdOrUrl);
        // Example: with o1 mapped to its data-offer-url, open("o1") views that URL. open with an
        // unknown string parses the string itself as the URI.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer != null ? offer.getOfferUrl() : offerIdOrUrl));
        if (!(mContext instanceof Activity)) {
            // Starting an activity from a context that is not an Activity needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            AgLog.w("Nothing opens " + intent.getData());
        }
        // Listeners hear the click even when nothing could open the URI.
        for (VelneZaAdViewListener l : new ArrayList<>(mAdListeners)) {
            l.onAdClicked(this);
        }
        if (mIconViewListener != null) {
            mIconViewListener.onIconViewClick();
        }
    }

    void close() {
        // Only notifies listeners; the view itself stays loaded and attached.
        for (VelneZaAdViewListener l : new ArrayList<>(mAdListeners)) {
            l.onAdClose(this);
        }
    }

    /**
     * The page's expand(); only a video icon opens a full-screen ad.
     */
    protected void maximizeIconVideo() {
    }

    /**
     * The page's videoEnded(); only a video view acts on it.
     */
    protected void videoEnded() {
    }

    /**
     * The page's replay(); only a video view acts on it.
     */
    protected void replay() {
    }

    public void destroy() {
        mIsReady = false;
        // No other WebView method may be called after this, so the view cannot load a page again.
        mWebView.destroy();
    }
}
