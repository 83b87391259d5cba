// Stand-in for com.anychart.chart.common.dataentry.SingleValueDataSet (AnyChart for Android):
// keeps the values it is built from.
package com.anychart.chart.common.dataentry;

public class SingleValueDataSet {

    private final Object[] values;

    public SingleValueDataSet(Object[] values) {
        this.values = values;
    }
}
