/*
 * Hosts a video icon and an image icon stacked in one FrameLayout and decides which of the two is
 * visible. Both children start invisible. show() picks one at random when at least one reports
 * ready, falling back to the other. Each child reports clicks through onIconViewClick, which swaps
 * the visible child after a 1.4 s delay and then notifies this view's own icon listeners. Ad
 * listeners are registered on both children, so events arrive whichever one is showing.
 */
package com.velneza.sdk.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.velneza.sdk.Listeners.IconViewListener;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class IconView extends FrameLayout implements IconViewListener{

    private IconVideoView mIconVideoView;
    private IconImageView mIconImageView;
    /**
     * Set once the video child has been shown through showIconVideoView and never cleared here, so
     * a later toggle only makes the video visible again instead of reloading it.
     */
    private Boolean mIconVideoViewTriggerShow = false;
    private List<IconViewListener> mIconViewListeners = new ArrayList<>();
    /**
     * Runs the delayed toggle on the constructing thread; destroy removes anything still pending.
     */
    private Handler mDelayedContentSetter = new Handler();

    private IconView(Context context, AttributeSet attrs, String placementName) {
        super(context, attrs);
        // Both children are created here, before any public method can run.
        addIconViews(context, attrs, placementName);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public IconView(Context context) {
        this(context,null, null);
    }

    public IconView(Context context, String placementName) {
        this(context, null, placementName);
    }

    public IconView(Context context, AttributeSet attrs) {
        this(context, attrs, VelneZaWebView.retrievePlacementName(context, attrs));
    }

    private void addIconViews(Context context, AttributeSet attrs, String placementName){
        mIconVideoView = new IconVideoView(context, placementName);
        mIconVideoView.addIconViewListener(this);
        mIconVideoView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mIconVideoView.setVisibility(INVISIBLE);
        this.addView(mIconVideoView);

        mIconImageView = new IconImageView(context, placementName);
        mIconImageView.addIconViewListener(this);
        mIconImageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));
        mIconImageView.setVisibility(INVISIBLE);
        // Added after the video child, so it draws on top in the FrameLayout if both are ever
        // visible.
        this.addView(mIconImageView);
    }

    public VelneZaWebView getCurrentVisible(){
        // Any state of the video child other than VISIBLE, including the initial INVISIBLE before
        // any show, returns the image child.
        return (mIconVideoView.getVisibility() == VelneZaWebView.VISIBLE) ? mIconVideoView : mIconImageView;
    }

    public void addListener(VelneZaAdViewListener listener){
        if (mIconVideoView != null && mIconImageView != null){
            // Registered on both children so events reach the listener whichever icon is shown.
            mIconVideoView.addListener(listener);
            mIconImageView.addListener(listener);
        }
    }

    public void removeListener(VelneZaAdViewListener listener){
        if (mIconVideoView != null && mIconImageView != null){
            mIconVideoView.removeListener(listener);
            mIconImageView.removeListener(listener);
        }
    }

    public void addListener(IconViewListener listener){
        // These listeners hear of icon clicks only after the delayed toggle has run.
        mIconViewListeners.add(listener);
    }

    public void removeListener(IconViewListener listener){
        mIconViewListeners.remove(listener);
    }

    /**
     * show function setting the icon ad unit to be shown, according to pre fetched data
     */
    public Boolean show(){
        return show(null, null, false);
    }

    /**
     * show function setting the icon ad unit to be shown, according to pre fetched data
     */
    protected Boolean show(DeviceInfo device, String adUnitId, Boolean enableDebug){
        Boolean result = false;

        if (mIconVideoView == null || mIconImageView == null){
            AgLog.d("(mIconVideoView || mIconImageView) == null");
        } else if (!mIconVideoView.isReady() && !mIconImageView.isReady()) {
            AgLog.d("Icon is not ready yet, please try again.");
        } else {
            // Randomly pick the video or the image icon; each falls back to the other when not ready
            int randNum = new Random().nextInt(2);
            // Cases fall through on purpose: case 0 goes on to case 1 when the video is not ready,
            // and case 1 goes on to default, which shows the video, when the image is not ready.
            switch(randNum){
                case 0:
                    if (showIconVideoView()){break;}
                case 1:
                    if (mIconImageView.isReady() && showIconImageView()) {break;}
                default:
                    if (showIconVideoView()){break;}
            }
            // Reports true once either child was found ready, whichever case did the showing.
            result = true;
        }
        return result;
    }

    private Boolean showIconImageView(){
        // Returns true without checking readiness, so callers that need readiness check isReady
        // first, as case 1 does.
        mIconVideoView.setVisibility(GONE);
        mIconImageView.setVisibility(VISIBLE);
        mIconImageView.show();
        return true;
    }

    private Boolean showIconVideoView(){
        Boolean result = false;
        // Visibility changes and the child's show() happen only when the video is ready; otherwise
        // false lets the caller fall back to the image.
        if (mIconVideoView.isReady()){
            result = true;
            mIconVideoViewTriggerShow = true;
            mIconImageView.setVisibility(GONE);
            mIconVideoView.setVisibility(VISIBLE);
            mIconVideoView.show();
        }
        return result;
    }

    @Override
    public void onIconViewClick() {
        toggleIconViews();
    }

    private void toggleIconViews(){
        // The swap runs 1400 ms after the click.
        mDelayedContentSetter.postDelayed(new Runnable(){
            @Override
            public void run() {
                // Checks for GONE, not INVISIBLE, so the video counts as hidden only after the
                // image was shown in its place. Example: a visible video is clicked, so the image
                // is shown; on the next click the video is GONE and, if ready, becomes visible
                // again.
                if (mIconVideoView.getVisibility() == GONE && mIconVideoView.isReady()){
                    // The video was already loaded once, so only visibility is swapped; otherwise
                    // showIconVideoView loads it.
                    if (mIconVideoViewTriggerShow){
                        mIconImageView.setVisibility(GONE);
                        mIconVideoView.setVisibility(VISIBLE);
                    } else {
                        showIconVideoView();
                    }
                } else {
                    showIconImageView();
                }
                // Listeners hear of the click only after the swap.
                for (IconViewListener l : mIconViewListeners) {
                    l.onIconViewClick();
                }
            }
        }, 1400);
    }

    public void destroy() {
        // A pending toggle is dropped, and listeners are detached from both children before they
        // are destroyed.
        mDelayedContentSetter.removeCallbacksAndMessages(null);
        if (mIconVideoView != null && mIconImageView != null){
            mIconVideoView.removeIconViewListener();
            mIconImageView.removeIconViewListener();
        }

        if (mIconVideoView != null && mIconImageView != null){
            mIconVideoView.destroy();
            mIconImageView.destroy();
        }
    }
}
