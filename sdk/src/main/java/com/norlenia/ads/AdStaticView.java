/*
 * Runs a banner rotation: showBanners stores the targeting and calls load, which builds the
 * request URL on the calling thread, fetches on a new thread and posts the outcome to the main
 * thread. onResponse tells the listener and the wrapper listeners, shows any HTML and schedules
 * the next load after mDuration unless paused or dismissed. Links in the page go through onLink,
 * which changes mState and the view size or opens the browser. mDismissed is checked both before a
 * request and when its answer arrives, so nothing is reported after dismiss.
 */
package com.norlenia.ads;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.norlenia.view.Options;
import com.norlenia.view.WrapperListener;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A NORLENIA banner: asks the ad server for a banner every getDuration() ms and shows it in a
 * WebView. The creative's norlenia:// links expand, resize and close it; any other link is a
 * click-through that opens in the browser.
 */
public class AdStaticView extends FrameLayout {
    private static final String TAG = "NORLENIA:AdStaticView";
    /**
     * 30 s between requests unless setDuration changes it.
     */
    private static final long DEFAULT_DURATION = 30000L;
    /**
     * mState holds one of these three; collapse uses it to choose between onExpandClose and
     * onResizeClose.
     */
    private static final int STATE_DEFAULT = 0;
    private static final int STATE_RESIZED = 1;
    private static final int STATE_EXPANDED = 2;

    public interface AdListener {
        void onReady();

        void onResize();

        void onExpand();

        void onResizeClose();

        void onExpandClose();

        void onClick();

        void onGetResponse(AdResponseStatus status);

        /**
         * A click-through opened the browser.
         */
        default void onAdOpened() {
        }

        /**
         * The app came back from a click-through.
         */
        default void onAdClosed() {
        }
    }

    /**
     * Bound to the main looper, so answers and rotations run there whatever thread called
     * showBanners.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so the loops in onResponse iterate over a snapshot even if a listener is
     * added meanwhile.
     */
    private final List<WrapperListener> mWrapperListeners = new CopyOnWriteArrayList<WrapperListener>();
    private final Options mOptions;
    private final WebView mWebView;
    /**
     * One instance, so removeCallbacks always finds and cancels the pending rotation.
     */
    private final Runnable mRotation = this::load;
    /**
     * Volatile because buildUrl may run on whatever thread calls showBanners.
     */
    private volatile String mSpaceId;
    private volatile boolean mTestmode;
    private long mDuration = DEFAULT_DURATION;
    private AdListener mListener;
    /**
     * Stays true once any banner is shown, so a later empty or failed answer still reports the
     * view as showable.
     */
    private boolean mShowing;
    /**
     * Set by showBanners; resume only reloads after it.
     */
    private boolean mStarted;
    private boolean mPaused;
    private volatile boolean mDismissed;
    /**
     * Set by a click-through; the next resume clears it and reports onAdClosed.
     */
    private boolean mOpened;
    private int mState = STATE_DEFAULT;

