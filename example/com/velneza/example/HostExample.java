/*
 * Starts the host with the AdServerStub server's URL and advances the main looper until the host
 * has started an activity for a result. It then prints what the icon's WebView was given. Next it
 * builds the started InterstitialActivity from that intent, calls the page's open bridge method
 * directly for offer o1, and prints the URI of the activity this started. Finally it hands the
 * interstitial's result code back to the host and stops the server.
 */
package com.velneza.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velneza.sdk.view.InterstitialActivity;
import com.velneza.sdk.view.MraidBridge;
import com.velneza.sdk.view.VelneZaWebView;
import com.velneza.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.time.Duration;

/**
 * Runs the example host under Robolectric against the stand-in ad server, and plays the part of
 * the system and of the ad page's user:
 * mvn -B test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        AdServerStub server = AdServerStub.start(0);
        HostActivity host = Robolectric.buildActivity(HostActivity.class,
                new Intent().putExtra(HostActivity.EXTRA_SERVER_URL, server.getUrl())).setup().get();
        IntentForResult interstitial = null;
        // Runs up to 100 rounds. Each round sleeps 20 ms of real time for the caching threads,
        // then advances 500 ms of looper time, which also fires the host's 500 ms retries. The
        // loop ends as soon as the interstitial has been started.
        for (int i = 0; i < 100 && interstitial == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            interstitial = shadowOf(host).getNextStartedActivityForResult();
        }
        WebView icon = host.mIconView.getCurrentVisible().getWebView();
        System.out.println("Host: the icon's page is " + shadowOf(icon).getLastLoadDataWithBaseURL().data.replaceAll("\\s+", " "));
        System.out.println("Host: the icon's page was sent " + shadowOf(icon).getLastEvaluatedJavascript());

        InterstitialActivity screen = Robolectric.buildActivity(InterstitialActivity.class, interstitial.intent).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        WebView page = ((VelneZaWebView) layout.getChildAt(0)).getWebView();
        ((MraidBridge) shadowOf(page).getJavascriptInterface(MraidBridge.NAME)).open("o1");
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Host: the interstitial opened " + shadowOf(screen).getNextStartedActivity().getDataString());
        shadowOf(host).receiveResult(interstitial.intent, shadowOf(screen).getResultCode(), null);
        server.stop();
    }
}
