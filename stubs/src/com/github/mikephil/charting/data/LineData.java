// Stand-in for MPAndroidChart 2.x's LineData: the x labels and the data sets of a line chart.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final List<LineDataSet> dataSets;

    public LineData(List<String> xVals, List<LineDataSet> dataSets) {
        this.xVals = xVals;
        this.dataSets = dataSets;
    }

    @Override
    public String toString() {
        return "x " + xVals + ", y " + dataSets;
    }
}
