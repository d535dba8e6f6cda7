// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.interfaces.datasets;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A data set as the chart draws it.
 */
public interface ILineDataSet {
    String getLabel();

    List<Entry> getEntries();

    int getColor();

    float getLineWidth();

    YAxis.AxisDependency getAxisDependency();
}
