// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * The area the data is drawn in, and the X zoom.
 */
public class ViewPortHandler {
    private final RectF mContentRect = new RectF();
    private float mScaleX = 1f;
    private float mMaxScaleX = Float.MAX_VALUE;

    public RectF getContentRect() {
        return mContentRect;
    }

    public void setMaximumScaleX(float maxScaleX) {
        mMaxScaleX = maxScaleX;
    }

    public float getScaleX() {
        return mScaleX;
    }

    /** Shows the whole X range again. */
    public void fitScreen() {
        mScaleX = 1f;
    }
}
