// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by any reachable registry.
// The chart's description text settings; only whether it is shown is set (it is not drawn here).
package com.github.mikephil.charting.components;

public class Description {
    private boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
