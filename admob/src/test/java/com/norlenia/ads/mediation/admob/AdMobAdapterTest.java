/*
 * Checks under Robolectric that AdMobMadAdapter and AdMobFloatingLayout fetch NORLENIA banners
 * from a local AdServerStub and deliver them through AdMob's AdView. Every callback of the AdMob
 * listener, the NORLENIA listener and the custom event listener goes to one proxy that appends the
 * method name to mEvents, so each test asserts the exact order of events. Server answers are
 * posted to the main looper, so waitFor runs that looper while polling for an event. The server
 * URL, the custom event class and its label are system properties; setUp resets the label because
 * some tests switch it to a wrong one.
 */
package com.norlenia.ads.mediation.admob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.stubs.AdServerStub;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdapterTest {
    /**
     * Shared by all tests; as the tests expect, space id "filled" gets a banner from it and
     * "empty" gets none.
     */
    private static AdServerStub sServer;
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Records each call on any of the three listener interfaces by method name and returns null,
     * which suits their void methods. When the first argument is an AdStaticView, as for the
     * custom event's onReceivedAd, it is kept in mBanner so followLink can reach its WebView.
     * Proxy passes null args for calls without parameters, so the null check guards args[0].
     */
    private final Object mRecorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            com.google.ads.AdListener.class, AdStaticView.AdListener.class, CustomEventBannerListener.class}, (proxy, method, args) -> {
        mEvents.add(method.getName());
        if (args != null && args[0] instanceof AdStaticView)
            mBanner = (AdStaticView) args[0];
        return null;
    });
    private AdStaticView mBanner;
    private Activity mActivity;
    private AdView mAdView;

    /**
     * Published as system properties once for the class, before any test builds an AdView; no test
     * changes these two.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new AdServerStub("filled");
        System.setProperty("norlenia.url", sServer.getUrl());
        System.setProperty("admob.customEvent.class", AdMobMadAdapter.class.getName());
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /**
     * The label goes back to "norlenia" before each test, since two tests set it to "other"; each
     * test also gets a fresh activity and AdView wired to the recorder.
     */
    @Before
    public void setUp() {
        System.setProperty("admob.customEvent.label", "norlenia");
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        mAdView = new AdView(mActivity, AdSize.BANNER, "unit");
        mAdView.setAdListener((com.google.ads.AdListener) mRecorder);
    }

    /**
     * Polls up to 700 times with 10 ms sleeps, about 7 s, running the main looper each time so
     * answers posted from request threads get handled; fails with the recorded events in the
     * message if the event never came.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 700 && !mEvents.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + mEvents, mEvents.contains(event));
    }

    /**
     * Returns the first direct child of the given type, or null; grandchildren are not searched.
     */
    private static <T> T child(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (type.isInstance(group.getChildAt(i)))
                return type.cast(group.getChildAt(i));
        }
        return null;
    }

    /**
     * AdStaticView adds its WebView as its first child in its constructor, so index 0 is that
     * WebView.
     */
    private static WebView webView(AdStaticView banner) {
        return (WebView) banner.getChildAt(0);
    }

    /**
     * Calls the banner's WebViewClient as if the creative followed a link, which AdStaticView
     * turns into expand, resize, close or a click-through.
     */
    private void followLink(String url) {
        shadowOf(webView(mBanner)).getWebViewClient().shouldOverrideUrlLoading(webView(mBanner), url);
    }

    /**
     * Adapter on the shared mAdView with label "norlenia", reporting NORLENIA events to the
     * recorder.
     */
    private AdMobMadAdapter adapter(String spaceId) {
        AdMobMadAdapter adapter = new AdMobMadAdapter(mAdView, mActivity, AdSize.BANNER, "norlenia", spaceId);
        adapter.setListener((AdStaticView.AdListener) mRecorder);
        return adapter;
    }

    @Test
    public void showBannersDeliversTheBannerThroughAdMobAndALaterRequestAnswersAtOnce() throws Exception {
        AdMobMadAdapter adapter = adapter("filled");
        adapter.showBanners();
        waitFor("onReceiveAd");
        assertTrue(mAdView.getChildAt(0) instanceof AdStaticView);
        // The NORLENIA response and readiness come before AdMob's onReceiveAd.
        assertEquals(Arrays.asList("onGetResponse", "onReady", "onReceiveAd"), mEvents);
        mEvents.clear();
        // Once a banner is loaded, a second showBanners reports onReceiveAd at once, with no wait
        // for the server.
        adapter.showBanners();
        assertEquals(Arrays.asList("onReceiveAd"), mEvents);
    }

    @Test
    public void anotherAdapterDeliveringLeavesThisRequestWaiting() throws Exception {
        // A bound socket that never accepts, so the waiting adapter's request gets no answer
        // within the test and only the second adapter can deliver.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AdView waitingView = new AdView(mActivity, AdSize.BANNER, "unit");
            waitingView.setAdListener((com.google.ads.AdListener) mRecorder);
            AdMobMadAdapter waiting = new AdMobMadAdapter(waitingView, mActivity, AdSize.BANNER, "norlenia", "filled", false,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/ad");
            waiting.showBanners();
            adapter("filled").showBanners();
            waitFor("onReceiveAd");
            // The extra sleep and idle give any stray answer time to show up before the exact
            // event list is checked.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("onGetResponse", "onReady", "onReceiveAd"), mEvents);
            // Dismissed inside the try block, before the socket closes.
            waiting.dismiss();
        }
    }

    @Test
    public void noFillWrongLabelAndDismissedAdapterFail() throws Exception {
        // Space id "empty" gets no fill, reported as onFailedToReceiveAd once the server answers.
        adapter("empty").showBanners();
        waitFor("onFailedToReceiveAd");
        mEvents.clear();
        AdMobMadAdapter adapter = adapter("filled");
        // With a label other than "norlenia" the request fails with no wait, as the assertion
        // without waitFor shows; the label is restored before dismiss so only the dismissal causes
        // the second failure.
        System.setProperty("admob.customEvent.label", "other");
        adapter.showBanners();
        System.setProperty("admob.customEvent.label", "norlenia");
        adapter.dismiss();
        adapter.showBanners();
        assertEquals(Arrays.asList("onFailedToReceiveAd", "onFailedToReceiveAd"), mEvents);
    }

    @Test
    public void adMobTargetingFillsOnlyTheEmptyFields() throws Exception {
        AdMobMadAdapter adapter = adapter("filled");
        // The app's request sets only age; AdMob's request below brings age 25, keyword music,
        // gender UNKNOWN and a location.
        AdRequest request = new AdRequest.Builder().getRequest();
        request.setAge(40);
        adapter.setRequest(request);
        Location location = new Location("gps");
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        // Drives the adapter as AdMob would: a no-arg custom event gets requestBannerAd with the
        // configured adapter as its custom event extra.
        new AdMobMadAdapter().requestBannerAd((CustomEventBannerListener) mRecorder, mActivity, "norlenia", null, AdSize.BANNER,
                new MediationAdRequest(25, Collections.singleton("music"), com.google.ads.AdRequest.Gender.UNKNOWN, null, location), adapter);
        waitFor("onReceivedAd");
        String html = shadowOf(webView(mBanner)).getLastLoadDataWithBaseURL().data;
        // Age stays 40 because the app set it, while gender UNKNOWN becomes other and keywords and
        // location come from AdMob's request.
        assertTrue(html, html.contains("age=40 gender=other keywords=music lat=1.5 lon=2.5 "));
    }

    @Test
    public void clicksReachTheAppAndAdMobAndDestroyCollapses() throws Exception {
        adapter("filled").showBanners();
        waitFor("onReceiveAd");
        // onReceiveAd passes the AdView, not the banner, so the recorder does not capture it on
        // this path.
        mBanner = (AdStaticView) mAdView.getChildAt(0);
        mEvents.clear();
        followLink(sServer.getUrl() + "/click");
        followLink("norlenia://expand");
        mAdView.destroy();
        // A click-through reports onClick and AdMob's onLeaveApplication, expand reports onExpand,
        // and destroying the AdView while expanded reports onExpandClose.
        assertEquals(Arrays.asList("onClick", "onLeaveApplication", "onExpand", "onExpandClose"), mEvents);
    }

    /**
     * Twenty rows in the layout, the layout set as content view, and both listeners wired to the
     * recorder.
     */
    private ListView list(AdMobFloatingLayout layout) {
        ListView list = new ListView(mActivity);
        String[] rows = new String[20];
        Arrays.fill(rows, "row");
        list.setAdapter(new ArrayAdapter<String>(mActivity, android.R.layout.simple_list_item_1, rows));
        layout.addView(list);
        mActivity.setContentView(layout);
        layout.setAdmobListener((com.google.ads.AdListener) mRecorder);
        layout.setListener((AdStaticView.AdListener) mRecorder);
        return list;
    }

    @Test
    public void floatingLayoutFromXmlShowsItsButtonOnceAdMobDeliversAndFollowsItsRow() throws Exception {
        // The layout is looked up by its name at run time.
        AdMobFloatingLayout layout = (AdMobFloatingLayout) LayoutInflater.from(mActivity).inflate(
                mActivity.getResources().getIdentifier("floating", "layout", mActivity.getPackageName()), null);
        ListView list = list(layout);
        // The ad is anchored to row 5; the 1000 ms duration is what the later idleFor of 1000 ms
        // relies on to hide the ad.
        layout.setupAd(list, 5, false);
        layout.setDuration(1000L);
        Button button = child(layout, Button.class);
        AdView adView = child(layout, AdView.class);
        // The floating button stays hidden until AdMob delivers an ad.
        assertEquals(View.GONE, button.getVisibility());
        layout.showBanners();
        waitFor("onReceiveAd");
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.VISIBLE, adView.getVisibility());
        mBanner = (AdStaticView) adView.getChildAt(0);
        String html = shadowOf(webView(mBanner)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Ad filled 468x60 (test)"));
        followLink("norlenia://expand");
        // Expanding hides the button and closing shows it again.
        assertEquals(View.GONE, button.getVisibility());
        followLink("norlenia://close");
        assertEquals(View.VISIBLE, button.getVisibility());

        // Running the looper for the 1000 ms set above hides the ad; the button brings it back
        // over row 5.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
        assertEquals(View.GONE, adView.getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, adView.getVisibility());
        // With the list at position 0, list child 5 is row 5, and the ad's translationY matches
        // its top.
        assertEquals(list.getChildAt(5).getTop(), adView.getTranslationY(), 0);
        // Scrolled to position 3, row 5 becomes child 5 - 3 = 2, and the ad follows it there.
        list.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(list.getChildAt(2).getTop(), adView.getTranslationY(), 0);
    }

    @Test
    public void floatingLayoutInCodeHidesItsButtonOnFailureAndReinitializes() throws Exception {
        // Built in code with a 320x50 dimension and space id "filled", anchored to row 15.
        AdMobFloatingLayout layout = new AdMobFloatingLayout(mActivity, AdSize.BANNER, "unit", "norlenia", new Dimension(320, 50), "filled");
        ListView list = list(layout);
        layout.setupAd(list, 15, true);
        layout.showBanners();
        waitFor("onReceiveAd");
        assertEquals(View.VISIBLE, child(layout, Button.class).getVisibility());
        // With a wrong label the next request fails at once and hides the button.
        System.setProperty("admob.customEvent.label", "other");
        layout.showBanners();
        assertEquals(View.GONE, child(layout, Button.class).getVisibility());

        System.setProperty("admob.customEvent.label", "norlenia");
        AdView old = child(layout, AdView.class);
        // Replaces the AdView with a new one for the same space and server; the button stays
        // hidden until the new AdView delivers.
        layout.reinitializeBanner(320, 50, "unit", null, "filled", false, sServer.getUrl(), null, list);
        assertNotSame(old, child(layout, AdView.class));
        assertEquals(View.GONE, child(layout, Button.class).getVisibility());
        mEvents.clear();
        layout.showBanners();
        waitFor("onReceiveAd");
        assertEquals(View.VISIBLE, child(layout, Button.class).getVisibility());
    }
}
