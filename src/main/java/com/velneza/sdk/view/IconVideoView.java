/*
 * Shows a cached video icon ad in a web view and keeps it fresh on a timer. A Handler posts one
 * Runnable that alternates between re-caching the ad and calling show(). show() loads the ad's
 * cached HTML once VideoAd reports it ready, and otherwise retries the cycle 3 s later. The two
 * Boolean flags are shared by that Runnable, show() and replaceVideoIcon, and they decide which
 * step the next run takes. maximizeIconVideo opens the full ad in VideoAdActivity and starts
 * caching a replacement, and a later click or close callback calls show() again and re-arms
 * maximizing.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;

import java.util.ArrayList;
import java.util.List;

/**
 * <code>IconVideoView</code> renders a cached video icon ad and periodically re-caches it.
 *
 */
public class IconVideoView extends VelneZaWebView implements VelneZaVideoWebView.VideoListener, View.OnAttachStateChangeListener  {

    /**
     * 15000 ms = 15 s is the time a fresh re-cache gets before the Runnable tries to show it.
     */
    private static final int DELAY_SHOW_ICON_VIDEO_PERIOD = 15000;
    /**
     * 3000 ms = 3 s is the retry delay show() uses when the ad is not ready yet.
     */
    private static final int DELAY_SHOW_ICON_VIDEO_IF_NOT_READY_PERIOD = 3000;
    /**
     * 1*30*60*1000 = 1,800,000 ms, which is 30 minutes between refresh checks.
     */
    private static final int CHECK_ICON_VIDEO_PERIOD = 1*30*60*1000;

    /**
     * Set by a successful show() and null until then; while it is null the Runnable posts nothing
     * and maximizeIconVideo does nothing.
     */
    private VideoAd mVideoAd;
    private DeviceInfo device = null;
    private String mAdUnitId = null;
    private Boolean mEnableDebug = null;
    /**
     * Holds the listeners added through addListener; onAdClicked and onAdClose forward to them
     * with this view as the source.
     */
    private List<VelneZaAdViewListener> mIconVideoListeners = new ArrayList<>();
    /**
     * When true, the next Runnable run tries to show instead of re-caching.
     */
    private Boolean isIconVideoRefreshInLastPeriod = false;
    private Boolean needToShowIconVideoAfterCachePeriod = false;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so every run of the cycle
     * is delivered on that thread.
     */
    Handler checkIconHandler = new Handler();
    /**
     * Two-step cycle driven by the two flags. With the refresh flag clear it re-caches and posts
     * itself again after 15 s with both flags set; that next run calls show() and, once it shows,
     * schedules the next 30-minute check in place of any pending one. A run with the refresh flag
     * set but no pending show schedules the next 30-minute check and clears both flags. When
     * mVideoAd is null nothing is posted, so the cycle stops.
     */
    private Runnable checkIconRunnableCode = new Runnable() {
        @Override
        public void run() {
            if (!isIconVideoRefreshInLastPeriod){
                if (mVideoAd != null){
                    synchronized (mVideoAd){
                        // State is changed under the ad's own lock before caching starts, as in
                        // maximizeIconVideo.
                        mVideoAd.mState = VideoAd.State.RUNNING;
                    }
                    // Caching is keyed by ad type, rewarded flag and placement, the same values
                    // isReady checks.
                    VideoAd.cache(AdType.VIDEO_ICON, getIsRewarded(), getPlacementName());
                    checkIconHandler.postDelayed(checkIconRunnableCode,DELAY_SHOW_ICON_VIDEO_PERIOD);
                    needToShowIconVideoAfterCachePeriod = true;
                    isIconVideoRefreshInLastPeriod = true;
                }
            } else {
                if (needToShowIconVideoAfterCachePeriod){
                    if (show()){
                        checkIconHandler.removeCallbacks(checkIconRunnableCode);
                        checkIconHandler.postDelayed(checkIconRunnableCode,CHECK_ICON_VIDEO_PERIOD);
                    }
                } else {
                    checkIconHandler.postDelayed(checkIconRunnableCode,CHECK_ICON_VIDEO_PERIOD);
                    needToShowIconVideoAfterCachePeriod = false;
                    isIconVideoRefreshInLastPeriod = false;
                }
            }
        }
    };
    /**
     * Guards maximizeIconVideo against opening the full ad twice; it is set when the ad opens and
     * cleared by replaceVideoIcon.
     */
    private Boolean maximizeClicked = false;

