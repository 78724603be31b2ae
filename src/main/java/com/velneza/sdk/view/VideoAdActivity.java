/*
 * Shows a full-screen video ad in a web view and reports its outcome to the SDK's listeners. The
 * static show methods record the screen's rotation side and orientation in an intent, and onCreate
 * uses the intent to find the pre-fetched view by map key, or to build one from the HTML in the
 * intent. The view is attached through a tagged fragment and sized to the display. Playback starts
 * after the first resume and pauses with the activity. A settings observer turns music-volume
 * changes into mute notifications. Clicks, closes and back presses share one flag, so at most one
 * click or close event is sent, carrying whether the video reached its end.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.DeviceTilt;
import com.velneza.sdk.common.ErrorCode;

public class VideoAdActivity extends BaseAdActivity implements VelneZaVideoWebView.VideoListener {
    /**
     * Result codes passed with ACTIVITY_REQUEST_CODE to VideoAd.sendEventsToListeners; the request
     * code also launches the activity from the Activity overload of show.
     */
    public static final int RESULT_CLICKED = 4352;
    public static final int RESULT_CLOSED = 4353;
    public static final int ACTIVITY_REQUEST_CODE = 45379;

    private static final String INTENT_PARAM_AD_HTML_CONTENT = "INTENT_PARAM_AD_HTML_CONTENT";
    private static final String INTENT_PARAM_AD_UNIT = "INTENT_PARAM_AD_UNIT";
    private static final String INTENT_PARAM_PLATFORM = "INTENT_PARAM_PLATFORM";
    private static final String INTENT_PARAM_REWARDED = "INTENT_PARAM_REWARDED";
    private static final String INTENT_PARAM_VIDEO_FILE_TILT = "INTENT_PARAM_VIDEO_FILE_TILT";
    private static final String INTENT_PARAM_DEVICE_ORIENTATION = "INTENT_PARAM_DEVICE_ORIENTATION";
    private static final String INTENT_PARAM_DEVICE_SIDE = "INTENT_PARAM_DEVICE_SIDE";
    private static final String INTENT_PARAM_DEBUG = "INTENT_PARAM_DEBUG";
    private static final String INTENT_PARAM_FORCE_ORIENTATION = "INTENT_PARAM_FORCE_ORIENTATION";
    private static final String INTENT_PARAM_MAP_KEY = "INTENT_PARAM_MAP_KEY";

    /**
     * Extra key for the reward flag in event intents; isRewardCompleted reads it back.
     */
    private static final String INTENT_RESULT_REWARD_COMPLETE = "INTENT_RESULT_REWARD_COMPLETE";
    private static final String TAG_VIDEO_AD_FRAGMENT = "TAG_VIDEO_AD_FRAGMENT";

    private FrameLayout mRootLayout;
    private VideoAdFragment mVideoFrag;
    private VelneZaVideoWebView mView;
    /**
     * Becomes true when the first click or close event is sent; the three dispatch paths check it
     * so later ones send nothing.
     */
    private Boolean mRewardDispatch = false;
    /**
     * Set when the video ends and cleared on replay; while set, onPostResume does not resume
     * playback.
     */
    private Boolean mIsVideoEnd = false;

    /**
     * Set to false in onCreate, true in onEndVideo, and false again on replay; it is sent as the
     * reward-complete extra and allows onBackPressed to close the screen.
     */
    private Boolean mIsRewardReceived;

    private String currentDeviceOrientation;
    private String currentDeviceSide;

    private Handler mDelayedContentSetter = new Handler();
    private String TAG = "VideoAdActivity";
    /**
     * Last music-stream volume counted as a mute state; it changes only when the volume crosses
     * zero.
     */
    private int previousVolume = 0;
    private SettingsContentObserver mSettingsContentObserver;


    /**
     * Compares the music volume with previousVolume and reports mute only on a move to or from
     * zero.
     */
    public class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Handler handler){
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AgLog.d(TAG +" change detected" + " - Video Start playing = " + mVideoFrag.getVideoView().isWasStartPlaying());
            // Changes before playback has started are ignored, and previousVolume keeps its older
            // value.
            if (mVideoFrag.getVideoView().isWasStartPlaying()) {
                int currentVolume = ((AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);

                // From previousVolume 5, a change to 3 matches neither branch and 5 is kept; a
                // later change to 0 reports muted and stores 0, then a change to 2 reports
                // unmuted.
                if (currentVolume == 0 && previousVolume > 0) {
                    previousVolume = currentVolume;
                    mVideoFrag.getVideoView().notifyMuteState(true);
                } else if (currentVolume > 0 && previousVolume == 0) {
                    previousVolume = currentVolume;
                    mVideoFrag.getVideoView().notifyMuteState(false);
                }
            }
        }
    }

    /**
     * Builds a view from the intent when no pre-fetched view exists; rewarded defaults to false
     * when the extra is absent.
     */
    private VelneZaVideoWebView createView() {
        VelneZaVideoWebView webView = new VelneZaVideoWebView(this);
        webView.addVideoAdListener(this);
        Intent intent = getIntent();

        /** Constructs a ADUnit with saved parameters. */
        webView.setAdUnitId(intent.getStringExtra(INTENT_PARAM_AD_UNIT));
        webView.setRewarded(intent.getBooleanExtra(INTENT_PARAM_REWARDED, false));

        String platform = intent.getStringExtra(INTENT_PARAM_PLATFORM);
        // The platform extra is written only for a non-null device, using name(), so valueOf here
        // rebuilds the same DeviceInfo; without the extra the view keeps its default platform.
        if (null != platform) {
            webView.setPlatform(DeviceInfo.valueOf(platform));
        }
        return webView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        hideSoftKeys();
        // Orientation is forced only when the extra is exactly "1" or "true"; any other value or
        // no extra leaves the system to choose.
        String forceOrientation = getIntent().getStringExtra(INTENT_PARAM_FORCE_ORIENTATION);
        if (forceOrientation != null) {
            if ("1".equals(forceOrientation) || "true".equals(forceOrientation)) {
                forceOrientation();
            }
        }
        super.onCreate(savedInstanceState);
        String map_key = getIntent().getStringExtra(INTENT_PARAM_MAP_KEY);

        currentDeviceOrientation = getIntent().getStringExtra(INTENT_PARAM_DEVICE_ORIENTATION);
        currentDeviceSide = getIntent().getStringExtra(INTENT_PARAM_DEVICE_SIDE);

        mView = VideoAdViewManager.getInstance().getView(map_key);

        // If the fragment manager already holds the tagged fragment, that fragment and its video
        // view are reused and no new fragment is added.
        mVideoFrag = (VideoAdFragment) getSupportFragmentManager().findFragmentByTag(TAG_VIDEO_AD_FRAGMENT);
        if (mVideoFrag == null) {
            // Without a pre-fetched view, a new one is built from the intent and loaded with the
            // HTML it carries.
            if (mView == null) {
                AgLog.c("Invalid state of video ad: no pre-fetched ad");
                mView = createView();
                mView.setContent(getIntent().getStringExtra(INTENT_PARAM_AD_HTML_CONTENT));
            }

            mVideoFrag = VideoAdFragment.newInstance(mView);
            getSupportFragmentManager().beginTransaction()
                    .add(mVideoFrag, TAG_VIDEO_AD_FRAGMENT)
                    .commit();
        }

        mView.addAdViewListener(this);
        // The listener is added before startRedirectUrl so that callbacks triggered by loading
        // reach this activity.
        mView.startRedirectUrl();

        setWebViewSize();

        mRootLayout = new FrameLayout(this);
        // The video view goes into a new FrameLayout that becomes the whole content view.
        mRootLayout.addView(mVideoFrag.getVideoView());

        mIsRewardReceived = false;

        setContentView(mRootLayout);
        uiChangeListener();
        // The observer is registered here and unregistered in onDestroy.
        initSettingsContentObserver();
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // On the first resume, playback waits 1000 ms and then sends the orientation and side
        // captured at launch before starting; a pause before then cancels the wait, and the next
        // resume waits again. Later resumes continue playback unless the video has ended.
        if (!mVideoFrag.getVideoView().isWasStartPlaying()) {
            mDelayedContentSetter.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mVideoFrag.getVideoView().notifyScreenOrientation(currentDeviceOrientation);
                    mVideoFrag.getVideoView().notifyScreenOrientationSide(currentDeviceSide);
                    mVideoFrag.getVideoView().startPlayback();
                }
            }, 1000);
        } else {
            if (!mIsVideoEnd) {
                mVideoFrag.getVideoView().resumePlayback();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null removes every pending callback on this handler, which cancels the delayed
        // start posted in onPostResume.
        mDelayedContentSetter.removeCallbacksAndMessages(null);
        mVideoFrag.getVideoView().pausePlayback();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
    }

    @Override
    public void onBackPressed() {
        // The view is told of every back press, but the activity closes only once the reward has
        // been earned and no click or close event has been sent; otherwise the press is consumed
        // and the screen stays open.
        mVideoFrag.getVideoView().notifyBackPress();
        synchronized (mRewardDispatch) {
            if (!mRewardDispatch && mIsRewardReceived) {
                mRewardDispatch = true;
                VideoAd.sendEventsToListeners(
                        ACTIVITY_REQUEST_CODE,
                        RESULT_CLOSED,
                        new Intent().putExtra(INTENT_RESULT_REWARD_COMPLETE, mIsRewardReceived),
                        mView.getPlacementName(),
                        mView.getIsRewarded());
                super.onBackPressed();
            }
        }
    }

    /**
     * A LANDSCAPE tilt allows either landscape side through the sensor, and PORTRAIT locks to
     * portrait; any other tilt leaves the requested orientation unchanged.
     */
    private void forceOrientation() {
        String videoFileTiltStr = getIntent().getStringExtra(INTENT_PARAM_VIDEO_FILE_TILT);
        DeviceTilt videoFileTilt = DeviceTilt.fromJavascriptString(videoFileTiltStr);
        if (videoFileTilt == DeviceTilt.LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (videoFileTilt == DeviceTilt.PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void setWebViewSize() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        // Height adds the soft-button bar to the display size, e.g. a 1080x1920 display with a
        // 126-pixel bar gives 1080x2046.
        mVideoFrag.getVideoView().setLayoutParams(new FrameLayout.LayoutParams(size.x, (size.y + getSoftButtonsBarHeight())));
    }

    private static Intent createVideoAdIntent(@NonNull Context context, @NonNull String htmlContent,
                                              @Nullable DeviceInfo device, @Nullable String adUnitId, @Nullable DeviceTilt videoFileTilt, String deviceSide, String deviceOrientation, String forceOrientation, Boolean isRewarded, @NonNull String map_key, Boolean debug) {
        // Ad unit, platform and tilt are put only when non-null, so reading them back gives null
        // and the defaults apply in createView and forceOrientation.
        Intent intent = new Intent(context, VideoAdActivity.class);
        intent.putExtra(INTENT_PARAM_AD_HTML_CONTENT, htmlContent);
        if (adUnitId != null) {
            intent.putExtra(INTENT_PARAM_AD_UNIT, adUnitId);
        }
        if (device != null) {
            intent.putExtra(INTENT_PARAM_PLATFORM, device.name());
        }
        intent.putExtra(INTENT_PARAM_DEBUG, debug);
        intent.putExtra(INTENT_PARAM_REWARDED, isRewarded);
        if (videoFileTilt != null) {
            intent.putExtra(INTENT_PARAM_VIDEO_FILE_TILT, videoFileTilt.toJavascriptString());
        }
        intent.putExtra(INTENT_PARAM_DEVICE_ORIENTATION, deviceOrientation);
        intent.putExtra(INTENT_PARAM_DEVICE_SIDE, deviceSide);
        intent.putExtra(INTENT_PARAM_FORCE_ORIENTATION, forceOrientation);
        intent.putExtra(INTENT_PARAM_MAP_KEY, map_key);
        return intent;
    }


    /**
     * Adds a listener to the pre-fetched view stored under key; does nothing if no view is stored
     * for that key.
     */
    public static void setListener(String key, VelneZaVideoWebView.VideoListener listener) {
        VelneZaVideoWebView velneZaVideoWebView = VideoAdViewManager.getInstance().getView(key);
        if (velneZaVideoWebView != null) {
            velneZaVideoWebView.addVideoAdListener(listener);
        }
    }

    public void uiChangeListener() {
        final View decorView = getWindow().getDecorView();
        decorView
                .setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                    }
                });
    }

    /**
     * Returns true only for a non-null intent whose reward extra is true; a missing extra counts
     * as false.
     */
    static Boolean isRewardCompleted(Intent data) {
        if (data != null && data.getBooleanExtra(INTENT_RESULT_REWARD_COMPLETE, false)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Creates new video ad activity and launch in new task in current context
     * @param context context to launch activity in
     * @param htmlContent filled html page for video player
     * @param device type of device
     * @param adUnitId ad unit id
     * @param fileTilt video file tilt
     * @param forceOrientation
     * @param map_key
     * @return {@code true}
     */
    static Boolean show(
            @NonNull Context context, @NonNull String htmlContent,
            @Nullable DeviceInfo device, @Nullable String adUnitId,
            @Nullable DeviceTilt fileTilt, @Nullable String forceOrientation,
            @NonNull String map_key, Boolean debug) {

        String deviceSide = getScreenRotationSide(context);
        String deviceOrientation = VelneZa.getScreenOrientation(context);

        Intent videoIntent = createVideoAdIntent(context, htmlContent, device,
                adUnitId, fileTilt, deviceSide, deviceOrientation, forceOrientation, true, map_key, debug);
        // FLAG_ACTIVITY_NEW_TASK lets the activity start from a non-activity context; no result
        // comes back here, so outcomes arrive only through sendEventsToListeners.
        videoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(videoIntent);
        return true;
    }

    /**
     * Creates new video ad activity in current context
     * @param activity
     * @param htmlContent filled html page for video player
     * @param device type of device
     * @param adUnitId ad unit id
     * @param fileTilt video file tilt
     * @param forceOrientation
     * @param map_key
     * @return {@code true}
     */
    static Boolean show(
            @NonNull Activity activity, @NonNull String htmlContent,
            @Nullable DeviceInfo device, @Nullable String adUnitId,
            @Nullable DeviceTilt fileTilt, @Nullable String forceOrientation,
            @NonNull String map_key, Boolean debug) {

        String deviceSide = getScreenRotationSide(activity);
        String deviceOrientation = VelneZa.getScreenOrientation(activity);

        Intent intent = createVideoAdIntent(activity, htmlContent, device, adUnitId, fileTilt,
                deviceSide, deviceOrientation, forceOrientation, true, map_key, debug);

        // Launched for a result with ACTIVITY_REQUEST_CODE; the activity sets RESULT_OK whenever
        // it finishes through a click, close or failure callback.
        activity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
        return true;
    }

    @Override
    public void onAdLoaded(VelneZaWebView banner) {
    }

    @Override
    public void onAdFailed(VelneZaWebView banner, ErrorCode errorCode) {
        // A failure closes the screen without sending a click or close event and does not change
        // mRewardDispatch.
        setResult(RESULT_OK);
        finish();
        AgLog.d("VideoAd.onAdFailed: Video screen is closed");
    }

    @Override
    public void onAdClicked(VelneZaWebView webView) {
        synchronized (mRewardDispatch) {
            // The reward extra is whatever mIsRewardReceived holds at the time, so clicking before
            // the video ends reports false.
            if (!mRewardDispatch) {
                mRewardDispatch = true;
                VideoAd.sendEventsToListeners(
                        ACTIVITY_REQUEST_CODE,
                        RESULT_CLICKED,
                        new Intent().putExtra(INTENT_RESULT_REWARD_COMPLETE, mIsRewardReceived),
                        webView.getPlacementName(),
                        webView.getIsRewarded());
            }
        }
        // The screen closes even when an earlier event has already been sent.
        setResult(RESULT_OK);
        finish();
        AgLog.d("VideoAd.onAdClicked: Video screen is closed");
    }

    @Override
    public void onAdClose(VelneZaWebView webView) {
        synchronized (mRewardDispatch) {
            if (!mRewardDispatch) {
                mRewardDispatch = true;
                VideoAd.sendEventsToListeners(
                        ACTIVITY_REQUEST_CODE,
                        RESULT_CLOSED,
                        new Intent().putExtra(INTENT_RESULT_REWARD_COMPLETE, mIsRewardReceived),
                        webView.getPlacementName(),
                        webView.getIsRewarded());
            }
        }

        // The activity finishes on every close callback, whether or not this call sent the event.
        setResult(RESULT_OK);
        finish();
        AgLog.d("VideoAd.onAdClose: Video screen is closed");
    }

    // for Reward 
    @Override
    public void onEndVideo(VelneZaVideoWebView velneZaVideoWebView) {
        // Also lets a later back press close the screen and report the reward as complete.
        mIsVideoEnd = true;
        mIsRewardReceived = true;
    }

    @Override
    public void onReplayVideoPress(VelneZaVideoWebView velneZaVideoWebView) {
        // Clearing both flags means the replayed video must reach its end again before a reward is
        // reported or resuming is blocked again.
        mIsVideoEnd = false;
        synchronized (mIsRewardReceived) {
            mIsRewardReceived = false;
        }
    }

    //    мьют
    private void initSettingsContentObserver() {
        // The baseline volume is read before registering, so the first change is compared against
        // the starting level.
        previousVolume = ((AudioManager) getBaseContext().getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
        // The Handler is bound to the looper of the thread that runs onCreate, so onChange runs on
        // the main thread and may touch the view.
        mSettingsContentObserver = new SettingsContentObserver(new Handler());
        // Observes Settings.System and its descendants; onChange rereads the music volume each
        // time instead of checking which setting changed.
        getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
    }

    private static String getChromeVersion(Context context) {
        String version = "";
        try {
            WebView webView = new WebView(context);
            String userAgent = webView.getSettings().getUserAgentString();
            AgLog.i("############ WebView userAgent='" + userAgent + "'");
            int chromeIdx = userAgent.indexOf("Chrome");
            if (chromeIdx > 0) {
                chromeIdx += "Chrome".length() + 1;
                version = userAgent.substring(chromeIdx, chromeIdx + 2);
            } else {
                version = "";
            }
        } catch (Exception ex) {
            version = "";
        }
        return version;
    }

    /**
     * Returns "left" for 90-degree rotation, "right" for 270, and "" for 0, 180 or any other
     * value.
     */
    private static String getScreenRotationSide(Context context) {
        String deviceSide = "";
        Display d = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int rotation;
        try {
            // If getRotation throws, the rotation is read from getOrientation instead.
            rotation = d.getRotation();
        } catch (Exception e) {
            rotation = d.getOrientation();
        }

        switch (rotation) {
            case Surface.ROTATION_0:
                deviceSide = "";
                break;
            case Surface.ROTATION_90:
                deviceSide = "left";
                break;
            case Surface.ROTATION_180:
                deviceSide = "";
                break;
            case Surface.ROTATION_270:
                deviceSide = "right";
                break;
        }
        return deviceSide;
    }

}
