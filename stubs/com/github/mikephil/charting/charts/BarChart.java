// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
// It draws one bar per entry, scaled to the largest value, in the data set's colour for its x
// index, with the value above it (through the data set's formatter) and its x label; at horizontal
// scale s the first 1/s of the bars fill the width. Without data it draws only the no-data text.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Unlike the library's BarChart, this stub handles no touch, so there is no scrolling or pinching,
 * and it has only the two-argument constructor.
 */
public class BarChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";

    private final XAxis xAxis = new XAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BarData data;
    private String description;
    private int descriptionColor = Color.BLACK;
    private String noDataTextDescription;
    private float extraBottomOffset;
    private float scaleX = 1f;

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        data = null;
        invalidate();
    }

    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    public void setNoDataTextDescription(String text) {
        noDataTextDescription = text;
    }

    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffset = offsetDp;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /** The bars are drawn at their full height at once. */
    public void animateXY(int durationMillisX, int durationMillisY) {
        invalidate();
    }

    /**
     * The stub ignores scaleY; the library also sets a minimum vertical scale.
     */
    public void setScaleMinima(float scaleX, float scaleY) {
        viewPortHandler.setMinimumScaleX(scaleX);
        this.scaleX = Math.max(this.scaleX, viewPortHandler.getMinimumScaleX());
        invalidate();
    }

    /**
     * Only scaleX is used here. The library scales both axes and centres the zoom on the pixel
     * point x, y, while this stub ignores the vertical scale and that point.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) {
        this.scaleX = Math.max(viewPortHandler.getMinimumScaleX(), this.scaleX * scaleX);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float density = getResources().getDisplayMetrics().density;
        BarDataSet set = data == null ? null : data.getDataSetByIndex(0);
        paint.setTextSize(12 * density);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.DKGRAY);
        if (set == null || set.getEntryCount() == 0) {
            canvas.drawText(NO_DATA_TEXT, getWidth() / 2f, getHeight() / 2f, paint);
            if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
                canvas.drawText(noDataTextDescription, getWidth() / 2f, getHeight() / 2f + paint.getTextSize() * 1.5f, paint);
            }
            return;
        }
        List<String> labels = data.getXVals();
        float max = 0;
        for (int i = 0; i < labels.size(); i++) {
            BarEntry entry = set.getEntryForXIndex(i);
            if (entry != null) {
                max = Math.max(max, entry.getVal());
            }
        }
        float textSize = paint.getTextSize();
        float labelHeight = xAxis.getTextSize() * density * 5 + extraBottomOffset * density;
        boolean labelsBelow = xAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float top = textSize * 1.5f + (labelsBelow ? 0 : labelHeight);
        float bottom = getHeight() - (labelsBelow ? labelHeight : 0) - (legend.isEnabled() ? textSize * 1.5f : 0);
        float right = getWidth() - (axisRight.isDrawLabelsEnabled() ? paint.measureText(String.valueOf((int) max)) + 8 * density : 0);
        float slot = right * scaleX / Math.max(1, labels.size());
        float barWidth = slot * (1 - set.getBarSpacePercent() / 100f);

        for (int i = 0; i < labels.size() && i * slot < right; i++) {
            float center = i * slot + slot / 2;
            if (xAxis.isDrawGridLinesEnabled()) {
                paint.setColor(Color.LTGRAY);
                canvas.drawLine(center, top, center, bottom, paint);
            }
            BarEntry entry = set.getEntryForXIndex(i);
            if (entry != null && max > 0) {
                float barTop = bottom - Math.max(0, entry.getVal()) / max * (bottom - top);
                paint.setColor(set.getColor(i));
                canvas.drawRect(center - barWidth / 2, barTop, center + barWidth / 2, bottom, paint);
                String value = set.getValueFormatter() == null ? String.valueOf(entry.getVal())
                        : set.getValueFormatter().getFormattedValue(entry.getVal(), entry, 0, viewPortHandler);
                paint.setColor(Color.BLACK);
                paint.setTextSize(textSize * 0.8f);
                canvas.drawText(value, center, barTop - textSize * 0.3f, paint);
            }
            drawLabel(canvas, labels.get(i), center, labelsBelow ? bottom : top, labelsBelow, density);
            paint.setTextSize(textSize);
        }
        paint.setColor(Color.DKGRAY);
        if (axisRight.isDrawLabelsEnabled()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(String.valueOf((int) max), getWidth(), top + textSize, paint);
            canvas.drawText("0", getWidth(), bottom, paint);
        }
        if (legend.isEnabled()) {
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(set.getColor(0));
            canvas.drawRect(0, getHeight() - textSize, textSize, getHeight(), paint);
            paint.setColor(Color.BLACK);
            canvas.drawText(set.getLabel(), textSize * 1.5f, getHeight() - textSize * 0.2f, paint);
        }
        if (description != null && !description.isEmpty()) {
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(descriptionColor);
            canvas.drawText(description, getWidth(), getHeight() - textSize * 0.2f, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
    }

    private void drawLabel(Canvas canvas, String label, float x, float y, boolean below, float density) {
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(xAxis.getTextSize() * density);
        float halfWidth = paint.measureText(label) / 2;
        if (xAxis.isAvoidFirstLastClippingEnabled()) {
            x = Math.max(halfWidth, Math.min(getWidth() - halfWidth, x));
        }
        float baseline = below ? y + paint.getTextSize() * 1.2f : y - paint.getTextSize() * 0.4f;
        if (xAxis.getLabelRotationAngle() != 0) {
            // a rotated label ends at its bar and runs away from the chart
            paint.setTextAlign(below == xAxis.getLabelRotationAngle() < 0 ? Paint.Align.RIGHT : Paint.Align.LEFT);
        }
        canvas.save();
        canvas.rotate(xAxis.getLabelRotationAngle(), x, baseline);
        canvas.drawText(label, x, baseline, paint);
        canvas.restore();
        paint.setTextAlign(Paint.Align.CENTER);
    }
}
