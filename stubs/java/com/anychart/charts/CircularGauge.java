// Stand-in for com.anychart.charts.CircularGauge (AnyChart for Android): records the gauge settings
// the app makes (colours, angles, data, axes, needle, cap, labels, ranges) and renders nothing.
package com.anychart.charts;

import com.anychart.chart.common.dataentry.SingleValueDataSet;
import com.anychart.core.Chart;
import com.anychart.core.axes.Circular;
import com.anychart.core.gauge.Cap;
import com.anychart.core.gauge.pointers.Needle;
import com.anychart.core.ui.Label;

import java.util.HashMap;
import java.util.Map;

public class CircularGauge extends Chart {

    private String fill;
    private String stroke;
    private Number[] padding;
    private Number[] margin;
    private Number startAngle;
    private Number sweepAngle;
    private SingleValueDataSet data;
    private final Map<Integer, Circular> axes = new HashMap<>();
    private final Map<Integer, Needle> needles = new HashMap<>();
    private final Map<Integer, Label> labels = new HashMap<>();
    private final Map<Integer, String> ranges = new HashMap<>();
    private final Cap cap = new Cap();

    public CircularGauge(String jsChart) {
        super(jsChart);
    }

    /**
     * In AnyChart each of these setters sends a line of JavaScript to the chart in its WebView,
     * while in this stub it only overwrites a field, so a later call replaces an earlier value and
     * no chart is ever changed.
     */
    public CircularGauge fill(String color) {
        this.fill = color;
        return this;
    }

    public CircularGauge stroke(String color) {
        this.stroke = color;
        return this;
    }

    public CircularGauge padding(Number top, Number right, Number bottom, Number left) {
        this.padding = new Number[]{top, right, bottom, left};
        return this;
    }

    public CircularGauge margin(Number top, Number right, Number bottom, Number left) {
        this.margin = new Number[]{top, right, bottom, left};
        return this;
    }

    public CircularGauge startAngle(Number angle) {
        this.startAngle = angle;
        return this;
    }

    public CircularGauge sweepAngle(Number angle) {
        this.sweepAngle = angle;
        return this;
    }

    public void data(SingleValueDataSet data) {
        this.data = data;
    }

    /**
     * The same index gives back the same axis, so settings made in several calls add up.
     */
    public Circular axis(Number index) {
        Circular axis = axes.get(index.intValue());
        if (axis == null) {
            axis = new Circular();
            axes.put(index.intValue(), axis);
        }
        return axis;
    }

    public Needle needle(Number index) {
        Needle needle = needles.get(index.intValue());
        if (needle == null) {
            needle = new Needle();
            needles.put(index.intValue(), needle);
        }
        return needle;
    }

    public Cap cap() {
        return cap;
    }

    public Label label(Number index) {
        Label label = labels.get(index.intValue());
        if (label == null) {
            label = new Label();
            labels.put(index.intValue(), label);
        }
        return label;
    }

    public CircularGauge range(Number index, String settings) {
        ranges.put(index.intValue(), settings);
        return this;
    }
}
