/*
 * Runs a two-panel member sign-up screen: a details form and a code-entry panel, toggled by hiding
 * one LinearLayout and showing the other. Shortly after creation it fetches an access token. The
 * form validates its input, asks the user to confirm, then posts the details to the member
 * endpoint. The server's api_code picks the next step: show the code panel, send the user to
 * login, mark a field, or move on to payment. The code panel posts the same details plus the typed
 * code. All requests share the Session values stored after the first post and the static
 * MyLoader.loadingPopup, which also blocks the back key while it shows.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.Validation;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Form inputs read only by the sign-up button's listener. Each value is trimmed before it is
     * validated and before it is sent, so stray spaces never reach the server.
     */
    public TextInputEditText phoneInput,emailInput,idNumberInput,agentNumberInput;
    /**
     * phoneVerifyText and wrongNumberText are rewritten with the mobile number each time the code
     * panel is shown. wrongNumberText also works as the control that returns to the form.
     * termsLink opens the terms page in an external viewer.
     */
    public TextView termsLink,phoneVerifyText,wrongNumberText;
    /**
     * verifyButton gets its click listener only from onVerificationCodeReceived. Until that runs,
     * tapping it does nothing that this class set up.
     */
    public MaterialButton signUpButton,verifyButton,needHelpButton;
    public ImageView closeButton;
    /**
     * Holds the details stored after a first post returns 1010. The verify listener and
     * sendVerificationSms read the identity, mobile, agent and email back from here rather than
     * from the form fields. They therefore send whatever was last stored, even if the form has
     * been edited since.
     */
    public Session session;
    /**
     * signUpLayout and validationLayout are always set together in this class, one VISIBLE and the
     * other GONE. Which one shows is what makes the screen look like the form or like the code
     * panel.
     */
    public LinearLayout signUpLayout,validationLayout,resendSmsLayout,verifyHelpLayout;
    public CheckBox termsCheckBox;
    /**
     * Used only for the authenticate call in onCreate, whose response supplies accessToken.
     */
    public RequestService requestService;
    public Special special;
    /**
     * Starts empty and is filled only by the authenticate callback in onCreate.
     * sendVerificationSms treats an empty value as "no token" and closes the screen. So a resend
     * tapped before the delayed authentication returns, or after it failed, ends the activity.
     */
    public String accessToken = "";
    /**
     * Prefilled with a fixed text prefix each time the code panel opens. The verify listener's
     * emptiness check fails only when the user clears the whole field, since it trims the text and
     * compares it with an empty string.
     */
    public EditText verifyCodeInput;
    /**
     * Anchor view for every loading popup. showAtLocation is called on it, so it must be attached
     * to a window; onCreate shows its first popup from a delayed post rather than directly.
     */
    public View container;

    /**
     * Swallows the back key while the shared loading popup is showing. The screen therefore cannot
     * be left until a pending request's callback dismisses that popup.
     */
    @Override
    public void onBackPressed() {
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()){
            return;
        }
        // With no popup, or a dismissed one, back is passed to the dispatcher so default handling,
        // normally finishing the activity, applies.
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * Re-posts the details stored in Session with verified set to false, authorised with the
     * bearer token from onCreate. Only api_code 1010 produces visible feedback (a toast). Other
     * codes in a successful response do nothing, and failures go to
     * LoginVolleyValidation.showApiError. It is called from the resend row and from the Retry
     * action on the empty-code snackbar.
     */
    public void sendVerificationSms(){
        // The server makes the new code and sends it by SMS, as it did for the first one.
        Map<String, String> postparams = new HashMap<>();
        // All four values come from Session, so they hold real details only once startVerifyPhone
        // has stored them after a 1010 reply, or after an earlier run of the screen did.
        postparams.put("identity_number", session.getIdentityNumber());
        postparams.put("mobile_number", session.getMobileNumber());
        postparams.put("agent_number", session.getAgentId());
        // member_type_id goes out empty and source_id fixed at "2", exactly as in the other two
        // requests, so all three payloads have the same shape.
        postparams.put("member_type_id", "");
        postparams.put("source_id", "2");
        postparams.put("email", session.getEmail());
        // The map holds strings only, so the flag is sent as the text "false".
        postparams.put("verified", String.valueOf(false));

        // Without a token the request is not attempted. A short toast shows and the activity
        // finishes, dropping the user out of the sign-up flow.
        if (!accessToken.equals("")){
            HashMap<String, String> headers = new HashMap<>();
            // Unlike the other two member posts, this one carries a bearer token and an explicit
            // JSON content type.
            headers.put("Authorization", "Bearer " + accessToken);
            headers.put("Content-Type", "application/json");

            // Same endpoint as startVerifyPhone and the verify listener; the three calls differ
            // only in headers and in the verified and verification_code fields.
            String apiUrl = "https://api.signup.example:51511/api/v1/" + "member";

            VolleyRequest req = new VolleyRequest();
            // get an instance of LayoutInflater by calling getSystemService
            if (!isFinishing()) {
                View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.layout_progress_popup, null, false);
                // A full-screen popup that takes no focus and ignores outside touches covers the
                // screen while the request runs. Storing it in the static field is what lets
                // onBackPressed and the callbacks find it.
                MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MyLoader.loadingPopup.setElevation(5.0F);
                }
                MyLoader.loadingPopup.setFocusable(false);
                MyLoader.loadingPopup.setOutsideTouchable(false);
                MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
            }
            // The callback arrives after the request completes, possibly after the user has left.
            // That is why both branches check isFinishing before dismissing the popup.
            req.sendPostJsonRequest(this,postparams, headers, apiUrl, new VolleyCallBack() {
                @Override
                public void onSuccess(String response) {
                    if (!isFinishing()) {
                        MyLoader.loadingPopup.dismiss();
                    }

                    try {
                        JSONObject jsonBody = new JSONObject(response);

                        // getString throws JSONException if api_code is missing. The catch below
                        // only prints the trace, so the user sees nothing beyond the dismissed
                        // popup.
                        String api_code = jsonBody.getString("api_code");
                        // Any other api_code in a successful response is silently ignored here,
                        // unlike in startVerifyPhone, which branches on many codes.
                        if (api_code.equals("1010")){
                            Toast vtoast = Toast.makeText(SignUpActivity.this, "Sms send successfully, wait for few seconds", Toast.LENGTH_LONG);
                            vtoast.setGravity(Gravity.CENTER, 0, 0);
                            vtoast.show();

                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    if (!isFinishing()) {
                        MyLoader.loadingPopup.dismiss();
                    }
                    // Error display is delegated entirely; this method does not inspect the status
                    // code or body the way startVerifyPhone and the verify listener do.
                    LoginVolleyValidation.showApiError(SignUpActivity.this,error);
                }
            });

        } else {

            Toast vtoast = Toast.makeText(SignUpActivity.this, "Error occurred please try again", Toast.LENGTH_SHORT);
            vtoast.show();
            // Finishing here means the sign-up screen closes whenever a resend is attempted before
            // the token has arrived.
            finish();
        }

    }

    /**
     * Posts the details the user just confirmed, with verified set to false and an Authorization
     * header that is present but empty. The reply is routed by api_code in two places: in
     * onSuccess, and in onError when the status is 402 or 409 and the error has a body. Both
     * places have identical branches, so any change to one branch has to be mirrored in the other.
     */
    private void startVerifyPhone(final String msisdn, final String email, final String id, final String agent){
        Map<String, String> postparams = new HashMap<>();
        postparams.put("identity_number", id);
        postparams.put("mobile_number", msisdn);
        postparams.put("agent_number", agent);
        postparams.put("member_type_id", "");
        postparams.put("source_id", "2");
        postparams.put("email", email);
        postparams.put("verified", String.valueOf(false));


        HashMap<String, String> headers = new HashMap<>();
        // No token is used and no Content-Type header is added here, in contrast to
        // sendVerificationSms.
        headers.put("Authorization", "");

        String Url = "https://api.signup.example:51511/api/v1/" + "member";

        VolleyRequest req = new VolleyRequest();
        // get an instance of LayoutInflater by calling getSystemService
        if (!isFinishing()) {
            View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0F);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        req.sendPostJsonRequest(this,postparams, headers, Url, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                // Dismissed before parsing, so the popup is gone even when parsing fails below.
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }

                try {
                    JSONObject jsonBody = new JSONObject(response);

                    String api_code = jsonBody.getString("api_code");
                    // On 1010 the details are saved to Session before the panels switch. The
                    // verify button and the resend row read them from Session, not from this
                    // method's parameters, so without these writes they would send stale or empty
                    // values.
                    if (api_code.equals("1010")){
                        session.setIdentityNumber(id);
                        session.setMobileNumber(msisdn);
                        session.setAgentId(agent);
                        session.setEmail(email);
                        session.setVerified(false);
                        // Only the 1010 branches call setApiCode, so Session keeps the code from
                        // the most recent 1010 reply.
                        session.setApiCode(api_code);

                        // Hides the form and shows the code panel; the form keeps its entered
                        // values for when the user goes back.
                        signUpLayout.setVisibility(View.GONE);
                        validationLayout.setVisibility(View.VISIBLE);

                        // For a number N, the texts become "Verify (N)" and "(N)  Wrong Number?".
                        // onCreate's verify path writes a shorter second text, "(N).".
                        phoneVerifyText.setText(new StringBuilder().append("Verify (").append(msisdn).append(")").toString());
                        wrongNumberText.setText(new StringBuilder().append("(").append(msisdn).append(")").append("  Wrong Number?").toString());

                        // The prefix is written before focus is requested so the cursor lands in a
                        // filled field. onVerificationCodeReceived then attaches the verify
                        // listener; calling it again replaces any earlier listener rather than
                        // adding a second one.
                        verifyCodeInput.setText("MCRB-");
                        verifyCodeInput.requestFocus();
                        onVerificationCodeReceived();
                    } else if (api_code.equals("1020")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                        String message = "Account exists please login";
                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                                finish();
                            }
                        });
                        // Because the dialog is not cancelable, OK is the only way out of it, and
                        // OK always leads to login.
                        builder.setCancelable(false);
                        builder.show();

                    } else if (api_code.equals("1021")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                        String message = "Account exists please login";
                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                    } else if (api_code.equals("1022")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                        String message = "Account exists please login";
                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                startActivity(loginIntent);
                                finish();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                    } else if (api_code.equals("1023")){

                        // 1023 keeps the form open, marks the email field and repeats the message
                        // as a centred toast, so the user can correct the email and submit again.
                        emailInput.setError("Email address exists");
                        emailInput.requestFocus();
                        Toast vtoast = Toast.makeText(SignUpActivity.this, "Email address exists", Toast.LENGTH_LONG);
                        vtoast.setGravity(Gravity.CENTER, 0, 0);
                        vtoast.show();

                    } else if (api_code.equals("1024")){
                        // 1024 only shows a dialog whose OK closes it. The form stays as it was
                        // and no Session values are written.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                        String message = "Request is being processed, please wait for pin.";
                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();

                    } else if (api_code.equals("1025")){

                        // 1025 mirrors 1023 but marks the phone field.
                        phoneInput.setError("Phone number exists");
                        phoneInput.requestFocus();
                        Toast vtoast = Toast.makeText(SignUpActivity.this, "Phone number exists", Toast.LENGTH_LONG);
                        vtoast.setGravity(Gravity.CENTER, 0, 0);
                        vtoast.show();
                    } else if (api_code.equals("1026")){

                        // 1026 skips the code panel and goes straight to payment. The data object
                        // must contain amount, paybill_no and payment_channel. If any is missing,
                        // JSONException is thrown before the Session writes, so Session stays
                        // unchanged and the screen stays on the form.
                        JSONObject object = jsonBody.getJSONObject("data");
                        String amount = object.getString("amount").trim();
                        String paybill_no = object.getString("paybill_no").trim();
                        String paymentChannel = object.getString("payment_channel").trim();

                        // Marks the member as verified and unpaid and stores the payment details.
                        // Unlike the 1010 branch, agent id and email are not written to Session
                        // here.
                        session.setIdentityNumber(id);
                        session.setMobileNumber(msisdn);
                        session.setVerified(true);
                        session.setPaybillNo(paybill_no);
                        session.setRegistrationAmount(amount);
                        session.setPaymentChannel(paymentChannel);
                        session.setHasPaidRegistration(false);

                        Intent paymentIntent = new Intent(SignUpActivity.this, PaymentActivity.class);
                        // The amount string is concatenated unchanged: an amount of "500" gives
                        // the title "Activation Fee KES. 500" and a body ending in "KES. 500".
                        paymentIntent.putExtra("title","Activation Fee KES. "+amount);
                        paymentIntent.putExtra("body","To activate your account please make a payment of KES. "+amount);
                        paymentIntent.putExtra("payment_type","activation");
                        paymentIntent.putExtra("phone", msisdn);
                        paymentIntent.putExtra("id_no", id);
                        paymentIntent.putExtra("service_id", getString(R.string.service_id_register));
                        paymentIntent.putExtra("amount", amount);
                        // payment_channel is read back from Session right after being set a few
                        // lines above, rather than taken from the local paymentChannel.
                        paymentIntent.putExtra("payment_channel", session.getPaymentChannel());
                        startActivity(paymentIntent);
                        // Finishing removes this screen from the back stack, so leaving the
                        // payment screen does not return to the sign-up form.
                        finish();

                    }

                } catch (JSONException e) {
                    // Parse failures are only logged. Since the popup is already dismissed, the
                    // user is left on the same panel with no message.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }

                // A body is parsed only when a response exists and carries data. Otherwise the
                // error goes to showApiError below.
                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null && networkResponse.data != null) {
                    // Only 402 and 409 responses are treated as carrying an api_code reply; every
                    // other status goes to showApiError.
                    if (networkResponse.statusCode == 402 || networkResponse.statusCode == 409) {
                        try {
                            // new String(byte[]) decodes with the platform default charset; the
                            // result is then routed exactly as in onSuccess.
                            JSONObject jsonBody = new JSONObject(new String(networkResponse.data));

                            String api_code = jsonBody.getString("api_code");
                            // Same 1010 handling as in onSuccess: store the details, switch to the
                            // code panel and wire the verify button.
                            if (api_code.equals("1010")){
                                session.setIdentityNumber(id);
                                session.setMobileNumber(msisdn);
                                session.setAgentId(agent);
                                session.setEmail(email);
                                session.setVerified(false);
                                session.setApiCode(api_code);

                                signUpLayout.setVisibility(View.GONE);
                                validationLayout.setVisibility(View.VISIBLE);

                                phoneVerifyText.setText(new StringBuilder().append("Verify (").append(msisdn).append(")").toString());
                                wrongNumberText.setText(new StringBuilder().append("(").append(msisdn).append(")").append("  Wrong Number?").toString());

                                verifyCodeInput.setText("MCRB-");
                                verifyCodeInput.requestFocus();
                                onVerificationCodeReceived();
                            } else if (api_code.equals("1020")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                String message = "Account exists please login";
                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();

                            } else if (api_code.equals("1021")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                String message = "Account exists please login";
                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();

                            } else if (api_code.equals("1022")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                String message = "Account exists please login";
                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                        startActivity(loginIntent);
                                        finish();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();

                            } else if (api_code.equals("1023")){

                                emailInput.setError("Email address exists");
                                emailInput.requestFocus();
                                Toast vtoast = Toast.makeText(SignUpActivity.this, "Email address exists", Toast.LENGTH_LONG);
                                vtoast.setGravity(Gravity.CENTER, 0, 0);
                                vtoast.show();

                            } else if (api_code.equals("1024")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                String message = "Request is being processed, please wait for pin.";
                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();

                            } else if (api_code.equals("1025")){

                                phoneInput.setError("Phone number exists");
                                phoneInput.requestFocus();
                                Toast vtoast = Toast.makeText(SignUpActivity.this, "Phone number exists", Toast.LENGTH_LONG);
                                vtoast.setGravity(Gravity.CENTER, 0, 0);
                                vtoast.show();
                            } else if (api_code.equals("1026")){

                                JSONObject object = jsonBody.getJSONObject("data");
                                String amount = object.getString("amount").trim();
                                String paybill_no = object.getString("paybill_no").trim();
                                String paymentChannel = object.getString("payment_channel").trim();

                                session.setIdentityNumber(id);
                                session.setMobileNumber(msisdn);
                                session.setVerified(true);
                                session.setPaybillNo(paybill_no);
                                session.setRegistrationAmount(amount);
                                session.setPaymentChannel(paymentChannel);
                                session.setHasPaidRegistration(false);

                                Intent paymentIntent = new Intent(SignUpActivity.this, PaymentActivity.class);
                                paymentIntent.putExtra("title","Activation Fee KES. "+amount);
                                paymentIntent.putExtra("body","To activate your account please make a payment of KES. "+amount);
                                paymentIntent.putExtra("payment_type","activation");
                                paymentIntent.putExtra("phone", msisdn);
                                paymentIntent.putExtra("id_no", id);
                                paymentIntent.putExtra("service_id", getString(R.string.service_id_register));
                                paymentIntent.putExtra("amount", amount);
                                paymentIntent.putExtra("payment_channel", session.getPaymentChannel());
                                startActivity(paymentIntent);
                                finish();

                            }

                        } catch (JSONException e) {
                            // A body that is not JSON, or that lacks api_code, is only logged; no
                            // error message reaches the user in this case.
                            e.printStackTrace();
                        }
                    } else {
                        // Any status other than 402 or 409 is shown through the shared error
                        // helper.
                        LoginVolleyValidation.showApiError(SignUpActivity.this,error);
                    }
                } else {
                    // Reached when there is no response at all, or no body in it.
                    LoginVolleyValidation.showApiError(SignUpActivity.this,error);
                }
            }
        });
    }


    /**
     * Attaches the verify button's listener. All values except the typed code are read from
     * Session when the button is tapped, not when this method is called. Both the 1010 path in
     * startVerifyPhone and the "verify" action in onCreate call it. Calling it again replaces the
     * previous listener.
     */
    private void onVerificationCodeReceived(){

        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    // The field starts with a prefix, so the text is empty only if the user
                    // deletes everything. Whitespace alone also counts as empty after trim.
                    String code = verifyCodeInput.getText().toString().trim();
                   if (!code.equals("")){

                        // Read at click time, so they reflect the last values startVerifyPhone
                        // stored, or values left from an earlier run when the screen was opened
                        // with the "verify" action.
                        String idNumber = session.getIdentityNumber();
                        String phoneNumber = session.getMobileNumber();
                        String agentNumber = session.getAgentId();
                        String emailAddress = session.getEmail();

                        Map<String, String> postparams = new HashMap<>();
                        postparams.put("identity_number", idNumber);
                        postparams.put("mobile_number", phoneNumber);
                        postparams.put("agent_number", agentNumber);
                        postparams.put("member_type_id", "");
                        postparams.put("source_id", "2");
                        postparams.put("email", emailAddress);
                        // Same payload as the first post, but with verified set to true and the
                        // typed code added under verification_code.
                        postparams.put("verified", String.valueOf(true));
                        postparams.put("verification_code", code);

                        HashMap<String, String> headers = new HashMap<>();
                        // As in startVerifyPhone, the Authorization header is empty and the bearer
                        // token is not used.
                        headers.put("Authorization", "");

                        String Url = "https://api.signup.example:51511/api/v1/" + "member";

                        VolleyRequest req = new VolleyRequest();
                        // Same popup setup as the other requests. It has to be shown before the
                        // request so both callbacks have a popup to dismiss.
                        if (!isFinishing()) {
                            View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                                    .inflate(R.layout.layout_progress_popup, null, false);
                            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                MyLoader.loadingPopup.setElevation(5.0F);
                            }
                            MyLoader.loadingPopup.setFocusable(false);
                            MyLoader.loadingPopup.setOutsideTouchable(false);
                            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                        }
                        // The outer class reference is passed because a bare `this` here would be
                        // the click listener, not the activity.
                        req.sendPostJsonRequest(SignUpActivity.this,postparams, headers, Url, new VolleyCallBack() {
                            @Override
                            public void onSuccess(String response) {
                                if (!isFinishing()) {
                                    MyLoader.loadingPopup.dismiss();
                                }
                                try {
                                    JSONObject jsonBody = new JSONObject(response);

                                    String api_code = jsonBody.getString("api_code");
                                    // Unlike the first post, 1010 here means moving on to payment:
                                    // the data object supplies amount, paybill_no and
                                    // payment_channel, and the member is stored as verified and
                                    // unpaid.
                                    if (api_code.equals("1010")){

                                        JSONObject object = jsonBody.getJSONObject("data");
                                        String amount = object.getString("amount").trim();
                                        String paybill_no = object.getString("paybill_no").trim();
                                        String paymentChannel = object.getString("payment_channel").trim();

                                        session.setVerified(true);
                                        session.setPaybillNo(paybill_no);
                                        session.setRegistrationAmount(amount);
                                        session.setPaymentChannel(paymentChannel);
                                        session.setHasPaidRegistration(false);

                                        Intent paymentIntent = new Intent(SignUpActivity.this, PaymentActivity.class);
                                        paymentIntent.putExtra("title","Activation Fee KES. "+amount);
                                        paymentIntent.putExtra("body","To activate your account please make a payment of KES. "+amount);
                                        paymentIntent.putExtra("payment_type","activation");
                                        // phoneNumber and idNumber are the Session values captured
                                        // at click time, not the form fields.
                                        paymentIntent.putExtra("phone", phoneNumber);
                                        paymentIntent.putExtra("id_no", idNumber);
                                        paymentIntent.putExtra("service_id", getString(R.string.service_id_register));
                                        paymentIntent.putExtra("amount", amount);
                                        paymentIntent.putExtra("payment_channel", session.getPaymentChannel());
                                        startActivity(paymentIntent);
                                        // Finishing removes this screen, so leaving the payment
                                        // screen does not return to the code panel.
                                        finish();

                                    } if (api_code.equals("1020")){
                                        // 1020 to 1022 show a non-cancelable dialog whose OK opens
                                        // LoginActivity and finishes this screen.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                        String message = "Account exists please login.";
                                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                                startActivity(loginIntent);
                                                finish();
                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();

                                    } else if (api_code.equals("1021")){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                        String message = "Account exists please login.";
                                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                                startActivity(loginIntent);
                                                finish();
                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();

                                    } else if (api_code.equals("1022")){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                        String message = "Account exists please login.";
                                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                                startActivity(loginIntent);
                                                finish();
                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();

                                    } else if (api_code.equals("1023")){

                                        emailInput.setError("Email address exists");
                                        emailInput.requestFocus();
                                        Toast vtoast = Toast.makeText(SignUpActivity.this, "Email address exists", Toast.LENGTH_LONG);
                                        vtoast.setGravity(Gravity.CENTER, 0, 0);
                                        vtoast.show();

                                    } else if (api_code.equals("1024")){
                                        // Unlike 1024 in startVerifyPhone, OK here opens
                                        // MainActivity and finishes this screen.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                        String message = "Request is being processed.";
                                        builder.setMessage(new StringBuilder().append("").append(message).toString());
                                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                Intent mainIntent = new Intent(SignUpActivity.this, MainActivity.class);
                                                startActivity(mainIntent);
                                                finish();
                                            }
                                        });
                                        builder.setCancelable(false);
                                        builder.show();

                                    } else if (api_code.equals("1025")){

                                        phoneInput.setError("Phone number exists");
                                        phoneInput.requestFocus();
                                        Toast vtoast = Toast.makeText(SignUpActivity.this, "Phone number exists", Toast.LENGTH_LONG);
                                        vtoast.setGravity(Gravity.CENTER, 0, 0);
                                        vtoast.show();
                                    } else if (api_code.equals("1026")){

                                        JSONObject object = jsonBody.getJSONObject("data");
                                        String amount = object.getString("amount").trim();
                                        String paybill_no = object.getString("paybill_no").trim();
                                        String paymentChannel = object.getString("payment_channel").trim();

                                        session.setVerified(true);
                                        session.setPaybillNo(paybill_no);
                                        session.setRegistrationAmount(amount);
                                        session.setPaymentChannel(paymentChannel);
                                        session.setHasPaidRegistration(false);

                                        Intent paymentIntent = new Intent(SignUpActivity.this, PaymentActivity.class);
                                        paymentIntent.putExtra("title","Activation Fee KES. "+amount);
                                        paymentIntent.putExtra("body","To activate your account please make a payment of KES. "+amount);
                                        paymentIntent.putExtra("payment_type","activation");
                                        paymentIntent.putExtra("phone", phoneNumber);
                                        paymentIntent.putExtra("id_no", idNumber);
                                        paymentIntent.putExtra("service_id", getString(R.string.service_id_register));
                                        paymentIntent.putExtra("amount", amount);
                                        paymentIntent.putExtra("payment_channel", session.getPaymentChannel());
                                        startActivity(paymentIntent);
                                        finish();

                                    }

                                } catch (JSONException e) {
                                    // Parse failures are only logged; the code panel stays with
                                    // its current text.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError(VolleyError error) {
                                if (!isFinishing()) {
                                    MyLoader.loadingPopup.dismiss();
                                }
                                // Same error routing as startVerifyPhone: only a 402 or 409
                                // response with a body is parsed for an api_code.
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null && networkResponse.data != null) {
                                    if (networkResponse.statusCode == 402 || networkResponse.statusCode == 409) {
                                        try {
                                            // Decoded with the platform default charset before
                                            // JSON parsing.
                                            JSONObject jsonBody = new JSONObject(new String(networkResponse.data));

                                            String api_code = jsonBody.getString("api_code");
                                            // The branches mirror this listener's onSuccess, so
                                            // changes there need the same change here.
                                            if (api_code.equals("1010")){

                                                JSONObject object = jsonBody.getJSONObject("data");
                                                String amount = object.getString("amount").trim();
                                                String paybill_no = object.getString("paybill_no").trim();
                                                String paymentChannel = object.getString("payment_channel").trim();

                                                session.setVerified(true);
                                                session.setPaybillNo(paybill_no);
                                                session.setRegistrationAmount(amount);
                                                session.setPaymentChannel(paymentChannel);
                                                session.setHasPaidRegistration(false);

                                                Intent paymentIntent = new Intent(SignUpActivity.this, PaymentActivity.class);
                                                paymentIntent.putExtra("title","Activation Fee KES. "+amount);
                                                paymentIntent.putExtra("body","To activate your account please make a payment of KES. "+amount);
                                                paymentIntent.putExtra("payment_type","activation");
                                                paymentIntent.putExtra("phone", phoneNumber);
                                                paymentIntent.putExtra("id_no", idNumber);
                                                paymentIntent.putExtra("service_id", getString(R.string.service_id_register));
                                                paymentIntent.putExtra("amount", amount);
                                                paymentIntent.putExtra("payment_channel", session.getPaymentChannel());
                                                startActivity(paymentIntent);
                                                finish();

                                            } if (api_code.equals("1020")){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                                String message = "Account exists please login.";
                                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                                        startActivity(loginIntent);
                                                        finish();
                                                    }
                                                });
                                                builder.setCancelable(false);
                                                builder.show();

                                            } else if (api_code.equals("1021")){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                                String message = "Account exists please login.";
                                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                                        startActivity(loginIntent);
                                                        finish();
                                                    }
                                                });
                                                builder.setCancelable(false);
                                                builder.show();

                                            } else if (api_code.equals("1022")){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                                String message = "Account exists please login.";
                                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        Intent loginIntent = new Intent(SignUpActivity.this, LoginActivity.class);
                                                        startActivity(loginIntent);
                                                        finish();
                                                    }
                                                });
                                                builder.setCancelable(false);
                                                builder.show();

                                            } else if (api_code.equals("1023")){

                                                emailInput.setError("Email address exists");
                                                emailInput.requestFocus();
                                                Toast vtoast = Toast.makeText(SignUpActivity.this, "Email address exists", Toast.LENGTH_LONG);
                                                vtoast.setGravity(Gravity.CENTER, 0, 0);
                                                vtoast.show();

                                            } else if (api_code.equals("1024")){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                                                String message = "Request is being processed.";
                                                builder.setMessage(new StringBuilder().append("").append(message).toString());
                                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int id) {
                                                        dialog.cancel();
                                                        Intent mainIntent = new Intent(SignUpActivity.this, MainActivity.class);
                                                        startActivity(mainIntent);
                                                        finish();
                                                    }
                                                });
                                                builder.setCancelable(false);
                                                builder.show();

                                            } else if (api_code.equals("1025")){

                                                phoneInput.setError("Phone number exists");
                                                phoneInput.requestFocus();
                                                Toast vtoast = Toast.makeText(SignUpActivity.this, "Phone number exists", Toast.LENGTH_LONG);
                                                vtoast.setGravity(Gravity.CENTER, 0, 0);
                                                vtoast.show();
                                            } else if (api_code.equals("1026")){

                                                JSONObject object = jsonBody.getJSONObject("data");
                                                String amount = object.getString("amount").trim();
                                                String paybill_no = object.getString("paybill_no").trim();
                                                String paymentChannel = object.getString("payment_channel").trim();

                                                session.setVerified(true);
                                                session.setPaybillNo(paybill_no);
                                                session.setRegistrationAmount(amount);
                                                session.setPaymentChannel(paymentChannel);
                                                session.setHasPaidRegistration(false);

                                                Intent paymentIntent = new Intent(SignUpActivity.this, PaymentActivity.class);
                                                paymentIntent.putExtra("title","Activation Fee KES. "+amount);
                                                paymentIntent.putExtra("body","To activate your account please make a payment of KES. "+amount);
                                                paymentIntent.putExtra("payment_type","activation");
                                                paymentIntent.putExtra("phone", phoneNumber);
                                                paymentIntent.putExtra("id_no", idNumber);
                                                paymentIntent.putExtra("service_id", getString(R.string.service_id_register));
                                                paymentIntent.putExtra("amount", amount);
                                                paymentIntent.putExtra("payment_channel", session.getPaymentChannel());
                                                startActivity(paymentIntent);
                                                finish();

                                            } else if (api_code.equals("1002")){

                                                verifyCodeInput.setError("invalid code");
                                                verifyCodeInput.requestFocus();
                                            }

                                        } catch (JSONException e) {
                                            // A body without api_code, or one that is not JSON, is
                                            // only logged.
                                            e.printStackTrace();
                                        }
                                    } else {
                                        // Statuses other than 402 and 409 go to the shared error
                                        // display.
                                        LoginVolleyValidation.showApiError(SignUpActivity.this, error);
                                    }
                                } else {
                                    // No response or no body: the shared helper decides what to
                                    // show.
                                    LoginVolleyValidation.showApiError(SignUpActivity.this, error);
                                }
                            }
                        });

                   } else {

                       // With an empty code no request is sent. The field is marked, and a
                       // snackbar offers to send the SMS again.
                       verifyCodeInput.setError("invalid code");
                       verifyCodeInput.requestFocus();

                       // Retry calls sendVerificationSms, which needs accessToken. If the token
                       // never arrived, tapping Retry closes the screen instead of resending.
                       Snackbar.make(validationLayout, "Didn't receive SMS ?", Snackbar.LENGTH_LONG)
                               .setAction("Retry", new View.OnClickListener() {
                               @Override
                               public void onClick(View view) {
                                   sendVerificationSms();
                               }
                   }).show();
               }
            }
        });

    }

    /**
     * Order matters here. The content view, container, Session and RequestService are set up
     * first. Then authentication is posted with a delay. The view lookups and listeners follow,
     * and they finish before the delayed runnable runs on the main thread.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        container = findViewById(R.id.sign_up_container);
        session = new Session(this);
        requestService = new RequestService(SignUpActivity.this);

        // A no-argument Handler binds to the current thread's looper, which is the main thread
        // here, so the runnable may touch views.
        Handler handler = new Handler();
        // Runs 100 ms after posting, after onCreate has returned. By then container belongs to the
        // attached content view that the popup is shown against.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishing()) {
                    View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_progress_popup, null, false);
                    MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MyLoader.loadingPopup.setElevation(5.0F);
                    }
                    MyLoader.loadingPopup.setFocusable(false);
                    MyLoader.loadingPopup.setOutsideTouchable(false);
                    MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                }
                // The popup covers the screen until the token call returns, and back is blocked
                // meanwhile through onBackPressed.
                requestService.authenticate(SignUpActivity.this, new VolleyCallBack() {

                    @Override
                    public void onSuccess(String response) {
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        try {

                            JSONObject jsonBody = new JSONObject(response);
                            // A reply without access_token throws before the assignment, leaving
                            // accessToken empty. Any later resend then closes the screen.
                            accessToken = jsonBody.getString("access_token");


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        // Failure leaves accessToken empty. Unlike the member requests, this uses
                        // showLoginError.
                        LoginVolleyValidation.showLoginError(SignUpActivity.this,error);
                    }
                });

            }
        }, 100);


        special = new Special();
        // getExtras returns null when the starting Intent carries no extras, which would make the
        // next line throw, so callers must always pass at least one extra.
        Bundle extras = getIntent().getExtras();
        // A missing action gives "". Neither branch below then matches, and the panel visibility
        // is whatever the layout declares.
        String action = extras.getString("action", "");

        phoneInput = (TextInputEditText)findViewById(R.id.sign_up_phone);
        emailInput = (TextInputEditText)findViewById(R.id.sign_up_email);
        idNumberInput = (TextInputEditText)findViewById(R.id.sign_up_id);
        agentNumberInput = (TextInputEditText)findViewById(R.id.sign_up_agent);
        termsLink = (TextView)findViewById(R.id.tandc);
        signUpButton = (MaterialButton)findViewById(R.id.sign_up_button);
        closeButton = (ImageView) findViewById(R.id.close);
        termsCheckBox = (CheckBox)findViewById(R.id.terms);

        phoneVerifyText = (TextView)findViewById(R.id.phone_verify);
        wrongNumberText = (TextView)findViewById(R.id.wrong_number);
        verifyCodeInput =(EditText)findViewById(R.id.verify_code);
        verifyButton =(MaterialButton) findViewById(R.id.verify_button);
        needHelpButton =(MaterialButton) findViewById(R.id.need_help);

        signUpLayout = (LinearLayout) findViewById(R.id.sign_up_layout);
        validationLayout = (LinearLayout) findViewById(R.id.validation_layout);
        resendSmsLayout = (LinearLayout) findViewById(R.id.resend_sms);
        verifyHelpLayout = (LinearLayout) findViewById(R.id.verify_help);

        // "signup" shows the empty form and hides the code panel.
        if (action.equals("signup")){
            signUpLayout.setVisibility(View.VISIBLE);
            validationLayout.setVisibility(View.GONE);
        }

        // "verify" opens straight on the code panel, using the mobile number Session kept from an
        // earlier run. The verify button then also sends the Session details from that run.
        if (action.equals("verify")){

            signUpLayout.setVisibility(View.GONE);
            validationLayout.setVisibility(View.VISIBLE);


            signUpLayout.setVisibility(View.GONE);
            validationLayout.setVisibility(View.VISIBLE);

            phoneVerifyText.setText(new StringBuilder().append("Verify (").append(session.getMobileNumber()).append(")").toString());
            // Differs from the text set after a 1010 reply: for a number N this shows "(N)." with
            // no "Wrong Number?" suffix.
            wrongNumberText.setText(new StringBuilder().append("(").append(session.getMobileNumber()).append(").").toString());

            verifyCodeInput.setText("MCRB-");
            verifyCodeInput.requestFocus();
            // Without this call the verify button would have no listener when the screen opens on
            // the code panel.
            onVerificationCodeReceived();

        }

        // The resend row posts the stored details again with the bearer token. With no token yet
        // it closes the screen.
        resendSmsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendVerificationSms();
            }
        });

        // Opens SupportActivity with fixed extras; this screen stays underneath on the back stack.
        verifyHelpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent supportIntent = new Intent(SignUpActivity.this, SupportActivity.class);
                supportIntent.putExtra("msg", "Please contact customer support.");
                supportIntent.putExtra("error", "customer_support");
                startActivity(supportIntent);
            }
        });

        // Checks run in a fixed order: phone, then email (optional), then ID length, then the
        // terms box. Only the first failure is marked and nothing is sent. Only when all pass does
        // a confirmation dialog appear, and the request is sent only if the user confirms.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Validation.isValidPhoneNumber(phoneInput.getText().toString().trim())){
                    phoneInput.setError("invalid phone number");
                    phoneInput.requestFocus();
                } else if (!emailInput.getText().toString().trim().equals("") &&
                        !Validation.isValidEmail(emailInput.getText().toString().trim())){
                    emailInput.setError("invalid email address");
                    emailInput.requestFocus();
                } else if (!Validation.isValidLength(idNumberInput.getText().toString().trim())){
                    idNumberInput.setError("invalid id number");
                    idNumberInput.requestFocus();
                } else if (!termsCheckBox.isChecked()) {
                    // setError on a CheckBox marks it, and the toast repeats the message because
                    // the mark alone may be easy to miss.
                    termsCheckBox.setError("please read and agree term of service");
                    termsCheckBox.requestFocus();

                    Toast vtoast = Toast.makeText(SignUpActivity.this, "please read and agree term of service", Toast.LENGTH_LONG);
                    vtoast.setGravity(Gravity.CENTER, 0, 0);
                    vtoast.show();

                } else {

                    // The phone is converted with toInternationalNumber before it is shown in the
                    // dialog and sent. The confirmation therefore displays the converted form,
                    // which is also what Session stores on a 1010 reply.
                    final String phoneNumber = Validation.toInternationalNumber(phoneInput.getText().toString().trim());
                    final String emailAddress = emailInput.getText().toString().trim();
                    final String idNumber = idNumberInput.getText().toString().trim();
                    // The agent number is not validated and may be empty. It is sent as typed and
                    // is not shown in the confirmation text.
                    final String agentNumber = agentNumberInput.getText().toString().trim();


                    String phone_msg = new StringBuilder().append("Phone Number: (").append(phoneNumber).append(")").toString();
                    String email_msg = new StringBuilder().append("Email Address: (").append(emailAddress).append(")").toString();
                    String id_msg = new StringBuilder().append("Id Number: (").append(idNumber).append(")").toString();
                    String message = "";
                    // The email line is included only when an email was entered. Otherwise an
                    // empty line stays between the phone and ID lines, giving "Please confirm: \n
                    // Phone Number: (N) \n  \n Id Number: (I)".
                    message = !emailAddress.equals("") ? email_msg : message;


                    AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(new StringBuilder().append("Please confirm: \n ").append(phone_msg).append(" \n ").append(message).append(" \n ").append(id_msg).toString());
                    // The four values are final locals captured at the time of the first click.
                    // Edits made while the dialog is open do not change what Confirm sends.
                    builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        startVerifyPhone(phoneNumber, emailAddress, idNumber, agentNumber);

                        }
                    });
                    // Cancel only closes the dialog; the form keeps its values and nothing is
                    // sent.
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();

                        }
                    });
                    // Not cancelable, so only Confirm or Cancel closes the dialog.
                    builder.setCancelable(false);
                    builder.show();

                }
            }
        });

        // Returns to the form without clearing Session or the inputs. The form shows what was last
        // typed, while Session keeps the last stored details until a new 1010 reply overwrites
        // them.
        wrongNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUpLayout.setVisibility(View.VISIBLE);
                validationLayout.setVisibility(View.GONE);
            }
        });

        // Finishes directly; any popup still showing is not checked first, unlike the back key.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Opens the terms page with ACTION_VIEW, leaving the choice of viewer to the system.
        termsLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String url = "https://www.signup.example/terms-and-conditions/";
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
        });

        // Same destination and extras as the verify-help row, so both help entries lead to the
        // same support screen.
        needHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent supportIntent = new Intent(SignUpActivity.this, SupportActivity.class);
                supportIntent.putExtra("msg", "Please contact customer support.");
                supportIntent.putExtra("error", "customer_support");
                startActivity(supportIntent);
            }
        });


    }

    /**
     * Adds nothing beyond the superclass call.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

    }

}
