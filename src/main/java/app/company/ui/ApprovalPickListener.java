/*
 * Opens CompanyActivity's file chooser with code 4 on click; the certificate and CR12 pickers pass
 * 3 and 5.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class ApprovalPickListener implements View.OnClickListener {
    public final CompanyActivity activity;

    public ApprovalPickListener(CompanyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CompanyActivity.startFileChooser(activity,4);
    }
}
