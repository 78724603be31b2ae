/*
 * Everything here runs on the main thread except the fetches that the library starts. onCreate
 * sets the server address first because each cache request reads it. It then registers this
 * activity as the VideoAdListener of the non-rewarded VIDEO_ICON and ICON ads of placement "home".
 * showIcon retries through a Handler until the icon view reports success, and only then starts the
 * interstitial with a one-offer inline page. Results reach onActivityResult, which only prints
 * them.
 */
package com.velneza.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.velneza.sdk.common.AdType;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.view.IconView;
import com.velneza.sdk.view.InterstitialActivity;
import com.velneza.sdk.view.VideoAd;

/**
 * The example's host app screen: points the library at the ad server, registers and caches the
 * two icon ads, shows an IconView once an icon is cached, then opens an interstitial.
 */
public class HostActivity extends Activity implements VideoAd.VideoAdListener {

    static final String EXTRA_SERVER_URL = "EXTRA_SERVER_URL";

    IconView mIconView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalSettings.getInstance().setServerUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));
        for (AdType type : new AdType[]{AdType.VIDEO_ICON, AdType.ICON}) {
            VideoAd.getVideoAdInstance(this, this, type, "home", false);
            VideoAd.cache(type, false, "home");
        }
        mIconView = new IconView(this, "home");
        setContentView(mIconView);
        showIcon();
    }

    private void showIcon() {
        // A false result means nothing could be shown yet; the posted retry calls showIcon again
        // after 500 ms, so polling goes on until an icon appears.
        if (!mIconView.show()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showIcon();
                }
            }, 500);
            return;
        }
        System.out.println("Host: shows the " + mIconView.getCurrentVisible().getmAdType() + " icon");
        InterstitialActivity.show(this, "<a data-offer-id=\"o1\" data-offer-url=\"https://offers.test/interstitial\">Play</a>",
                DeviceInfo.PHONE, "unit-1", false, false);
    }

    /**
     * The results of the interstitial and of the full-screen video.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result code other than clicked or closed is printed as its number.
        System.out.println("Host: result " + (resultCode == InterstitialActivity.RESULT_CLICKED ? "clicked"
                : resultCode == InterstitialActivity.RESULT_CLOSED ? "closed" : String.valueOf(resultCode)));
    }
}
