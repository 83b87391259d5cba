/*
 * Opens the history filter menu: a click inflates the historyfilter menu anchored to the filter
 * icon and passes item clicks to a FilterMenuItemListener, which reads the activity and label kept
 * in this listener.
 */
package com.lorlavo.crystobol.activites;

import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lorlavo.crystobol.R;

public class FilterClickListener implements View.OnClickListener {

    /**
     * Public so that FilterMenuItemListener can set the activity's filter, reload its history and
     * rewrite the filterBy label.
     */
    public final HistoryActivity activity;
    public final ImageView filterIcon;
    public final TextView filterBy;

    public FilterClickListener(HistoryActivity activity, ImageView filterIcon, TextView filterBy) {
        this.activity = activity;
        this.filterIcon = filterIcon;
        this.filterBy = filterBy;
    }

    @Override
    public void onClick(View v) {
        //creating a popup menu
        PopupMenu popup = new PopupMenu(activity, filterIcon);
        //inflating menu from xml resource
        popup.getMenuInflater().inflate(R.menu.historyfilter, popup.getMenu());
        //adding click listener
        popup.setOnMenuItemClickListener(new FilterMenuItemListener(this));
        //displaying the popup
        popup.show();
    }


}
