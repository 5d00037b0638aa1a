package com.norlenia.view.floating;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.norlenia.view.animation.AnimationProperties;

/**
 * Keeps a floating ad over one row of a list: over the row while it shows, at the list's top or
 * bottom edge once it has scrolled out.
 */
public class FloatingController implements AbsListView.OnScrollListener {
    private final ListView mListView;
    private final int mPosition;
    private final View mAdView;

    FloatingController(ListView listView, int position, View adView) {
        mListView = listView;
        mPosition = position;
        mAdView = adView;
        listView.setOnScrollListener(this);
    }

    /**
     * @return the animation that enters from the side where the ad floats
     */
    public AnimationProperties.AnimType getBannerAnimationType() {
        return mPosition < mListView.getCount() / 2 ? AnimationProperties.AnimType.FROM_TOP
                : AnimationProperties.AnimType.FROM_BOTTOM;
    }

    void scrollToRow() {
        mListView.setSelection(mPosition);
    }

    void stop() {
        mListView.setOnScrollListener(null);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        View row = view.getChildAt(mPosition - firstVisibleItem);
        if (row != null)
            mAdView.setTranslationY(view.getTop() + row.getTop());
        else
            mAdView.setTranslationY(mPosition < firstVisibleItem ? view.getTop() : view.getBottom() - mAdView.getHeight());
    }
}
