/*
 * Puts an AdMob banner view in a floating layout and lets the NORLENIA adapter fill it as an AdMob
 * custom event. showBanners hands the adapter to AdMob through the request extras, so AdMob's
 * callbacks and the NORLENIA view's callbacks both come back here. Two flags, one set when AdMob
 * receives an ad and one set when a NORLENIA banner first animates, decide whether the floating
 * button may appear. The AdView must be built before the adapter, because the adapter wraps it.
 * reinitializeBanner clears both flags and rebuilds the view and the adapter.
 */
package com.norlenia.ads.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.view.Options;
import com.norlenia.view.WrapperListener;
import com.norlenia.view.floating.FloatingLayout;

/**
 * Class wrapper for mediation NORLENIA Ad Server and AdMob
 */
public final class AdMobFloatingLayout extends FloatingLayout implements WrapperListener {
    private final static String TAG = "NORLENIA:AdMobFloatingLayout";

    /**
     * Overwritten by setupAd and used again when reinitializeBanner calls setupAd, so a rebuilt
     * banner keeps the list position it had.
     */
    private int mPosition = 2;

    /**
     * Set on the first NORLENIA animation. Together with mAdmobAlreadyShown it gates showButton:
     * the button appears once either flag is true.
     */
    private boolean mBannerAlreadyShown = false;
    private boolean mAdmobAlreadyShown = false;

    private AdMobMadAdapter mNorleniaAdapter;
    private String mAdmobExtraLabel;
    private AdView mAdMobView;
    /**
     * Hides the floating button while the NORLENIA banner is resized or expanded, and tries to
     * restore it on close. showButton still applies its own gate.
     */
    private final AdStaticView.AdListener mNorleniaInnerListener = new AdStaticView.AdListener() {
        @Override
        public void onReady() {
        }

        @Override
        public void onResize() {
            hideButton();
        }

        @Override
        public void onExpand() {
            hideButton();
        }

        @Override
        public void onResizeClose() {
            showButton();
        }

        @Override
        public void onExpandClose() {
            showButton();
        }

        @Override
        public void onClick() {
        }

        @Override
        public void onGetResponse(AdResponseStatus status) {
        }
    };
    /**
     * Optional outer AdMob listener. Every inner callback forwards to it after its own handling,
     * and null means nothing is forwarded.
     */
    private com.google.ads.AdListener mAdmobListener = null;
    private final com.google.ads.AdListener mAdmobInnerListener = new com.google.ads.AdListener() {
        @Override
        public void onReceiveAd(com.google.ads.Ad ad) {
            // The flag is set before showButton so that the gate in the override lets the button
            // through.
            mAdmobAlreadyShown = true;
            showButton();
            if (mAdmobListener != null)
                mAdmobListener.onReceiveAd(ad);
        }

        @Override
        public void onFailedToReceiveAd(com.google.ads.Ad ad, AdRequest.ErrorCode errorCode) {
            // The flags are not reset here, so a later showButton call can still show the button
            // if a NORLENIA banner has already animated.
            hideButton();
            if (mAdmobListener != null)
                mAdmobListener.onFailedToReceiveAd(ad, errorCode);
        }

        @Override
        public void onPresentScreen(com.google.ads.Ad ad) {
            if (mAdmobListener != null)
                mAdmobListener.onPresentScreen(ad);
        }

        @Override
        public void onDismissScreen(com.google.ads.Ad ad) {
            if (mAdmobListener != null)
                mAdmobListener.onDismissScreen(ad);
        }

        @Override
        public void onLeaveApplication(com.google.ads.Ad ad) {
            if (mAdmobListener != null)
                mAdmobListener.onLeaveApplication(ad);
        }
    };

    public AdMobFloatingLayout(Context context, AdSize admobSize, String adUnit, String admobLabel, Dimension madUnit, String p) {
        this(context, admobSize, adUnit, admobLabel, madUnit, p, false);
    }

    public AdMobFloatingLayout(Context context, AdSize admobSize, String adUnit, String admobLabel, Dimension madUnit, String p, boolean testmode) {
        super(context);
        // initAdMob must run first, because the NORLENIA adapter is built around mAdMobView.
        initAdMob(admobSize, adUnit);
        mAdmobExtraLabel = admobLabel;
        // No URL is passed here, so the adapter keeps its default URL, unlike the XML path, which
        // passes options.getUrl().
        initNorlenia(admobSize, p, testmode, null);
    }

