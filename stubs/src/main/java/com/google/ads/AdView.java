// Stand-in for AdMob's legacy SDK (not served). loadAd plays AdMob's mediation for the one custom
// event that the system properties admob.customEvent.label and admob.customEvent.class name, as an
// AdMob account would; an ad service is not rebuilt.
package com.google.ads;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventExtras;

public class AdView extends FrameLayout implements Ad {
    private final Activity mActivity;
    private final AdSize mAdSize;
    private AdListener mAdListener;
    private CustomEventBanner mCustomEvent;

    private final CustomEventBannerListener mEventListener = new CustomEventBannerListener() {
        @Override
        public void onReceivedAd(View view) {
            removeAllViews();
            addView(view);
            if (mAdListener != null)
                mAdListener.onReceiveAd(AdView.this);
        }

        @Override
        public void onFailedToReceiveAd() {
            if (mAdListener != null)
                mAdListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
        }

        @Override
        public void onClick() {
            // A banner click takes the user to the browser
            if (mAdListener != null)
                mAdListener.onLeaveApplication(AdView.this);
        }
    };

    /**
     * adUnitId is ignored here, whereas AdMob's SDK uses it to identify the ad unit.
     */
    public AdView(Activity activity, AdSize adSize, String adUnitId) {
        super(activity);
        mActivity = activity;
        mAdSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(AdRequest request) {
        String label = System.getProperty("admob.customEvent.label");
        try {
            mCustomEvent = (CustomEventBanner) Class.forName(System.getProperty("admob.customEvent.class")).newInstance();
        } catch (Exception e) {
            mEventListener.onFailedToReceiveAd();
            return;
        }
        CustomEventExtras extras = request.getNetworkExtras(CustomEventExtras.class);
        // Here the server parameter is null and the MediationAdRequest carries no targeting; AdMob
        // passes the event's configured parameter and the request's targeting.
        mCustomEvent.requestBannerAd(mEventListener, mActivity, label, null, mAdSize,
                new MediationAdRequest(null, null, null, null, null), extras == null ? null : extras.getExtra(label));
    }

    public void destroy() {
        if (mCustomEvent != null)
            mCustomEvent.destroy();
    }
}
