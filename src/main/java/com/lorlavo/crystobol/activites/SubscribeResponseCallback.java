/*
 * Handles the server's reply to a subscribe request posted by
 * SubscribeActivity.sendSubscribeRequest, dispatching on the api_code in the body. Codes "1010",
 * "1038" and "1024" show a notice; "1026" stores payment details in the session and opens
 * PaymentActivity; "1039" offers to pay or cancel an earlier pending transaction. Error replies
 * with status 402 or 409 get the same dispatch from their body, while other statuses with a body
 * go to LoginVolleyValidation.showApiError. The events and packages it keeps are what the cancel
 * handlers pass back, so a cancelled transaction can be resubmitted unchanged.
 */
package com.lorlavo.crystobol.activites;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;

import common.text.builder.helpers.AuthHeaderHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeResponseCallback implements VolleyCallBack {

    /**
     * The activity that sent the request; its session, loader check and onBackPressed are used
     * here and by the dialog handlers, which reach it through this field.
     */
    public final SubscribeActivity activity;
    /**
     * The exact arrays that were posted, handed back to cancelSubscribe so the same subscription
     * can be sent again after a cancel.
     */
    public final JSONArray events;
    public final JSONArray packages;

    public SubscribeResponseCallback(SubscribeActivity activity, JSONArray events, JSONArray packages) {
        this.activity = activity;
        this.events = events;
        this.packages = packages;
    }

    @Override
    public void onError(VolleyError error) {
        // Dismissing the shared loader also lets the later onBackPressed go through instead of
        // being ignored.
        if (!activity.isFinishing())
            MyLoader.loadingPopup.dismiss();
        // A null networkResponse, as on a timeout, or a null body ends handling here with no
        // message.
        NetworkResponse errorResponse = error.networkResponse;
        if (errorResponse != null && errorResponse.data != null) {
            String jsonError = new String(errorResponse.data);
            AuthHeaderHelper.log("", "" + jsonError);
            // Only 402 and 409 bodies are read for an api_code; any other status with a body is
            // shown by showApiError.
            switch (errorResponse.statusCode) {
                case 402:
                case 409:
                    try {
                        JSONObject apiError = new JSONObject(jsonError);
                        String apiCode = apiError.getString("api_code");
                        // Codes are tested one after another; "1010" returns at once, while "1026"
                        // and "1039" fall through to later checks, which cannot match the same
                        // code.
                        if (apiCode.equals("1010")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                            // Not cancelable, like every dialog here, so only its button closes
                            // it.
                            alert.setMessage("" + "Subscription received \n Please wait as we process the request.");
                            alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                            return;
                        }else if (apiCode.equals("1026")){
                            JSONObject paymentData = apiError.getJSONObject("data");

                            // Example: "750.40" is trimmed, truncated to 750 and stored as "750"
                            // in the session, while the title reads the name upper-cased followed
                            // by Fee KES. 750.40. A non-numeric amount throws
                            // NumberFormatException, which the JSONException handler below does
                            // not catch.
                            String amount = paymentData.getString("amount").trim();
                            String paymentName = paymentData.getString("name").trim();
                            String paymentChannel = paymentData.getString("payment_channel").trim();
                            String paybillNumber = paymentData.getString("paybill_no").trim();
                            int wholeAmount = (int) Double.parseDouble(amount);
                            activity.session.setPaybillNo(paybillNumber);
                            activity.session.setRegistrationAmount(String.valueOf(wholeAmount));

                            Intent paymentIntent = new Intent(activity, PaymentActivity.class);
                            paymentIntent.putExtra("title", paymentName.toUpperCase() + " Fee KES. " + amount);
                            paymentIntent.putExtra("body", "To get the service " + paymentName.toUpperCase() + " " + ", please make a payment of KES. " + amount.toUpperCase());
                            paymentIntent.putExtra("payment_type", paymentName.toUpperCase());
                            paymentIntent.putExtra("phone", activity.session.getMobileNumber());
                            paymentIntent.putExtra("id_no", activity.session.getIdentityNumber());
                            paymentIntent.putExtra("service_id", activity.getString(R.string.service_id_subscribe));
                            paymentIntent.putExtra("amount", amount);
                            paymentIntent.putExtra("payment_channel", paymentChannel);
                            activity.startActivity(paymentIntent);
                            // Finishes the subscribe screen behind PaymentActivity; this goes
                            // through because the loader was dismissed at the top.
                            activity.onBackPressed();
                        }
                        if (apiCode.equals("1038")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                            alert.setMessage("" + "Subscription request already received awaiting processing.");
                            alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                            return;
                        }

                        // A pending transaction exists: the dialog offers Pay Now through
                        // PayNowFromVolleyListener, Cancel Request through CancelPendingListener
                        // and Close, and both handlers hold this callback to reach the activity
                        // and the original arrays.
                        if (apiCode.equals("1039")){
                            JSONObject dataPacket = apiError.getJSONObject("data");
                            String paybillNumber = dataPacket.getString("paybill_no");
                            String amount = dataPacket.getString("amount");
                            String packageName = dataPacket.getString("package_name");
                            String trxRef = dataPacket.getString("trx_ref");
                            String paymentChannel = dataPacket.getString("payment_channel");
                            StringBuilder msg = new StringBuilder();
                            // For a package named Gold the message reads You have Gold
                            // subscription awaiting for payment., then the pay-or-cancel
                            // instruction on a new line.
                            msg.append("You have" + " ");
                            msg.append(packageName);
                            msg.append(" subscription awaiting for payment.");
                            msg.append(" \n");
                            msg.append("Pay or cancel the existing request to allow the new request.");
                            msg.append(" ");
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                            alert.setMessage("" + msg);
                            alert.setPositiveButton("Pay Now", new PayNowFromVolleyListener(SubscribeResponseCallback.this, amount, paybillNumber, packageName, paymentChannel));
                            alert.setNegativeButton("Cancel Request", new CancelPendingListener(SubscribeResponseCallback.this, trxRef));
                            alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                        }

                        // Any code other than the five listed falls out of these checks with no
                        // message.
                        if (apiCode.equals("1024")) {
                            AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                            alert.setMessage("" + "Subscription request already received, please wait as we process.");
                            alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            alert.setCancelable(false);
                            alert.show();
                            return;
                        }
                    } catch (JSONException e) {
                        // A missing key or a body that is not JSON is only printed; the user sees
                        // nothing but the loader disappearing.
                        e.printStackTrace();
                    }
                    break;
                default:
                    LoginVolleyValidation.showApiError(activity, error);
                    break;
            }
        }
    }

    /**
     * Same dispatch as onError for a successful reply, except that the 1039 dialog uses
     * PayNowListener and CancelPendingRequestListener, whose bodies match the pair used in
     * onError, so edits to that flow belong in both pairs.
     */
    @Override
    public void onSuccess(String jsonResponse) {
        if (!activity.isFinishing())
            MyLoader.loadingPopup.dismiss();
        try {
            JSONObject apiResponse = new JSONObject(jsonResponse);
            // getString throws when api_code is absent, which ends in the catch below with nothing
            // shown.
            String apiCode = apiResponse.getString("api_code");
            if (apiCode.equals("1010")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                alert.setMessage("" + "Subscription received \n Please wait as we process the request.");
                alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.setCancelable(false);
                alert.show();
                return;
            }else if (apiCode.equals("1026")){
                JSONObject paymentData = apiResponse.getJSONObject("data");
                String amount = paymentData.getString("amount").trim();
                String paymentName = paymentData.getString("name").trim();
                String paymentChannel = paymentData.getString("payment_channel").trim();
                String paybillNumber = paymentData.getString("paybill_no").trim();
                // Same truncation as the error path: the session gets the whole-number part, the
                // extras keep the original string.
                int wholeAmount = (int) Double.parseDouble(amount);
                activity.session.setPaybillNo(paybillNumber);
                activity.session.setRegistrationAmount(String.valueOf(wholeAmount));

                Intent paymentIntent = new Intent(activity, PaymentActivity.class);
                paymentIntent.putExtra("title", paymentName.toUpperCase() + " Fee KES. " + amount);
                paymentIntent.putExtra("body", "To get the service " + paymentName.toUpperCase() + " " + ", please make a payment of KES. " + amount.toUpperCase());
                paymentIntent.putExtra("payment_type", paymentName.toUpperCase());
                paymentIntent.putExtra("phone", activity.session.getMobileNumber());
                paymentIntent.putExtra("id_no", activity.session.getIdentityNumber());
                paymentIntent.putExtra("service_id", activity.getString(R.string.service_id_subscribe));
                paymentIntent.putExtra("amount", amount);
                paymentIntent.putExtra("payment_channel", paymentChannel);
                activity.startActivity(paymentIntent);
                // Closes the subscribe screen once PaymentActivity has been requested; the loader
                // is no longer showing, so onBackPressed does not return early.
                activity.onBackPressed();
            }
            if (apiCode.equals("1038")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                alert.setMessage("" + "Subscription request already received awaiting processing.");
                alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.setCancelable(false);
                alert.show();
                return;
            }

            if (apiCode.equals("1039")){
                JSONObject dataPacket = apiResponse.getJSONObject("data");
                String paybillNumber = dataPacket.getString("paybill_no");
                String amount = dataPacket.getString("amount");
                String packageName = dataPacket.getString("package_name");
                String trxRef = dataPacket.getString("trx_ref");
                String paymentChannel = dataPacket.getString("payment_channel");
                StringBuilder msg = new StringBuilder();
                msg.append("You have" + " ");
                msg.append(packageName);
                msg.append(" subscription awaiting for payment.");
                msg.append(" \n");
                msg.append("Pay or cancel the existing request to allow the new request.");
                msg.append(" ");
                AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                alert.setMessage("" + msg);
                // Both handlers receive this callback, from which they take the activity for
                // payment or cancel and the arrays for resubmission.
                alert.setPositiveButton("Pay Now", new PayNowListener(this, amount, paybillNumber, packageName, paymentChannel));
                alert.setNegativeButton("Cancel Request", new CancelPendingRequestListener(this, trxRef));
                alert.setNeutralButton("Close", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.setCancelable(false);
                alert.show();
            }

            // A successful reply whose code matches none of these checks ends silently.
            if (apiCode.equals("1024")) {
                AlertDialog.Builder alert = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle);
                alert.setMessage("" + "Subscription request already received, please wait as we process.");
                alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                alert.setCancelable(false);
                alert.show();
                return;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
