/*
 * Discards a chosen certificate: it empties certificateBase64, which SubmitCompanyListener treats
 * as not uploaded, clears the first file name field and hides its row.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class ClearCertificateListener implements View.OnClickListener {
    public final CompanyActivity activity;

    public ClearCertificateListener(CompanyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.certificateBase64 = "";
        activity.editFileOneText.setText("");
        activity.editFileOneLayout.setVisibility(View.GONE);
    }
}
