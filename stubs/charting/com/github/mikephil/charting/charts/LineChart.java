// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * A line chart: each data set is drawn as a line in its colour over the X axis range and the value
 * range of its Y axis, with the X labels above and the Y labels beside the content area. A tap
 * selects the entry nearest in X; a fling is handed to the gesture listener.
 */
public class LineChart extends View {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    /**
     * The legend and the description are kept but never drawn here, unlike the library, which
     * draws both by default.
     */
    private final Legend mLegend = new Legend();
    private final Description mDescription = new Description();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private final Transformer mLeftTransformer = new Transformer(mViewPortHandler);
    private final Transformer mRightTransformer = new Transformer(mViewPortHandler);
    private XAxisRenderer mXAxisRenderer = new XAxisRenderer(mViewPortHandler, mXAxis, mLeftTransformer);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector mGestureDetector;
    private LineData mData;
    private OnChartValueSelectedListener mSelectionListener;
    private OnChartGestureListener mGestureListener;
    private float mExtraTopOffset;
    private float mMinX, mMaxX;
    /**
     * These flags, like the pinch and double-tap settings, are only stored; the touch handling
     * below never drags or zooms, whereas the library's chart pans and scales on these gestures
     * when they are enabled.
     */
    private boolean mDragEnabled, mScaleXEnabled, mScaleYEnabled, mDoubleTapToZoomEnabled, mPinchZoom;

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // A tap only selects the nearest entry here; the gesture listener's
                // onChartSingleTapped, onChartGestureStart and onChartGestureEnd are never called,
                // while the library reports these gestures to it.
                selectNearest(e.getX());
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (mGestureListener != null)
                    mGestureListener.onChartFling(e1, e2, velocityX, velocityY);
                return true;
            }
        });
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setOnChartGestureListener(OnChartGestureListener listener) {
        mGestureListener = listener;
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public Description getDescription() {
        return mDescription;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.LEFT ? mLeftTransformer : mRightTransformer;
    }

    public void setXAxisRenderer(XAxisRenderer renderer) {
        mXAxisRenderer = renderer;
    }

    public void setExtraTopOffset(float offset) {
        mExtraTopOffset = offset;
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        mScaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        mScaleYEnabled = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        mDoubleTapToZoomEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        mPinchZoom = enabled;
    }

    public LineData getData() {
        return mData;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public void clear() {
        mData = null;
        invalidate();
    }

    public void fitScreen() {
        mViewPortHandler.fitScreen();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mGestureDetector.onTouchEvent(event);
    }

    /** Lays out the content area and the value ranges of both axes from the current data. */
    private void prepare() {
        float labelRoom = 4 * Math.max(mAxisLeft.getTextSize(), mAxisRight.getTextSize());
        getViewPortHandler().getContentRect().set(labelRoom, mExtraTopOffset + 2 * mXAxis.getTextSize(),
                getWidth() - labelRoom, getHeight());

        mMinX = Float.MAX_VALUE;
        mMaxX = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets())
            for (Entry e : set.getEntries()) {
                mMinX = Math.min(mMinX, e.getX());
                mMaxX = Math.max(mMaxX, e.getX());
            }
        mMinX = mXAxis.getAxisMinimum(mMinX);
        mMaxX = mXAxis.getAxisMaximum(mMaxX);
        prepareAxis(mAxisLeft, mLeftTransformer, YAxis.AxisDependency.LEFT);
        prepareAxis(mAxisRight, mRightTransformer, YAxis.AxisDependency.RIGHT);
    }

    private void prepareAxis(YAxis axis, Transformer transformer, YAxis.AxisDependency which) {
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ILineDataSet set : mData.getDataSets())
            if (set.getAxisDependency() == which)
                for (Entry e : set.getEntries()) {
                    min = Math.min(min, e.getY());
                    max = Math.max(max, e.getY());
                }
        if (min > max)
            min = max = 0f;
        // The Y range is exactly the data's minimum and maximum unless the axis sets one, without
        // the library's default spacing above and below the data.
        transformer.prepare(mMinX, mMaxX, axis.getAxisMinimum(min), axis.getAxisMaximum(max));
    }

    private void selectNearest(float pixelX) {
        if (mSelectionListener == null || mData == null)
            return;
        prepare();
        float x = mLeftTransformer.valueX(pixelX);
        List<ILineDataSet> sets = mData.getDataSets();
        Entry nearest = null;
        int nearestSet = -1;
        for (int i = 0; i < sets.size(); i++)
            for (Entry e : sets.get(i).getEntries())
                if (nearest == null || Math.abs(e.getX() - x) < Math.abs(nearest.getX() - x)) {
                    nearest = e;
                    nearestSet = i;
                }
        if (nearest == null)
            mSelectionListener.onNothingSelected();
        else
            mSelectionListener.onValueSelected(nearest, new Highlight(nearestSet));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null)
            return;
        prepare();

        mPaint.setStyle(Paint.Style.STROKE);
        for (ILineDataSet set : mData.getDataSets()) {
            Transformer transformer = getTransformer(set.getAxisDependency());
            Path path = new Path();
            // Each set is drawn as straight segments only, ignoring its mode, circles, values and
            // fill, unlike the library, which draws circles and values by default.
            for (Entry e : set.getEntries()) {
                if (path.isEmpty())
                    path.moveTo(transformer.pixelX(e.getX()), transformer.pixelY(e.getY()));
                else
                    path.lineTo(transformer.pixelX(e.getX()), transformer.pixelY(e.getY()));
            }
            mPaint.setColor(set.getColor());
            mPaint.setStrokeWidth(set.getLineWidth());
            canvas.drawPath(path, mPaint);
        }

        mXAxisRenderer.renderAxisLabels(canvas, mMinX, mMaxX);
        RectF content = getViewPortHandler().getContentRect();
        drawYLabels(canvas, mAxisLeft, mLeftTransformer, Paint.Align.RIGHT, content.left);
        drawYLabels(canvas, mAxisRight, mRightTransformer, Paint.Align.LEFT, content.right);
    }

    private void drawYLabels(Canvas canvas, YAxis axis, Transformer transformer, Paint.Align align, float x) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled())
            return;
        RectF content = getViewPortHandler().getContentRect();
        float min = transformer.valueY(content.bottom);
        float max = transformer.valueY(content.top);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setTextAlign(align);
        mPaint.setTextSize(axis.getTextSize());
        mPaint.setColor(axis.getTextColor());
        for (float value : axis.labelValues(min, max))
            canvas.drawText(axis.getValueFormatter().getFormattedValue(value, axis), x, transformer.pixelY(value), mPaint);
        mPaint.setTextAlign(Paint.Align.LEFT);
    }
}
