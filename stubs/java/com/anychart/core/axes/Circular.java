// Stand-in for com.anychart.core.axes.Circular (AnyChart for Android): a gauge axis that records
// its settings; its labels and scale are kept with it.
package com.anychart.core.axes;

import com.anychart.core.ui.CircularLabelsFactory;
import com.anychart.scales.Linear;

public class Circular {

    private Number startAngle;
    private Number sweepAngle;
    private Number radius;
    private Number width;
    private String ticks;
    private final CircularLabelsFactory labels = new CircularLabelsFactory();
    private final Linear scale = new Linear();

    /**
     * Each setter here only records its value; AnyChart's setters pass the setting on to the
     * JavaScript chart instead.
     */
    public Circular startAngle(Number angle) {
        this.startAngle = angle;
        return this;
    }

    public Circular sweepAngle(Number angle) {
        this.sweepAngle = angle;
        return this;
    }

    public Circular radius(Number radius) {
        this.radius = radius;
        return this;
    }

    public Circular width(Number width) {
        this.width = width;
        return this;
    }

    public Circular ticks(String settings) {
        this.ticks = settings;
        return this;
    }

    public CircularLabelsFactory labels() {
        return labels;
    }

    public Linear scale() {
        return scale;
    }
}
