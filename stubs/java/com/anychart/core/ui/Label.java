// Stand-in for com.anychart.core.ui.Label (AnyChart for Android): a gauge label that records its
// text and placement.
package com.anychart.core.ui;

import com.anychart.graphics.vector.text.HAlign;

public class Label {

    private String text;
    private Boolean useHtml;
    private HAlign hAlign;
    private String anchor;
    private Number offsetX;
    private Number offsetY;
    private Number[] padding;
    private String background;

    /**
     * Like every setter here, this only stores the value; AnyChart's Label instead passes each
     * setting to the JavaScript chart it draws.
     */
    public Label text(String text) {
        this.text = text;
        return this;
    }

    public Label useHtml(Boolean useHtml) {
        this.useHtml = useHtml;
        return this;
    }

    public Label hAlign(HAlign hAlign) {
        this.hAlign = hAlign;
        return this;
    }

    public Label anchor(String anchor) {
        this.anchor = anchor;
        return this;
    }

    public Label offsetX(Number offsetX) {
        this.offsetX = offsetX;
        return this;
    }

    public Label offsetY(Number offsetY) {
        this.offsetY = offsetY;
        return this;
    }

    public Label padding(Number top, Number right, Number bottom, Number left) {
        this.padding = new Number[]{top, right, bottom, left};
        return this;
    }

    public Label background(String settings) {
        this.background = settings;
        return this;
    }
}
