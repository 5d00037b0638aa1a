/*
 * Connects an ad view to MoPub's custom banner mediation. The app builds an adapter that owns an
 * AdStaticView and hands it to MoPub through getLocalExtra. MoPub's own instance takes it in
 * loadBanner, starts banner loading on a background AsyncTask and waits up to five seconds for the
 * view to report, through onShowableChanged, whether an ad can be shown. onDemonstrate then gives
 * MoPub the view through onBannerLoaded, or NO_FILL. View events are passed to both the app's
 * listener and MoPub's banner listener.
 */
package com.norlenia.ads.mediation.mopub;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.norlenia.ads.AdRequest;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.view.WrapperListener;
import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.MoPubErrorCode;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Two instances work together: MoPub creates one through the no-arg constructor and calls
 * loadBanner on it, while the app builds another with a context and passes it in through
 * getLocalExtra. All ad state is read from that second instance, held in referredAdapter.
 */
public class AdMopubMadAdapter extends CustomEventBanner implements WrapperListener {

    private static final String TAG = "NORLENIA:AdMopubMadAdapter";
    private static final String MOPUB_EXTRA_KEY = "mopubExtraKey";
    /**
     * MoPub's instance waits on the lock of the app's instance, so notifyAll in the app's instance
     * wakes it, and no other banner's does.
     */
    private final Object lock = new Object();
    /**
     * Set under the lock by onShowableChanged and never cleared, so it only records that at least
     * one showable report has arrived.
     */
    private boolean showableChanged = false;
    private AdStaticView view;
    /**
     * While true, loadBanner starts the background task. The task clears it, and later loads
     * report the current showable state at once.
     */
    private Boolean isFirst = true;
    private Context context;
    /**
     * Last value from onShowableChanged. onDemonstrate turns true into onBannerLoaded and false
     * into NO_FILL.
     */
    private boolean showable = false;
    private String spaceId;
    private Boolean testmode = false;
    private Dimension dimension;
    private AdRequest request = null;
    private AdStaticView.AdListener listener = null;
    private CustomEventBannerListener mopubListener;
    /**
     * Set only in MoPub's instance, to the app's instance taken from localExtra. It stays null in
     * the app's instance.
     */
    private AdMopubMadAdapter referredAdapter;

    public AdMopubMadAdapter() {
        /*
         * constructor for obtaining AdMopubMadAdapter instance and set as extra
         * to CustomEvent
         */
    }

    public AdMopubMadAdapter(Context context, Dimension dimension, String spaceID) {
        this.dimension = dimension;
        this.spaceId = spaceID;
        this.context = context;
        initAdStaticView();
    }

    public AdMopubMadAdapter(Context context, Dimension dimension,
                             String spaceID, boolean testmode) {
        this.dimension = dimension;
        this.spaceId = spaceID;
        this.context = context;
        this.testmode = testmode;
        initAdStaticView();
    }

    @Deprecated
    public AdMopubMadAdapter(Context context, Dimension dimension, String spaceID,
                             boolean testmode, String url) {
        this(context, dimension, spaceID, testmode);
        // Works because the delegated constructor has already built view.
        this.view.getOptions().setUrl(url);
    }

    public void setRequest(AdRequest request) {
        this.request = request;
        // Also kept in the field because loadBanner passes this field to showBanners and checks it
        // for null.
        this.view.getOptions().setAdRequest(request);
    }

