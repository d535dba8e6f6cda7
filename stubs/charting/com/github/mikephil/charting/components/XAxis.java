// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.components;

/**
 * The X axis; its labels stand above the chart.
 */
public class XAxis extends AxisBase {
}
