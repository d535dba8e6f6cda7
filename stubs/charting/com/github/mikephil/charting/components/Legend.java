// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.components;

/**
 * The chart's legend: its style is kept.
 */
public class Legend extends ComponentBase {
    private boolean mWordWrap;

    public void setWordWrapEnabled(boolean enabled) {
        mWordWrap = enabled;
    }
}
