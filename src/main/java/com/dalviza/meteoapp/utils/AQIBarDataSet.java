/*
 * A bar chart data set that colours each bar by the AQI band its value falls in, from green for 1
 * to 50 up to maroon for 301 to 500. Values outside every band keep the dark text colour.
 */
package com.dalviza.meteoapp.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.dalviza.meteoapp.R;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class AQIBarDataSet extends BarDataSet {

    private Context context;

    public AQIBarDataSet(Context context, List<BarEntry> yVals, String label) {
        super(yVals, label);
        this.context = context;
    }

    @Override
    public BarEntry getEntryForXIndex(int xIndex) {
        return super.getEntryForXIndex(xIndex);
    }

    @Override
    public int getColor(int index) {
        // The value is truncated to an int before banding, so 50.9 becomes 50 and is green, while
        // 0, negative values and anything over 500 fall through to materialTextDark.
        int value = (int) getEntryForXIndex(index).getVal();
        int color = R.color.materialTextDark;
        if (value >= 1 && value <= 50) {
            color = R.color.green2;
        }
        if (value >= 51 && value <= 100) {
            color = R.color.yellow2;
        }
        if (value >= 101 && value <= 150) {
            color = R.color.orange;
        }
        if (value >= 151 && value <= 200) {
            color = R.color.red;
        }
        if (value >= 201 && value <= 300) {
            color = R.color.purple;
        }
        if (value >= 301 && value <= 500) {
            color = R.color.maroon;
        }
        // The bands are checked separately, but they do not overlap, so at most one of them
        // replaces the default. The chosen resource id is then resolved to an ARGB colour.
        return ContextCompat.getColor(context, color);
    }
}
