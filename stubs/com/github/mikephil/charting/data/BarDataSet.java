// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
// The bars of one series: entries, colours by x index, the value formatter and the bar spacing.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.List;

public class BarDataSet {
    private final List<BarEntry> yVals;
    private final String label;
    private int[] colors = {Color.rgb(100, 149, 237)};
    private ValueFormatter valueFormatter;
    private float barSpacePercent = 15f;

    public BarDataSet(List<BarEntry> yVals, String label) {
        this.yVals = yVals;
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public int getEntryCount() {
        return yVals.size();
    }

    /**
     * No entry at xIndex gives null here; the library returns the closest entry.
     */
    public BarEntry getEntryForXIndex(int xIndex) {
        for (BarEntry entry : yVals) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }

    public int getColor(int index) {
        return colors[index % colors.length];
    }

    public void setColors(int[] colors) {
        this.colors = colors;
    }

    public ValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    public void setValueFormatter(ValueFormatter valueFormatter) {
        this.valueFormatter = valueFormatter;
    }

    public float getBarSpacePercent() {
        return barSpacePercent;
    }

    public void setBarSpacePercent(float percent) {
        barSpacePercent = percent;
    }
}
