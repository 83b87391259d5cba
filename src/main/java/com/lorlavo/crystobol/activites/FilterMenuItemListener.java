/*
 * Applies the filter picked from the history popup menu. The item's title is compared with six
 * string resources. On a match it stores a service id string in the activity's serviceFilter,
 * writes the title into the filter label and reloads history from page 1 through
 * HistoryActivity.reloadHistory. A title that matches none of them changes nothing.
 */
package com.lorlavo.crystobol.activites;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.lorlavo.crystobol.R;

public class FilterMenuItemListener implements PopupMenu.OnMenuItemClickListener {

    public final FilterClickListener clickListener;

    public FilterMenuItemListener(FilterClickListener listener) {
        clickListener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {

        // Matching uses the displayed title text, so the menu item titles and these string
        // resources must stay identical. Each branch sets serviceFilter before reloadHistory is
        // given the same value.
        if (item.getTitle().equals(clickListener.activity.getString(R.string.title_all_transaction))) {
            clickListener.activity.serviceFilter = "";
            // The label reads "Filter by  :  " followed by the chosen title, with the spacing kept
            // exactly as written.
            clickListener.filterBy.setText(new StringBuilder("Filter by  :  ").append(item.getTitle()).toString());
            // A new filter starts from its first page.
            HistoryActivity.reloadHistory(clickListener.activity, 1, clickListener.activity.serviceFilter);
        }
        if (item.getTitle().equals(clickListener.activity.getString(R.string.title_listed_status))) {
            // getHistory writes serviceId back into serviceFilter only after a successful
            // response, so this assignment is what keeps the new choice if the load fails.
            clickListener.activity.serviceFilter = String.valueOf(2);
            clickListener.filterBy.setText(new StringBuilder("Filter by  :  ").append(item.getTitle()).toString());
            HistoryActivity.reloadHistory(clickListener.activity, 1, clickListener.activity.serviceFilter);
        }
        if (item.getTitle().equals(clickListener.activity.getString(R.string.title_who_listed_me))) {
            clickListener.activity.serviceFilter = String.valueOf(6);
            clickListener.filterBy.setText(new StringBuilder("Filter by  :  ").append(item.getTitle()).toString());
            HistoryActivity.reloadHistory(clickListener.activity, 1, clickListener.activity.serviceFilter);
        }
        if (item.getTitle().equals(clickListener.activity.getString(R.string.title_cert))) {
            clickListener.activity.serviceFilter = String.valueOf(5);
            clickListener.filterBy.setText(new StringBuilder("Filter by  :  ").append(item.getTitle()).toString());
            HistoryActivity.reloadHistory(clickListener.activity, 1, clickListener.activity.serviceFilter);
        }
        if (item.getTitle().equals(clickListener.activity.getString(R.string.title_credit_report))) {
            clickListener.activity.serviceFilter = String.valueOf(4);
            clickListener.filterBy.setText(new StringBuilder("Filter by  :  ").append(item.getTitle()).toString());
            HistoryActivity.reloadHistory(clickListener.activity, 1, clickListener.activity.serviceFilter);
        }

        if (item.getTitle().equals(clickListener.activity.getString(R.string.title_credit_score))) {
            clickListener.activity.serviceFilter = String.valueOf(3);
            clickListener.filterBy.setText(new StringBuilder("Filter by  :  ").append(item.getTitle()).toString());
            HistoryActivity.reloadHistory(clickListener.activity, 1, clickListener.activity.serviceFilter);
        }

        // False tells PopupMenu the click was not consumed; the reload has already been started by
        // the matching branch.
        return false;
    }

}
