/*
 * Discards a chosen CR12 document: it empties cr12Base64, which SubmitCompanyListener treats as
 * not uploaded, clears the third file name field and hides its row.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class ClearCr12Listener implements View.OnClickListener {
    public final CompanyActivity activity;

    public ClearCr12Listener(CompanyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.cr12Base64 = "";
        activity.editFileThreeText.setText("");
        activity.editFileThreeLayout.setVisibility(View.GONE);
    }
}
