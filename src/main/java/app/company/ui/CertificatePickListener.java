/*
 * Opens CompanyActivity's file chooser with code 3 on click, distinct from the 4 and 5 used by the
 * approval and CR12 pickers.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class CertificatePickListener implements View.OnClickListener {
    public final CompanyActivity activity;

    public CertificatePickListener(CompanyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        CompanyActivity.startFileChooser(activity,3);
    }
}
