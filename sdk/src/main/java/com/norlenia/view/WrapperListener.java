package com.norlenia.view;

/**
 * What the code that wraps a banner view hears of it.
 */
public interface WrapperListener {
    void onMadAnimationStart();

    /**
     * @param isShowable whether a banner is showing
     */
    void onShowableChanged(boolean isShowable);
}
