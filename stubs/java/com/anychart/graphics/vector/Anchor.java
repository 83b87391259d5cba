// Stand-in for com.anychart.graphics.vector.Anchor (AnyChart for Android): the anchor value the app
// uses.
package com.anychart.graphics.vector;

/**
 * AnyChart also defines other anchors, such as LEFT_TOP, while this stub has only CENTER_TOP.
 */
public enum Anchor {
    CENTER_TOP
}
