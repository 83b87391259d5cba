/*
 * Discards a chosen approval document: it empties approvalDocBase64, which SubmitCompanyListener
 * treats as not uploaded, clears the file name field and hides that row.
 */
package app.company.ui;

import android.view.View;

import com.lorlavo.crystobol.activites.CompanyActivity;

public class ClearApprovalListener implements View.OnClickListener {
    public final CompanyActivity activity;

    public ClearApprovalListener(CompanyActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.approvalDocBase64 = "";
        activity.editFileTwoText.setText("");
        activity.editFileTwoLayout.setVisibility(View.GONE);
    }
}
