// Stand-in for com.anychart.core.gauge.pointers.Needle (AnyChart for Android): a gauge needle that
// records its settings.
package com.anychart.core.gauge.pointers;

public class Needle {

    private String stroke;
    private String startRadius;
    private String endRadius;
    private String startWidth;
    private Number endWidth;

    /**
     * These setters only record values; AnyChart's own Needle sends each setting to the JavaScript
     * gauge.
     */
    public Needle stroke(String color) {
        this.stroke = color;
        return this;
    }

    public Needle startRadius(String radius) {
        this.startRadius = radius;
        return this;
    }

    public Needle endRadius(String radius) {
        this.endRadius = radius;
        return this;
    }

    public Needle startWidth(String width) {
        this.startWidth = width;
        return this;
    }

    public Needle endWidth(Number width) {
        this.endWidth = width;
        return this;
    }
}
