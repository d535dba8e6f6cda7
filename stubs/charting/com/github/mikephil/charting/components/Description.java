// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.components;

/**
 * The chart's description: whether it is shown is kept.
 */
public class Description extends ComponentBase {
}
