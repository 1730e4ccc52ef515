// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float val, int xIndex) {
        super(val, xIndex);
    }
}
