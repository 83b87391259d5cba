/*
 * Closes the dialog and cancels transaction trxRef through SubscribeActivity, handing over the
 * callback's events and packages for resubmission. SubscribeResponseCallback uses it on its
 * success path and CancelPendingListener on its error path.
 */
package com.lorlavo.crystobol.activites;

import android.content.DialogInterface;

public class CancelPendingRequestListener implements DialogInterface.OnClickListener {

    public final SubscribeResponseCallback callback;
    public final String trxRef;

    public CancelPendingRequestListener(SubscribeResponseCallback callback, String trxRef) {
        this.callback = callback;
        this.trxRef = trxRef;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
        SubscribeActivity.cancelSubscribeFor(callback.activity, trxRef, callback.events, callback.packages);
    }

}
