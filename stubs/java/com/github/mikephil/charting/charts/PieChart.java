// Stand-in for com.github.mikephil.charting.charts.PieChart (MPAndroidChart): a plain View usable
// from a layout that keeps the data and settings it is given and draws nothing.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.data.PieData;

public class PieChart extends View {

    private PieData data;
    private boolean usePercentValues;
    private Description description;
    private float entryLabelTextSize;
    private int entryLabelColor;

    public PieChart(Context context) {
        super(context);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * This only stores the data; MPAndroidChart's setData also prepares the chart for drawing,
     * while this stub never draws anything.
     */
    public void setData(PieData data) {
        this.data = data;
    }

    public void setUsePercentValues(boolean enabled) {
        this.usePercentValues = enabled;
    }

    public void setDescription(Description description) {
        this.description = description;
    }

    public void setEntryLabelTextSize(float size) {
        this.entryLabelTextSize = size;
    }

    public void setEntryLabelColor(int color) {
        this.entryLabelColor = color;
    }
}
