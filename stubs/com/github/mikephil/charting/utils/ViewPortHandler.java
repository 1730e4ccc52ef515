// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
// Holds the smallest horizontal scale: at scale s, 1/s of the bars fill the chart's width.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
    private float minScaleX = 1f;

    public float getMinimumScaleX() {
        return minScaleX;
    }

    public void setMinimumScaleX(float xScale) {
        minScaleX = Math.max(1f, xScale);
    }
}
