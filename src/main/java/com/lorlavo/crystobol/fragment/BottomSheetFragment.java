/*
 * Shows a Material bottom sheet with two tappable rows. Each tap closes the sheet, then asks the
 * MainActivity instance to open either the business company screen or the history screen. All
 * wiring happens in onCreateView: it inflates the layout, keeps the two rows in public fields and
 * sets their click listeners.
 */
package com.lorlavo.crystobol.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.utils.Special;

public class BottomSheetFragment extends BottomSheetDialogFragment {

    public LinearLayout homeCompanyLayout, homeReportsLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment adds the returned view itself;
        // attaching it here too would give the view two parents.
        View v = inflater.inflate(R.layout.fragment_bottom_sheet_dialog, container, false);

        Context context = getContext();
        SharedPreferences.Editor myEdit = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit();
        SharedPreferences pref = context.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
        Special sp = new Special();

        v.findViewById(R.id.constraintLayout);

        homeCompanyLayout = v.findViewById(R.id.home_company);
        homeReportsLayout = v.findViewById(R.id.home_reports);

        homeCompanyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet is dismissed before navigating so it does not stay over the screen
                // that MainActivity opens next.
                dismiss();
                MainActivity.getInstance().openBusinessCompany();
            }
        });

        homeReportsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                MainActivity.getInstance().openHistory();
            }
        });
        return v;
    }

}
