// Stand-in for com.anychart.core.Chart (AnyChart for Android): the base type AnyChartView.setChart
// takes. It only keeps the JavaScript expression the chart was created from.
package com.anychart.core;

public class Chart {

    protected final String jsBase;

    public Chart(String jsBase) {
        this.jsBase = jsBase;
    }
}
