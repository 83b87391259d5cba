/*
 * Starts CompanyActivity's file chooser with code 5 on click; the certificate and approval pickers
 * pass 3 and 4 instead.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class Cr12PickListener implements View.OnClickListener {
    public final CompanyActivity activity;

    public Cr12PickListener(CompanyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CompanyActivity.startFileChooser(activity,5);
    }
}
