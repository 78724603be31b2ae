/*
 * Full-screen activity that displays an HTML interstitial ad and reports the outcome to its
 * caller. The static show methods pack the HTML, ad unit, platform and rewarded flag into an
 * Intent and start the activity for a result with ACTIVITY_REQUEST_CODE. onCreate builds an
 * InterstitialView from those extras and sizes it to the display plus the soft-button bar. It also
 * adds debug controls when global debug is on. A click or close from the ad sets RESULT_CLICKED or
 * RESULT_CLOSED and finishes the activity.
 */
package com.velneza.sdk.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velneza.sdk.R;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

public class InterstitialActivity extends BaseAdActivity implements VelneZaAdViewListener{

    /**
     * 4096 and 4097 differ from the platform's RESULT_OK (-1) and RESULT_CANCELED (0), so the
     * caller can tell a click or a close apart from those codes.
     */
    public static final int RESULT_CLICKED = 4096;
    public static final int RESULT_CLOSED = 4097;


    /**
     * Both show methods pass this code, and the caller matches it in onActivityResult; it fits in
     * 16 bits, as support-library fragments require of request codes.
     */
    public static final int ACTIVITY_REQUEST_CODE = 8976;

    /**
     * Extra keys, each equal to its own constant name.
     */
    public static final String INTENT_PARAM_PLATFORM = "INTENT_PARAM_PLATFORM";
    public static final String INTENT_PARAM_AD_HTML_CONTENT = "INTENT_PARAM_AD_HTML_CONTENT";
    public static final String INTENT_PARAM_DEBUG = "INTENT_PARAM_DEBUG";
    public static final String INTENT_PARAM_AD_UNIT = "INTENT_PARAM_AD_UNIT";
    public static final String INTENT_PARAM_REWARDED = "INTENT_PARAM_REWARDED";

    private InterstitialView mInterstitialView;
    private TextView mLabelLoadingTime;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The view is destroyed with the screen, so a screen left and returned to keeps its ad.
        mInterstitialView.destroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if ( mInterstitialView == null  ) {
            mInterstitialView = createView();
        }
        // Sizing sets layout params on the view, so it must follow createView; the debug panel is
        // added after the ad and so sits over it in the same frame.
        setWebViewSize();

        FrameLayout layout = new FrameLayout(this);
        layout.addView(mInterstitialView);

