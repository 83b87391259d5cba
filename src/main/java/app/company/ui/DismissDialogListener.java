/*
 * Closes the activity's popupWindow on click; popupWindow must be assigned before the click
 * arrives.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class DismissDialogListener implements View.OnClickListener {

    public final CompanyActivity activity;

    public DismissDialogListener(CompanyActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.popupWindow.dismiss();
    }
}
