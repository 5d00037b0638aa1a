package com.norlenia.ads.mediation.admob;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.ads.mediation.MediationAdRequest;
import com.google.ads.mediation.customevent.CustomEventBanner;
import com.google.ads.mediation.customevent.CustomEventBannerListener;
import com.google.ads.mediation.customevent.CustomEventExtras;
import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.view.WrapperListener;
import com.norlenia.view.animation.AnimationProperties;

import java.util.ArrayList;
import java.util.concurrent.Executors;

/***
 * Class for mediation between AdMob AdServer and NORLENIA. Implements <code>com.google.ads.mediation.customevent.CustomEventBanner</code> interface.
 */
public final class AdMobMadAdapter implements CustomEventBanner, WrapperListener {
    private final static String TAG = "NORLENIA:AdMobMadAdapter";

    private final String mLabel; // == admobExtraLabel

    private AdRequest mRequest = null;

    private AdStaticView.AdListener mListener = null;
    private AdStaticView.AdListener mInnerListener = null;

    private Context mContext;
    private final AdView mAdMobView;
    private AdStaticView mAdStaticView;

    private boolean mIsFirst = true;
    private boolean mShowable = false;

    /**
     * The wait in requestBannerAd runs on the AdMob-created instance, on the configured instance's
     * monitor, so it is woken by notifyAll on the configured instance and by no other adapter.
     */
    private final Object mLock = new Object();
    private boolean mShowableChanged = false;

    /**
     * Set on the configured adapter by requestBannerAd; onClick and onDemonstrate report through
     * it.
     */
    private CustomEventBannerListener mAdmobListener;
    private AdMobMadAdapter mReferredAdapter;

    /**
     * AdMob creates custom event classes through this constructor. That instance only routes the
     * request to the configured adapter passed as extra.
     */
    @Deprecated
    public AdMobMadAdapter() {
        mAdMobView = null;
        mLabel = null;
    }

    /**
     * Create new instance of NORLENIA adapter which serve AdMob Ads
     *
     * @param adMobView - link to container
     * @param context   - just context
     * @param admobSize - AdMob Ad size of container
     * @param label     - AdMob CPM Custom Event label
     * @param p         - NORLENIA unique identifier
     */
    public AdMobMadAdapter(AdView adMobView, Context context, AdSize admobSize, String label, String p) {
        this(adMobView, context, admobSize, label, p, false);
    }

    /**
     * Create new instance of NORLENIA adapter which serve AdMob Ads
     *
     * @param adMobView - link to container
     * @param context   - just context
     * @param admobSize - AdMob Ad size of container
     * @param label     - AdMob CPM Custom Event label
     * @param p         - NORLENIA unique identifier
     * @param testmode - test mode for NORLENIA
     */
    public AdMobMadAdapter(AdView adMobView, Context context, AdSize admobSize, String label, String p, boolean testmode) {
        mLabel = label;
        mContext = context;
        mAdMobView = adMobView;

        initAdStaticView(new Dimension(admobSize.getWidth(), admobSize.getHeight()), p, testmode);
    }

    /**
     * Create new instance of NORLENIA adapter which serve AdMob Ads
     *
     * @param adMobView - link to container
     * @param context   - just context
     * @param size      - AdMob Ad size of container
     * @param label     - AdMob CPM Custom Event label
     * @param p         - NORLENIA unique identifier
     * @param testmode  - NORLENIA testmode
     * @param url       - NORLENIA url
     */
    @Deprecated
    public AdMobMadAdapter(AdView adMobView, Context context, AdSize size, String label, String p, boolean testmode, String url) {
        this(adMobView, context, size, label, p, testmode);
        mAdStaticView.getOptions().setUrl(url);
    }

    /**
     * A delay of 0 is not applied, so the new view keeps its own default duration.
     */
    private void initAdStaticView(Dimension madSize, String p, boolean testmode) {
        // Keep the duration of a previous view, if any
        long delay = 0;
        if (mAdStaticView != null)
            delay = mAdStaticView.getDuration();

        mAdStaticView = new AdStaticView(mContext, madSize, p, testmode);
        mAdStaticView.addWrapperListener(this);
        mAdStaticView.setVisibility(View.VISIBLE);
        if (delay != 0)
            mAdStaticView.setDuration(delay);
        // The inner listener (the floating layout) is called before the public one. Clicks also go
        // to AdMob so it can count them. Clicks and responses are not passed to the inner
        // listener.
        mAdStaticView.setListener(new AdStaticView.AdListener() {
            @Override
            public void onReady() {
                if (mInnerListener != null) {
                    mInnerListener.onReady();
                }
                if (mListener != null) {
                    mListener.onReady();
                }
            }

            @Override
            public void onResize() {
                if (mInnerListener != null) {
                    mInnerListener.onResize();
                }
                if (mListener != null) {
                    mListener.onResize();
                }
            }

            @Override
            public void onExpand() {
                if (mInnerListener != null) {
                    mInnerListener.onExpand();
                }
                if (mListener != null) {
                    mListener.onExpand();
                }
            }

            @Override
            public void onResizeClose() {
                if (mInnerListener != null) {
                    mInnerListener.onResizeClose();
                }
                if (mListener != null) {
                    mListener.onResizeClose();
                }
            }

            @Override
            public void onExpandClose() {
                if (mInnerListener != null) {
                    mInnerListener.onExpandClose();
                }
                if (mListener != null) {
                    mListener.onExpandClose();
                }
            }

            @Override
            public void onClick() {
                if (mListener != null) {
                    mListener.onClick();
                }
                if (mAdmobListener != null)
                    mAdmobListener.onClick();
            }

            @Override
            public void onGetResponse(AdResponseStatus status) {
                if (mListener != null) {
                    mListener.onGetResponse(status);
                }
            }
        });
    }

