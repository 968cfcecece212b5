// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by any reachable registry.
// Formats slice values with a fixed number of decimals.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

public class DefaultValueFormatter {
    private final DecimalFormat format;

    public DefaultValueFormatter(int digits) {
        format = new DecimalFormat("###,###,##0" + (digits > 0 ? "." + "0".repeat(digits) : ""));
    }

    public String getFormattedValue(float value) {
        return format.format(value);
    }
}
