/*
 * Robolectric tests for IconView, which shows the cached icon ad for its placement: the video icon
 * as child 0 and the image icon as child 1, with one visible at a time. Each test fetches ads from
 * a local ad server started for it, plays the page's part through the MRAID bridge, and moves the
 * main looper's clock forward to trigger the icon swap, the full-screen expand and the periodic
 * refresh.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.velneza.sdk.R;
import com.velneza.sdk.common.AdType;
import com.velneza.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IconViewTest {

    private AdServerStub mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startAdServer();
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Returns the video child only after twenty show() calls have all left it visible, so a test
     * built on this helper fails if show() ever picks the image slot.
     */
    private IconVideoView showVideoIcon(IconView icon) {
        // show() picks one of the icons at random; with only the video cached, it shows the video.
        for (int i = 0; i < 20; i++) {
            assertTrue(icon.show());
            assertEquals(icon.getChildAt(0), icon.getCurrentVisible());
        }
        return (IconVideoView) icon.getChildAt(0);
    }

    @Test
    public void unitShowsTheCachedIconAndSwapsOnClick() throws Exception {
        // Registers the placement before any ad is cached, so the first show() finds nothing
        // ready, returns false and logs a "not ready" line under the VelneZa tag.
        VideoAd.getVideoAdInstance(mActivity, null, AdType.VIDEO_ICON, "unit", false);
        // The placement name comes from an XML attribute set, which is the path an inflated layout
        // takes; the other tests use the string constructor.
        IconView icon = new IconView(mActivity, Robolectric.buildAttributeSet().addAttribute(R.attr.placementName, "unit").build());
        mActivity.setContentView(icon);
        assertFalse(icon.show());
        assertTrue(ShadowLog.getLogsForTag("VelneZa").get(0).msg.contains("not ready"));

        // Only the image icon is cached at this point, so show() must pick child 1, hide child 0
        // with GONE and load exactly the cached HTML.
        VideoAd image = TestSupport.cache(AdType.ICON, "unit");
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        List<String> swaps = new ArrayList<>();
        icon.addListener(recorder);
        // A second listener that records only swaps, checked apart from the recorder's ad events.
        icon.addListener(() -> swaps.add("swap"));
        assertTrue(icon.show());
        IconImageView imageIcon = (IconImageView) icon.getChildAt(1);
        assertEquals(imageIcon, icon.getCurrentVisible());
        assertEquals(View.GONE, icon.getChildAt(0).getVisibility());
        assertEquals(image.mCachedHtml, TestSupport.html(imageIcon));

        // The video ad is cached before the click so the icon has something to swap to. The click
        // itself opens the offer URL with ACTION_VIEW, reports only "clicked" and swaps nothing
        // yet.
        VideoAd video = TestSupport.cache(AdType.VIDEO_ICON, "unit");
        TestSupport.page(() -> TestSupport.bridge(imageIcon).open("i1"));
        Intent opened = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://offers.test/icon/1", opened.getDataString());
        assertEquals(Arrays.asList("clicked"), recorder.mEvents);
        assertTrue(swaps.isEmpty());

        // Moving the main looper 1.4 s forward runs the pending swap. The video child becomes
        // visible, the image is hidden, the video HTML loads, the page is told the orientation is
        // portrait, and the swap listener fires exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        IconVideoView videoIcon = (IconVideoView) icon.getChildAt(0);
        assertEquals(videoIcon, icon.getCurrentVisible());
        assertEquals(View.GONE, imageIcon.getVisibility());
        assertEquals(video.mCachedHtml, TestSupport.html(videoIcon));
        assertEquals("notifyScreenOrientation('portrait');", TestSupport.lastJavascript(videoIcon));
        assertEquals(Arrays.asList("swap"), swaps);
        icon.destroy();
    }

    @Test
    public void videoIconExpandsToFullScreenAndShowsTheNextIconAfterClose() throws Exception {
        // The ad object is kept so the test can read its key, HTML and state as later fetches
        // replace them.
        VideoAd ad = VideoAd.getVideoAdInstance(mActivity, null, AdType.VIDEO_ICON, "expand", false);
        TestSupport.cache(AdType.VIDEO_ICON, "expand");
        IconView icon = new IconView(mActivity, "expand");
        mActivity.setContentView(icon);
        TestSupport.Recorder recorder = new TestSupport.Recorder();
        icon.addListener(recorder);
        IconVideoView videoIcon = showVideoIcon(icon);
        // Simulating the end of the page load makes the icon send notifyIconReady to the page.
        shadowOf(videoIcon.getWebView()).getWebViewClient().onPageFinished(videoIcon.getWebView(), null);
        assertEquals("notifyIconReady();", TestSupport.lastJavascript(videoIcon));

        // Key and HTML are copied before expanding, because the expand starts a new fetch that
        // gives the ad a different key and HTML.
        String key = ad.mKey;
        String html = ad.mCachedHtml;
        // Expanding starts VideoAdActivity in a new task, with the ad's key, HTML and landscape
        // tilt as extras, and tells listeners "maximized".
        TestSupport.page(() -> TestSupport.bridge(videoIcon).expand());
        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(VideoAdActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals(key, started.getStringExtra("INTENT_PARAM_MAP_KEY"));
        assertEquals(html, started.getStringExtra("INTENT_PARAM_AD_HTML_CONTENT"));
        assertEquals("landscape", started.getStringExtra("INTENT_PARAM_VIDEO_FILE_TILT"));
        assertTrue(recorder.mEvents.contains("maximized"));
        // A repeated expand before the full screen closes starts no second activity.
        TestSupport.page(() -> TestSupport.bridge(videoIcon).expand());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // The ad is fetched again in the background; once it is READY, its key no longer matches
        // the one the full screen holds.
        TestSupport.await(() -> ad.mState == VideoAd.State.READY);
        assertNotEquals(key, ad.mKey);
        // The close is sent from the full-screen view, found in VideoAdViewManager under the old
        // key. It loads the newly cached HTML into the icon and reports "close".
        TestSupport.page(() -> TestSupport.bridge(VideoAdViewManager.getInstance().getView(key)).close());
        assertEquals(ad.mCachedHtml, TestSupport.html(videoIcon));
        assertTrue(recorder.mEvents.contains("close"));
        // A later expand carries the new HTML, so each expand shows the ad that is cached at that
        // moment.
        TestSupport.page(() -> TestSupport.bridge(videoIcon).expand());
        assertEquals(ad.mCachedHtml, shadowOf(mActivity).getNextStartedActivity().getStringExtra("INTENT_PARAM_AD_HTML_CONTENT"));
    }

    @Test
    public void refreshCycleShowsANewIconUntilTheViewIsDetached() throws Exception {
        // Two placements with their own icons. The "detached" icon is removed from the layout
        // after it has been shown, to check that refresh runs only for attached icons.
        VideoAd ad = VideoAd.getVideoAdInstance(mActivity, null, AdType.VIDEO_ICON, "refresh", false);
        VideoAd detachedAd = VideoAd.getVideoAdInstance(mActivity, null, AdType.VIDEO_ICON, "detached", false);
        TestSupport.cache(AdType.VIDEO_ICON, "refresh");
        TestSupport.cache(AdType.VIDEO_ICON, "detached");
        IconView icon = new IconView(mActivity, "refresh");
        IconView detached = new IconView(mActivity, "detached");
        LinearLayout root = new LinearLayout(mActivity);
        root.addView(icon);
        root.addView(detached);
        mActivity.setContentView(root);
        IconVideoView videoIcon = showVideoIcon(icon);
        showVideoIcon(detached);
        root.removeView(detached);
        String first = TestSupport.html(videoIcon);

        // Thirty minutes of looper time starts a fetch for the attached icon's ad, while the
        // detached placement's ad stays READY.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        assertEquals(VideoAd.State.READY, detachedAd.mState);
        TestSupport.await(() -> ad.mState == VideoAd.State.READY);
        // Even when the new ad is READY, the icon keeps showing the old HTML; the freshly cached
        // HTML appears only after 15 more seconds of looper time.
        assertEquals(first, TestSupport.html(videoIcon));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotEquals(first, TestSupport.html(videoIcon));
        assertEquals(ad.mCachedHtml, TestSupport.html(videoIcon));

        // A second round repeats the cycle, which shows that refresh schedules itself again
        // instead of firing once.
        String second = TestSupport.html(videoIcon);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(30));
        TestSupport.await(() -> ad.mState == VideoAd.State.READY);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNotEquals(second, TestSupport.html(videoIcon));
    }
}
