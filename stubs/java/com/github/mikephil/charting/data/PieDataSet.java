// Stand-in for com.github.mikephil.charting.data.PieDataSet (MPAndroidChart): the slices with
// their label, colours and value text style.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet {

    private final List<PieEntry> entries;
    private final String label;
    private int[] colors;
    private int valueTextColor;
    private float valueTextSize;

    /**
     * This keeps the entries as given; MPAndroidChart's constructor also computes their minimum
     * and maximum values.
     */
    public PieDataSet(List<PieEntry> entries, String label) {
        this.entries = entries;
        this.label = label;
    }

    public void setColors(int... colors) {
        this.colors = colors;
    }

    public void setValueTextColor(int color) {
        this.valueTextColor = color;
    }

    public void setValueTextSize(float size) {
        this.valueTextSize = size;
    }
}
