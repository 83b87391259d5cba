// Stand-in for com.anychart.graphics.vector.text.HAlign (AnyChart for Android): the horizontal
// alignment value the app uses.
package com.anychart.graphics.vector.text;

/**
 * AnyChart also defines other alignments, such as LEFT and RIGHT, while this stub has only CENTER.
 */
public enum HAlign {
    CENTER
}
