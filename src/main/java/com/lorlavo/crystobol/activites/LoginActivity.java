/*
 * Android login screen that takes a phone number and password and exchanges them for a token, with
 * a second flow for resetting a forgotten PIN. Sign-in sends the credentials with Basic client
 * authentication, then decodes the middle part of the returned JWT access token to get the user
 * profile. It stores that profile in Session and opens MainActivity, unless the profile says the
 * account is inactive. The forgot flow first calls RequestService.authenticate to get a token and
 * then shows a popup that sends phone and ID to RequestService.resetPin. Every network call shows
 * the shared MyLoader.loadingPopup while it runs, and back presses are ignored while that popup is
 * visible.
 */
package com.lorlavo.crystobol.activites;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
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

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    
    public TextInputEditText phoneInput, passwordInput;
    public MaterialButton needHelpButton, signInButton, forgotButton,signUpButton;
    public ScrollView loginScroller;
    /**
     * Holds clientId and clientSecret, which are joined into the Basic Authorization header of the
     * sign-in request.
     */
    public Special clientCredentials;
    public Context mContext;
    public Session session;
    public RequestService requestService;
    /**
     * Forgot-PIN popup built by resetPinPopup; the cancel button and both resetPin callbacks
     * dismiss it, so it must be assigned before any of them can run.
     */
    public PopupWindow forgotPinPopup;
    /**
     * Anchor view for every loading popup in this screen; the forgot-PIN popup is anchored to
     * loginScroller instead.
     */
    public View containerView;
    
    /**
     * Blocks back navigation while the static loading popup is on screen, so the user cannot leave
     * while a request is still pending; otherwise back is handled by the normal dispatcher.
     */
    @Override
    public void onBackPressed() {
        PopupWindow popupWindow = MyLoader.loadingPopup;
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }
        getOnBackPressedDispatcher().onBackPressed();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Also read by the 401 toast and the forgot-PIN validation toasts.
        mContext = LoginActivity.this;
        containerView = findViewById(R.id.container);
        clientCredentials = new Special();
        session = new Session(LoginActivity.this);
        requestService = new RequestService(LoginActivity.this);
        phoneInput = findViewById(R.id.sign_in_phone);
        passwordInput = findViewById(R.id.sign_in_password);
        needHelpButton = findViewById(R.id.sign_in_need_help);
        signInButton = findViewById(R.id.sign_in_button);
        forgotButton = findViewById(R.id.forgot_button);
        signUpButton = findViewById(R.id.sign_up_button);
        loginScroller = findViewById(R.id.login_scroller);
        
        ImageView backBtn = findViewById(R.id.close);
        // Closes this screen without starting any other activity.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        // Validates both fields before any network call, moving focus to the first field that
        // fails and stopping there. Only input that passes both checks reaches startLogin.
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed text is checked here, and the same trimmed text is converted later,
                // so spaces around the number never reach the server.
                if (!Validation.isValidPhoneNumber(phoneInput.getText().toString().trim())) {
                    phoneInput.setError("invalid phone number");
                    phoneInput.requestFocus();
                    return;
                }
                // The password only has to be non-empty after trimming; there is no length or
                // format rule on it here.
                if (!Validation.isNotEmpty(passwordInput.getText().toString().trim())) {
                    passwordInput.setError("invalid");
                    passwordInput.requestFocus();
                    return;
                }
                // The converted international form is what gets sent as the username, not the text
                // the user typed.
                String phone = Validation.toInternationalNumber(phoneInput.getText().toString().trim());
                String password = passwordInput.getText().toString().trim();
                startLogin(LoginActivity.this, phone, password);
                
            }
        });
        // Sign-up opens SignUpActivity with action "signup" and finishes this screen, so back from
        // sign-up does not return here. showInvalidAccountDialog reuses this listener through
        // performClick.
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent(LoginActivity.this, SignUpActivity.class);
                newIntent.putExtra("action", "signup");
                startActivity(newIntent);
                finish();
            }
        });
        // Opens SupportActivity on top of this screen without finishing it, passing a message and
        // an error key as extras.
        needHelpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent homeIntent = new Intent(LoginActivity.this, SupportActivity.class);
                homeIntent.putExtra("msg", "Please contact customer support.");
                homeIntent.putExtra("error", "customer_support");
                startActivity(homeIntent);
                
            }
        });
        // Forgot-PIN first gets a token through RequestService.authenticate and only then opens
        // the reset popup, because resetPin needs that token.
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are cleared so nothing typed for sign-in is left behind during the
                // reset flow.
                phoneInput.setText("");
                passwordInput.setText("");
                // The loader is only inflated and shown while the activity is alive, because
                // showAtLocation needs a live window.
                if (!isFinishing()) {
                    View loaderView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_progress_popup, null, false);
                    MyLoader.loadingPopup = new PopupWindow(loaderView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MyLoader.loadingPopup.setElevation(5.0f);
                    }
                    MyLoader.loadingPopup.setFocusable(false);
                    MyLoader.loadingPopup.setOutsideTouchable(false);
                    MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
                }
                // On success the response must contain access_token; if it is missing or the body
                // is not JSON, the stack trace is printed and no popup opens.
                requestService.authenticate(LoginActivity.this, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        // The loader is dismissed before the body is parsed, so it goes away even
                        // when parsing fails.
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        try {
                            JSONObject jsonBody = new JSONObject(response);
                            String acToken = jsonBody.getString("access_token");
                            openForgotPinPopup(LoginActivity.this, acToken);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onError(VolleyError error) {
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        LoginVolleyValidation.handleError(LoginActivity.this, error);
                    }
                });
            }
        });
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * Builds a password-grant form (grant_type, username, password) plus a Basic Authorization
     * header, shows the loader and posts through VolleyRequest. A success and the 402, 404 and 409
     * error responses are treated the same way: read the token, decode the profile and either sign
     * the user in or show the deactivated dialog.
     */
    private void loginNetworkReq(final String phone, final String pass) {
        Map<String, String> params = new HashMap<>();
        params.put("grant_type", "password");
        params.put("username", phone);
        params.put("password", pass);
        // Basic auth uses clientId:clientSecret encoded as ISO-8859-1 bytes and then Base64
        // without line wrapping, so the header stays on one line. For example, "id:sec" becomes
        // "Basic aWQ6c2Vj".
        String auth = clientCredentials.clientId + ":" + clientCredentials.clientSecret;
        byte[] data = new byte[0];
        try {
            data = auth.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        String base64Str = "Basic " + Base64.encodeToString(data, Base64.NO_WRAP);
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", base64Str);
        String regUrl = "https://api.creditcheck.example:51511/api/v1/" + "authenticate";
        // Same loader setup as the forgot flow; MyLoader.loadingPopup is replaced on every
        // request, so only the latest loader can be dismissed.
        if (!isFinishing()) {
            View loaderView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loaderView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }
        new VolleyRequest().postWithHeaders(LoginActivity.this, params, headers, regUrl, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                // The loader is dismissed first, so every outcome below (sign-in, deactivated
                // dialog or parse failure) leaves the screen usable.
                MyLoader.loadingPopup.dismiss();
                try {
                    JSONObject jsonBody = new JSONObject(response);
                    String acToken = jsonBody.getString("access_token");
                    // A JWT is header.payload.signature. Index 1 is the Base64url payload, which
                    // getJson turns into JSON text.
                    String[] splitToken = acToken.split("\\.");
                    try {
                        JSONObject jwt = new JSONObject(getJson(splitToken[1]));
                        // The "user" claim holds JSON as a string, so it is parsed a second time
                        // to reach the profile fields. getString throws on any missing key, and
                        // then the user stays on this screen with no message.
                        JSONObject userObje = new JSONObject(jwt.getString("user"));
                        String firstName = userObje.getString("first_name");
                        String lastName = userObje.getString("last_name");
                        String otherName = userObje.getString("other_name");
                        String memberId = userObje.getString("member_id");
                        String identityNumber = userObje.getString("identity_number");
                        String phoneNumber = userObje.getString("phone_number");
                        String emailAddress = userObje.getString("email_address");
                        String actStatus = userObje.getString("is_active");
                        // is_active is compared as text, so only the exact value "false" blocks
                        // sign-in; any other value lets the user in.
                        if (actStatus.equals("false")) {
                            showDeactivatedDialog("Your account is deactivated, please contact customer care");
                        } else {
                            // The raw token is stored as well as the decoded fields, so later
                            // screens can send it with their requests.
                            session.setJwt(acToken);
                            session.setFirstName(firstName);
                            session.setLastName(lastName);
                            session.setOtherName(otherName);
                            session.setMemberId(memberId);
                            session.setIdentityNumber(identityNumber);
                            session.setMobileNumber(phoneNumber);
                            session.setEmail(emailAddress);
                            // A JSON null read with getString comes back as the text "null", so it
                            // is turned back into a real null here.
                            if (emailAddress.equals("null")) {
                                session.setEmail(null);
                            }
                            // A successful sign-in always marks the user as verified and
                            // registration-paid in Session.
                            session.setVerified(true);
                            session.setHasPaidRegistration(true);
                            
                            // MainActivity is started before this screen finishes; the welcome
                            // toast uses the activity context and still shows after finish.
                            Intent dashIntent = new Intent(LoginActivity.this, MainActivity.class);
                            startActivity(dashIntent);
                            finish();
                            Toast.makeText(LoginActivity.this, "Welcome " + firstName, Toast.LENGTH_LONG).show();
                        }
                        
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            
            @Override
            public void onError(VolleyError error) {
                // When there is no HTTP response (for example a timeout), errorCode becomes 0 and
                // the request goes to the generic handler below.
                MyLoader.loadingPopup.dismiss();
                final NetworkResponse networkResponse = error.networkResponse;
                final int errorCode = (networkResponse != null ? networkResponse.statusCode : 0);
                
                // The status-specific handling only runs when the server sent a body to read.
                if (networkResponse != null && networkResponse.data != null) {
                    String jsonError = new String(networkResponse.data);
                    switch (errorCode) {
                        // A 401 whose error_description is exactly "Invalid credentials" shows a
                        // toast and stops there. Any other description, a missing key or a body
                        // that is not JSON falls through to the invalid-account dialog.
                        case 401:
                            try {
                                JSONObject obj = new JSONObject(jsonError);
                                String desc = obj.getString("error_description");
                                if (desc.equals("Invalid credentials")) {
                                    Toast toast = Toast.makeText(LoginActivity.this.mContext, "Invalid credentials.", Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // This dialog's Ok button leads to sign-up through signUpButton.
                            showInvalidAccountDialog("Invalid user data! have you registered with Crystobol? if not, register today and access CRB service at your convenience.");
                            break;
                        // For these three statuses the body is read as a token response, exactly
                        // as on success. If it has no access_token, the stack trace is printed and
                        // the user gets no feedback.
                        case 402:
                        case 404:
                        case 409:
                            try {
                                JSONObject jsonBody = new JSONObject(jsonError);
                                String acToken = jsonBody.getString("access_token");
                                String[] splitToken = acToken.split("\\.");
                                try {
                                    JSONObject jwt = new JSONObject(getJson(splitToken[1]));
                                    JSONObject userObje = new JSONObject(jwt.getString("user"));
                                    String firstName = userObje.getString("first_name");
                                    String lastName = userObje.getString("last_name");
                                    String otherName = userObje.getString("other_name");
                                    String memberId = userObje.getString("member_id");
                                    String identityNumber = userObje.getString("identity_number");
                                    String phoneNumber = userObje.getString("phone_number");
                                    String emailAddress = userObje.getString("email_address");
                                    String actStatus = userObje.getString("is_active");
                                    if (actStatus.equals("false")) {
                                        showDeactivatedDialog("Your account is deactivated, please contact customer care");
                                    } else {
                                        session.setJwt(acToken);
                                        session.setFirstName(firstName);
                                        session.setLastName(lastName);
                                        session.setOtherName(otherName);
                                        session.setMemberId(memberId);
                                        session.setIdentityNumber(identityNumber);
                                        session.setMobileNumber(phoneNumber);
                                        session.setEmail(emailAddress);
                                        if (emailAddress.equals("null")) {
                                            session.setEmail(null);
                                        }
                                        session.setVerified(true);
                                        session.setHasPaidRegistration(true);
                                        
                                        Intent dashIntent = new Intent(LoginActivity.this, MainActivity.class);
                                        startActivity(dashIntent);
                                        finish();
                                        Toast.makeText(LoginActivity.this, "Welcome " + firstName, Toast.LENGTH_LONG).show();
                                    }
                                    
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            // Any other status that has a body goes to the shared error handler.
                            LoginVolleyValidation.handleError(LoginActivity.this, error);
                            break;
                    }
                } else {
                    // Reached when there is no response or the response has no body.
                    LoginVolleyValidation.handleError(LoginActivity.this, error);
                }
            }
        });
    }
    
    
    /**
     * Static entry point used by the authenticate callback; it forwards to the private
     * resetPinPopup on the given activity.
     */
    public static void openForgotPinPopup(LoginActivity activity, String acToken) {
        activity.resetPinPopup(acToken);
    }
    
    /**
     * Static wrapper so the click listener can reach the private loginNetworkReq.
     */
    public static void startLogin(LoginActivity activity, String phone, String pass) {
        activity.loginNetworkReq(phone, pass);
    }
    
    /**
     * Decodes a JWT segment with the URL-safe Base64 alphabet ('-' and '_') and reads the bytes as
     * UTF-8. A segment that is not valid Base64 makes Android's Base64.decode throw
     * IllegalArgumentException, which the callers do not catch.
     */
    public static String getJson(String strEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }
    
    /**
     * Inflates the forgot-PIN layout, wires its cancel and send buttons and shows it full screen.
     * The send button captures acToken, so every reset request uses the token from the
     * authenticate call that opened this popup.
     */
    private void resetPinPopup(String acToken) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(
                Activity.LAYOUT_INFLATER_SERVICE);
        View pinView = inflater.inflate(R.layout.layout_forgot_pin, null, false);
        final TextInputEditText phoneField = pinView.findViewById(R.id.phone_number);
        final TextInputEditText nationIdField = pinView.findViewById(R.id.nation_id);
        MaterialButton sendButton = pinView.findViewById(R.id.nation_id_send);
        ImageView cancelButton = pinView.findViewById(R.id.national_id_close);
        // Cancel only closes the popup; no request is made.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPinPopup.dismiss();
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone and ID are checked in order; a failure moves focus to that field, shows a
                // centred toast and sends nothing.
                if (!Validation.isValidPhoneNumber(phoneField.getText().toString().trim())) {
                    phoneField.requestFocus();
                    Toast toast = Toast.makeText(mContext, "Invalid Mobile Number.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The national ID is only checked with Validation.isValidLength; its digits are
                // not checked here.
                if (!Validation.isValidLength(nationIdField.getText().toString().trim())) {
                    nationIdField.requestFocus();
                    Toast toast = Toast.makeText(mContext, "Invalid Id Number.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                if (acToken.equals(null) || acToken.equals("")) {
                    Toast.makeText(mContext, "Error occurred please try again", Toast.LENGTH_SHORT).show();
                    forgotPinPopup.dismiss();
                    return;
                }
                //after passing all validations then open loader
                final String phone = Validation.toInternationalNumber(phoneField.getText().toString().trim());
                
                // The loader appears only after every check has passed, so a rejected form never
                // leaves a loader on screen.
                if (!isFinishing()) {
                    View loaderView = ((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                            .inflate(R.layout.layout_progress_popup, null, false);
                    MyLoader.loadingPopup = new PopupWindow(loaderView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        MyLoader.loadingPopup.setElevation(5.0f);
                    }
                    MyLoader.loadingPopup.setFocusable(false);
                    MyLoader.loadingPopup.setOutsideTouchable(false);
                    MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
                }
                //pass payload
                requestService.resetPin(LoginActivity.this, phone, nationIdField.getText().toString().trim(), acToken, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        // Both the reset popup and the loader are dismissed before the body is
                        // read, so a parse failure cannot leave either one on screen.
                        forgotPinPopup.dismiss();
                        MyLoader.loadingPopup.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            String apiCode = obj.getString("api_code");
                            String rnMessage = obj.getString("api_code_description");
                            // Only api_code "1010" counts as success. Any other code is treated as
                            // an unregistered user, who is sent to SignUpActivity while this
                            // screen finishes.
                            if (apiCode.equals("1010")) {
                                Toast toast = Toast.makeText(LoginActivity.this, "Pin will be sent shorty.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            } else {
                                Toast toast = Toast.makeText(LoginActivity.this, "You are not registered! please register.", Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                                Intent homeIntent = new Intent(LoginActivity.this, SignUpActivity.class);
                                homeIntent.putExtra("action", "signup");
                                startActivity(homeIntent);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    @Override
                    public void onError(VolleyError error) {
                        // On error both popups are closed and the error goes to the shared
                        // handler; the user has to open the flow again to retry.
                        forgotPinPopup.dismiss();
                        MyLoader.loadingPopup.dismiss();
                        LoginVolleyValidation.handleError(LoginActivity.this, error);
                    }
                });//req
            }
        });
        
        // Built after the listeners are wired but before either button can be pressed, so
        // forgotPinPopup is set by the time any listener uses it.
        forgotPinPopup = new PopupWindow(pinView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            forgotPinPopup.setElevation(5.0f);
        }
        forgotPinPopup.isFocusable();
        // The popup takes focus so its text fields can receive keyboard input, and outside touches
        // do not dismiss it.
        forgotPinPopup.setFocusable(true);
        forgotPinPopup.setOutsideTouchable(false);
        // Anchored to loginScroller, which only provides the window token; the popup is centred in
        // that window.
        forgotPinPopup.showAtLocation(loginScroller, Gravity.CENTER, 0, 0);
    }
    
    /**
     * Shows a dialog that can only be closed with its buttons; both just close it and the user
     * stays on the login screen without being signed in.
     */
    public void showDeactivatedDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle("Deactivated Account");
        alertDialogBuilder.setMessage("" + msg);
        alertDialogBuilder
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        // Turning off cancel means back and outside taps do not close the dialog, so a button must
        // be chosen.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
    
    /**
     * Shown after a 401 that is not a plain wrong-password case; Ok leads to sign-up and Cancel
     * keeps the login screen.
     */
    public void showInvalidAccountDialog(String msg) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        alertDialogBuilder.setTitle("Invalid account!");
        alertDialogBuilder.setMessage("" + msg);
        alertDialogBuilder
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        // Runs the sign-up listener, which opens SignUpActivity and finishes this
                        // activity.
                        signUpButton.performClick();
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }
    
}
