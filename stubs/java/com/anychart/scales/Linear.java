// Stand-in for com.anychart.scales.Linear (AnyChart for Android): the scale of a gauge axis;
// records its range and tick settings.
package com.anychart.scales;

public class Linear {

    private Number minimum;
    private Number maximum;
    private String ticks;
    private String minorTicks;

    public Linear minimum(Number minimum) {
        this.minimum = minimum;
        return this;
    }

    public Linear maximum(Number maximum) {
        this.maximum = maximum;
        return this;
    }

    public Linear ticks(String settings) {
        this.ticks = settings;
        return this;
    }

    public Linear minorTicks(String settings) {
        this.minorTicks = settings;
        return this;
    }
}
