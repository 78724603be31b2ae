/*
 * Robolectric tests for VideoAdActivity, the full screen of a video icon ad. The start helper
 * registers a listener for a placement, caches its ad from the local server, launches the screen
 * with the pre-fetched view's key and records each result and data intent. The tests then check
 * how lifecycle events, back presses, volume changes and the page's bridge calls become JavaScript
 * sent to the page and the result the listener hears.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.stubs.AdServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoAdActivityTest {

    private AdServerStub mServer;
    private Activity mHost;
    /**
     * Results and data intents that the placement's listener receives, in the order they arrive.
     */
    private final List<Integer> mResults = new ArrayList<>();
    private final List<Intent> mData = new ArrayList<>();
    private VideoAd mAd;

    @Before
    public void setUp() throws Exception {
        mServer = TestSupport.startAdServer();
        mHost = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Caches a video icon ad for the placement and starts its full screen as the host would.
     */
    private ActivityController<VideoAdActivity> start(String placementName, String key) throws Exception {
        // The listener also checks that every result comes with ACTIVITY_REQUEST_CODE.
        mAd = VideoAd.getVideoAdInstance(mHost, (request, result, data) -> {
            assertEquals(VideoAdActivity.ACTIVITY_REQUEST_CODE, request);
            mResults.add(result);
            mData.add(data);
        }, AdType.VIDEO_ICON, placementName, false);
        TestSupport.cache(AdType.VIDEO_ICON, placementName);
        // A null key uses the ad's real key, whose view VideoAdViewManager holds; any other key
        // exercises the path where no view was pre-fetched.
        VideoAdActivity.show(mHost, mAd.mCachedHtml, DeviceInfo.TABLET, "unit", mAd.mVideoFileTilt, mAd.mForceOrientation, key == null ? mAd.mKey : key, false);
        Intent intent = shadowOf(mHost).getNextStartedActivityForResult().intent;
        // Logs are cleared so each test sees only what the screen itself logs.
        ShadowLog.clear();
        return Robolectric.buildActivity(VideoAdActivity.class, intent).setup();
    }

    @Test
    public void playsToTheEndAndBackClosesWithTheReward() throws Exception {
        ActivityController<VideoAdActivity> controller = start("play", null);
        VideoAdActivity screen = controller.get();
        VelneZaVideoWebView view = VideoAdViewManager.getInstance().getView(mAd.mKey);
        // The screen shows the very view that was pre-fetched, not a new one, and it logs nothing.
        assertEquals(view, TestSupport.layoutOf(screen).getChildAt(0));
        assertTrue(ShadowLog.getLogsForTag("VelneZa").isEmpty());
        // The landscape tilt of the cached creative makes the screen request sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, screen.getRequestedOrientation());
        // A pause sends pausePlayback. The first resume sends startPlayback after a second of
        // looper time, and later pause and resume calls send pausePlayback and resumePlayback at
        // once.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("pausePlayback();", TestSupport.lastJavascript(view));
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("startPlayback();", TestSupport.lastJavascript(view));
        controller.pause();
        assertEquals("pausePlayback();", TestSupport.lastJavascript(view));
        controller.resume();
        assertEquals("resumePlayback();", TestSupport.lastJavascript(view));

        // After the page reports videoEnded, back finishes the screen with RESULT_CLOSED and data
        // that marks the reward as completed.
        TestSupport.page(() -> TestSupport.bridge(view).videoEnded());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertEquals(Collections.singletonList(VideoAdActivity.RESULT_CLOSED), mResults);
        assertTrue(VideoAdActivity.isRewardCompleted(mData.get(0)));
        // Destroying the screen must unregister its observer on system settings.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(screen.getContentResolver()).getContentObservers(Settings.System.CONTENT_URI).isEmpty());
    }

    @Test
    public void clickIsSentOnceAndEndsTheScreen() throws Exception {
        VideoAdActivity screen = start("click", null).get();
        VelneZaVideoWebView view = VideoAdViewManager.getInstance().getView(mAd.mKey);
        // An open followed by a close from the page gives only RESULT_CLICKED: the click result is
        // sent once and the close adds nothing.
        TestSupport.page(() -> TestSupport.bridge(view).open("v1"));
        TestSupport.page(() -> TestSupport.bridge(view).close());
        assertTrue(screen.isFinishing());
        assertEquals(Collections.singletonList(VideoAdActivity.RESULT_CLICKED), mResults);

        // With an unknown key, the screen logs that there is no pre-fetched ad and builds its own
        // view from the HTML extra; the platform arrives as its enum name.
        VideoAdActivity unfetched = start("unfetched", "no-such-key").get();
        assertTrue(ShadowLog.getLogsForTag("VelneZa").get(0).msg.contains("no pre-fetched ad"));
        assertEquals(mAd.mCachedHtml, TestSupport.html((VelneZaWebView) TestSupport.layoutOf(unfetched).getChildAt(0)));
        assertEquals("TABLET", unfetched.getIntent().getStringExtra("INTENT_PARAM_PLATFORM"));
    }

    @Test
    public void backBeforeTheEndOnlyReportsAndMuteIsSentOnCrossingZero() throws Exception {
        // The music volume starts at 5, so the first change below, to 3, crosses no zero.
        AudioManager audio = (AudioManager) mHost.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        VideoAdActivity screen = start("rules", null).get();
        VelneZaVideoWebView view = VideoAdViewManager.getInstance().getView(mAd.mKey);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back before the video ends only tells the page. After videoEnded and then replay, back
        // still neither finishes the screen nor reports a result.
        screen.onBackPressed();
        assertEquals("notifyBackPress();", TestSupport.lastJavascript(view));
        TestSupport.page(() -> TestSupport.bridge(view).videoEnded());
        TestSupport.page(() -> TestSupport.bridge(view).replay());
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        assertTrue(mResults.isEmpty());

        // Each step sets the volume and signals a settings change. Going from 5 to 3 sends nothing
        // new, so the last script stays notifyBackPress; going from 3 to 0 sends mute true; going
        // from 0 to 3 sends mute false.
        int[] volumes = {3, 0, 3};
        String[] sent = {"notifyBackPress();", "notifyMuteState(true);", "notifyMuteState(false);"};
        for (int i = 0; i < volumes.length; i++) {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumes[i], 0);
            screen.getApplicationContext().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sent[i], TestSupport.lastJavascript(view));
        }

        // A page load error finishes the screen without sending any result.
        shadowOf(view.getWebView()).getWebViewClient().onReceivedError(view.getWebView(), -2, "offline", null);
        assertTrue(screen.isFinishing());
        assertTrue(mResults.isEmpty());
    }
}
