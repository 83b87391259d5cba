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

/**
 * Handles the reply to sendSubscribeRequest. Success bodies and 402/409 error bodies go through
 * the same api_code checks. events and packages are kept so that cancelling a pending transaction
 * can re-send the same request.
 */
public class SubscribeResponseCallback implements VolleyCallBack {

    public final SubscribeActivity activity;
    public final JSONArray events;
    public final JSONArray packages;

    public SubscribeResponseCallback(SubscribeActivity activity, JSONArray events, JSONArray packages) {
        this.activity = activity;
        this.events = events;
        this.packages = packages;
    }

    @Override
    public void onError(VolleyError error) {
        // The popup is dismissed before any branch, because the "1026" branch calls onBackPressed.
        // That call returns early while the popup is still showing.
        if (!activity.isFinishing())
            MyLoader.loadingPopup.dismiss();
        NetworkResponse errorResponse = error.networkResponse;
        if (errorResponse != null && errorResponse.data != null) {
            String jsonError = new String(errorResponse.data);
            AuthHeaderHelper.log("", "" + jsonError);
            // Statuses other than 402 and 409 go to showApiError. With no HTTP response at all,
            // nothing is shown.
            switch (errorResponse.statusCode) {
                case 402:
                case 409:
                    try {
                        JSONObject apiError = new JSONObject(jsonError);
                        String service_code = apiError.getString("api_code");
                        // "1010" shows an acknowledgment and returns. The codes are checked in
                        // sequence and each matches only its own value, so at most one branch
                        // runs.
                        if (service_code.equals("1010")) {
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
                        }else if (service_code.equals("1026")){
                            JSONObject apiError2 = apiError.getJSONObject("data");

                            String amount = apiError2.getString("amount").trim();
                            String paymentName = apiError2.getString("name").trim();
                            String paymentChannel = apiError2.getString("payment_channel").trim();
                            String paybillNumber = apiError2.getString("paybill_no").trim();
                            // The session amount is truncated while the intent keeps the original
                            // text. For example, "1499.99" stores "1499" but passes "1499.99" as
                            // the amount extra. A non-numeric amount throws NumberFormatException,
                            // which the JSONException catch does not handle.
                            int data = (int) Double.parseDouble(amount);
                            activity.session.setPaybillNo(paybillNumber);
                            activity.session.setRegistrationAmount(String.valueOf(data));

                            Intent money2 = new Intent(activity, PaymentActivity.class);
                            money2.putExtra("title", paymentName.toUpperCase() + " Fee KES. " + amount);
                            money2.putExtra("body", "To get the service " + paymentName.toUpperCase() + " " + ", please make a payment of KES. " + amount.toUpperCase());
                            money2.putExtra("payment_type", paymentName.toUpperCase());
                            money2.putExtra("phone", activity.session.getMobileNumber());
                            money2.putExtra("id_no", activity.session.getIdentityNumber());
                            money2.putExtra("service_id", activity.getString(R.string.service_id_subscribe));
                            money2.putExtra("amount", amount);
                            money2.putExtra("payment_channel", paymentChannel);
                            activity.startActivity(money2);
                            // Closes this screen after the payment screen is launched.
                            activity.onBackPressed();
                        }
                        if (service_code.equals("1038")) {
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

                        // "1039" means a payment is pending for another request. The dialog offers
                        // Pay Now for that transaction, Cancel Request (cancel by trx_ref, then
                        // re-send this request) or Close.
                        if (service_code.equals("1039")){
                            JSONObject dataPacket = apiError.getJSONObject("data");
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
                            alert.setPositiveButton("Pay Now", new PayNowFromVolleyListener(SubscribeResponseCallback.this, amount, paybillNumber, packageName, paymentChannel));
                            // On success the cancel passes this callback's events and packages on,
                            // so the blocked subscribe is sent again.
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

                        if (service_code.equals("1024")) {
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
                    break;
                default:
                    LoginVolleyValidation.showApiError(activity, error);
                    break;
            }
        }
    }

    /**
     * Mirrors the 402/409 branch of onError but uses PayNowListener and
     * CancelPendingRequestListener, which behave the same as their counterparts there. Keep both
     * branches in sync.
     */
    @Override
    public void onSuccess(String jsonResponse) {
        if (!activity.isFinishing())
            MyLoader.loadingPopup.dismiss();
        try {
            JSONObject apiResponse = new JSONObject(jsonResponse);
            String status_code = apiResponse.getString("api_code");
            if (status_code.equals("1010")) {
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
            }else if (status_code.equals("1026")){
                JSONObject apiError = apiResponse.getJSONObject("data");
                String amount = apiError.getString("amount").trim();
                String paymentName = apiError.getString("name").trim();
                String paymentChannel = apiError.getString("payment_channel").trim();
                String paybillNumber = apiError.getString("paybill_no").trim();
                // As in onError, "1499.99" is stored as "1499" while the intent carries "1499.99".
                int data = (int) Double.parseDouble(amount);
                activity.session.setPaybillNo(paybillNumber);
                activity.session.setRegistrationAmount(String.valueOf(data));

                Intent money2 = new Intent(activity, PaymentActivity.class);
                money2.putExtra("title", paymentName.toUpperCase() + " Fee KES. " + amount);
                money2.putExtra("body", "To get the service " + paymentName.toUpperCase() + " " + ", please make a payment of KES. " + amount.toUpperCase());
                money2.putExtra("payment_type", paymentName.toUpperCase());
                money2.putExtra("phone", activity.session.getMobileNumber());
                money2.putExtra("id_no", activity.session.getIdentityNumber());
                money2.putExtra("service_id", activity.getString(R.string.service_id_subscribe));
                money2.putExtra("amount", amount);
                money2.putExtra("payment_channel", paymentChannel);
                activity.startActivity(money2);
                activity.onBackPressed();
            }
            if (status_code.equals("1038")) {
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

            if (status_code.equals("1039")){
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

            if (status_code.equals("1024")) {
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
