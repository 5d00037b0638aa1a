package com.norlenia.view.floating;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.norlenia.ads.Dimension;

/**
 * Floats an ad over a row of a ListView inside this layout, with a button that shows or hides it.
 */
public abstract class FloatingLayout extends FrameLayout {
    protected FloatingController mController;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mAutoScroll;
    private View mAdView;
    private Button mButton;
    private final Runnable mHideAd = () -> {
        mAdView.setVisibility(GONE);
        showButton();
    };

    public FloatingLayout(Context context) {
        super(context);
    }

    public FloatingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected abstract View getAdView();

    /**
     * @return the size that the floating ad takes
     */
    protected abstract Dimension getDimension();

    /**
     * Adds the ad and the button over the list, both hidden; the ad floats over row position.
     */
    public void setupAd(ListView listView, int position, boolean autoScroll) {
        mAutoScroll = autoScroll;
        mAdView = getAdView();
        mAdView.setVisibility(GONE);
        addView(mAdView, new LayoutParams(Dimension.toPixels(getContext(), getDimension().getWidth()),
                Dimension.toPixels(getContext(), getDimension().getHeight()), Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        mButton = new Button(getContext());
        mButton.setText("Ad");
        mButton.setVisibility(GONE);
        mButton.setOnClickListener(v -> mAdView.setVisibility(mAdView.getVisibility() == VISIBLE ? GONE : VISIBLE));
        addView(mButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END));
        mController = new FloatingController(listView, position, mAdView);
    }

    protected void showButton() {
        if (mButton != null)
            mButton.setVisibility(VISIBLE);
    }

    protected void hideButton() {
        if (mButton != null)
            mButton.setVisibility(GONE);
    }

    /**
     * Shows the ad for one rotation, then leaves the button.
     */
    protected void onAnimateFirstTime(long duration) {
        if (mAdView == null)
            return;
        mAdView.setVisibility(VISIBLE);
        if (mAutoScroll)
            mController.scrollToRow();
        mHandler.removeCallbacks(mHideAd);
        mHandler.postDelayed(mHideAd, duration);
    }

    /**
     * Takes the ad and the button out and stops following the list.
     */
    public void dismiss() {
        mHandler.removeCallbacks(mHideAd);
        if (mController != null)
            mController.stop();
        removeView(mAdView);
        removeView(mButton);
        mAdView = null;
        mButton = null;
    }
}
