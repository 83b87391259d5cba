/*
 * Handles Pay Now in the pending-payment dialog that SubscribeResponseCallback shows when a
 * successful reply carries api_code 1039. It writes the paybill number and a truncated amount to
 * the session, starts PaymentActivity with title, body, payment type, phone, id number, service
 * id, amount and channel extras, and then closes the subscribe screen. PayNowFromVolleyListener
 * has the same body for the error path.
 */
package com.lorlavo.crystobol.activites;

import android.content.DialogInterface;
import android.content.Intent;

import com.lorlavo.crystobol.R;

public class PayNowListener implements DialogInterface.OnClickListener {
    public final SubscribeResponseCallback callback;
    public final String amount;
    public final String paybillNo;
    public final String packageName;
    public final String paymentChannel;

    public PayNowListener(SubscribeResponseCallback callback, String amount, String paybillNo, String packageName, String paymentChannel) {
        this.callback = callback;
        this.amount = amount;
        this.paybillNo = paybillNo;
        this.packageName = packageName;
        this.paymentChannel = paymentChannel;
    }

        @Override
        public void onClick(DialogInterface dialog, int id) {
            dialog.cancel();
            // Example: amount "250.50" is stored in the session as "250", while the title and
            // amount extras still show "250.50". A non-numeric amount throws
            // NumberFormatException.
            int wholeAmount = (int) Double.parseDouble(amount);
            callback.activity.session.setPaybillNo(paybillNo);
            callback.activity.session.setRegistrationAmount(String.valueOf(wholeAmount));
            Intent paymentIntent = new Intent(callback.activity, PaymentActivity.class);
            paymentIntent.putExtra("title", packageName.toUpperCase() + " Fee KES. " + amount);
            paymentIntent.putExtra("body", "To get the service " + packageName.toUpperCase() + " " + ",please make a payment of KES. " + amount.toUpperCase());
            paymentIntent.putExtra("payment_type", packageName.toUpperCase());
            paymentIntent.putExtra("phone", callback.activity.session.getMobileNumber());
            paymentIntent.putExtra("id_no", callback.activity.session.getIdentityNumber());
            paymentIntent.putExtra("service_id", callback.activity.getString(R.string.service_id_subscribe));
            paymentIntent.putExtra("amount", amount);
            paymentIntent.putExtra("payment_channel", paymentChannel);
            callback.activity.startActivity(paymentIntent);
            // Finishes the subscribe screen; the loading popup was dismissed before this dialog
            // appeared, so onBackPressed does not ignore the call.
            callback.activity.onBackPressed();
        }

}
