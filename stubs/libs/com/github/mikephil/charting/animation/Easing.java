// Stand-in for MPAndroidChart (com.github.mikephil.charting), which is not served by any reachable registry.
// Easing curves for chart animations.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

public class Easing {
    public interface EasingFunction extends TimeInterpolator {
    }

    /** Cubic ease in the first half, ease out in the second. */
    public static final EasingFunction EaseInOutCubic = input -> {
        input *= 2f;
        if (input < 1f) return 0.5f * input * input * input;
        input -= 2f;
        return 0.5f * (input * input * input + 2f);
    };
}