        if(GlobalSettings.getInstance().isDebug()) {
            layout.addView(createDebugPanel());
        }
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Called on every resume, not only at creation.
        hideSoftKeys();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // When a configuration change is delivered here instead of recreating the activity, the
        // view is resized for the new display size.
        setWebViewSize();
    }

    private  InterstitialView createView(){
        InterstitialView view = new InterstitialView(this);
        view.addAdViewListener(this);
        Intent intent = getIntent();
        view.setAdUnitId(intent.getStringExtra(INTENT_PARAM_AD_UNIT));
        // The same HTML extra feeds the content and both offer maps.
        view.setContent(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT));
        view.setmOfferRedirectDataMap(OfferRedirectData.extractOfferRedirectData(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT)));
        view.setmOfferDataMap(OfferData.extractOfferData(intent.getStringExtra(INTENT_PARAM_AD_HTML_CONTENT)));
        view.startRedirectUrl();
        // A missing extra means the ad is not rewarded.
        view.setRewarded(intent.getBooleanExtra(INTENT_PARAM_REWARDED, false));
        String platform = intent.getStringExtra(INTENT_PARAM_PLATFORM);
        if(platform != null) {
            // valueOf needs an exact enum constant name, which createInterstitialIntent supplies;
            // any other name throws IllegalArgumentException.
            view.setPlatform(DeviceInfo.valueOf(platform));
        }
        return view;
    }

    private ViewGroup createDebugPanel(){
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        panel.setGravity(Gravity.BOTTOM | Gravity.END);

        Button buttonRotate = new Button(this);
        Button buttonRefresh = new Button(this);
        buttonRotate.setText("Rotate");
        buttonRefresh.setText("Replay");
        buttonRotate.setTextColor(Color.WHITE);
        buttonRefresh.setTextColor(Color.WHITE);

        // setBackground exists only from API 16 (JELLY_BEAN), so older versions use
        // setBackgroundDrawable.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            buttonRotate.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            buttonRefresh.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        } else {
            buttonRotate.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_device_screen_rotation));
            buttonRefresh.setBackground(ContextCompat.getDrawable(this, R.drawable.ic_action_av_replay));
        }

        buttonRotate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotate asks the ad's script, through the MRAID bridge, to switch orientation;
                // Replay refreshes the ad view.
                mInterstitialView.mMraidBridge.injectJavascript("toggleOrientation();");
            }
        });

        buttonRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mInterstitialView.refresh();
            }
        });

        // Created only in debug mode, so the field stays null otherwise.
        mLabelLoadingTime = new TextView(this);

        panel.addView(buttonRotate);
        panel.addView(buttonRefresh);
        panel.addView(mLabelLoadingTime);

        return panel;
    }

    private void setWebViewSize(){
        Point size = new Point();
        this.getWindowManager().getDefaultDisplay().getSize(size);
        // getSize gives the area apps may draw in, so the soft-button bar sizes are added to cover
        // the whole screen. Example: a 1080x1794 area with a 126-pixel bar height and zero bar
        // width gives a 1080x1920 view.
        mInterstitialView.setLayoutParams(new FrameLayout.LayoutParams(size.x + this.getSoftButtonsBarWidth(), size.y + this.getSoftButtonsBarHeight()));
    }

    private static Intent createInterstitialIntent(@NonNull Context context, @NonNull String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, Boolean isRewarded, Boolean debug) {
        Intent ia = new Intent(context, InterstitialActivity.class);
        ia.putExtra(INTENT_PARAM_AD_HTML_CONTENT, htmlContent);
        // The ad unit is left out when null, and createView then reads null.
        if(adUnitId != null){
            ia.putExtra(INTENT_PARAM_AD_UNIT, adUnitId);
        }
        if(device != null) {
            // Stored by name, since createView reads it back as a string
            ia.putExtra(INTENT_PARAM_PLATFORM, device.name());
        }
        ia.putExtra(INTENT_PARAM_DEBUG, debug);
        ia.putExtra(INTENT_PARAM_REWARDED, isRewarded);
        return ia;
    }

    /**
     * Returns true once the activity is started; the outcome arrives later in the caller's
     * onActivityResult.
     */
    public static Boolean show(@NonNull Activity context, @NonNull String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, Boolean isRewarded, Boolean debug) {
        Intent ia = createInterstitialIntent(context, htmlContent, device, adUnitId, isRewarded, debug);
        context.startActivityForResult(ia,  ACTIVITY_REQUEST_CODE);
        return true;
    }

    public static Boolean show(@NonNull Fragment fragment, @NonNull final String htmlContent, @Nullable DeviceInfo device, @Nullable String adUnitId, Boolean isRewarded, Boolean debug) {
        // The fragment must be attached, because its activity is the Intent's context; the result
        // goes to the fragment's onActivityResult.
        Intent ia = createInterstitialIntent(fragment.getActivity(), htmlContent, device, adUnitId, isRewarded, debug);
        fragment.startActivityForResult(ia, ACTIVITY_REQUEST_CODE);
        return true;
    }

    @Override
    public void onAdLoaded(VelneZaWebView ad) {

    }

    @Override
    public void onAdFailed(VelneZaWebView banner, ErrorCode error) {

    }

    @Override
    public void onAdClicked(VelneZaWebView ad) {
        // The result is set before finishing so that the caller receives it.
        setResult(RESULT_CLICKED);
        finish();
    }

    @Override
    public void onAdClose(VelneZaWebView ad) {
        setResult(RESULT_CLOSED);
        finish();
    }


}
