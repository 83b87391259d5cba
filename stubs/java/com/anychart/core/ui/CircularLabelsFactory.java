// Stand-in for com.anychart.core.ui.CircularLabelsFactory (AnyChart for Android): the labels of a
// gauge axis; records their position.
package com.anychart.core.ui;

public class CircularLabelsFactory {

    private String position;

    public CircularLabelsFactory position(String position) {
        this.position = position;
        return this;
    }
}