    public void setRequest(AdRequest request) {
        mRequest = request;
        mAdStaticView.getOptions().setAdRequest(request);
    }

    public final Long getDuration() {
        return mAdStaticView.getDuration();
    }

    public final void setDuration(Long duration) {
        mAdStaticView.setDuration(duration);
    }

    /**
     * @see com.norlenia.ads.AdStaticView#setListener(AdStaticView.AdListener)
     */
    public final void setListener(AdStaticView.AdListener listener) {
        mListener = listener;
    }

    /**
     * Clear listener
     */
    public final void clearListener() {
        mListener = null;
    }

    /**
     * @see com.norlenia.ads.AdStaticView#getSpaceId()
     */
    public String getSpaceId() {
        return mAdStaticView.getSpaceId();
    }

    /**
     * @see com.norlenia.ads.AdStaticView#setSpaceId(String)
     */
    public void setSpaceId(String p) {
        mAdStaticView.setSpaceId(p);
    }

    /**
     * @see com.norlenia.ads.AdStaticView#isTestmode()
     */
    public boolean isTestmode() {
        return mAdStaticView.isTestmode();
    }

    /**
     * @see com.norlenia.ads.AdStaticView#setTestmode(boolean)
     */
    public void setTestmode(boolean isTestmode) {
        mAdStaticView.setTestmode(isTestmode);
    }

    /**
     * Display AdMob Ad
     *
     * @param request - AdMob request
     */
    public void showBanners(com.google.ads.AdRequest request) {
        // Existing custom event extras are kept; this adapter is added under mLabel. That label
        // must match the AdMob custom event label, or requestBannerAd receives no adapter and
        // fails.
        CustomEventExtras extras = request.getNetworkExtras(CustomEventExtras.class);
        if (extras == null) {
            extras = new CustomEventExtras();
        }
        extras.addExtra(mLabel, this);
        mAdMobView.loadAd(request.setNetworkExtras(extras));
    }

    /**
     * Display AdMob Ad with default request
     */
    public void showBanners() {
        showBanners(new com.google.ads.AdRequest());
    }

    AdStaticView.AdListener getInnerListener() {
        return mInnerListener;
    }

    void setInnerListener(AdStaticView.AdListener inner) {
        mInnerListener = inner;
    }

    void setAnimationType(AnimationProperties.AnimType animType) {
        mAdStaticView.getOptions().setAnimationType(animType);
    }

    Dimension getBannerDimension() {
        return mAdStaticView.getOptions().getBannerDimension();
    }

    void addWrapperListener(WrapperListener listener) {
        mAdStaticView.addWrapperListener(listener);
    }

