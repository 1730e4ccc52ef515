// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
package com.github.mikephil.charting.utils;

import android.graphics.Color;

public class ColorTemplate {
    /**
     * Colours differ from the library's.
     */
    public static final int[] COLORFUL_COLORS = {
            Color.rgb(66, 133, 244), Color.rgb(219, 68, 55), Color.rgb(244, 180, 0), Color.rgb(15, 157, 88), Color.rgb(171, 71, 188)
    };
}
