// Stand-in for com.anychart.core.gauge.Cap (AnyChart for Android): the cap at the gauge centre;
// records its settings.
package com.anychart.core.gauge;

public class Cap {

    private String radius;
    private Boolean enabled;
    private String stroke;

    public Cap radius(String radius) {
        this.radius = radius;
        return this;
    }

    public Cap enabled(Boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public Cap stroke(String color) {
        this.stroke = color;
        return this;
    }
}
