// Stand-in for com.github.mikephil.charting.components.Description (MPAndroidChart): the chart's
// description text.
package com.github.mikephil.charting.components;

public class Description {

    /**
     * The text starts as null here, while MPAndroidChart's Description starts with the text
     * "Description Label".
     */
    private String text;

    public void setText(String text) {
        this.text = text;
    }
}
