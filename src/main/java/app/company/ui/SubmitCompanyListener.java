/*
 * Checks the company form when the submit view is clicked and, if every required part is present,
 * sends the edited company through CompanyActivity.sendEditedCompany. Each part has an optional
 * flag set at construction. A required part is read from its field or from the activity's chosen
 * files and date. An optional part skips its check and is sent as a preset value (name,
 * registration number, date) or as an empty string (documents). Checks run in a fixed order and
 * stop at the first failure, which shows a centered long toast.
 */
package app.company.ui;

import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lorlavo.crystobol.activites.CompanyActivity;
import com.lorlavo.crystobol.utils.Validation;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONException;

public class SubmitCompanyListener implements View.OnClickListener {

    public final CompanyActivity activity;
    public final boolean nameOptional;
    public final EditText nameField;
    public final boolean regNumOptional;
    public final EditText regNumField;
    public final boolean dateOptional;
    public final boolean certOptional;
    public final boolean approvalOptional;
    public final boolean cr12Optional;
    public final String presetName;
    public final String presetRegNum;
    public final String presetDate;
    public final String companyId;

    public SubmitCompanyListener(CompanyActivity activity,
                          boolean nameOptional, EditText nameField,
                          boolean regNumOptional, EditText regNumField,
                          boolean dateOptional,
                          boolean certOptional,
                          boolean approvalOptional,
                          boolean cr12Optional,
                          String presetName,
                          String presetRegNum,
                          String presetDate,
                          String companyId
    ) {
        this.activity = activity;
        this.nameOptional = nameOptional;
        this.nameField = nameField;
        this.regNumOptional = regNumOptional;
        this.regNumField = regNumField;
        this.dateOptional = dateOptional;
        this.certOptional = certOptional;
        this.approvalOptional = approvalOptional;
        this.cr12Optional = cr12Optional;
        this.presetName = presetName;
        this.presetRegNum = presetRegNum;
        this.presetDate = presetDate;
        this.companyId = companyId;
    }

    @Override
    public void onClick(View v) {
        String companyName;
        String companyRegNumber;
        String date;

        // Text is trimmed before the test, so a name made only of spaces reaches isNotEmpty as an
        // empty string.
        if (!nameOptional && !Validation.isNotEmpty(nameField.getText().toString().trim())) {
            Toast toast = Toast.makeText(activity.mContext, "Invalid Company Name.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            nameField.requestFocus();
        } else if (!regNumOptional && !Validation.isNotEmpty(regNumField.getText().toString().trim())) {
            Toast toast = Toast.makeText(activity.mContext, "Invalid Company Registration Number.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            regNumField.requestFocus();
        } else if (!dateOptional && !Validation.isNotEmpty(activity.registrationDateText)) {
            Toast toast = Toast.makeText(activity.mContext, "Invalid Date.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            regNumField.requestFocus();
        } else if (!certOptional && activity.certificateBase64.equals("")) {
            Toast toast = Toast.makeText(activity.mContext, "Please upload Company Certificate.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            regNumField.requestFocus();
        } else if (!approvalOptional && activity.approvalDocBase64.equals("")) {
            Toast toast = Toast.makeText(activity.mContext, "Please upload Stamped approval document.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            regNumField.requestFocus();
        } else if (!cr12Optional && activity.cr12Base64.equals("")) {
            Toast toast = Toast.makeText(activity.mContext, "Please upload CR12 document.", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            regNumField.requestFocus();
        } else {

            // A preset name is used as given; nameField is not read at all in that case.
            if (nameOptional) {
                companyName = presetName;
            } else {
                companyName = nameField.getText().toString().trim();
            }

            if (regNumOptional) {
                companyRegNumber = presetRegNum;
            } else {
                companyRegNumber = regNumField.getText().toString().trim();
            }

            // An optional document is sent as an empty string even if one was picked.
            String certBase64 = (certOptional) ? "" : activity.certificateBase64;
            String approvalBase64 = (approvalOptional) ? "" : activity.approvalDocBase64;
            String cr12Base64 = (cr12Optional) ? "" : activity.cr12Base64;

            if (dateOptional) {
                date = presetDate;
            } else {
                // Formatted with Latin digits whatever the device locale. It relies on the date
                // check above having passed.
                date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(CompanyActivity.registrationDate);
            }

            try {
                // companyId is passed through unchanged.
                CompanyActivity.sendEditedCompany(activity, companyName, companyRegNumber, certBase64, approvalBase64, cr12Base64, date, companyId);
            } catch (JSONException e) {
                // A JSONException from building the request is only printed; the user gets no
                // toast.
                e.printStackTrace();
            }
        }
    }
}
