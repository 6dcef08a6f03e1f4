/*
 * Keeps one Android Surface in a static field, shared across the process through a static setter
 * and getter.
 */
package com.brilerel.metric;

import android.view.Surface;

public class CacheSurface {

    public static Surface leftMetricSurface;

    public static Surface getCacheSurface() {
        return leftMetricSurface;
    }

    public static void setSurface(Surface surface) {
        leftMetricSurface = surface;
    }

}