    private IconVideoView(Context context, AttributeSet attrs, AdType adType, String placementName) {
        super(context, attrs,adType,placementName, false);
        initializeView();
    }

    public IconVideoView(Context context) {
        this(context, null, AdType.VIDEO_ICON, null);
    }

    public IconVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, AdType.VIDEO_ICON, retrievePlacementName(context, attrs));
    }

    public IconVideoView(Context context, String placementName) {
        this(context, null, AdType.VIDEO_ICON, placementName);
    }

    private void initializeView(){
        addViewListeners();

        setBackgroundColor(Color.TRANSPARENT);
        // The first check is scheduled 30 minutes after construction, whether or not show() is
        // ever called.
        checkIconHandler.postDelayed(checkIconRunnableCode,CHECK_ICON_VIDEO_PERIOD);
    }

    private void addViewListeners(){
        // Registering itself as an ad listener is how the onAd* callbacks below receive this
        // view's own events.
        addAdViewListener(this);
        // Needed so that onViewDetachedFromWindow can cancel the timer.
        addOnAttachStateChangeListener(this);
    }

    private void removeViewListeners(){
        removeAdViewListener(this);
    }

    /**
     * setupWebView function setting the IconVideoView specific views and settings
     * @param context
     * @see VelneZaWebView#setupWebView(Context, AttributeSet)
     */
    @Override
    protected void setupWebView(Context context, AttributeSet attrs) {
        super.setupWebView(context, attrs);
        getWebView().setVerticalScrollBarEnabled(false);
        getWebView().setHorizontalScrollBarEnabled(false);
        getWebView().setScrollContainer(false);
        getWebView().setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Consumes only move events, so the icon cannot be scrolled while taps and other
                // actions still reach the web view.
                return (event.getAction() == MotionEvent.ACTION_MOVE);
            }
        });
    }

    public void addListener(VelneZaAdViewListener listener){
        // Goes into the base listener list as well as the local one that is used for forwarding.
        super.addAdViewListener(listener);
        mIconVideoListeners.add(listener);
    }

    public void removeListener(VelneZaAdViewListener listener){
        super.removeAdViewListener(listener);
        mIconVideoListeners.remove(listener);
    }

    /**
     * show function setting the IconVideo ad unit to be shown, according to pre fetched data
     */
    public Boolean show(){
        // Returns true only when the cached ad was loaded; false means a 3 s retry was scheduled.
        return show(null, null, false);
    }

    /**
     * show function setting the IconVideo ad unit to be shown, according to pre fetched data
     */
    protected Boolean show(DeviceInfo device, String adUnitId, Boolean enableDebug){
        Boolean result = false;
        // These fields feed maximizeIconVideo; the public show() overwrites them with null, null
        // and false.
        this.device = device;
        mAdUnitId = adUnitId;
        mEnableDebug = enableDebug;

        if (!isReady(device,adUnitId)){
            AgLog.w(getmAdType().name() + " triggered before being ready");
            // Example: when called while caching is still running, this posts the Runnable for 3 s
            // later with both flags set, so that run calls show() again, and each failed attempt
            // posts the next 3 s retry until the ad is ready.
            checkIconHandler.postDelayed(checkIconRunnableCode,DELAY_SHOW_ICON_VIDEO_IF_NOT_READY_PERIOD);
            needToShowIconVideoAfterCachePeriod = true;
            isIconVideoRefreshInLastPeriod = true;
        } else {
            // Clearing both flags means the next Runnable run re-caches again.
            needToShowIconVideoAfterCachePeriod = false;
            isIconVideoRefreshInLastPeriod = false;
            result = true;
            AgLog.i("Triggering " + getmAdType().name() + " presentation");
            // The ad instance is fetched again on each successful show, so mVideoAd refers to the
            // ad whose HTML is loaded below.
            mVideoAd = VideoAd.getVideoAdInstance(null, null, getmAdType(), getPlacementName(), false);

            // Orientation is read here so the MRAID bridge can be told it right after the content
            // is set.
            mDeviceOrientation = VelneZa.getScreenOrientation(mContext);

            setContent(mVideoAd.mCachedHtml);
            mMraidBridge.notifyScreenOrientation(mDeviceOrientation);
        }

        return result;
    }

    private void setContent(String content){
        // With the asset base URL, relative paths in the cached HTML resolve to files under the
        // app's assets folder; no history URL is kept.
        getWebView().loadDataWithBaseURL("file:///android_asset/",content,"text/html","UTF-8", null);
    }

    @Override
    public Boolean isReady(){
        return isReady(null,null);
    }

    /**
     * isReady function checking if the IconVideo object contain all the needed data to be presented
     */
    private Boolean isReady(DeviceInfo device, String adUnitId){
        return  VideoAd.isReady(this.getmAdType(), getPlacementName(), getIsRewarded());
    }

    @Override
    public void destroy() {
        super.destroy();
        if(mVideoAd != null) {
            // Clears the ad's own listener list after the base view is torn down, and is skipped
            // when show() never succeeded.
            mVideoAd.mListeners.clear();
        }
    }

    @Override
    public void onEndVideo(VelneZaVideoWebView view) {

    }

    @Override
    public void onReplayVideoPress(VelneZaVideoWebView view) {

    }

    @Override
    public void onAdLoaded(VelneZaWebView ad) {
        mMraidBridge.notifyIconReady();
        WebView wv = getWebView();
        if(wv != null) {
            // The background is made transparent only while the web view is attached to a parent.
            if(wv.getParent() != null) {
                wv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
            }
        }

    }

    @Override
    public void onAdFailed(VelneZaWebView ad, ErrorCode error) {
        WebView wv = getWebView();
        if(wv != null) {
            if(wv.getParent() != null) {
                wv.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.Transparent));
            }
        }
    }

    @Override
    public void onAdClicked(VelneZaWebView wrapper) {
        // The icon is replaced before outside listeners hear of the click, and they receive this
        // view rather than the wrapper that fired the event.
        replaceVideoIcon();
        for (VelneZaAdViewListener l : mIconVideoListeners) {
            l.onAdClicked(this);
        }
    }

    @Override
    public void onAdClose(VelneZaWebView wrapper) {
        replaceVideoIcon();
        for (VelneZaAdViewListener l : mIconVideoListeners) {
            l.onAdClose(this);
        }
    }

    private void replaceVideoIcon() {
        isIconVideoRefreshInLastPeriod = true;
        show();
        // Re-enables maximizing once the icon has been replaced.
        maximizeClicked = false;
    }

    @Override
    protected void maximizeIconVideo(){
        synchronized (maximizeClicked) {
            // A repeated maximize while the full ad is open is ignored until replaceVideoIcon
            // clears the flag, and with no shown ad nothing happens.
            if (!maximizeClicked && mVideoAd != null) {
                // The activity listener is keyed by the ad's key and set before the activity
                // starts, so its click and close events come back to this view.
                VideoAdActivity.setListener(mVideoAd.mKey, this);
                maximizeClicked = true;
                VideoAdActivity.show(mContext, mVideoAd.mCachedHtml, device, mAdUnitId,mVideoAd.mVideoFileTilt, mVideoAd.mForceOrientation, mVideoAd.mKey, mEnableDebug);
                // IconView uses this callback to schedule its delayed icon toggle.
                if (mIconViewListener != null) {
                    mIconViewListener.onIconViewClick();
                }
                // Only listeners that are VelneZaIconListener instances are told of the maximize.
                for (VelneZaAdViewListener l : mAdListeners) {
                    if (l instanceof VelneZaIconListener) {
                        ((VelneZaIconListener) l).onIconMaximized();
                    }
                }
                synchronized (mVideoAd) {
                    mVideoAd.mState = VideoAd.State.RUNNING;
                }
                // A replacement is cached while the full ad plays, ready for the show() that
                // follows its click or close.
                VideoAd.cache(AdType.VIDEO_ICON, getIsRewarded(), getPlacementName());

            }
        }
    }

    @Override
    public void onViewAttachedToWindow(View v) {

    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        // Cancels every pending run of the cycle, and onViewAttachedToWindow posts nothing, so
        // afterwards only a not-ready show() schedules a new run.
        checkIconHandler.removeCallbacks(checkIconRunnableCode);
    }
}