    public AdMobFloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public AdMobFloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttrs(attrs);
    }

    @Override
    public void setupAd(ListView listView, int position, boolean autoScroll) {
        super.setupAd(listView, position, autoScroll);
        // Stored so that reinitializeBanner can call setupAd again with the same position.
        mPosition = position;
        // Copies the banner animation type into the NORLENIA view's options, so the mediated
        // banner animates the way this layout's banner does.
        mNorleniaAdapter.setAnimationType(mController.getBannerAnimationType());
        // The button starts hidden and stays hidden until an AdMob ad arrives or a NORLENIA banner
        // animates.
        hideButton();
    }

    private void initAttrs(AttributeSet attrs) {
        // The label is matched by name in any namespace. The unit and the size are read only from
        // the Google ads namespace declared in XMLParser.
        XMLParser parser = new XMLParser(attrs);
        AdSize adSize = parser.getAdmobSize();
        initAdMob(adSize, parser.getAdmobUnit());
        Options options = new Options(attrs);
        // Assigned before initNorlenia, because that method passes mAdmobExtraLabel to the adapter
        // as its custom event key.
        mAdmobExtraLabel = parser.getAdmobLabel();
        initNorlenia(adSize, options.getP(), options.isTestmode(), options.getUrl());
    }

    private void initAdMob(AdSize admobSize, String adUnit) {
        // The context must be an Activity, or the cast throws ClassCastException.
        mAdMobView = new AdView((Activity) getContext(), admobSize, adUnit);
        mAdMobView.setAdListener(mAdmobInnerListener);
    }

    private void initNorlenia(AdSize size, String p, boolean testmode, String url) {
        mNorleniaAdapter = new AdMobMadAdapter(mAdMobView, getContext(), size, mAdmobExtraLabel, p, testmode, url);
        // Registers this layout with the NORLENIA view, so onMadAnimationStart here fires when its
        // banner animates.
        mNorleniaAdapter.addWrapperListener(this);
        mNorleniaAdapter.setInnerListener(mNorleniaInnerListener);
        mNorleniaAdapter.setFormat("floating");
    }

    /**
     * Reinitialize banner with new parameters
     *
     * @param width     - width of banner
     * @param height    - height of banner
     * @param adUnit    - AdMob alias
     * @param madUnit   - NORLENIA size
     * @param p         - NORLENIA p
     * @param testmode  - NORLENIA testmode
     * @param url       - NORLENIA url
     * @param request   - NORLENIA request
     * @param listView  - link to list that have to be floating
     */
    @Deprecated
    public void reinitializeBanner(int width, int height, String adUnit, Dimension madUnit, String p, boolean testmode,  String url, com.norlenia.ads.AdRequest request, ListView listView) {
        // Builds a custom AdMob size from raw values; for example, 320 by 50 gives an AdSize of
        // that width and height.
        AdSize admobSize = new AdSize(width, height);

        // Both flags are cleared so the new banner must earn the button again by receiving or
        // animating.
        mBannerAlreadyShown = false;
        mAdmobAlreadyShown = false;
        hideButton();

        // dismiss also dismisses the old adapter's view, so the old AdView and its NORLENIA view are
        // both torn down before replacements are built.
        if (mAdMobView != null) {
            dismiss();
            mAdMobView.destroy();
        }
        initAdMob(admobSize, adUnit);
        initNorlenia(admobSize, p, testmode, url);

        mNorleniaAdapter.setRequest(request);
        // autoScroll is always false on a rebuild, and the stored mPosition is reused.
        setupAd(listView, mPosition, false);
    }

    /**
     * Display AdMob Ad
     *
     * @param request - AdMob request
     */
    public void showBanners(AdRequest request) {
        // The adapter stores itself in the request's CustomEventExtras under the label and loads
        // the ad into mAdMobView. AdMob later passes that instance back to requestBannerAd as the
        // extra.
        mNorleniaAdapter.showBanners(request);
    }

    /**
     * Display AdMob Ad with default request
     */
    public void showBanners() {
        showBanners(new AdRequest());
    }

    @Override
    protected void showButton() {
        // Overrides the parent so the button appears only after some ad content has been shown.
        // Calls made before then do nothing.
        if (mBannerAlreadyShown || mAdmobAlreadyShown)
            super.showButton();
    }

    @Override
    protected AdView getAdView() {
        return mAdMobView;
    }

    protected Dimension getDimension() {
        return mNorleniaAdapter.getBannerDimension();
    }

    @Override
    public void onMadAnimationStart() {
        // Only the first animation after construction or reinitializeBanner triggers
        // onAnimateFirstTime, using the adapter's duration.
        if (!mBannerAlreadyShown) {
            mBannerAlreadyShown = true;
            onAnimateFirstTime(mNorleniaAdapter.getDuration());
        }
    }

    @Override
    public void onShowableChanged(boolean isShowable) {
    }

    public void setAdmobListener(com.google.ads.AdListener listener) {
        mAdmobListener = listener;
    }

    public void setRequest(com.norlenia.ads.AdRequest request) {
        mNorleniaAdapter.setRequest(request);
    }

    public final Long getDuration() {
        return mNorleniaAdapter.getDuration();
    }

    public final void setDuration(Long duration) {
        mNorleniaAdapter.setDuration(duration);
    }

    /**
     * @see com.norlenia.ads.AdStaticView#setListener(AdStaticView.AdListener)
     */
    public final void setListener(AdStaticView.AdListener listener) {
        mNorleniaAdapter.setListener(listener);
    }

    public String getSpaceId() {
        return mNorleniaAdapter.getSpaceId();
    }

    public void setSpaceId(String spaceId) {
        mNorleniaAdapter.setSpaceId(spaceId);
    }

    public boolean isTestmode() {
        return mNorleniaAdapter.isTestmode();
    }

    public void setTestmode(boolean isTestmode) {
        mNorleniaAdapter.setTestmode(isTestmode);
    }

    /**
     * Pause NORLENIA AdServer work
     */
    public void pause() {
        mNorleniaAdapter.pause();
    }

    /**
     * Resume NORLENIA AdServer work
     */
    public void resume() {
        mNorleniaAdapter.resume();
    }

    @Override
    public void dismiss() {
        // The adapter's dismiss also wakes any request thread still waiting for the NORLENIA result.
        super.dismiss();
        // The parent is dismissed first, then the adapter, which drops its NORLENIA view. Adapter
        // getters that read that view should not be called afterwards.
        mNorleniaAdapter.dismiss();
    }

    private static class XMLParser {
        /**
         * The namespace that getAdmobUnit and getAdmobSize query. getAdmobLabel ignores it.
         */
        private static final String XML_SCHEME = "http://schemas.android.com/apk/lib/com.google.ads";

        public static final String XML_LABEL = "admobExtraLabel";
        public static final String XML_UNIT_ID = "adUnitId";
        public static final String XML_SIZE = "adSize";

        private final AttributeSet mAttributes;

        public XMLParser(AttributeSet attrs) {
            mAttributes = attrs;
        }

        public String getAdmobLabel() {
            String result = null;
            // A linear scan with a case-insensitive name match: the first match wins, and the
            // result is null if no attribute has that name.
            for (int i = 0; i < mAttributes.getAttributeCount(); i++) {
                String attrName = mAttributes.getAttributeName(i);
                if (XML_LABEL.equalsIgnoreCase(attrName)) {
                    result = mAttributes.getAttributeValue(i);
                    break;
                }
            }
            return result;
        }

        public String getAdmobUnit() {
            // Returns null when the attribute is not set in that namespace.
            return mAttributes.getAttributeValue(XML_SCHEME, XML_UNIT_ID);
        }

        public AdSize getAdmobSize() {
            return parseAdSize(mAttributes.getAttributeValue(XML_SCHEME, XML_SIZE));
        }

        private AdSize parseAdSize(String adSizeString) {
            // The adSize attribute must be present, since a null string throws on
            // equalsIgnoreCase. Matching ignores case, so "smart_banner" gives SMART_BANNER, and
            // any unknown value such as "FOO" falls back to BANNER.
            if (adSizeString.equalsIgnoreCase("BANNER")) {
                return AdSize.BANNER;
            } else if (adSizeString.equalsIgnoreCase("IAB_BANNER")) {
                return AdSize.IAB_BANNER;
            } else if (adSizeString.equalsIgnoreCase("IAB_LEADERBOARD")) {
                return AdSize.IAB_LEADERBOARD;
            } else if (adSizeString.equalsIgnoreCase("IAB_MRECT")) {
                return AdSize.IAB_MRECT;
            } else if (adSizeString.equalsIgnoreCase("IAB_WIDE_SKYSCRAPER")) {
                return AdSize.IAB_WIDE_SKYSCRAPER;
            } else if (adSizeString.equalsIgnoreCase("SMART_BANNER")) {
                return AdSize.SMART_BANNER;
            } else {
                return AdSize.BANNER;
            }
        }
    }
}
