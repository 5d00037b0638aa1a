package com.norlenia.ads;

import android.content.Context;

/**
 * A banner's size in dp; a negative side is a layout constant such as MATCH_PARENT.
 */
public class Dimension {
    private final int mWidth;
    private final int mHeight;

    public Dimension(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    /**
     * Pixels of a side in dp; a layout constant stays as it is.
     */
    public static int toPixels(Context context, int dp) {
        return dp < 0 ? dp : Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
