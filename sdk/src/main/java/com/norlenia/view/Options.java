/*
 * Holds a banner view's settings: a size fixed at construction, plus the space id, test flag,
 * server address, ad request, entry animation and format, which setters can change later. The
 * AttributeSet constructor first chains to the size constructor with null, then reads the three
 * attributes. A view built from layout therefore has no banner size here. Both constructors go
 * through setUrl, so mUrl is set before any getter runs.
 */
package com.norlenia.view;

import android.util.AttributeSet;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.Dimension;
import com.norlenia.view.animation.AnimationProperties;

/**
 * The settings of a banner view, or those that a layout tag gives.
 */
public class Options {
    /**
     * Attributes are looked up under this namespace URI, so a layout must declare its prefix with
     * exactly this value.
     */
    private static final String XML_SCHEME = "http://schemas.android.com/apk/lib/com.norlenia.ads";
    private static final String DEFAULT_URL = "https://ads.norlenia.com/banner";

    private final Dimension mBannerDimension;
    private String mP;
    private boolean mTestmode;
    private String mUrl;
    private AdRequest mAdRequest;
    /**
     * Animation and format have defaults, so both getters return a value even when no setter is
     * called.
     */
    private AnimationProperties.AnimType mAnimationType = AnimationProperties.AnimType.FADE_IN;
    private String mFormat = "banner";

    public Options(Dimension bannerDimension) {
        mBannerDimension = bannerDimension;
        setUrl(null);
    }

    /**
     * Reads p, testmode and url from the NORLENIA namespace.
     */
    public Options(AttributeSet attrs) {
        // The cast selects the Dimension constructor; a bare null would match both constructors
        // and not compile.
        this((Dimension) null);
        mP = attrs.getAttributeValue(XML_SCHEME, "p");
        // A missing testmode attribute gives false.
        mTestmode = attrs.getAttributeBooleanValue(XML_SCHEME, "testmode", false);
        setUrl(attrs.getAttributeValue(XML_SCHEME, "url"));
    }

    public String getP() {
        return mP;
    }

    public boolean isTestmode() {
        return mTestmode;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * @param url the ad server's address; null for the default one, which the system property
     *            norlenia.url can set
     */
    public void setUrl(String url) {
        // The system property is read at each call, so changing it later does not affect Options
        // already built; if the property is unset, DEFAULT_URL is used.
        mUrl = url == null ? System.getProperty("norlenia.url", DEFAULT_URL) : url;
    }

    public AdRequest getAdRequest() {
        return mAdRequest;
    }

    public void setAdRequest(AdRequest adRequest) {
        mAdRequest = adRequest;
    }

    public AnimationProperties.AnimType getAnimationType() {
        return mAnimationType;
    }

    public void setAnimationType(AnimationProperties.AnimType animationType) {
        mAnimationType = animationType;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setFormat(String format) {
        mFormat = format;
    }

    public Dimension getBannerDimension() {
        return mBannerDimension;
    }
}
