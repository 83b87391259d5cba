/*
 * Two fixed RGB colours, in order, shared as a static chart palette.
 */
package com.lorlavo.crystobol.utils;

import android.graphics.Color;

public class BorrowMoneyChartTemp {
    public static final int[] chartColors = {Color.rgb(253,183,26),  Color.rgb(110,192,231)};
}
