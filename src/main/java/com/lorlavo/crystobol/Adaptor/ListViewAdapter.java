/*
 * Lists location names in a ListView, reusing each row's view and its holder through the view tag.
 * The caller must assign inflater and locationNamesList before the list is shown.
 */
package com.lorlavo.crystobol.Adaptor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.LocationNames;

import java.util.ArrayList;
import java.util.List;

public class ListViewAdapter extends BaseAdapter {
    // Declare Variables
    public LayoutInflater inflater;
    /**
     * Source for the count, the items and the row text. It starts null, so getCount and getView
     * fail until it is assigned.
     */
    public List<LocationNames> locationNamesList = null;
    public ArrayList<LocationNames> arraylist;

    public class ViewHolder {
        public TextView nameView;
    }

    @Override
    public int getCount() {
        return locationNamesList.size();
    }

    @Override
    public LocationNames getItem(int position) {
        return locationNamesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are simply positions, not ids from the data.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ViewHolder holder;
        // A new row inflates list_view_items and stores its holder in the tag. A recycled row
        // reads the holder back and skips findViewById.
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.list_view_items, null);

            holder.nameView = view.findViewById(R.id.name);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Set the results into TextViews
        holder.nameView.setText(locationNamesList.get(position).getLocationName());

        // Listen for ListView Item Click
        holder.nameView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        return view;
    }

}
