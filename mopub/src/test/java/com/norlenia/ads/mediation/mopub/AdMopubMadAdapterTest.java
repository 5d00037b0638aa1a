/*
 * Checks AdMopubMadAdapter the way MoPub uses it: a configured adapter yields local extras, and a
 * fresh no-arg adapter's loadBanner turns them into a banner from a local AdServerStub. One proxy
 * records every MoPub and NORLENIA callback, appending an enum argument's name, so a failure reads
 * as "onBannerFailedNO_FILL". Server answers are posted to the main looper, which waitFor runs
 * while polling. The server URL goes to each adapter's constructor directly.
 */
package com.norlenia.ads.mediation.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;

import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.stubs.AdServerStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdMopubMadAdapterTest {
    private static AdServerStub sServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final List<String> mEvents = new ArrayList<String>();
    private AdStaticView mBanner;
    /**
     * An enum first argument gets its name appended, so onGetResponse(NO_AD) is recorded as
     * "onGetResponseNO_AD"; an AdStaticView argument, as in onBannerLoaded, is kept for
     * followLink.
     */
    private final Object mRecorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{
            CustomEventBannerListener.class, AdStaticView.AdListener.class}, (proxy, method, args) -> {
        mEvents.add(method.getName() + (args != null && args[0] instanceof Enum ? ((Enum<?>) args[0]).name() : ""));
        if (args != null && args[0] instanceof AdStaticView)
            mBanner = (AdStaticView) args[0];
        return null;
    });

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new AdServerStub("filled");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    private AdMopubMadAdapter adapter(String spaceId) {
        // Test mode off unless a test turns it on; its NORLENIA events go to the recorder.
        AdMopubMadAdapter adapter = new AdMopubMadAdapter(mContext, new Dimension(320, 50), spaceId, false, sServer.getUrl());
        adapter.setListener((AdStaticView.AdListener) mRecorder);
        return adapter;
    }

    /**
     * Loads as MoPub would, with the given local extras and no server extras.
     */
    private void loadBanner(Map<String, Object> localExtra) {
        new AdMopubMadAdapter().loadBanner(mContext, (CustomEventBannerListener) mRecorder, localExtra, Collections.<String, String>emptyMap());
    }

    /**
     * Up to 700 rounds of running the looper and sleeping 10 ms, about 7 s.
     */
    private void waitFor(String event) throws InterruptedException {
        for (int i = 0; i < 700 && !mEvents.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(event + " in " + mEvents, mEvents.contains(event));
    }

    private void followLink(String url) {
        // AdStaticView's WebView is its first child.
        WebView webView = (WebView) mBanner.getChildAt(0);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void loadsTheBannerAndRelaysItsEventsToMoPubAndTheApp() throws Exception {
        AdMopubMadAdapter adapter = adapter("filled");
        adapter.setTestmode(true);
        loadBanner(adapter.getLocalExtra());
        waitFor("onBannerLoaded");
        String html = shadowOf((WebView) mBanner.getChildAt(0)).getLastLoadDataWithBaseURL().data;
        // Test mode shows in the served page together with the space id and the 320x50 size.
        assertTrue(html, html.contains("Ad filled 320x50 (test)"));
        mEvents.clear();
        // A second load after the first banner answers without waiting for the server, so every
        // event below arrives in order without waitFor.
        loadBanner(adapter.getLocalExtra());
        followLink("norlenia://resize?width=300&height=250");
        followLink("norlenia://close");
        followLink("norlenia://expand");
        followLink("norlenia://close");
        followLink(sServer.getUrl() + "/click");
        adapter.resume();
        // Each NORLENIA event is paired with its MoPub one: resize and expand with
        // onBannerExpanded, both closes with onBannerCollapsed, the click with onBannerClicked and
        // onAdOpened, and resume after the click with onAdClosed.
        assertEquals(Arrays.asList("onBannerLoaded", "onResize", "onBannerExpanded", "onResizeClose", "onBannerCollapsed",
                "onExpand", "onBannerExpanded", "onExpandClose", "onBannerCollapsed", "onClick", "onBannerClicked",
                "onAdOpened", "onAdClosed"), mEvents);
    }

    @Test
    public void failsWithNoFillWithoutTheExtraAndWhenDismissed() throws Exception {
        loadBanner(adapter("empty").getLocalExtra());
        waitFor("onBannerFailedNO_FILL");
        // Without the adapter's extras the load fails with ADAPTER_CONFIGURATION_ERROR, and a
        // dismissed adapter fails with UNSPECIFIED, both at once.
        loadBanner(Collections.<String, Object>emptyMap());
        AdMopubMadAdapter adapter = adapter("filled");
        adapter.dismiss();
        loadBanner(adapter.getLocalExtra());
        assertEquals(Arrays.asList("onGetResponseNO_AD", "onBannerFailedNO_FILL", "onBannerFailedADAPTER_CONFIGURATION_ERROR",
                "onBannerFailedUNSPECIFIED"), mEvents);
    }

    @Test
    public void anotherBannerLoadingAtOnceLeavesThisLoadWaiting() throws Exception {
        // Never accepting, so the waiting adapter gets no answer during the test and only the
        // second load can finish.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AdMopubMadAdapter waiting = new AdMopubMadAdapter(mContext, new Dimension(320, 50), "filled", false,
                    "http://127.0.0.1:" + silent.getLocalPort() + "/ad");
            loadBanner(waiting.getLocalExtra());
            loadBanner(adapter("filled").getLocalExtra());
            waitFor("onBannerLoaded");
            // Gives any stray answer time to arrive before the exact list is checked.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("onGetResponseBANNER", "onReady", "onBannerLoaded"), mEvents);
            waiting.dismiss();
        }
    }
}