    @Override
    public void requestBannerAd(final CustomEventBannerListener listener, final Activity activity, String label, String serverParameter, AdSize adSize, final MediationAdRequest mediationAdRequest, Object customEventExtra) {
        Log.i(TAG, "Loading NORLENIA Ad...");
        // AdMob calls this on its own instance, so all state is read from and written to the
        // configured adapter received as the extra.
        if (customEventExtra == null || !(customEventExtra instanceof AdMobMadAdapter)) {
            listener.onFailedToReceiveAd();

            Log.w(TAG, "You should use an AdMobMadAdapter instance as extra for CustomEvent");
            return;
        }

        mReferredAdapter = (AdMobMadAdapter) customEventExtra;
        if (mReferredAdapter.mAdStaticView == null) {
            listener.onFailedToReceiveAd();

            return;
        }

        mReferredAdapter.mAdmobListener = listener;

        // If developer doesn't want to setup advanced NORLENIA parameters...
        if (mReferredAdapter.mRequest == null)
            mReferredAdapter.setRequest(new AdRequest.Builder().getRequest());
        mergeRequest(mediationAdRequest, mReferredAdapter.mRequest);

        // Read comments to <code>onDemonstrate()</code> method
        AsyncTask<Void, Void, Void> showBannersTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Thread.currentThread().setName("AdMob AsyncTask");

                Log.i(TAG, "This is first time for NORLENIA at this container, we must prepare...");
                mReferredAdapter.mIsFirst = false;

                if (mReferredAdapter == null || mReferredAdapter.mAdStaticView == null) {
                    Log.w(TAG, "Mediator was destroyed - stop all actions");
                    return null;
                }

                mReferredAdapter.mAdStaticView.showBanners(mReferredAdapter.mRequest);

                if (mReferredAdapter == null || mReferredAdapter.mAdStaticView == null) {
                    Log.w(TAG, "Mediator was destroyed - stop all actions");
                    return null;
                }

                // See <code>onShowableChanged(boolean isShowable)</code> for more info
                synchronized (mReferredAdapter.mLock) {
                    try {
                        Log.i(TAG, "Rotation launched");
                        long deadline = System.currentTimeMillis() + 5000L;
                        for (long left = 5000L; !mReferredAdapter.mShowableChanged
                                && mReferredAdapter.mAdStaticView != null && left > 0;
                                left = deadline - System.currentTimeMillis())
                            mReferredAdapter.mLock.wait(left);
                        Log.i(TAG, "Loading complete, see result below");
                    } catch (InterruptedException e) {}
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                onDemonstrate();
            }
        };
        // Run on a separate executor where the API level allows it
        if (mReferredAdapter.mIsFirst) {
            // executeOnExecutor exists only from API 11. A cached pool keeps this wait of up to 5
            // s from queueing behind other AsyncTasks.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                showBannersTask.execute();
            } else {
                showBannersTask.executeOnExecutor(Executors.newCachedThreadPool());
            }
        } else {
            onDemonstrate();
        }
    }

    @Override
    public void onMadAnimationStart() { }

    @Override
    public void onShowableChanged(boolean isShowable) {
        // This is set before notifyAll, so the woken task's onDemonstrate sees the new value.
        mShowable = isShowable;
        synchronized (mLock) {
            mShowableChanged = true;
            mLock.notifyAll();
        }
    }

    /**
     * Reports the result to AdMob once the NORLENIA ad is ready or the wait
     * has timed out: onReceivedAd if the ad can be shown, otherwise
     * onFailedToReceiveAd.
     */
    private void onDemonstrate() {
        // After dismiss the view is null, and nothing is reported to AdMob.
        if (mReferredAdapter == null || mReferredAdapter.mAdStaticView == null) {
            return;
        }
        if (!mReferredAdapter.mShowable) {
            Log.v(TAG, "NORLENIA can't show Ad right now... return control to AdMob");
            mReferredAdapter.mAdmobListener.onFailedToReceiveAd();
        } else {
            Log.i(TAG, "Ad recieved, showing...");
            mReferredAdapter.mAdmobListener.onReceivedAd(mReferredAdapter.mAdStaticView);
        }
    }

    @Override
    public void destroy() {
        // Only collapses the view. It stays attached to the configured adapter for later requests.
        if (mReferredAdapter == null || mReferredAdapter.mAdStaticView == null) {
            return;
        }

        mReferredAdapter.mAdStaticView.collapse();
    }

    /**
     * NORLENIA values always win; AdMob values only fill fields that are null. Keywords are copied
     * into a new list. Any gender other than FEMALE or MALE maps to OTHER.
     */
    private void mergeRequest(MediationAdRequest adMobRequest, AdRequest request) {
        // Fill in parameters missing from the NORLENIA request with the AdMob ones
        if (request.getAge() == null && adMobRequest.getAgeInYears() != null)
            request.setAge(adMobRequest.getAgeInYears());
        if (request.getKeywords() == null && adMobRequest.getKeywords() != null)
            request.setKeywords(new ArrayList<String>(adMobRequest.getKeywords()));
        if (request.getGender() == null && adMobRequest.getGender() != null) {
            if (adMobRequest.getGender() == com.google.ads.AdRequest.Gender.FEMALE)
                request.setGender(AdRequest.Gender.FEMALE);
            else if (adMobRequest.getGender() == com.google.ads.AdRequest.Gender.MALE)
                request.setGender(AdRequest.Gender.MALE);
            else
                request.setGender(AdRequest.Gender.OTHER);
        }

        if (request.getBirthDay() == null && adMobRequest.getBirthday() != null)
            request.setBirthDay(adMobRequest.getBirthday());
        if (request.getGps() == null && adMobRequest.getLocation() != null) {
            request.setGps(adMobRequest.getLocation());
        }
    }

    public void pause() {
        if (mAdStaticView != null)
            mAdStaticView.pause();
    }

    public void resume() {
        if (mAdStaticView != null)
            mAdStaticView.resume();
    }

    void setFormat(String format) {
        if (mAdStaticView != null)
            mAdStaticView.getOptions().setFormat(format);
    }

    /**
     * Nulling the view makes pause, resume, setFormat and onDemonstrate no-ops. notifyAll releases
     * a task still waiting for a result.
     */
    public void dismiss() {
        if (mAdStaticView != null) {
            mAdStaticView.dismiss();
            mAdStaticView = null;

            synchronized (mLock) {
                mLock.notifyAll();
            }
        }
    }
}
