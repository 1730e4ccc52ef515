// Stand-in for the 2.2.x API of the chart library com.github.mikephil.charting, which no registry here serves.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    private XAxisPosition position = XAxisPosition.TOP;
    private boolean drawGridLines = true;
    private float textSize = 10f;
    private boolean avoidFirstLastClipping;
    private float labelRotationAngle;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    /**
     * The size is stored as given, unlike the library, which clamps it to between 6 and 24 and
     * converts it from dp to pixels.
     */
    public void setTextSize(float size) {
        textSize = size;
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        avoidFirstLastClipping = enabled;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }

    public XAxisPosition getPosition() {
        return position;
    }

    public boolean isDrawGridLinesEnabled() {
        return drawGridLines;
    }

    public float getTextSize() {
        return textSize;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return avoidFirstLastClipping;
    }

    public float getLabelRotationAngle() {
        return labelRotationAngle;
    }
}
