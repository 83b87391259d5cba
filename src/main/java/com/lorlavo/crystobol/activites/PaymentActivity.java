/*
 * Runs a payment screen that reads the service, amount, phone and ID number from the launching
 * intent. From there the user can start a direct push payment, ask the server for paybill details
 * to show in an instruction popup, or ask the server whether a service has already been paid.
 * onCreate fetches an access token in the background, and payMpesa and payIpay later send it as a
 * bearer header, so those calls need authenticate to have finished first. Every network call shows
 * the shared MyLoader.loadingPopup, each callback dismisses it, and onBackPressed checks it to
 * block back navigation. Success paths return to MainActivity, finishing the older MainActivity
 * first when its finishOnSuccess flag is set.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.FloatingViewPayMent;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.WelcomeActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentActivity extends AppCompatActivity {

    public LinearLayout refreshHouse;
    public TextView paymentTitle;
    public TextView paymentBody;
    public Button refreshButton;
    public Session session;
    public RequestService requestService;
    /**
     * Empty until the authenticate callback in onCreate stores the response's access_token.
     * payMpesa and payIpay read it when they build their Authorization header, so payments rely on
     * that response having arrived first.
     */
    public String accessToken = "";
    public View paymentHouse;
    /**
     * Request code passed to startActivityForResult when askPermission opens the overlay
     * permission settings screen.
     */
    public static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;
    public Special special;
    public LinearLayout paymentOptions;
    public LinearLayout paymentAction;
    public CardView payMpesaCard;
    public CardView payBongaCard;
    public CardView payAirtelCard;
    public CardView payEquitelCard;
    public ImageView payCloseImage;
    public RelativeLayout paymentLayout;
    public Button payNowButton;
    public Button payCancelButton;
    public TextView messageView;
    public Context mContext;
    /**
     * Holds whichever instruction popup was shown last. Each show*Instructions call replaces it,
     * and every close icon dismisses through this field, so a close tap always acts on the newest
     * popup.
     */
    public PopupWindow instructionPopup;

    /**
     * These static helpers take an instance and forward to its private methods. The click
     * listeners in onCreate go through them rather than calling refresh, payMpesa or payIpay
     * directly.
     */
    public static void refreshStatus(PaymentActivity paymentActivity, String serviceId){
        paymentActivity.refresh(serviceId);
    }
    public static void payWithMpesa(PaymentActivity paymentActivity, String idNo, String mobileNumber, String amount, String title){
        paymentActivity.payMpesa(idNo, mobileNumber, amount, title);
    }

    public static void payWithIpay(PaymentActivity paymentActivity, String idNo, String mobileNumber, String amount, String processor, String channel){
        paymentActivity.payIpay(idNo, mobileNumber,amount, processor, channel);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // paymentHouse is the anchor view for every loading popup this activity shows, so it must
        // be looked up before any request starts.
        paymentHouse = findViewById(R.id.payment_house);
        mContext = this;
        session = new Session(PaymentActivity.this);
        special = new Special();
        // On API 23 and later without overlay permission, this shows a blocking dialog. onCreate
        // still carries on underneath it, setting up the views and scheduling the token request.
        ensureOverlayPermission();

        requestService = new RequestService(PaymentActivity.this);
        // Authenticate after a short delay
        Handler handler = new Handler();
        // showAtLocation needs paymentHouse to have a window token, which it does not have yet
        // during onCreate. Posting the work lets the activity window attach before the loader is
        // shown.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // Skips the loader if the activity is already finishing; the authenticate request
                // below is sent either way.
                if (!isFinishing()) {
                    // Replaces the shared static loader with a full-screen popup. Because it is
                    // not focusable, key events such as back still reach the activity, where
                    // onBackPressed ignores them while the popup is showing.
                    MyLoader.loadingPopup = new PopupWindow(
                            ((LayoutInflater) PaymentActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.layout_progress_popup, null, false),
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                    // setElevation exists only from API 21, so older devices get the popup without
                    // a shadow.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MyLoader.loadingPopup.setElevation(5.0f);
                    }

                    MyLoader. loadingPopup.setFocusable(false);

                    MyLoader. loadingPopup.setOutsideTouchable(false);

                    MyLoader.loadingPopup.showAtLocation(paymentHouse, Gravity.CENTER, 0, 0);
                }
                requestService.authenticate(PaymentActivity.this, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        // The loader is dismissed before parsing, so it goes away whether or not
                        // the JSON holds a token.
                        MyLoader.loadingPopup.dismiss();
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A body without an access_token string throws JSONException, which is
                            // only printed, and accessToken stays at its previous value.
                            accessToken = jsonObject.getString("access_token");

                        }  catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onError(VolleyError error) {
                        MyLoader.loadingPopup.dismiss();
                        LoginVolleyValidation.showLoginError(PaymentActivity.this, error);
                    }
                });
            }
        }, 100);

        // Closes the WelcomeActivity instance that is still open once this screen exists, and
        // clears the flag so a later PaymentActivity does not try to finish it again.
        if (WelcomeActivity.isCreated){
            WelcomeActivity.instance.finish();
            WelcomeActivity.isCreated = false;
        }
        paymentTitle = findViewById(R.id.payment_title);
        paymentBody = findViewById(R.id.payment_body);
        messageView = findViewById(R.id.myMessage);
        refreshButton = findViewById(R.id.refreshButton);
        paymentOptions = findViewById(R.id.payment_options);
        paymentAction = findViewById(R.id.payment_action);
        payMpesaCard = findViewById(R.id.pay_mpesa);
        payBongaCard = findViewById(R.id.pay_bonga_points);
        payAirtelCard = findViewById(R.id.pay_airtel);
        payEquitelCard = findViewById(R.id.pay_equitel);
        refreshHouse = findViewById(R.id.refresh_house);
        payCloseImage = findViewById(R.id.pay_close);
        paymentLayout = findViewById(R.id.payment_layout);



        payNowButton = findViewById(R.id.pay_now);
        payCancelButton = findViewById(R.id.pay_cancel);

        // All screen data arrives as string extras. The amount, service id and channel read here
        // are captured as finals by the click listeners below.
        final Bundle extras = getIntent().getExtras();
        String title = extras.getString("title");
        String payment_type = extras.getString("payment_type");
        String amount_str = extras.getString("amount");
        // The amount is truncated, not rounded, before use: "150.75" parses to 150.75, and the
        // cast gives 150. Every payment request then sends String.valueOf(150), which is "150".
        double amount_dbl = Double.parseDouble(amount_str);
        final int amount = (int) amount_dbl;
        final String mobileNo = extras.getString("phone");
        final String idNo = extras.getString("id_no");
        String body = extras.getString("body");
        final String serviceId = extras.getString("service_id");
        final String paymentChannel = extras.getString("payment_channel");

        paymentTitle.setText(title);
        paymentBody.setText(body);

        // String concatenation turns a null serviceId into the text "null", so the equals check
        // below never sees null.
        String serviceId_str = ""+serviceId;
        // A real service id other than "1" shows the provider cards. A null or empty id, or "1",
        // shows the single pay-now and cancel pair, which follows payment_channel instead.
        if ((serviceId != null) && !serviceId.isEmpty() && !serviceId.equals("1")){
            paymentOptions.setVisibility(View.VISIBLE);
            paymentAction.setVisibility(View.GONE);
        }else {
            paymentOptions.setVisibility(View.GONE);
            paymentAction.setVisibility(View.VISIBLE);
        }

        // Hide the refresh option for other payments
        if (serviceId_str.equals(mContext.getString(R.string.service_id_others))){
            refreshHouse.setVisibility(View.GONE);
        } else {
            refreshHouse.setVisibility(View.VISIBLE);
        }

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshStatus(PaymentActivity.this,serviceId);
            }
        });

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // payment_channel picks the route. "1" is a push payment that passes serviceId as
                // the title, giving a description of "Payment for a service " plus the id. "3" and
                // "4" call payIpay with a processor string and the same channel. Any other value
                // sends nothing.
                if (paymentChannel.equals("1")){
                    payWithMpesa(PaymentActivity.this, idNo, mobileNo, String.valueOf(amount), serviceId);
                } else if (paymentChannel.equals("3")){
                    payWithIpay(PaymentActivity.this, idNo, mobileNo, String.valueOf(amount), "AIRTEL", paymentChannel);
                }
                if (paymentChannel.equals("4")){
                    payWithIpay(PaymentActivity.this, idNo, mobileNo, String.valueOf(amount), "EQUITEL", paymentChannel);
                }
            }
        });

        payCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When MainActivity asked to be finished on success, that old instance is closed
                // and the flag cleared. A fresh MainActivity is then started and this screen
                // finishes; the close icon below repeats the same steps.
                if (MainActivity.finishOnSuccess) {
                    MainActivity.getInstance().finish();
                    MainActivity.finishOnSuccess = false;
                }
                final Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // Unlike pay-now, the cards ignore the payment_channel extra and each send a fixed
        // channel. The channel later decides which instruction popup payIpay opens.
        payMpesaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithMpesa(PaymentActivity.this, idNo, mobileNo, String.valueOf(amount), serviceId);
            }
        });

        payBongaCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Channel "6" is the value payIpay maps to showBongaInstructions. The processor
                // string sent with it is a separate field in the request.
                payWithIpay(PaymentActivity.this,idNo, mobileNo, String.valueOf(amount), "MPESA", "6");
            }
        });

        payAirtelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithIpay(PaymentActivity.this,idNo, mobileNo, String.valueOf(amount), "AIRTEL", "3");
            }
        });

        payEquitelCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                payWithIpay(PaymentActivity.this,idNo, mobileNo, String.valueOf(amount), "EQUITEL", "4");
            }
        });

        payCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.finishOnSuccess) {
                    MainActivity.getInstance().finish();
                    MainActivity.finishOnSuccess = false;
                }
                final Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

    }

    /**
     * Needed because startPaymentFlow starts FloatingViewPayMent, a service the code guards with
     * the overlay permission check. The dialog cannot be cancelled: accept leads to the settings
     * screen, and Cancel closes this activity entirely.
     */
    public void ensureOverlayPermission(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage("Please allow Crystobol to show notifications.")
                        .setCancelable(false)
                        .setPositiveButton("accept", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestOverlayPermission(PaymentActivity.this);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                finish();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        }
    }

    public static void requestOverlayPermission(PaymentActivity paymentActivity) {
        paymentActivity.askPermission();
    }

    private void askPermission() {
        // The "package:" URI makes the settings screen open directly on this app's overlay toggle
        // rather than on the full app list.
        Intent myIntent = new Intent( Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse( "package:" + getPackageName() ) );
        startActivityForResult( myIntent, SYSTEM_ALERT_WINDOW_PERMISSION );
    }


    /**
     * Asks the server how far a paid service has progressed. It first maps serviceId to a service
     * code by comparing it against paired string resources.
     */
    private void refresh(final String serviceId) {
        // If no resource matches, serviceCode stays null and is still put in the map, since
        // HashMap accepts null values.
        String serviceCode = null;
        if (serviceId.equals(getString(R.string.service_id_register))){
            serviceCode = getString(R.string.service_code_register);
        }
        if (serviceId.equals(getString(R.string.service_id_listing_status))){
            serviceCode = getString(R.string.service_code_listing_status);
        }
        if (serviceId.equals(getString(R.string.service_id_listed_by))){
            serviceCode = getString(R.string.service_code_listed_by);
        }
        if (serviceId.equals(getString(R.string.service_id_credit_score))){
            serviceCode = getString(R.string.service_code_credit_score);
        }
        if (serviceId.equals(getString(R.string.service_id_credit_report))){
            serviceCode = getString(R.string.service_code_credit_report);
        }
        if (serviceId.equals(getString(R.string.service_id_coc))){
            serviceCode = getString(R.string.service_code_coc);
        }
        if (serviceId.equals(getString(R.string.service_id_cug))){
            serviceCode = getString(R.string.service_code_CUG);
        }
        if (serviceId.equals(getString(R.string.service_id_subscribe))){
            serviceCode = getString(R.string.service_code_subscribe);
        }
        if (serviceId.equals(getString(R.string.service_id_loan_balance_report))){
            serviceCode = getString(R.string.service_code_loan_balance_report);
        }
        if (serviceId.equals(getString(R.string.service_id_loan_balance_company_report))){
            serviceCode = getString(R.string.service_code_loan_balance_company_report);
        }

        Map<String, String> params = new HashMap<>();
        params.put("service_id", serviceId);
        params.put("source_id", "2");
        params.put("service_code", serviceCode);
        // Mobile and identity numbers come from Session, not from the intent extras that the
        // payment calls use.
        params.put("mobile_number", session.getMobileNumber());
        params.put("identity_number", session.getIdentityNumber());

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "");

        String url = "https://api.payments.example:51511/api/v1/" + "services/check_progress";
        final VolleyRequest request = new VolleyRequest();

        // Same loader setup as in onCreate; it is skipped when finishing, but the request still
        // goes out.
        if (!isFinishing()) {
            MyLoader.loadingPopup = new PopupWindow(
                    ((LayoutInflater) PaymentActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_progress_popup, null, false),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }

            MyLoader. loadingPopup.setFocusable(false);

            MyLoader. loadingPopup.setOutsideTouchable(false);

            MyLoader.loadingPopup.showAtLocation(paymentHouse, Gravity.CENTER, 0, 0);
        }
        request.sendPostJsonRequest(this, params, headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                MyLoader.loadingPopup.dismiss();
                // Without a network response there is nothing to parse, so only the loader is
                // dismissed and no message is shown.
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // Status 402 and 409 carry the same api_code JSON as a success body and are
                    // handled just like onSuccess. Every other status goes to showApiError.
                    switch (response.statusCode) {
                        case 402:
                        case 409:
                            try {
                                final JSONObject jsonObject = new JSONObject(new String(response.data));
                                String api_code = jsonObject.getString("api_code");
                                // api_code "1010" marks registration as paid in Session and shows
                                // a dialog that cannot be cancelled. Its only button leads back to
                                // MainActivity, following the same finishOnSuccess steps as the
                                // cancel button.
                                if (api_code.equals("1010")) {

                                    session.setHasPaidRegistration(true);

                                    AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this, R.style.AppCompatAlertDialogStyle);
                                    builder.setTitle("Successfully processed");
                                    builder.setMessage("A notification will be send shortly, please open notifications to view the transaction.");
                                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            if (MainActivity.finishOnSuccess) {
                                                MainActivity.getInstance().finish();
                                                MainActivity.finishOnSuccess = false;
                                            }
                                            final Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
                                            startActivity(intent);
                                            finish();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    final AlertDialog alert = builder.create();
                                    alert.show();
                                    return;
                                }
                                // api_code "1024" keeps the user on this screen with a message to
                                // refresh again later. Other codes change nothing on screen.
                                if (api_code.equals("1024")) {
                                    messageView.setText("Request is being Processed...");
                                    showErrorDialog("Have you paid?", "If you have paid, request is being processed! please wait for few seconds and refresh.");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(PaymentActivity.this, error);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                MyLoader.loadingPopup.dismiss();
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    String api_code = jsonObject.getString("api_code");
                    // The success path mirrors the 402 and 409 handling above, so the user sees
                    // the same result whichever way the server reports it.
                    if (api_code.equals("1010")) {

                        session.setHasPaidRegistration(true);

                        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this, R.style.AppCompatAlertDialogStyle);
                        builder.setTitle("Successfully processed");
                        builder.setMessage("A notification will be send shortly, please open notifications to view the transaction.");
                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (MainActivity.finishOnSuccess) {
                                    MainActivity.getInstance().finish();
                                    MainActivity.finishOnSuccess = false;
                                }
                                final Intent intent = new Intent(PaymentActivity.this, MainActivity.class);
                                startActivity(intent);
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        final AlertDialog alert = builder.create();
                        alert.show();
                        return;
                    }
                    if (api_code.equals("1024")) {
                        messageView.setText("Request is being Processed...");
                        showErrorDialog("Have you paid?", "If you have paid, request is being processed! please wait for few seconds and refresh.");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends a push payment request for the given account, number and amount. The business short
     * code comes from a new Special instance, and the title is appended to the transaction
     * description.
     */
    private void payMpesa(String idNo, String mobileNumber, String amount, String title) {

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");


        Map<String, String> params = new HashMap<>();
        params.put("account_number", idNo);
        params.put("mobile_number", mobileNumber);
        params.put("amount", amount);
        params.put("transaction_description", "Payment for a service "+title);
        params.put("business_short_code", new Special().businessShortCode);
        params.put("source_id", "2");

        String url = "https://api.payments.example:51511/api/v1/" + "initiateStk";
        final VolleyRequest request = new VolleyRequest();

        if (!isFinishing()) {
            MyLoader.loadingPopup = new PopupWindow(
                    ((LayoutInflater) PaymentActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_progress_popup, null, false),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }

            MyLoader. loadingPopup.setFocusable(false);

            MyLoader. loadingPopup.setOutsideTouchable(false);

            MyLoader.loadingPopup.showAtLocation(paymentHouse, Gravity.CENTER, 0, 0);
        }
        request.sendPostJsonRequest(this, params, headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                MyLoader.loadingPopup.dismiss();
                NetworkResponse response = error.networkResponse;
                // Only 402 and 409 bodies are read here. An api_code of "1010" shows a long toast,
                // and any other code is dropped silently.
                if (response != null && response.data != null) {
                    switch (response.statusCode) {
                        case 402:
                        case 409:
                            try {
                                final JSONObject jsonObject = new JSONObject(new String(response.data));
                                String api_code = jsonObject.getString("api_code");
                                if (api_code.equals("1010")) {
                                    Toast.makeText(PaymentActivity.this, "A payment request has been send to mpesa mobile number " + session.getMobileNumber(), Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(PaymentActivity.this, error);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                MyLoader.loadingPopup.dismiss();
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    String api_code = jsonObject.getString("api_code");
                    if (api_code.equals("1010")) {
                        Toast.makeText(PaymentActivity.this, "A payment request has been send to mpesa mobile number " + session.getMobileNumber(), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server for paybill details for the chosen processor. When api_code is "1010" it
     * opens the instruction popup that matches channel.
     */
    private void payIpay(final String idNo, String mobileNo, String amount, final String processor, final String channel) {

        // The channel is saved in Session before the request is sent, so it is stored even when
        // the request later fails.
        session.setQuickPaChannel(channel);

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Content-Type", "application/json");


        Map<String, String> params = new HashMap<>();
        params.put("account_number", idNo);
        params.put("mobile_number", mobileNo);
        params.put("amount", amount);
        params.put("payment_channel", processor);
        params.put("currency", "KES");
        params.put("email", "");
        params.put("source", "1");
        params.put("source_id", "2");

        String url = "https://api.payments.example:51511/api/v1/" + "initiateIpay";
        final VolleyRequest request = new VolleyRequest();

        if (!isFinishing()) {
            MyLoader.loadingPopup = new PopupWindow(
                    ((LayoutInflater) PaymentActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_progress_popup, null, false),
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }

            MyLoader. loadingPopup.setFocusable(false);

            MyLoader. loadingPopup.setOutsideTouchable(false);

            MyLoader.loadingPopup.showAtLocation(paymentHouse, Gravity.CENTER, 0, 0);
        }
        request.sendPostJsonRequest(this, params, headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                MyLoader.loadingPopup.dismiss();
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    // The raw error body is logged before it is parsed.
                    VolleyLog.wtf("", new String(response.data));
                    switch (response.statusCode) {
                        case 402:
                        case 409:
                            try {
                                final JSONObject jsonObject = new JSONObject(new String(response.data));
                                String api_code = jsonObject.getString("api_code");
                                if (api_code.equals("1010")) {

                                    // data must hold paybill, account and amount strings, and each
                                    // one is trimmed. If any key is missing, the JSONException is
                                    // printed and no popup opens.
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    String paybillNo = data.getString("paybill").trim();
                                    String accountNo = data.getString("account").trim();
                                    String stringAmount = data.getString("amount").trim();

                                    // Channels "3", "4" and "6" each open their own popup; any
                                    // other channel gets a "1010" reply with nothing shown.
                                    // Appending ".00" turns an amount of "150" into "150.00",
                                    // which startPaymentFlow later truncates back to 150.
                                    if (channel.equals("3")) {
                                        showAirtelInstructions(paybillNo, accountNo, stringAmount+".00");
                                    }
                                    if (channel.equals("4")) {
                                        showEquitelInstructions(paybillNo, accountNo, stringAmount+".00");
                                    }
                                    if (channel.equals("6")) {
                                        showBongaInstructions(paybillNo, accountNo, stringAmount+".00");
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(PaymentActivity.this, error);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                MyLoader.loadingPopup.dismiss();
                try {
                    final JSONObject jsonObject = new JSONObject(response);
                    String api_code = jsonObject.getString("api_code");
                    // Same handling as the 402 and 409 branch above, applied to a successful
                    // response.
                    if (api_code.equals("1010")) {

                        JSONObject data = jsonObject.getJSONObject("data");
                        String paybillNo = data.getString("paybill").trim();
                        String accountNo = data.getString("account").trim();
                        String stringAmount = data.getString("amount").trim();

                        if (channel.equals("3")) {
                            showAirtelInstructions(paybillNo, accountNo, stringAmount+".00");
                        }
                        if (channel.equals("4")) {
                            showEquitelInstructions(paybillNo, accountNo, stringAmount+".00");
                        }
                        if (channel.equals("6")) {
                            showBongaInstructions(paybillNo, accountNo, stringAmount+".00");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void dial() {
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        // Uri.encode turns the '#' into %23, so the dialer receives the whole code instead of a
        // URI fragment.
        intent.setData(Uri.parse("tel:" + Uri.encode(" *126# ")));
        startActivity(intent);
    }

    private void openSimToolKit() {
        // getLaunchIntentForPackage gives null when that package is not installed or has no
        // launchable activity. In that case only a short toast is shown.
        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.android.stk");
        if (launchIntent != null) {
            startActivity(launchIntent);//null pointer check in case package name was not found
        }else {
            Toast.makeText(mContext, "Click again to open...", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // loadingPopup is static and is replaced on each request, so this checks the most recent
        // loader. A popup that was never created counts as not showing.
        if (MyLoader.loadingPopup  != null && MyLoader.loadingPopup.isShowing()) {
            // Ignore back presses while the loader is showing
        } else {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    /**
     * Concatenating with "" shows a null title or message as the text "null" instead of failing.
     * The dialog can only be closed with its ok button, and closing it leaves the screen as it
     * was.
     */
    public void showErrorDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("" + title);
        builder.setMessage("" + message);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        final AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds a centred instruction popup from the server's paybill, account and amount. Its button
     * calls startPaymentFlow with an empty action, which ends in the SIM toolkit once overlay
     * permission is available.
     */
    public void showAirtelInstructions(final String paybill, final String account, final String amount) {
        View paymentInstraction =
                ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_airtel_instraction, null, false);
        // Creating a pop-up window
        TextView paybillText = paymentInstraction.findViewById(R.id.paybill_text);
        TextView accountText = paymentInstraction.findViewById(R.id.account_text);
        TextView amountText = paymentInstraction.findViewById(R.id.amount_text);
        ImageView closeImage = paymentInstraction.findViewById(R.id.mpesa_close);
        Button openAirtelButton = paymentInstraction.findViewById(R.id.open_airtel);

        // Only these three steps take server values. The step numbers are part of the text itself.
        paybillText.setText("5. Enter Business Name. (" + paybill + ").");
        amountText.setText("6. Enter Amount KES. (" + amount + ").");
        accountText.setText("8. Enter Reference. (" + account + ").");

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses through the field, which always holds the popup created last.
                instructionPopup.dismiss();
            }
        });

        openAirtelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPaymentFlow(paybill, account, amount, "");
            }
        });

        // Unlike the loader, this popup is focusable, so it receives key input, and it sizes
        // itself to its content.
        instructionPopup = new PopupWindow(paymentInstraction, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instructionPopup.setElevation(5.0f);
        }

        instructionPopup.isFocusable();

        instructionPopup.setFocusable(true);

        instructionPopup.setOutsideTouchable(false);

        // Anchored on paymentLayout, not on paymentHouse as the loader is.
        instructionPopup.showAtLocation(paymentLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Stores the paybill, account and truncated amount in the session before starting
     * FloatingViewPayMent. The action "dial" opens the dialer and returns. Any other value falls
     * through to the SIM toolkit. When overlay permission is missing, only the permission dialog
     * is shown, and the user must tap again after granting it.
     */
    public void startPaymentFlow(String paybill, String account, final String amount, String action) {
        session.setPaybillNo(paybill);
        session.setAccount(account);
        // The amount arrives with a ".00" suffix, such as "150.00". It parses to 150.0 and is
        // stored as "150".
        double amount_dbl = Double.parseDouble(amount);
        final int finalAmount = (int) amount_dbl;
        session.setRegistrationAmount(String.valueOf(finalAmount));

        // canDrawOverlays exists only from API 23, so older versions start the service without a
        // check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            startService(new Intent(PaymentActivity.this, FloatingViewPayMent.class));
            if (action.equals("dial")){
                dial();
                return;
            }
        } else {
            if (Settings.canDrawOverlays(PaymentActivity.this)) {
                startService(new Intent(PaymentActivity.this, FloatingViewPayMent.class));
                if (action.equals("dial")){
                    dial();
                    return;
                }
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(PaymentActivity.this, R.style.AppCompatAlertDialogStyle);
                builder.setMessage("Crystobol need System Alert Window Permission for this action")
                        .setCancelable(false)
                        .setPositiveButton("accept", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                requestOverlayPermission(PaymentActivity.this);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
                return;
            }
        }
        // Reached only when the service has been started and the action is not "dial"; the
        // permission branch and the dial branch both return before this line.
        openSimToolKit();
    }

    /**
     * Same popup pattern as showAirtelInstructions, except its button passes "dial". After the
     * service starts, that opens the phone dialer instead of the SIM toolkit.
     */
    public void showBongaInstructions(final String paybill, final String account, final String amount) {
        View paymentInstraction =
                ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_bonga_instraction, null, false);
        // Creating a pop-up window
        TextView paybillText = paymentInstraction.findViewById(R.id.pay_bill_bonga);
        TextView accountText = paymentInstraction.findViewById(R.id.account_number);
        TextView amountText = paymentInstraction.findViewById(R.id.amount_to_pay);
        ImageView closeImage = paymentInstraction.findViewById(R.id.mpesa_close);
        Button openDialerButton = paymentInstraction.findViewById(R.id.open_dialer);

        paybillText.setText("3. Enter Business Number (" + paybill + ").");
        accountText.setText("4. Enter Account Number (" + account + ")");
        amountText.setText("6. Enter Amount KES. (" + amount + ").");

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionPopup.dismiss();
            }
        });

        openDialerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPaymentFlow(paybill, account, amount, "dial");
            }
        });

        instructionPopup = new PopupWindow(paymentInstraction, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instructionPopup.setElevation(5.0f);
        }

        instructionPopup.isFocusable();

        instructionPopup.setFocusable(true);

        instructionPopup.setOutsideTouchable(false);

        instructionPopup.showAtLocation(paymentLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Same popup pattern as showAirtelInstructions, with its own layout and step wording. An empty
     * action sends startPaymentFlow to the SIM toolkit.
     */
    public void showEquitelInstructions(final String paybill, final String account, final String amount) {
        View paymentInstraction =
                ((LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_equitel_instraction, null, false);
        // Creating a pop-up window
        TextView paybillText = paymentInstraction.findViewById(R.id.paybill_text);
        TextView accountText = paymentInstraction.findViewById(R.id.account_text);
        TextView amountText = paymentInstraction.findViewById(R.id.amount_text);
        ImageView closeImage = paymentInstraction.findViewById(R.id.mpesa_close);
        Button openEquitelButton = paymentInstraction.findViewById(R.id.open_equitel);

        paybillText.setText("4. Enter Business no. (" + paybill + ").");
        accountText.setText("5. Enter Account no. (" + account + ").");
        amountText.setText("6. Enter Amount KES. (" + amount + ").");

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                instructionPopup.dismiss();
            }
        });

        openEquitelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPaymentFlow(paybill, account, amount, "");
            }
        });

        instructionPopup = new PopupWindow(paymentInstraction, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            instructionPopup.setElevation(5.0f);
        }

        instructionPopup.isFocusable();

        instructionPopup.setFocusable(true);

        instructionPopup.setOutsideTouchable(false);

        instructionPopup.showAtLocation(paymentLayout, Gravity.CENTER, 0, 0);
    }
}
