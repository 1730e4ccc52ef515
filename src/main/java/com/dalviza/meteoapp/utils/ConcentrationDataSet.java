/*
 * A bar chart data set that draws every bar in the same flat gray, whatever its value, unlike the
 * AQI-banded set.
 */
package com.dalviza.meteoapp.utils;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.dalviza.meteoapp.R;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;

import java.util.List;

public class ConcentrationDataSet extends BarDataSet {

    private Context context;

    public ConcentrationDataSet(Context context, List<BarEntry> yVals, String label) {
        super(yVals, label);
        this.context = context;
    }

    @Override
    public BarEntry getEntryForXIndex(int xIndex) {
        return super.getEntryForXIndex(xIndex);
    }

    @Override
    public int getColor(int index) {
        // The index is ignored; the resource is resolved to a colour on each call.
        return ContextCompat.getColor(context, R.color.materialGrayBG);
    }
}
