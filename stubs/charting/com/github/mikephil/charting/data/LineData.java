// Stand-in for the chart library (com.github.mikephil.charting), which no reachable registry serves.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.ArrayList;
import java.util.List;

/**
 * The data sets a chart draws, in the order they were added.
 */
public class LineData {
    private final List<ILineDataSet> mDataSets = new ArrayList<>();

    public void addDataSet(ILineDataSet dataSet) {
        mDataSets.add(dataSet);
    }

    public List<ILineDataSet> getDataSets() {
        return mDataSets;
    }

    public void clearValues() {
        mDataSets.clear();
    }
}
