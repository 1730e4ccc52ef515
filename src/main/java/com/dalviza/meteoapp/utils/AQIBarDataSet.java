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
        // Only delegates to the superclass; getColor depends on this lookup by x index.
        return super.getEntryForXIndex(xIndex);
    }

    @Override
    public int getColor(int index) {
        // The value is truncated to int, so 50.7 becomes 50 and stays green; values of 0 or below,
        // or above 500, keep the default dark text color.
        int vals = (int) getEntryForXIndex(index).getVal();
        int color = R.color.materialTextDark;
        if (vals >= 1 && vals <= 50) {
            color = R.color.green2;
        }
        if (vals >= 51 && vals <= 100) {
            color = R.color.yellow2;
        }
        if (vals >= 101 && vals <= 150) {
            color = R.color.orange;
        }
        if (vals >= 151 && vals <= 200) {
            color = R.color.red;
        }
        if (vals >= 201 && vals <= 300) {
            color = R.color.purple;
        }
        if (vals >= 301 && vals <= 500) {
            color = R.color.maroon;
        }
        return ContextCompat.getColor(context, color);
    }
}
