// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

/**
 * Maps values of one axis pair to pixels of the content area, and back.
 */
public class Transformer {
    private final ViewPortHandler mViewPortHandler;
    private float mMinX, mRangeX = 1f, mMinY, mRangeY = 1f;

    public Transformer(ViewPortHandler viewPortHandler) {
        mViewPortHandler = viewPortHandler;
    }

    /** Sets the value ranges that fill the content area; an empty range is widened to one. */
    public void prepare(float minX, float maxX, float minY, float maxY) {
        mMinX = minX;
        mRangeX = maxX > minX ? maxX - minX : 1f;
        mMinY = minY;
        mRangeY = maxY > minY ? maxY - minY : 1f;
    }

    public float pixelX(float x) {
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (x - mMinX) / mRangeX * content.width();
    }

    public float pixelY(float y) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (y - mMinY) / mRangeY * content.height();
    }

    public float valueY(float pixelY) {
        RectF content = mViewPortHandler.getContentRect();
        return mMinY + (content.bottom - pixelY) / content.height() * mRangeY;
    }

    public float valueX(float pixelX) {
        RectF content = mViewPortHandler.getContentRect();
        return mMinX + (pixelX - content.left) / content.width() * mRangeX;
    }
}
