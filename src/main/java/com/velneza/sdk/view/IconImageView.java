/*
 * An ICON ad view whose readiness comes from the VideoAd cache, not from its page load. show takes
 * the cached HTML for its placement and flag. It extracts the page's offers before loading, so the
 * page's open(id) finds each offer's URL.
 */
package com.velneza.sdk.view;

import android.content.Context;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.utils.OfferData;

/**
 * <code>IconImageView</code> renders a cached image icon ad.
 */
public class IconImageView extends VelneZaWebView {

    public IconImageView(Context context, String placementName) {
        super(context, null, AdType.ICON, placementName, false);
    }

    public void addListener(VelneZaAdViewListener listener) {
        addAdViewListener(listener);
    }

    public void removeListener(VelneZaAdViewListener listener) {
        removeAdViewListener(listener);
    }

    /**
     * Ready once the ICON ad of this placement is cached.
     */
    @Override
    public Boolean isReady() {
        return VideoAd.isReady(getmAdType(), getPlacementName(), getIsRewarded());
    }

    public Boolean show() {
        if (!isReady()) {
            AgLog.w(getmAdType().name() + " triggered before being ready");
            return false;
        }
        // Null context and listener make this only a lookup; neither the kept context nor the
        // instance's listeners change.
        String html = VideoAd.getVideoAdInstance(null, null, getmAdType(), getPlacementName(), getIsRewarded()).mCachedHtml;
        setmOfferDataMap(OfferData.extractOfferData(html));
        loadContent(html);
        return true;
    }
}
