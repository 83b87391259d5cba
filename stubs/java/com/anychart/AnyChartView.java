// Stand-in for com.anychart.AnyChartView (AnyChart for Android): a plain FrameLayout that keeps
// the chart it is given and draws nothing. Setting a chart ends the "loading" state, so the
// progress view, if any, is hidden.
package com.anychart;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.anychart.core.Chart;

public class AnyChartView extends FrameLayout {

    private View progressBar;
    private Chart chart;

    public AnyChartView(Context context) {
        super(context);
    }

    public AnyChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgressBar(View progressBar) {
        this.progressBar = progressBar;
    }

    public void setChart(Chart chart) {
        // AnyChart's view loads the chart into its WebView here, while this stub only keeps the
        // reference.
        this.chart = chart;
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