    public AdStaticView(Context context, Dimension dimension, String spaceId, boolean testmode) {
        super(context);
        mOptions = new Options(dimension);
        mSpaceId = spaceId;
        mTestmode = testmode;
        mWebView = new WebView(context);
        // Every link goes to onLink and returns true, so the WebView itself never navigates.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                onLink(Uri.parse(url));
                return true;
            }
        });
        // The WebView is child 0; the tests fetch it by that index.
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Gives the view layout params that setSize can change before it has a parent.
        setLayoutParams(new LayoutParams(0, 0));
        setSize(dimension.getWidth(), dimension.getHeight());
    }

    public Options getOptions() {
        return mOptions;
    }

    public String getSpaceId() {
        return mSpaceId;
    }

    public void setSpaceId(String spaceId) {
        mSpaceId = spaceId;
    }

    public boolean isTestmode() {
        return mTestmode;
    }

    public void setTestmode(boolean testmode) {
        mTestmode = testmode;
    }

    /**
     * @return the rotation interval in ms
     */
    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public void setListener(AdListener listener) {
        mListener = listener;
    }

    public void addWrapperListener(WrapperListener listener) {
        mWrapperListeners.add(listener);
    }

    /**
     * Starts the rotation with this request. May be called off the main thread; the answers are
     * handled on it.
     */
    public void showBanners(AdRequest request) {
        // A pending rotation is cancelled first, so this request does not add a second load cycle.
        mOptions.setAdRequest(request);
        mStarted = true;
        mHandler.removeCallbacks(mRotation);
        load();
    }

    public void pause() {
        mPaused = true;
        // Only the pending rotation is cancelled; a request already in flight still answers, but
        // onResponse does not schedule another.
        mHandler.removeCallbacks(mRotation);
    }

    public void resume() {
        // onAdClosed comes first; then a started rotation that was paused loads at once and so
        // resumes its schedule.
        if (mOpened) {
            mOpened = false;
            if (mListener != null)
                mListener.onAdClosed();
        }
        if (mPaused) {
            mPaused = false;
            if (mStarted)
                load();
        }
    }

    /**
     * Brings an expanded or resized banner back to its size.
     */
    public void collapse() {
        // Read before the reset so the listener hears the matching close, e.g. STATE_RESIZED gives
        // onResizeClose; in the default state nothing is reported.
        int state = mState;
        if (state == STATE_DEFAULT)
            return;
        mState = STATE_DEFAULT;
        // Back to the banner dimension held in the options.
        setSize(mOptions.getBannerDimension().getWidth(), mOptions.getBannerDimension().getHeight());
        if (mListener != null) {
            if (state == STATE_EXPANDED)
                mListener.onExpandClose();
            else
                mListener.onResizeClose();
        }
    }

    /**
     * Stops the rotation, takes the view out of its parent and ends its events.
     */
    public void dismiss() {
        // Set first, so an answer still in flight is dropped in onResponse instead of reaching the
        // cleared listeners; the destroyed WebView cannot be used again.
        mDismissed = true;
        mHandler.removeCallbacks(mRotation);
        if (getParent() != null)
            ((ViewGroup) getParent()).removeView(this);
        mListener = null;
        mWrapperListeners.clear();
        mWebView.destroy();
    }

    private void load() {
        if (mDismissed)
            return;
        // Built before the thread starts, from the current space id, test mode and targeting.
        final String url = buildUrl();
        new Thread(() -> {
            AdResponseStatus status = AdResponseStatus.ERROR;
            String html = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                int code = connection.getResponseCode();
                // 204 means no ad and 200 a banner; any other code, e.g. 500, or an IOException,
                // including a 10 s connect or read timeout, leaves ERROR with no HTML.
                if (code == HttpURLConnection.HTTP_NO_CONTENT) {
                    status = AdResponseStatus.NO_AD;
                } else if (code == HttpURLConnection.HTTP_OK) {
                    // The \A delimiter makes next() return the whole body; an empty body gives an
                    // empty page.
                    Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                    html = scanner.hasNext() ? scanner.next() : "";
                    status = AdResponseStatus.BANNER;
                }
                connection.disconnect();
            } catch (IOException e) {
                Log.w(TAG, "No answer from " + url, e);
            }
            final AdResponseStatus result = status;
            final String banner = html;
            // Handled on the main thread, where the listeners and the WebView are touched.
            mHandler.post(() -> onResponse(result, banner));
        }, "NORLENIA request").start();
    }

    /**
     * Parameters follow a fixed order, testmode, p, format, width, height, age, gender, keywords,
     * birthday, lat, lon, and null ones are left out; keywords [music, pop] are joined and encoded
     * as keywords=music%2Cpop.
     */
    private String buildUrl() {
        Dimension size = mOptions.getBannerDimension();
        StringBuilder url = new StringBuilder(mOptions.getUrl()).append("?testmode=").append(mTestmode);
        append(url, "p", mSpaceId);
        append(url, "format", mOptions.getFormat());
        append(url, "width", size.getWidth());
        append(url, "height", size.getHeight());
        AdRequest request = mOptions.getAdRequest();
        if (request != null) {
            append(url, "age", request.getAge());
            if (request.getGender() != null)
                append(url, "gender", request.getGender().name().toLowerCase(Locale.US));
            if (request.getKeywords() != null)
                append(url, "keywords", TextUtils.join(",", request.getKeywords()));
            if (request.getBirthDay() != null)
                append(url, "birthday", new SimpleDateFormat("yyyyMMdd", Locale.US).format(request.getBirthDay()));
            Location gps = request.getGps();
            if (gps != null) {
                append(url, "lat", gps.getLatitude());
                append(url, "lon", gps.getLongitude());
            }
        }
        return url.toString();
    }

    private static void append(StringBuilder url, String key, Object value) {
        // Skips null values; others are URL-encoded after String.valueOf, so a space becomes + and
        // 1.5 stays 1.5.
        if (value != null)
            url.append('&').append(key).append('=').append(encode(String.valueOf(value)));
    }

    private static String encode(String value) {
        // UTF-8 is a charset every Java platform supports, so the catch only turns the checked
        // exception into an unchecked one.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private void onResponse(AdResponseStatus status, String html) {
        // dismiss may have run while the request was in flight.
        if (mDismissed)
            return;
        if (mListener != null)
            mListener.onGetResponse(status);
        if (status == AdResponseStatus.BANNER) {
            mShowing = true;
            // The server URL is the base, so relative links in the creative resolve against it.
            mWebView.loadDataWithBaseURL(mOptions.getUrl(), html, "text/html", "UTF-8", null);
            mWebView.startAnimation(mOptions.getAnimationType().createAnimation());
            // Wrapper listeners hear showable, then animation start, both before onReady.
            for (WrapperListener listener : mWrapperListeners)
                listener.onShowableChanged(true);
            for (WrapperListener listener : mWrapperListeners)
                listener.onMadAnimationStart();
            if (mListener != null)
                mListener.onReady();
        } else {
            // No banner this time, so wrapper listeners hear whether an earlier banner is still
            // shown.
            for (WrapperListener listener : mWrapperListeners)
                listener.onShowableChanged(mShowing);
        }
        // Every answer, NO_AD and ERROR included, schedules the next load after mDuration,
        // replacing any pending one.
        if (!mPaused && !mDismissed) {
            mHandler.removeCallbacks(mRotation);
            mHandler.postDelayed(mRotation, mDuration);
        }
    }

    private void onLink(Uri link) {
        if ("norlenia".equals(link.getScheme())) {
            if ("expand".equals(link.getHost())) {
                mState = STATE_EXPANDED;
                setSize(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                if (mListener != null)
                    mListener.onExpand();
            } else if ("resize".equals(link.getHost())) {
                mState = STATE_RESIZED;
                // Both query parameters must be integers in dp; resize?width=300&height=250 gives
                // a 300x250 dp banner.
                setSize(Integer.parseInt(link.getQueryParameter("width")), Integer.parseInt(link.getQueryParameter("height")));
                if (mListener != null)
                    mListener.onResize();
            } else if ("close".equals(link.getHost())) {
                collapse();
            }
            return;
        }
        if (mListener != null)
            mListener.onClick();
        // NEW_TASK lets the browser start from a context that may not be an activity; mOpened
        // marks the click-through for resume.
        getContext().startActivity(new Intent(Intent.ACTION_VIEW, link).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        mOpened = true;
        if (mListener != null)
            mListener.onAdOpened();
    }

    /**
     * @param width  in dp, or a layout constant
     * @param height in dp, or a layout constant
     */
    private void setSize(int width, int height) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Converted from dp to pixels through Dimension.toPixels; setting the params again
        // requests a new layout.
        params.width = Dimension.toPixels(getContext(), width);
        params.height = Dimension.toPixels(getContext(), height);
        setLayoutParams(params);
    }
}