    private void initAdStaticView() {
        // If a view already exists, its rotation duration is copied to the rebuilt one. A duration
        // of 0 counts as unset and leaves the new view's default.
        long duration = 0L;
        if (this.view != null) {
            duration = this.view.getDuration();
        }
        this.view = new AdStaticView(context, dimension, spaceId, testmode);
        // Registers this adapter for onShowableChanged, which ends the wait in loadBanner.
        this.view.addWrapperListener(this);
        this.view.setVisibility(View.VISIBLE);
        if (duration != 0) {
            this.view.setDuration(duration);
        }
        // Each event goes to the app's listener if one is set. Resize and expand also tell MoPub
        // the banner expanded, their closes tell it the banner collapsed, and a click is reported
        // as a banner click. Response, open and close events reach only the app's listener.
        this.view.setListener(new AdStaticView.AdListener() {

            @Override
            public void onReady() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onReady();
                }
            }

            @Override
            public void onResize() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onResize();
                }
                // This is the app instance's own field, which loadBanner fills in. Before any load
                // it is null and the MoPub call is skipped.
                if (mopubListener != null){
                    mopubListener.onBannerExpanded();
                }
            }

            @Override
            public void onExpand() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onExpand();
                }
                if (mopubListener != null){
                    mopubListener.onBannerExpanded();
                }
            }

            @Override
            public void onResizeClose() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onResizeClose();
                }
                if (mopubListener != null){
                    mopubListener.onBannerCollapsed();
                }
            }

            @Override
            public void onExpandClose() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onExpandClose();
                }
                if (mopubListener != null){
                    mopubListener.onBannerCollapsed();
                }
            }

            @Override
            public void onClick() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onClick();
                }
                if (mopubListener != null){
                    mopubListener.onBannerClicked();
                }
            }

            @Override
            public void onGetResponse(AdResponseStatus status) {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onGetResponse(status);
                }
            }

            @Override
            public void onAdOpened() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onAdOpened();
                }
            }

            @Override
            public void onAdClosed() {
                if (AdMopubMadAdapter.this.listener != null) {
                    AdMopubMadAdapter.this.listener.onAdClosed();
                }
            }
        });
    }

    /**
     * Returns rotation interval in milliseconds
     * @return rotation time in Milliseconds
     */
    public final Long getDuration() {
        // Reads through the view, so after dismiss sets view to null this call has no view to
        // read.
        return view.getDuration();
    }
    /**
     * Sets rotation interval in milliseconds.
     *
     * @param duration rotation time in Milliseconds
     */
    public final void setDuration(Long duration) {
        view.setDuration(duration);
    }
    /**
     * Sets AdListener for banner got through ad network. With this listener
     * you can respond to common callbacks like as onGetResponse.
     *
     * @param listener AdListener object for callbacks
     */
    public final void setListener(AdStaticView.AdListener listener) {
        this.listener = listener;
    }
    /**
     * Clears AdListener, which was set through setListener method.
     */
    public final void clearListener() {
        this.listener = null;
    }
    /**
     * This getter returns space id previously set.
     *
     * @return space id
     */
    public String getSpaceId() {
        // The space id lives in the view. The spaceId field only holds the constructor value used
        // to build it.
        return view.getSpaceId();
    }
    /**
     * This setter set space id.
     *
     * @param spaceId space id
     */
    public void setSpaceId(String spaceId) {
        view.setSpaceId(spaceId);
    }
    /**
     * Returns true if test banners should be shown, false otherwise.
     *
     * @return true if test mode
     */
    public boolean isTestmode() {
        return testmode;
    }
    /**
     * Sets test mode
     * @param isTestmode true to show test banners
     */
    public void setTestmode(boolean isTestmode) {
        // The field is kept even with no view, so isTestmode still answers after dismiss.
        testmode = isTestmode;
        if (view != null) {
            view.setTestmode(isTestmode);
        }
    }

    public Map<String, Object> getLocalExtra() {
        // MoPub passes this map back to loadBanner as localExtra, where the value under
        // MOPUB_EXTRA_KEY becomes referredAdapter. A new map is built on each call.
        final Map<String, Object> result = new HashMap<String, Object>();
        result.put(MOPUB_EXTRA_KEY, this);
        return result;
    }

    @Override
    public void loadBanner(final Context cntxt,
                              final CustomEventBannerListener bannerListener,
                              final Map<String, Object> localExtra,
                              final Map<String, String> serverExtra) {
        Log.i(TAG, "Loading NORLENIA Ad...");

        final Object extra = localExtra.get(MOPUB_EXTRA_KEY);
        // A missing key, or a value of another type, fails the load at once with a configuration
        // error.
        if (extra == null || !(extra instanceof AdMopubMadAdapter)) {
            bannerListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
            Log.w(TAG, "You should use an AdMopubMadAdapter instance as"
                    + " extra for CustomEvent");
            return;
        }
        referredAdapter = (AdMopubMadAdapter) extra;
        // A dismissed app adapter has a null view, so the load fails as unspecified.
        if (referredAdapter.view == null) {
            bannerListener.onBannerFailed(MoPubErrorCode.UNSPECIFIED);
            return;
        }
        // Stored on the app's instance because the view's listener was created there and reads
        // that instance's field.
        referredAdapter.mopubListener = bannerListener;
        // With no request from the app, a default from AdRequest.Builder is used. setRequest also
        // copies it into the view's options.
        if (referredAdapter.request==null){
            referredAdapter.setRequest(new AdRequest.Builder().getRequest());
        }

        AsyncTask<Void, Void, Void> showBannersTask =
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        Thread.currentThread().setName("AdMopub AsyncTask");
                        Log.i(TAG, "This is first time for NORLENIA at this container,"
                                + " we must prepare...");
                        referredAdapter.isFirst = false;
                        if (referredAdapter == null || referredAdapter.view == null) {
                            Log.w(TAG,
                                    "Mediator was destroyed - stop all actions");
                            return null;
                        }
                        // Runs off the main thread. The checks around it stop the task if dismiss
                        // has cleared the view in the meantime.
                        referredAdapter.view.showBanners(referredAdapter.request);
                        if (referredAdapter == null || referredAdapter.view == null) {
                            Log.w(TAG,
                                    "Mediator was destroyed - stop all actions");
                            return null;
                        }
                        // Wait until the showable state changes or the view is dismissed
                        synchronized (referredAdapter.lock) {
                            try {
                                Log.i(TAG, "Rotation launched");
                                // The wait is timed against a fixed deadline, so a wakeup with no
                                // change waits again only for the time left. For example, a wakeup
                                // 1200 ms in waits about 3800 ms more. The loop ends on a showable
                                // report, on dismissal, or when the five seconds are used up.
                                long deadline = System.currentTimeMillis() + 5000;
                                for (long left = 5000; !referredAdapter.showableChanged
                                        && referredAdapter.view != null && left > 0;
                                        left = deadline - System.currentTimeMillis()) {
                                    referredAdapter.lock.wait(left);
                                }
                                Log.i(TAG, "Loading complete, see result below");
                            } catch (InterruptedException ex) {
                            }
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // Runs on the main thread once the wait ends, for any of its three
                        // reasons. A timeout with showable still false therefore reaches MoPub as
                        // NO_FILL.
                        onDemonstrate();
                    }

                };
        // Later MoPub loads skip the wait and report whatever showable state the view last gave.
        if (referredAdapter.isFirst) {
            // executeOnExecutor runs the task on a new cached thread pool rather than AsyncTask's
            // default executor, which from Honeycomb on runs tasks one at a time. Older API levels
            // only offer execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                showBannersTask.executeOnExecutor(Executors.newCachedThreadPool());
            } else {
                showBannersTask.execute();
            }
        } else {
            onDemonstrate();
        }
    }

    private void onDemonstrate() {
        // A dismissed adapter ends here without telling MoPub anything.
        if (referredAdapter == null || referredAdapter.view == null) {
            return;
        }
        if (!referredAdapter.showable) {
            Log.v(TAG, "NORLENIA can't show Ad right now... return control"
                    + " to Mopub");
            referredAdapter.mopubListener.onBannerFailed(MoPubErrorCode.NO_FILL);
        } else {
            Log.i(TAG, "Ad recieved, showing...");
            referredAdapter.mopubListener.onBannerLoaded(referredAdapter.view);
        }
    }

    @Override
    public void onInvalidate() {
    }

    /**
     * Clearing view and then notifying under the lock ends a pending loadBanner wait early, and
     * the task's null checks then stop it. After this, pause and resume do nothing.
     */
    public void dismiss() {
        if (view != null) {
            view.dismiss();
            view = null;
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public void pause() {
        if (view != null) {
            view.pause();
        }
    }

    public void resume() {
        if (view != null) {
            view.resume();
        }
    }

    @Override
    public void onShowableChanged(boolean available) {
        // Called by the view on the app's instance. Setting the flag and calling notifyAll under
        // the lock ends the loadBanner wait, and onDemonstrate then reads showable.
        showable = available;
        synchronized (lock) {
            showableChanged = true;
            lock.notifyAll();
        }
    }

    @Override
    public void onMadAnimationStart() {

    }
}
