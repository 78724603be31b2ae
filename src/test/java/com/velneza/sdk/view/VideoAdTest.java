/*
 * Tests VideoAd's caching against the local ad server and how results are routed to listeners. Two
 * listeners are registered for placement p, one not rewarded and one rewarded, so
 * sendEventsToListeners can be shown to reach only the listener whose rewarded flag matches.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private AdServerStub mServer;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startAdServer();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void cachesTheServersAdAndHandsResultsToItsPlacementsListeners() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Integer> heard = new ArrayList<>();
        List<Integer> rewardedHeard = new ArrayList<>();
        VideoAd ad = VideoAd.getVideoAdInstance(context, (request, result, data) -> heard.add(result), AdType.VIDEO_ICON, "p", false);
        VideoAd.getVideoAdInstance(context, (request, result, data) -> rewardedHeard.add(result), AdType.VIDEO_ICON, "p", true);

        // A cached VIDEO_ICON gives HTML from the creative, a landscape tilt and a pre-built view
        // stored under the ad's key. Caching again assigns a new key.
        TestSupport.cache(AdType.VIDEO_ICON, "p");
        assertTrue(VideoAd.isReady(AdType.VIDEO_ICON, "p", false));
        assertTrue(ad.mCachedHtml.contains("Video icon"));
        assertEquals(DeviceTilt.LANDSCAPE, ad.mVideoFileTilt);
        assertEquals(ad.mCachedHtml, TestSupport.html(VideoAdViewManager.getInstance().getView(ad.mKey)));
        String firstKey = ad.mKey;
        TestSupport.cache(AdType.VIDEO_ICON, "p");
        assertNotEquals(firstKey, ad.mKey);

        // The INTERSTITIAL fetch for p ends FAILED, and isReady then reports false for that type.
        assertEquals(VideoAd.State.FAILED, TestSupport.cache(AdType.INTERSTITIAL, "p").mState);
        assertFalse(VideoAd.isReady(AdType.INTERSTITIAL, "p", false));

        // The event for p with rewarded false reaches the non-rewarded listener exactly once and
        // the rewarded listener not at all.
        VideoAd.sendEventsToListeners(VideoAdActivity.ACTIVITY_REQUEST_CODE, VideoAdActivity.RESULT_CLOSED, null, "p", false);
        assertEquals(Collections.singletonList(VideoAdActivity.RESULT_CLOSED), heard);
        assertTrue(rewardedHeard.isEmpty());
    }
}
