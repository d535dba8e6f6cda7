// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.listener;

/**
 * Names the gestures a chart tells its OnChartGestureListener of.
 */
public class ChartTouchListener {
    public enum ChartGesture {
        NONE, SINGLE_TAP, FLING
    }
}
