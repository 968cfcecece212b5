// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by any reachable registry.
// The chart's legend settings; kept as set (the legend is not drawn here).
package com.github.mikephil.charting.components;

public class Legend {
    public enum LegendVerticalAlignment { BOTTOM }

    public enum LegendHorizontalAlignment { CENTER }

    public enum LegendOrientation { HORIZONTAL }

    private LegendVerticalAlignment verticalAlignment;
    private LegendHorizontalAlignment horizontalAlignment;
    private LegendOrientation orientation;
    private float textSize;

    public void setVerticalAlignment(LegendVerticalAlignment value) {
        verticalAlignment = value;
    }

    public void setHorizontalAlignment(LegendHorizontalAlignment value) {
        horizontalAlignment = value;
    }

    public void setOrientation(LegendOrientation value) {
        orientation = value;
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
