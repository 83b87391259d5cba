/*
 * Cancels the dialog whose button was pressed, whatever the button, so any cancel listener on that
 * dialog also runs.
 */
package app.company.ui;

import android.content.DialogInterface;

import com.lorlavo.crystobol.activites.HistoryActivity;

public class HistoryCancelListener implements DialogInterface.OnClickListener {

    public HistoryCancelListener(HistoryActivity activity) {

    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
