// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by any reachable registry.
// The slices of a pie with their colours and value formatter.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.DefaultValueFormatter;

import java.util.List;

public class PieDataSet {
    private final List<PieEntry> entries;
    private final String label;
    private DefaultValueFormatter valueFormatter = new DefaultValueFormatter(1);
    private float sliceSpace, selectionShift;
    private int[] colors;

    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setValueFormatter(DefaultValueFormatter formatter) {
        valueFormatter = formatter;
    }

    public void setSliceSpace(float space) {
        sliceSpace = space;
    }

    public void setSelectionShift(float shift) {
        selectionShift = shift;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public List<PieEntry> getEntries() {
        return entries;
    }

    public DefaultValueFormatter getValueFormatter() {
        return valueFormatter;
    }

    /** Colour of slice i; the colours repeat when there are more slices than colours. */
    public int getColor(int i) {
        return colors[i % colors.length];
    }
}
