// Stand-in for com.github.mikephil.charting.data.PieEntry (MPAndroidChart): one slice value with
// its label.
package com.github.mikephil.charting.data;

/**
 * Unlike MPAndroidChart's PieEntry, this stub has no getters.
 */
public class PieEntry {

    private final float value;
    private final String label;

    public PieEntry(float value, String label) {
        this.value = value;
        this.label = label;
    }
}
