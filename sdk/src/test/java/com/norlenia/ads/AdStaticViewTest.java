/*
 * Robolectric tests of AdStaticView against a local AdServerStub that fills only space id
 * "filled". One server serves the whole class; each test gets a fresh 320x50 test-mode view
 * pointed at it. A dynamic proxy implementing both listener interfaces records every callback as
 * its name plus its arguments, so tests compare the exact ordered event list. Asynchronous loads
 * are awaited by pumping the main looper until an expected event appears.
 */
package com.norlenia.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.Xml;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norlenia.stubs.AdServerStub;
import com.norlenia.view.Options;
import com.norlenia.view.WrapperListener;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AdStaticViewTest {
    private static AdServerStub sServer;
    private final List<String> mEvents = new ArrayList<String>();
    private AdStaticView mView;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new AdServerStub("filled");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    @Before
    public void setUp() {
        mView = new AdStaticView(RuntimeEnvironment.getApplication(), new Dimension(320, 50), "filled", true);
        mView.getOptions().setUrl(sServer.getUrl());
        // Each call is stored as method name plus Arrays.toString of its arguments:
        // onShowableChanged(true) becomes "onShowableChanged[true]". A call with no arguments has
        // args null and stores the bare name.
        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdStaticView.AdListener.class, WrapperListener.class}, (proxy, method, args) -> {
                    mEvents.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
                    return null;
                });
        mView.setListener((AdStaticView.AdListener) recorder);
        mView.addWrapperListener((WrapperListener) recorder);
    }

    private void waitFor(String event) throws InterruptedException {
        // Up to 500 rounds, about five seconds. The sleep gives the HTTP server thread time to
        // answer, and idle runs whatever the view has posted to the main looper.
        for (int i = 0; i < 500 && !mEvents.contains(event); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The message lists the events actually seen, so a failure shows what arrived instead.
        assertTrue(event + " in " + mEvents, mEvents.contains(event));
    }

    private WebView webView() {
        // This relies on the banner's WebView being the view's first child.
        return (WebView) mView.getChildAt(0);
    }

    private void followLink(String url) {
        // Calls the view's WebViewClient directly, as a tap on a link in the ad would, without
        // loading anything.
        shadowOf(webView()).getWebViewClient().shouldOverrideUrlLoading(webView(), url);
    }

    @Test
    public void showsTheBannerThatTheServerBuildsFromTheQuery() throws Exception {
        AdRequest request = new AdRequest.Builder().getRequest();
        request.setAge(30);
        request.setGender(AdRequest.Gender.FEMALE);
        request.setKeywords(Arrays.asList("cars", "news"));
        mView.showBanners(request);
        waitFor("onReady");
        assertEquals(Arrays.asList("onGetResponse[BANNER]", "onShowableChanged[true]", "onMadAnimationStart", "onReady"), mEvents);
        String html = shadowOf(webView()).getLastLoadDataWithBaseURL().data;
        // 320x50 comes from the view's Dimension, and " (test)" from the true test flag passed to
        // its constructor.
        assertTrue(html, html.contains("Ad filled 320x50 (test)"));
        // The server echoes targeting keys in its fixed order, each followed by a space: age 30
        // and FEMALE with keywords cars, news give "age=30 gender=female keywords=cars,news ".
        assertTrue(html, html.contains("age=30 gender=female keywords=cars,news "));
    }

    @Test
    public void noAdAndServerErrorLeaveTheViewNotShowable() throws Exception {
        // "empty" is not among the server's filled ids, so it answers 204, which the view reports
        // as NO_AD.
        mView.setSpaceId("empty");
        mView.showBanners(new AdRequest.Builder().getRequest());
        waitFor("onGetResponse[NO_AD]");
        // Replacing /ad with /nothing points at a path the server has no handler for, so the
        // request fails and is reported as ERROR.
        mView.getOptions().setUrl(sServer.getUrl().replace("/ad", "/nothing"));
        mView.showBanners(new AdRequest.Builder().getRequest());
        waitFor("onGetResponse[ERROR]");
        // No ad and an error each end with the view reporting itself not showable.
        assertEquals(Arrays.asList("onGetResponse[NO_AD]", "onShowableChanged[false]",
                "onGetResponse[ERROR]", "onShowableChanged[false]"), mEvents);
    }

    @Test
    public void rotatesUntilPaused() throws Exception {
        mView.setDuration(1000);
        mView.showBanners(new AdRequest.Builder().getRequest());
        waitFor("onReady");
        mEvents.clear();
        // Advancing the looper clock by the 1000 set as duration triggers the next rotation, which
        // must reach onReady again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        waitFor("onReady");
        mView.pause();
        mEvents.clear();
        // Five seconds of looper time would cover several rotations; after pause none may produce
        // an event. The sleep and final idle catch any late server answer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ArrayList<String>(), mEvents);
    }

    @Test
    public void expandThenCollapse() {
        followLink("norlenia://expand");
        // The expand link makes the view fill its parent's height.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, mView.getLayoutParams().height);
        mView.collapse();
        // Collapse restores the banner's 50 height.
        assertEquals(50, mView.getLayoutParams().height);
        // The resize link's query sets the size; its height of 250 becomes the layout height.
        followLink("norlenia://resize?width=300&height=250");
        assertEquals(250, mView.getLayoutParams().height);
        followLink("norlenia://close");
        // Close after a resize reports onResizeClose, not onExpandClose.
        assertEquals(Arrays.asList("onExpand", "onExpandClose", "onResize", "onResizeClose"), mEvents);
    }

    @Test
    public void clickThroughOpensTheBrowserAndResumeReportsTheReturn() {
        followLink(sServer.getUrl() + "/click?p=filled");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(sServer.getUrl() + "/click?p=filled", intent.getDataString());
        mView.resume();
        // A second resume adds no event: the return is reported once per click-through.
        mView.resume();
        assertEquals(Arrays.asList("onClick", "onAdOpened", "onAdClosed"), mEvents);
    }

    @Test
    public void optionsReadTheirXmlAttributes() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        // Namespace processing must be on so the n: prefix resolves to the URI that Options looks
        // attributes up under.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader("<a xmlns:n=\"http://schemas.android.com/apk/lib/com.norlenia.ads\""
                + " n:p=\"space\" n:testmode=\"true\" n:url=\"" + sServer.getUrl() + "\"/>"));
        // Moves the parser to the start tag, whose attributes the AttributeSet then exposes.
        parser.next();
        Options options = new Options(Xml.asAttributeSet(parser));
        assertEquals("space", options.getP());
        assertTrue(options.isTestmode());
        assertEquals(sServer.getUrl(), options.getUrl());
    }
}
