// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
package com.github.mikephil.charting.components;

public class YAxis {
    private boolean drawLabels = true;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public boolean isDrawLabelsEnabled() {
        return drawLabels;
    }
}
