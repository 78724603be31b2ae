/*
 * Robolectric tests for InterstitialActivity and the offer parsing it relies on. A local JDK
 * HttpServer answers with a chain of 302 redirects that ends at a market URL and counts every
 * request in mHits. This shows that the screen resolves an offer's redirect URL in the background
 * before any click, and that OfferRedirectData stops following a loop after MAX_REDIRECTS
 * requests. The screen is driven through its launch helpers, its lifecycle, the page's bridge
 * calls and, with debug on, its button panel.
 */
package com.velneza.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.velneza.sdk.common.DeviceInfo;
import com.velneza.sdk.utils.GlobalSettings;
import com.velneza.sdk.utils.OfferData;
import com.velneza.sdk.utils.OfferRedirectData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class InterstitialActivityTest {

    /**
     * The final Location of the redirect chain; the tests expect a click on a resolved offer to
     * open this URL instead of the offer's own URL.
     */
    private static final String MARKET = "market://details?id=app";

    private HttpServer mRedirects;
    private String mRedirectsUrl;
    /**
     * Counts requests on every path. The server thread increments it while the test thread reads
     * it, which is why it is atomic.
     */
    private AtomicInteger mHits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        // A click tracker: /a redirects to /b, /b to the market, /loop to itself.
        mRedirects = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mRedirects.createContext("/", exchange -> {
            mHits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // Every path other than /b and /loop also goes to /b, so resolving /a takes exactly
            // two requests, /a and then /b, before reaching MARKET.
            exchange.getResponseHeaders().set("Location", path.equals("/loop") ? "/loop" : path.equals("/b") ? MARKET : "/b");
            // A length of -1 tells HttpServer that the response has no body.
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        mRedirects.start();
        mRedirectsUrl = "http://127.0.0.1:" + mRedirects.getAddress().getPort();
        // Debug is switched off before each test because debugPanelRotatesAndReplaysThePage turns
        // it on. With debug off, the screen lays out only the ad view.
        GlobalSettings.getInstance().setDebug(false);
    }

    @After
    public void tearDown() {
        mRedirects.stop(0);
    }

    @Test
    public void showLoadsTheAdAndEndsWithTheClickOrClose() throws Exception {
        String html = "<a data-offer-id=\"o1\" data-offer-url=\"https://offers.test/1\" data-redirect-url=\"" + mRedirectsUrl + "/a\">";
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Showing from an Activity starts the screen for a result with ACTIVITY_REQUEST_CODE and
        // passes the platform as its enum name and the ad unit as extras.
        InterstitialActivity.show(host, html, DeviceInfo.PHONE, "unit-1", false, false);
        IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(InterstitialActivity.ACTIVITY_REQUEST_CODE, started.requestCode);
        assertEquals("PHONE", started.intent.getStringExtra(InterstitialActivity.INTENT_PARAM_PLATFORM));
        assertEquals("unit-1", started.intent.getStringExtra(InterstitialActivity.INTENT_PARAM_AD_UNIT));

        FragmentActivity fragmentHost = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        fragmentHost.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        // Launching from a support Fragment goes through its host activity; a null platform and a
        // null unit are accepted.
        InterstitialActivity.show(fragment, html, null, null, false, false);
        IntentForResult fromFragment = shadowOf(fragmentHost).getNextStartedActivityForResult();
        // The support FragmentActivity packs the fragment's index into the upper 16 bits of the
        // request code, so only the lower 16 bits are compared.
        assertEquals(InterstitialActivity.ACTIVITY_REQUEST_CODE, fromFragment.requestCode & 0xffff);
        assertEquals(html, fromFragment.intent.getStringExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT));

        // The screen is built from the Activity-launched intent, so it gets the HTML with offer
        // o1's redirect URL.
        ActivityController<InterstitialActivity> controller = Robolectric.buildActivity(InterstitialActivity.class, started.intent).setup();
        InterstitialActivity screen = controller.get();
        InterstitialView view = (InterstitialView) TestSupport.layoutOf(screen).getChildAt(0);
        assertEquals(html, TestSupport.html(view));
        Point size = new Point();
        screen.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The ad view is sized to the display's real size, which includes system decorations, in
        // both dimensions.
        assertEquals(size.x, view.getLayoutParams().width);
        assertEquals(size.y, view.getLayoutParams().height);
        // Two requests mean the screen followed /a and then /b in the background as soon as it
        // loaded, before any click.
        TestSupport.await(() -> mHits.get() == 2);
        // The resolved URL is handed to the main thread after the last hop.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Polls for up to 200 × 10 ms until a message waits on the main looper, because the
            // second request can be counted before the resolved URL is posted.
            Thread.sleep(10);
        }
        TestSupport.page(() -> TestSupport.bridge(view).open("o1"));
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(MARKET, opened.getDataString());
        assertTrue(screen.isFinishing());
        assertEquals(InterstitialActivity.RESULT_CLICKED, shadowOf(screen).getResultCode());
        // Destroying the finished screen must also destroy its WebView.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(view.getWebView()).wasDestroyCalled());

        // The user leaves the screen and comes back to it before closing the ad.
        InterstitialActivity closed = Robolectric.buildActivity(InterstitialActivity.class, started.intent).setup().pause().stop().restart().start().resume().get();
        // A screen that went through pause, stop and restart must keep its WebView alive, and a
        // close from the page still finishes it with RESULT_CLOSED.
        VelneZaWebView left = (VelneZaWebView) TestSupport.layoutOf(closed).getChildAt(0);
        assertFalse(shadowOf(left.getWebView()).wasDestroyCalled());
        TestSupport.page(() -> TestSupport.bridge(left).close());
        assertTrue(closed.isFinishing());
        assertEquals(InterstitialActivity.RESULT_CLOSED, shadowOf(closed).getResultCode());
    }

    @Test
    public void debugPanelRotatesAndReplaysThePage() {
        // The intent carries only HTML, with no platform, unit or redirect. Without debug the
        // layout holds just the ad view.
        Intent intent = new Intent().putExtra(InterstitialActivity.INTENT_PARAM_AD_HTML_CONTENT, "<p>ad</p>");
        assertEquals(1, TestSupport.layoutOf(Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get()).getChildCount());

        GlobalSettings.getInstance().setDebug(true);
        // With debug on, the layout gets a second child: a panel whose first two children are the
        // Rotate and Replay buttons, each with a background.
        ViewGroup layout = TestSupport.layoutOf(Robolectric.buildActivity(InterstitialActivity.class, intent).setup().get());
        InterstitialView view = (InterstitialView) layout.getChildAt(0);
        Button rotate = (Button) ((ViewGroup) layout.getChildAt(1)).getChildAt(0);
        Button replay = (Button) ((ViewGroup) layout.getChildAt(1)).getChildAt(1);
        assertEquals("Rotate", rotate.getText().toString());
        assertEquals("Replay", replay.getText().toString());
        assertTrue(rotate.getBackground() != null && replay.getBackground() != null);

        // Rotate asks the page, through JavaScript, to toggle its orientation.
        rotate.performClick();
        assertEquals("toggleOrientation();", TestSupport.lastJavascript(view));
        // After a simulated page load the view is ready. Replay sets it back to not ready and
        // reloads the original HTML.
        shadowOf(view.getWebView()).getWebViewClient().onPageFinished(view.getWebView(), null);
        assertTrue(view.isReady());
        replay.performClick();
        assertFalse(view.isReady());
        assertEquals("<p>ad</p>", TestSupport.html(view));
    }

    @Test
    public void offersComeFromTagsWithBothAttributesAndRedirectsResolveWithinTheBound() throws Exception {
        // Only a tag that carries both data-offer-id and data-offer-url gives an offer, whatever
        // the quote style or attribute order. So o1, whose URL is in single quotes, is found,
        // while o2, which has no URL, and the tag with no id are skipped.
        Map<String, OfferData> offers = OfferData.extractOfferData(
                "<a class=\"x\" data-offer-url='https://offers.test/1' data-offer-id=\"o1\"><b data-offer-id=\"o2\"><i data-offer-url=\"https://offers.test/3\">");
        assertEquals(Collections.singleton("o1"), offers.keySet());
        assertEquals("https://offers.test/1", offers.get("o1").getOfferUrl());

        // Redirect data also needs both an id and a redirect URL, which gives o1 and o2 but not
        // o3.
        Map<String, OfferRedirectData> redirects = OfferRedirectData.extractOfferRedirectData(
                "<a data-redirect-url=\"" + mRedirectsUrl + "/a\" data-offer-id=\"o1\"><a data-offer-id=\"o2\" data-redirect-url=\"" + mRedirectsUrl + "/loop\"><a data-offer-id=\"o3\">");
        assertEquals(2, redirects.size());
        assertEquals(MARKET, redirects.get("o1").resolve());
        // The counter is reset so the loop is counted on its own. /loop keeps redirecting to
        // itself, and resolve() stops after exactly MAX_REDIRECTS requests and returns the loop
        // URL.
        mHits.set(0);
        assertEquals(mRedirectsUrl + "/loop", redirects.get("o2").resolve());
        assertEquals(OfferRedirectData.MAX_REDIRECTS, mHits.get());
    }
}
