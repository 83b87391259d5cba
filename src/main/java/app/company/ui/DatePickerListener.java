/*
 * Opens a date dialog preset to today and records the chosen day as the company registration date.
 * The pick is stored twice. It goes as a Date into the static CompanyActivity.registrationDate,
 * which SubmitCompanyListener formats for sending. It also goes as text into registrationDateText,
 * which the submit check tests and the layout's helper text shows.
 */
package app.company.ui;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.DatePicker;

import com.google.android.material.textfield.TextInputLayout;
import com.lorlavo.crystobol.activites.CompanyActivity;

import java.util.Calendar;

public class DatePickerListener implements View.OnClickListener {

    public final CompanyActivity activity;
    public final TextInputLayout layout;

    public DatePickerListener(CompanyActivity activity, TextInputLayout layout){
        this.activity = activity;
        this.layout = layout;
    }

    @Override
    public void onClick(View v) {
        final Calendar c = Calendar.getInstance();
        int mDay = c.get(Calendar.DAY_OF_MONTH);
        int mMonth = c.get(Calendar.MONTH);
        int mYear = c.get(Calendar.YEAR);
        this.activity.currentDateText = "" + c.getTime();
        this.activity.datePickerDialog = new DatePickerDialog(activity.mContext, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Starts from now and overwrites only year, month and day, so the stored Date
                // keeps the current time of day.
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.YEAR,year);
                calendar.set(Calendar.MONTH,monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH,dayOfMonth);
                CompanyActivity.registrationDate = calendar.getTime();
                // monthOfYear is zero-based, so March arrives as 2 and is written as 3; neither
                // month nor day is zero-padded.
                activity.registrationDateText = year+"-"+(monthOfYear+1)+"-"+dayOfMonth;
                layout.setHelperText(" Registration Date ("+activity.registrationDateText+")");
            }
        }, mYear, mMonth, mDay);
            // Days after today cannot be picked.
            activity.datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
            activity.datePickerDialog.show();
    }
}
