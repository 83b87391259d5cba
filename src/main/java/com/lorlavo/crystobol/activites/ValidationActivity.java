/*
 * Runs a four-digit PIN screen that logs the stored mobile number in with a password grant. It
 * saves the returned token, and the profile read from the token's payload, into Session, then
 * routes to the step named by the service_id extra. The keypad listeners build pin and pinLength;
 * controlUi mirrors them in the dot icons and sends the login once four digits are in. The same
 * screen offers a forgot-PIN form, fed by a token from authenticate, and an account switch that
 * lists the member's phone numbers. Each request shows the shared static MyLoader.loadingPopup
 * over container, and its callbacks dismiss it while the activity is not finishing.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.lorlavo.crystobol.Adaptor.PhoneNumbersEmailsAdapter;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.fragment.BorrowMoneyInstitutionsFragment;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.Validation;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps its keypad state in pinLength and pin. Its most recently created instance is stored in
 * sActivity, where getInstance returns it to other screens and to this screen's own phone lookup.
 */
public class ValidationActivity extends AppCompatActivity {

    /**
     * Source of the mobile number used as the login username. It also receives the token, local
     * expiry and profile fields written after a login reply.
     */
    public Session session;
    /**
     * The name and number shown are read from Session once in onCreate. forgotPasswordText starts
     * the forgot-PIN flow and switchAccountText starts the phone-number lookup.
     */
    public TextView nameText,
            phoneText,
            forgotPasswordText,
            switchAccountText;
    /**
     * Anchor over which both the phone-list popup and the forgot-PIN popup are centred.
     */
    public LinearLayout validateCard;
    /**
     * Holds whichever of the phone-list or forgot-PIN popups was created last. The close icons and
     * the resetPin callbacks dismiss the popup stored here at the moment they run, not the one
     * that existed when they were attached.
     */
    public PopupWindow popupWindow;
    /**
     * Set to this activity in onCreate; used for the popup inflaters and the forgot-PIN form's
     * toasts.
     */
    public Context mContext;
    /**
     * Supplies clientId and clientSecret, which loginNetworkReq joins into the Basic authorization
     * header.
     */
    public Special special;
    /**
     * Root view that every loading popup in this screen is shown over.
     */
    public View container;

    /**
     * Both are rebuilt on every getPhoneNumber call, so the adapter always wraps the list that the
     * latest lookup clears and fills.
     */
    public PhoneNumbersEmailsAdapter phoneAdapter;
    public ArrayList<Model> phoneItems;

    /**
     * serviceId and serviceCode come from the launching intent. serviceId selects the branch taken
     * after a login reply, and serviceCode is forwarded to updatePin and createServiceRequest. pin
     * holds the digits typed so far, starting empty.
     */
    public String
            serviceId,
            serviceCode,
            pin = "";

    /**
     * Count of digits typed, kept equal to pin.length() by every keypad handler. The digit keys
     * keep it at 4 or less, delete keeps it at 0 or more, and loginNetworkReq and the forgot-PIN
     * link set it back to 0.
     */
    public int pinLength = 0;

    /**
     * Digit keys; pinControl gives each one a listener that appends its own digit while fewer than
     * four are in.
     */
    public MaterialButton
            pin1Button,
            pin2Button,
            pin3Button,
            pin4Button,
            pin5Button,
            pin6Button,
            pin7Button,
            pin8Button,
            pin9Button,
            pin0Button;
    /**
     * Each of the four slots has an unchecked and a checked icon. For every count from 0 to 4,
     * controlUi makes exactly one icon of each pair visible.
     */
    public ImageView
            pinDeleteButton,
            uncheckedIcon1,
            uncheckedIcon2,
            uncheckedIcon3,
            uncheckedIcon4,
            checkedIcon1,
            checkedIcon2,
            checkedIcon3,
            checkedIcon4;

    /**
     * Wraps the server calls used below. Each call takes this activity as its first argument and
     * reports back through a VolleyCallBack.
     */
    public RequestService requestService;

    // AppCompatActivity
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Creates the helpers, reads the routing extras, binds every view, fills the name and
        // phone lines from Session, and wires the keypad and the two text links. No request is
        // sent until a link is tapped or the fourth digit is typed.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validation);
        session = new Session(this);
        requestService = new RequestService(this);
        special = new Special();
        mContext = this;
        // getPhoneNumber reaches phoneItems through getInstance(), which returns this reference.
        // It therefore has to be set here, before either link can start a lookup.
        sActivity = this;
        container = findViewById(R.id.container_validate);

        Bundle bundle = getIntent().getExtras();
        // service_id picks the route after login in loginNetworkReq. service_code is forwarded
        // unchanged to the server calls that need it.
        serviceId = bundle.getString("service_id", null);
        serviceCode = bundle.getString("service_code", null);
        if (serviceId.equals("") && serviceCode.equals("")) {
            serviceId = "";
        }
        // All lookups below are against activity_validation. Each id has to exist in that layout,
        // or the later setVisibility and setOnClickListener calls on the result fail.
        nameText = findViewById(R.id.my_name);
        phoneText = findViewById(R.id.my_phone);
        forgotPasswordText = findViewById(R.id.forgot_password);
        validateCard = findViewById(R.id.validate_card);
        switchAccountText = findViewById(R.id.switch_account);
        pin1Button = findViewById(R.id.pin_1);
        pin2Button = findViewById(R.id.pin_2);
        pin3Button = findViewById(R.id.pin_3);
        pin4Button = findViewById(R.id.pin_4);
        pin5Button = findViewById(R.id.pin_5);
        pin6Button = findViewById(R.id.pin_6);
        pin7Button = findViewById(R.id.pin_7);
        pin8Button = findViewById(R.id.pin_8);
        pin9Button = findViewById(R.id.pin_9);
        pin0Button = findViewById(R.id.pin_0);
        pinDeleteButton = findViewById(R.id.pin_delete);
        uncheckedIcon1 = findViewById(R.id.unchecked_1);
        uncheckedIcon2 = findViewById(R.id.unchecked_2);
        uncheckedIcon3 = findViewById(R.id.unchecked_3);
        uncheckedIcon4 = findViewById(R.id.unchecked_4);
        checkedIcon1 = findViewById(R.id.checked_1);
        checkedIcon2 = findViewById(R.id.checked_2);
        checkedIcon3 = findViewById(R.id.checked_3);
        checkedIcon4 = findViewById(R.id.checked_4);

        // An empty first name hides the name line. The text is still set below, but it stays
        // hidden.
        if (session.getFirstName().equals("")) {
            nameText.setVisibility(View.GONE);
        }


        // Other name can be stored as the literal text "null" when the profile had none, so both a
        // Java null and that literal show as blank. Example: first name F with other name "null"
        // renders as "F " with a trailing space.
        String otherNames = "";
        if (session.getOtherName() != null && !session.getOtherName().equals("null")) {
            otherNames = session.getOtherName();
        }

        nameText.setText(new StringBuilder("")
                .append(session.getFirstName())
                .append(" ").append(otherNames)
                .toString());
        // The number is shown exactly as stored. The same value is sent as the login username in
        // loginNetworkReq.
        phoneText.setText(new StringBuilder("").append(session.getMobileNumber()).toString());


        // Listeners are attached once here. From then on, each press updates pin and pinLength and
        // redraws the dots.
        pinControl();

        // Clears any partly typed PIN and its dots first, then asks authenticate for a token. The
        // reset form opens only from a successful reply that carries access_token.
        forgotPasswordText.setOnClickListener(view -> {
            pinLength = 0;
            pin = "";
            controlUi(pinLength, pin);
            if (!isFinishing()) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated with a null parent, so the progress layout's root sizes itself from the
                // MATCH_PARENT values given to the PopupWindow.
                View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
                MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                // setElevation exists only from API level 21, hence the version check. Older
                // devices show the popup without a shadow.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MyLoader.loadingPopup.setElevation(5.0f);
                }
                // A non-focusable loader leaves key events with the activity. The back key
                // therefore reaches onBackPressed, which refuses to navigate while this popup is
                // showing.
                MyLoader.loadingPopup.setFocusable(false);
                MyLoader.loadingPopup.setOutsideTouchable(false);
                // Overwrites the static loader reference. Any loader still showing from an earlier
                // request loses its reference and is no longer dismissed by later callbacks.
                MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
            }
            requestService.authenticate(ValidationActivity.this, new VolleyCallBack() {
                @Override
                public void onError(VolleyError error) {
                    if (!isFinishing()) {
                        MyLoader.loadingPopup.dismiss();
                    }
                    // On failure the form is not opened; the login error helper shows the message
                    // and the keypad stays empty.
                    LoginVolleyValidation.showLoginError(ValidationActivity.this, error);

                }

                @Override
                public void onSuccess(String response) {
                    if (!isFinishing()) {
                        MyLoader.loadingPopup.dismiss();
                    }

                    try {
                        // A reply without access_token throws JSONException here. The exception is
                        // only printed, so the form never opens.
                        JSONObject jo = new JSONObject(response);
                        String access_token = jo.getString("access_token");
                        resetPinPopup(access_token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            });
        });

        // Tags the lookup with source validationActivity so that getPhoneNumber fills this
        // screen's phoneItems rather than the MyAccountActivity list. It then uses the token
        // stored in Session; a 401 on that token leads through getAccessToken to a retry.
        switchAccountText.setOnClickListener(view -> {
            MyAccountActivity.getInstance().source = "validationActivity";
            getPhoneNumber(session.getJwt());
        });

    }

    /**
     * MyLoader.loadingPopup is static and each request below replaces it. The check therefore sees
     * the overlay of the most recent request only.
     */
    @Override
    public void onBackPressed() {
        PopupWindow loadingPopup = MyLoader.loadingPopup;
        if (loadingPopup != null && loadingPopup.isShowing()) {
            // Do not perform back navigation if the "loadingPopup" is showing
            return;
        }

        // Back navigation is allowed
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    /**
     * Fetches a fresh token from authenticate and hands it straight to getPhoneNumber. Being
     * private, it is reached only from getPhoneNumber's 401 branch.
     */
    private void getAccessToken() {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        requestService.authenticate(ValidationActivity.this, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                MyLoader.loadingPopup.dismiss();
                LoginVolleyValidation.showLoginError(ValidationActivity.this, error);

            }

            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }

                try {
                    // The retried lookup uses the token from this reply. Nothing here writes that
                    // token to Session, so the stored JWT stays as it was.
                    JSONObject jo = new JSONObject(response);
                    String access_token = jo.getString("access_token");
                    getPhoneNumber(access_token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Resets phoneItems and builds a new adapter around it, shows the loader, then asks getMobile
     * for the member's numbers. A body with api_code 1010, whether it arrives as a success or as a
     * 402 or 409 error, is flattened into one phone Model per mobile number and handed to
     * MyAccountActivity.showPhoneNumbers. A 401 goes to getAccessToken, other statuses to
     * showCodeError.
     */
    private void getPhoneNumber(String access_token) {
        phoneItems = new ArrayList<>();
        // The adapter keeps a reference to this list. Models added below while source is
        // validationActivity therefore show up in any list bound to phoneAdapter.
        phoneAdapter = new PhoneNumbersEmailsAdapter(ValidationActivity.this, phoneItems);
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        requestService.getMobile(ValidationActivity.this, access_token, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                // Without a networkResponse there is no status to branch on, so the generic code
                // error is shown.
                if (error.networkResponse != null) {
                    if (error.networkResponse.data != null) {
                        int errorCode = error.networkResponse.statusCode;
                        switch (errorCode) {
                            case 401:
                                // A 401 gets a new token through getAccessToken, which calls
                                // getPhoneNumber again with it. Each further 401 repeats that
                                // cycle.
                                getAccessToken();
                                break;
                            // 402 and 409 bodies are read exactly like a success reply, so a
                            // lookup answered with either status still lists the numbers.
                            case 402:
                            case 409:
                                try {
                                    // The body bytes are decoded with the platform default charset
                                    // before being parsed as JSON.
                                    JSONObject errorJo = new JSONObject(new String(error.networkResponse.data));
                                    String apiCode = errorJo.getString("api_code");
                                    // Only api_code 1010 clears and refills the list. Any other
                                    // code in the body leaves the list and the screen unchanged.
                                    if (apiCode.equals("1010")) {
                                        // source picks the destination list.
                                        // ValidationActivity.getInstance() returns sActivity, the
                                        // instance that onCreate last recorded.
                                        if (MyAccountActivity.getInstance().source.equals("validationActivity")) {
                                            ValidationActivity.getInstance().phoneItems.clear();
                                        } else {
                                            MyAccountActivity.getInstance().items.clear();
                                        }


                                        // Shape read:
                                        // data[i].member_id.member_mobiles[j].mobile_number.
                                        // Example: two entries with one and two mobiles give three
                                        // phone Models, added in that order.
                                        JSONArray data = errorJo.getJSONArray("data");


                                        for (int i = 0; i < data.length(); i++) {
                                            JSONObject resObject = data.getJSONObject(i);
                                            JSONObject memberObject = resObject.getJSONObject("member_id");
                                            JSONArray memberMobileJo = memberObject.getJSONArray("member_mobiles");
                                            for (int ix = 0; ix < memberMobileJo.length(); ix++) {
                                                JSONObject memberMobilObj = memberMobileJo.getJSONObject(ix);
                                                String mobileNo = memberMobilObj.getString("mobile_number");
                                                Model model = new Model();
                                                model.setMobileNumber(mobileNo);
                                                model.setType("phone");
                                                if (MyAccountActivity.getInstance().source.equals("validationActivity")) {
                                                    ValidationActivity.getInstance().phoneItems.add(model);
                                                } else {
                                                    MyAccountActivity.getInstance().items.add(model);
                                                }

                                            }
                                        }

                                        // Decided once every entry of data is read.
                                        MyAccountActivity.showPhoneNumbers(ValidationActivity.this);


                                    }


                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                }
                                break;
                            // Any other status that has a body, such as 403 or 500, goes to the
                            // code error helper.
                            default:
                                LoginVolleyValidation.showCodeError(ValidationActivity.this, error);
                        }
                    }
                } else {
                    LoginVolleyValidation.showCodeError(ValidationActivity.this, error);
                }
            }

            @Override
            public void onSuccess(String response) {
                // The loader is dismissed before parsing, so it is gone even when the body fails
                // to parse.
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {

                    JSONObject jo = new JSONObject(response);
                    String apiCode = jo.getString("api_code");
                    if (apiCode.equals("1010")) {
                        if (MyAccountActivity.getInstance().source.equals("validationActivity")) {
                            ValidationActivity.getInstance().phoneItems.clear();
                        } else {
                            MyAccountActivity.getInstance().items.clear();
                        }


                        // Same nested walk as the error branch. A missing key throws
                        // JSONException, which stops the walk and skips showPhoneNumbers, leaving
                        // the list cleared or only partly filled.
                        JSONArray data = jo.getJSONArray("data");


                        for (int i = 0; i < data.length(); i++) {
                            JSONObject resObject = data.getJSONObject(i);
                            JSONObject memberObject = resObject.getJSONObject("member_id");
                            JSONArray memberMobileJo = memberObject.getJSONArray("member_mobiles");
                            for (int ix = 0; ix < memberMobileJo.length(); ix++) {
                                JSONObject memberMobilObj = memberMobileJo.getJSONObject(ix);
                                String mobileNo = memberMobilObj.getString("mobile_number");
                                Model model = new Model();
                                model.setMobileNumber(mobileNo);
                                model.setType("phone");
                                if (MyAccountActivity.getInstance().source.equals("validationActivity")) {
                                    ValidationActivity.getInstance().phoneItems.add(model);
                                } else {
                                    MyAccountActivity.getInstance().items.add(model);
                                }

                            }
                        }

                        // Decided once every entry of data is read.
                        MyAccountActivity.showPhoneNumbers(ValidationActivity.this);


                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shows phoneAdapter as a vertical list inside a full-screen popup over validateCard.
     * phoneAdapter is created only by getPhoneNumber, so before any lookup it is null and the list
     * has no adapter.
     */
    public void showPhoneNumberPopup() {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.layout_get_phone_number, null, false);
        RecyclerView rvPhoneItems = (RecyclerView) customView.findViewById(R.id.recycler_view_phone);
        ImageView closeBtn = (ImageView) customView.findViewById(R.id.get_phone_close);


        // The listener reads the popupWindow field at click time. That is this popup unless
        // resetPinPopup has replaced the field since.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // Tells RecyclerView that adapter changes do not alter its own size, so item updates do
        // not trigger a relayout of the popup.
        rvPhoneItems.setHasFixedSize(true);
        LinearLayoutManager llm = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvPhoneItems.setLayoutManager(llm);
        rvPhoneItems.setItemAnimator(new DefaultItemAnimator());
        rvPhoneItems.setAdapter(phoneAdapter);

        popupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        popupWindow.isFocusable();
        // Being focusable lets the popup take key input, so a back press closes the popup before
        // onBackPressed sees it. Outside touches are ignored, leaving the close icon and back as
        // the ways out.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);


        // Show the popup window centered over the validate card
        popupWindow.showAtLocation(validateCard, Gravity.CENTER, 0, 0);
    }


    /**
     * Gives each digit key the same rule: append only while fewer than four digits are in, so a
     * fifth press is ignored. Example: pressing 7, 0, 3, 9 leaves pin "7039" with pinLength 4.
     * That last controlUi call sends "7039" to loginNetworkReq, which clears both.
     */
    private void pinControl() {
        pin1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps pinLength and pin.length() within 0 to 4. Without it, controlUi
                // would receive 5, match no branch and redraw nothing.
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "1");
                    controlUi(pinLength, pin);
                }
            }
        });



        // Same pattern as key 1 with its own digit. pinLength is raised before appending, so both
        // values reach 4 on the same press.
        pin2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "2");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "3");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin4Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "4");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "5");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin6Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "6");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin7Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "7");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin8Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "8");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin9Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "9");
                    controlUi(pinLength, pin);
                }
            }
        });

        pin0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength < 4) {
                    pinLength = pinLength + 1;
                    pin = appendString(pin, "0");
                    controlUi(pinLength, pin);
                }
            }
        });

        // Backspace. The two decrements are guarded separately, so on an empty entry nothing
        // changes and pin stays "". controlUi then redraws. Example: pin "58" becomes "5" with
        // pinLength 1.
        pinDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (pinLength > 0) {
                    pinLength = pinLength - 1;
                }
                if (!pin.isEmpty()) {
                    pin = pin.substring(0, pin.length() - 1);
                }
                controlUi(pinLength, pin);
            }
        });

    }

    /**
     * Returns a new string, so callers have to assign the result back to pin.
     */
    private String appendString(String currentPin, String digit) {
        return currentPin + digit;
    }

    /**
     * Maps the count to the four slots: the first k slots show checked icons and the rest
     * unchecked. Counts outside 0 to 4 match no branch and leave the icons as they were. At 4 it
     * starts the login, and loginNetworkReq calls back in with 0, which only redraws empty dots.
     */
    private void controlUi(int currentPinLength, String currentPin) {

        if (currentPinLength == 0) {

            uncheckedIcon1.setVisibility(View.VISIBLE);
            uncheckedIcon2.setVisibility(View.VISIBLE);
            uncheckedIcon3.setVisibility(View.VISIBLE);
            uncheckedIcon4.setVisibility(View.VISIBLE);
            checkedIcon1.setVisibility(View.GONE);
            checkedIcon2.setVisibility(View.GONE);
            checkedIcon3.setVisibility(View.GONE);
            checkedIcon4.setVisibility(View.GONE);

        } else if (currentPinLength == 1) {

            uncheckedIcon1.setVisibility(View.GONE);
            uncheckedIcon2.setVisibility(View.VISIBLE);
            uncheckedIcon3.setVisibility(View.VISIBLE);
            uncheckedIcon4.setVisibility(View.VISIBLE);
            checkedIcon1.setVisibility(View.VISIBLE);
            checkedIcon2.setVisibility(View.GONE);
            checkedIcon3.setVisibility(View.GONE);
            checkedIcon4.setVisibility(View.GONE);

        } else if (currentPinLength == 2) {

            uncheckedIcon1.setVisibility(View.GONE);
            uncheckedIcon2.setVisibility(View.GONE);
            uncheckedIcon3.setVisibility(View.VISIBLE);
            uncheckedIcon4.setVisibility(View.VISIBLE);
            checkedIcon1.setVisibility(View.VISIBLE);
            checkedIcon2.setVisibility(View.VISIBLE);
            checkedIcon3.setVisibility(View.GONE);
            checkedIcon4.setVisibility(View.GONE);

        } else if (currentPinLength == 3) {

            uncheckedIcon1.setVisibility(View.GONE);
            uncheckedIcon2.setVisibility(View.GONE);
            uncheckedIcon3.setVisibility(View.GONE);
            uncheckedIcon4.setVisibility(View.VISIBLE);
            checkedIcon1.setVisibility(View.VISIBLE);
            checkedIcon2.setVisibility(View.VISIBLE);
            checkedIcon3.setVisibility(View.VISIBLE);
            checkedIcon4.setVisibility(View.GONE);

        } else if (currentPinLength == 4) {

            // The full-dot state is set, but loginNetworkReq resets it to empty within the same
            // call. The screen therefore shows empty dots once the handler returns.
            uncheckedIcon1.setVisibility(View.GONE);
            uncheckedIcon2.setVisibility(View.GONE);
            uncheckedIcon3.setVisibility(View.GONE);
            uncheckedIcon4.setVisibility(View.GONE);
            checkedIcon1.setVisibility(View.VISIBLE);
            checkedIcon2.setVisibility(View.VISIBLE);
            checkedIcon3.setVisibility(View.VISIBLE);
            checkedIcon4.setVisibility(View.VISIBLE);
            loginNetworkReq(currentPin);
        }

    }

    // Decodes a base64url-encoded token segment into its JSON text
    public static String getJson(String segment) throws UnsupportedEncodingException {
        // URL_SAFE expects '-' and '_' in place of '+' and '/', the alphabet that JWT segments
        // use.
        byte[] decodedBytes = Base64.decode(segment, Base64.URL_SAFE);
        // The decoded bytes are read as UTF-8 JSON text, which the caller parses into a
        // JSONObject.
        return new String(decodedBytes, "UTF-8");
    }


    /**
     * Clears the keypad, then posts a password grant for the session's mobile number with the
     * typed PIN, signed by a Basic header built from the client id and secret. Replies carrying a
     * token arrive either as a success or as a 402, 404 or 409 error body. Both paths store the
     * token and profile and then route on serviceId.
     */
    private void loginNetworkReq(String pin) {
        // The PIN arrives as an argument, so the fields can be cleared before the request. The
        // typed digits leave the screen at once, ready for another attempt.
        pinLength = 0;
        this.pin = "";
        controlUi(pinLength, this.pin);
        // Fields of a password grant: the session mobile number is the username and the PIN is the
        // password.
        final Map<String, String> requestBody = new HashMap<>();
        requestBody.put("grant_type", "password");
        requestBody.put("username", session.getMobileNumber());
        requestBody.put("password", pin);
        String firstValue = special.clientId;
        String secondValue = special.clientSecret;
        // Basic authentication joins the id and secret with a colon and base64-encodes the result.
        final String credentials = firstValue + ":" + secondValue;
        byte[] data = new byte[0];
        try {
            // ISO-8859-1 is a charset every Java platform must support, so in practice data
            // receives the credential bytes here.
            data = credentials.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        final HashMap<String, String> headers = new HashMap<String, String>();
        // NO_WRAP keeps the encoded value on one line. The default flags add line breaks, which
        // are not valid inside a header value.
        headers.put("Authorization", new StringBuilder("Basic ").append(Base64.encodeToString(data, Base64.NO_WRAP)).toString());

        String url = "https://api.service.example:51511/api/v1/" + "authenticate";
        // A fresh VolleyRequest sends the body and headers built above. The callback below handles
        // both outcomes.
        VolleyRequest volleyRequest = new VolleyRequest();
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        volleyRequest.sendPostRequest(this, requestBody, headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                // Only 402, 404 and 409 bodies are searched for a token. Other statuses and
                // bodyless errors go to the login error helper, with the keypad already empty for
                // another try.
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    String errorBodyStr = new String(error.networkResponse.data);
                    int errorCode = error.networkResponse.statusCode;
                    switch (errorCode) {
                        case 402:
                        case 404:
                        case 409:
                            try {
                                JSONObject jo = new JSONObject(errorBodyStr);

                                String access_token = jo.getString("access_token");
                                // The token text is header.payload.signature, and index 1 is the
                                // payload that getJson decodes.
                                String[] split = access_token.split("\\.");
                                try {
                                    // An UnsupportedEncodingException from getJson or a
                                    // ParseException from the time round trip is caught below and
                                    // only printed, so no route is taken.
                                    JSONObject data = new JSONObject(getJson(split[1]));

                                    // getString returns the text of user whether the payload holds
                                    // it as a string or as a nested object, and that text is
                                    // parsed again here.
                                    JSONObject json = new JSONObject(data.getString("user"));
                                    String first_name = json.getString("first_name");
                                    String last_name = json.getString("last_name");
                                    String other_name = json.getString("other_name");
                                    String user_id = json.getString("member_id");
                                    // org.json's getBoolean also accepts the strings "true" and
                                    // "false", so either form in the payload works.
                                    boolean pin_change_required = json.getBoolean("pin_change_required");
                                    String identity_number = json.getString("identity_number");
                                    String phone_number = json.getString("phone_number");
                                    String email_address = json.getString("email_address");
                                    // is_active is read as text and compared with "false" below.
                                    // getString turns a boolean false into that same text.
                                    String is_active = json.getString("is_active");

                                    // Local session expiry: the current time is formatted to the
                                    // minute and parsed back, which drops the seconds, and then
                                    // two minutes are added. Example: 10:15:42 AM becomes 10:15 AM
                                    // after the round trip and 10:17 AM in the stored text.
                                    Date currentTime = Calendar.getInstance().getTime();
                                    // hh with a is a 12-hour clock with an AM/PM marker. Month and
                                    // marker names follow the default locale.
                                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy hh:mm a");
                                    String currentTimeString = formatter.format(currentTime);
                                    SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MMM/yyyy hh:mm a");
                                    Date date1 = formatter1.parse(currentTimeString);
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.setTime(date1);

                                    calendar.add(Calendar.MINUTE, 2);
                                    String finalDateTime = formatter1.format(calendar.getTime());

                                    // The token and expiry are written before the is_active check,
                                    // so they stay in Session even when the deactivated dialog is
                                    // shown.
                                    session.setJwt(access_token);

                                    // While a company profile is active, the personal names and
                                    // member id are left alone. The switch-to-personal branch
                                    // below writes them either way.
                                    if (!session.isSwitchedToCompany()) {
                                        session.setFirstName(first_name);
                                        session.setLastName(last_name);
                                        session.setOtherName(other_name);
                                        session.setMemberId(user_id);
                                    }

                                    session.setLocalSession(String.valueOf(finalDateTime));
                                    session.setPasswordChangeRequired(pin_change_required);

                                    // A deactivated account stops here with the dialog and takes
                                    // none of the routes below.
                                    if (is_active.equals("false")) {
                                        showDeactivatedDialog("Your account is deactivated, please contact customer care");
                                        return;
                                    }

                                    // Branch order matters. Switch-to-personal, change-pin and an
                                    // empty serviceId are handled before pin_change_required, so
                                    // only the later routes are held back by a temporary PIN.
                                    // Example: a temporary PIN with the history service id opens
                                    // the change-PIN dialog instead of HistoryActivity.
                                    if (serviceId.equals(getString(R.string.service_id_switch_to_personal))) {
                                        // Leaving company mode clears the company payment channel
                                        // and email, then overwrites every profile field with the
                                        // personal values from the token.
                                        session.setSwitchedToCompany(false);
                                        session.setPaymentChannel("");
                                        session.setCompanyEmail("");
                                        session.setJwt(access_token);
                                        session.setFirstName(first_name);
                                        session.setLastName(last_name);
                                        session.setOtherName(other_name);
                                        session.setMemberId(user_id);
                                        session.setIdentityNumber(identity_number);
                                        session.setMobileNumber(phone_number);
                                        session.setEmail(email_address);

                                        // A missing email arrives as the text "null" and is stored
                                        // as a real null instead.
                                        if (email_address.equals("null")) {
                                            session.setEmail(null);
                                        }

                                        session.setVerified(true);
                                        session.setHasPaidRegistration(true);
                                        // When finishOnSuccess is set, the existing MainActivity
                                        // is closed and the flag cleared before the new one is
                                        // started below.
                                        if (MainActivity.finishOnSuccess) {
                                            MainActivity.getInstance().finish();
                                            MainActivity.finishOnSuccess = false;
                                        }
                                        Intent intent = new Intent(ValidationActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        finish();


                                    } else if (serviceId.equals(getString(R.string.service_id_change_pin))) {
                                        // A second loader replaces the login loader, which was
                                        // already dismissed at the top of this callback.
                                        if (!isFinishing()) {
                                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
                                            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                MyLoader.loadingPopup.setElevation(5.0f);
                                            }
                                            MyLoader.loadingPopup.setFocusable(false);
                                            MyLoader.loadingPopup.setOutsideTouchable(false);
                                            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                                        }
                                        // updatePin is sent with serviceCode. finish() below runs
                                        // without waiting for the reply, so the result toasts
                                        // appear after this screen has closed; the loader is
                                        // dismissed first, as the callbacks skip it once finishing.
                                        requestService.updatePin(ValidationActivity.this, serviceCode, new VolleyCallBack() {
                                            @Override
                                            public void onError(VolleyError error) {
                                                if (!isFinishing()) {
                                                    MyLoader.loadingPopup.dismiss();
                                                }
                                                if (error.networkResponse != null && error.networkResponse.data != null) {
                                                    String errorBodyStr = new String(error.networkResponse.data);
                                                    int errorCode = error.networkResponse.statusCode;

                                                    switch (errorCode) {

                                                        case 402:
                                                        case 409:
                                                            try {
                                                                JSONObject jsonObject = new JSONObject(errorBodyStr);

                                                                String apiCode = jsonObject.getString("api_code");
                                                                if (apiCode.equals("1010")) {
                                                                    Toast toast = Toast.makeText(ValidationActivity.this, "Pin has been updated successfully.", Toast.LENGTH_LONG);
                                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                                    toast.show();
                                                                } else if (apiCode.equals("1035")) {
                                                                    Toast toast = Toast.makeText(ValidationActivity.this, "Error! pin has been used before, please use different pin number.", Toast.LENGTH_LONG);
                                                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                                                    toast.show();
                                                                }


                                                            } catch (JSONException e) {
                                                                e.printStackTrace();
                                                            }
                                                            break;
                                                        default:
                                                            LoginVolleyValidation.showApiError(ValidationActivity.this, error);

                                                    }
                                                } else {
                                                    LoginVolleyValidation.showApiError(ValidationActivity.this, error);
                                                }
                                            }

                                            @Override
                                            public void onSuccess(String response) {
                                                if (!isFinishing()) {
                                                    MyLoader.loadingPopup.dismiss();
                                                }
                                                try {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    String apiCode = jsonObject.getString("api_code");
                                                    if (apiCode.equals("1010")) {
                                                        Toast toast = Toast.makeText(ValidationActivity.this, "Pin has been updated successfully.", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                    } else if (apiCode.equals("1035")) {
                                                        Toast toast = Toast.makeText(ValidationActivity.this, "Error! pin has been used before, please use different pin number.", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                    }
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                            }
                                        });
                                        MyLoader.loadingPopup.dismiss();
                                        finish();
                                    } else if (serviceId.equals("")) {
                                        finish();
                                    } else if (pin_change_required) {
                                        // Reached only for the routes after the first three
                                        // branches. The dialog keeps this screen open until Change
                                        // or Cancel is chosen.
                                        showChangePinDialog("You are using temporary pin!\nPlease change your pin to continue enjoying services.");
                                    } else if (serviceId.equals(getString(R.string.service_id_account))) {
                                        Intent intent = new Intent(ValidationActivity.this, MyAccountActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (serviceId.equals(getString(R.string.service_id_history))) {
                                        Intent intent = new Intent(ValidationActivity.this, HistoryActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (serviceId.equals(getString(R.string.service_id_company_reg))) {
                                        Intent intent = new Intent(ValidationActivity.this, CompanyActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else if (serviceId.equals(getString(R.string.service_id_loan_restructure_activity))) {
                                        // finish() only requests the close. The next call still
                                        // runs before this callback returns, on the MainActivity
                                        // instance that getInstance returns.
                                        finish();
                                        MainActivity.getInstance().requestRestructureTypes();


                                    } else if (serviceId.equals(getString(R.string.service_id_borrow_request))) {
                                        finish();
                                        // Same order as above. The stored loan request is
                                        // submitted through the fragment instance while this
                                        // screen is closing.
                                        BorrowMoneyInstitutionsFragment.getInstance().submitStoredLoanRequest();


                                    } else if (serviceId.equals(getString(R.string.service_id_borrow))) {
                                        finish();
                                        BorrowMoneyActivity.getInstance().performBorrowClick();


                                    } else if (serviceId.equals(getString(R.string.service_id_borrow_Location))) {
                                        finish();
                                        BorrowMoneyActivity.getInstance().loadCounties();


                                    } else if (serviceId.equals(getString(R.string.service_id_borrow_activity))) {
                                        // Here the screen is finished first and then
                                        // BorrowMoneyActivity is started. The order does not stop
                                        // the start, since finish() takes effect later.
                                        finish();
                                        Intent intent = new Intent(ValidationActivity.this, BorrowMoneyActivity.class);
                                        startActivity(intent);
                                    } else if (serviceId.equals(getString(R.string.service_id_borrow_loan_products))) {
                                        finish();
                                        BorrowMoneyActivity.getInstance().loadCategories();
                                    } else if (serviceId.equals(getString(R.string.service_id_borrow_history))) {
                                        Intent intent = new Intent(ValidationActivity.this, BorrowMoneyHistoryMyApplicationActivity.class);
                                        startActivity(intent);
                                        finish();

                                    } else if (serviceId.equals(getString(R.string.service_id_borrow_historyLoan))) {
                                        Intent intent = new Intent(ValidationActivity.this, BorrowMoneyHistoryMyLoanActivity.class);
                                        startActivity(intent);
                                        finish();


                                    } else if (serviceId.equals(getString(R.string.service_id_balance))) {
                                        // The balance route keeps this screen open. fetchBalance
                                        // closes it when its reply arrives.
                                        fetchBalance(serviceId);
                                    } else if (serviceId.equals(getString(R.string.service_id_subscribe))) {
                                        Intent intent = new Intent(ValidationActivity.this, SubscribeActivity.class);
                                        startActivity(intent);
                                        finish();
                                    } else {
                                        // Any serviceId not matched above is submitted as a
                                        // generic service request together with serviceCode.
                                        submitService(serviceId, serviceCode);
                                    }


                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }


                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                            break;
                        default:
                            // Other statuses with a body get their message from the login error
                            // helper, and the keypad is already empty for a retry.
                            LoginVolleyValidation.showLoginError(ValidationActivity.this, error);
                    }
                } else {
                    LoginVolleyValidation.showLoginError(ValidationActivity.this, error);
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {

                    // A success reply goes through the same steps as the 402, 404 and 409 bodies
                    // above, starting from access_token.
                    JSONObject jsonObject = new JSONObject(response);
                    String access_token = jsonObject.getString("access_token");
                    String[] split = access_token.split("\\.");
                    try {
                        JSONObject data = new JSONObject(getJson(split[1]));

                        JSONObject json = new JSONObject(data.getString("user"));
                        String first_name = json.getString("first_name");
                        String last_name = json.getString("last_name");
                        String other_name = json.getString("other_name");
                        String user_id = json.getString("member_id");
                        boolean pin_change_required = json.getBoolean("pin_change_required");
                        String identity_number = json.getString("identity_number");
                        String phone_number = json.getString("phone_number");
                        String email_address = json.getString("email_address");
                        String is_active = json.getString("is_active");

                        // Same two-minute expiry as the error branch. The formatted text is what
                        // setLocalSession receives.
                        Date currentTime = Calendar.getInstance().getTime();
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy hh:mm a");
                        String currentTimeString = formatter.format(currentTime);
                        SimpleDateFormat formatter1 = new SimpleDateFormat("dd/MMM/yyyy hh:mm a");
                        Date date1 = formatter1.parse(currentTimeString);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date1);

                        calendar.add(Calendar.MINUTE, 2);
                        String finalDateTime = formatter1.format(calendar.getTime());

                        // As in the error branch, the token is stored first, whatever is_active
                        // turns out to be.
                        session.setJwt(access_token);
                        if (!session.isSwitchedToCompany()) {
                            session.setFirstName(first_name);
                            session.setLastName(last_name);
                            session.setOtherName(other_name);
                            session.setMemberId(user_id);
                        }

                        session.setLocalSession(String.valueOf(finalDateTime));
                        session.setPasswordChangeRequired(pin_change_required);

                        if (is_active.equals("false")) {
                            showDeactivatedDialog("Your account is deactivated, please contact customer care");
                            return;
                        }
                        // Same route table as the error branch. A serviceId that matches none of
                        // the ids falls through to submitService.
                        if (serviceId.equals(getString(R.string.service_id_switch_to_personal))) {
                            session.setSwitchedToCompany(false);
                            session.setPaymentChannel("");
                            session.setCompanyEmail("");
                            session.setJwt(access_token);
                            session.setFirstName(first_name);
                            session.setLastName(last_name);
                            session.setOtherName(other_name);
                            session.setMemberId(user_id);
                            session.setIdentityNumber(identity_number);
                            session.setMobileNumber(phone_number);
                            session.setEmail(email_address);

                            if (email_address.equals("null")) {
                                session.setEmail(null);
                            }

                            session.setVerified(true);
                            session.setHasPaidRegistration(true);
                            if (MainActivity.finishOnSuccess) {
                                MainActivity.getInstance().finish();
                                MainActivity.finishOnSuccess = false;
                            }
                            Intent intent = new Intent(ValidationActivity.this, MainActivity.class);
                            startActivity(intent);
                            finish();


                        } else if (serviceId.equals(getString(R.string.service_id_change_pin))) {
                            if (!isFinishing()) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
                                MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    MyLoader.loadingPopup.setElevation(5.0f);
                                }
                                MyLoader.loadingPopup.setFocusable(false);
                                MyLoader.loadingPopup.setOutsideTouchable(false);
                                MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                            }
                            // Same change-PIN sequence as in the error branch, including the
                            // dismiss and finish() that follow without waiting for the reply.
                            requestService.updatePin(ValidationActivity.this, serviceCode, new VolleyCallBack() {
                                @Override
                                public void onError(VolleyError error) {
                                    if (!isFinishing()) {
                                        MyLoader.loadingPopup.dismiss();
                                    }
                                    if (error.networkResponse != null && error.networkResponse.data != null) {
                                        String errorBodyStr = new String(error.networkResponse.data);
                                        int errorCode = error.networkResponse.statusCode;

                                        switch (errorCode) {

                                            case 402:
                                            case 409:
                                                try {
                                                    JSONObject jsonObject = new JSONObject(errorBodyStr);

                                                    String apiCode = jsonObject.getString("api_code");
                                                    if (apiCode.equals("1010")) {
                                                        Toast toast = Toast.makeText(ValidationActivity.this, "Pin has been updated successfully.", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                    } else if (apiCode.equals("1035")) {
                                                        Toast toast = Toast.makeText(ValidationActivity.this, "Error! pin has been used before, please use different pin number.", Toast.LENGTH_LONG);
                                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                                        toast.show();
                                                    }


                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                break;
                                            default:
                                                LoginVolleyValidation.showApiError(ValidationActivity.this, error);

                                        }
                                    } else {
                                        LoginVolleyValidation.showApiError(ValidationActivity.this, error);
                                    }
                                }

                                @Override
                                public void onSuccess(String response) {
                                    if (!isFinishing()) {
                                        MyLoader.loadingPopup.dismiss();
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String apiCode = jsonObject.getString("api_code");
                                        if (apiCode.equals("1010")) {
                                            Toast toast = Toast.makeText(ValidationActivity.this, "Pin has been updated successfully.", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        } else if (apiCode.equals("1035")) {
                                            Toast toast = Toast.makeText(ValidationActivity.this, "Error! pin has been used before, please use different pin number.", Toast.LENGTH_LONG);
                                            toast.setGravity(Gravity.CENTER, 0, 0);
                                            toast.show();
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                            MyLoader.loadingPopup.dismiss();
                            finish();
                        } else if (serviceId.equals("")) {
                            finish();
                        } else if (pin_change_required) {
                            // Only routes after the first three branches are held back by a
                            // temporary PIN here too.
                            showChangePinDialog("You are using temporary pin!\nPlease change your pin to continue enjoying services.");
                        } else if (serviceId.equals(getString(R.string.service_id_account))) {
                            Intent intent = new Intent(ValidationActivity.this, MyAccountActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (serviceId.equals(getString(R.string.service_id_history))) {
                            Intent intent = new Intent(ValidationActivity.this, HistoryActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (serviceId.equals(getString(R.string.service_id_company_reg))) {
                            Intent intent = new Intent(ValidationActivity.this, CompanyActivity.class);
                            startActivity(intent);
                            finish();
                        } else if (serviceId.equals(getString(R.string.service_id_loan_restructure_activity))) {
                            finish();
                            MainActivity.getInstance().requestRestructureTypes();


                        } else if (serviceId.equals(getString(R.string.service_id_borrow_request))) {
                            finish();
                            BorrowMoneyInstitutionsFragment.getInstance().submitStoredLoanRequest();


                        } else if (serviceId.equals(getString(R.string.service_id_borrow))) {
                            finish();
                            BorrowMoneyActivity.getInstance().performBorrowClick();


                        } else if (serviceId.equals(getString(R.string.service_id_borrow_Location))) {
                            finish();
                            BorrowMoneyActivity.getInstance().loadCounties();


                        } else if (serviceId.equals(getString(R.string.service_id_borrow_activity))) {
                            finish();
                            Intent intent = new Intent(ValidationActivity.this, BorrowMoneyActivity.class);
                            startActivity(intent);
                        } else if (serviceId.equals(getString(R.string.service_id_borrow_loan_products))) {
                            finish();
                            BorrowMoneyActivity.getInstance().loadCategories();
                        } else if (serviceId.equals(getString(R.string.service_id_borrow_history))) {
                            Intent intent = new Intent(ValidationActivity.this, BorrowMoneyHistoryMyApplicationActivity.class);
                            startActivity(intent);
                            finish();

                        } else if (serviceId.equals(getString(R.string.service_id_borrow_historyLoan))) {
                            Intent intent = new Intent(ValidationActivity.this, BorrowMoneyHistoryMyLoanActivity.class);
                            startActivity(intent);
                            finish();


                        } else if (serviceId.equals(getString(R.string.service_id_balance))) {
                            // The screen stays open until fetchBalance's reply closes it.
                            fetchBalance(serviceId);
                        } else if (serviceId.equals(getString(R.string.service_id_subscribe))) {
                            Intent intent = new Intent(ValidationActivity.this, SubscribeActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            submitService(serviceId, serviceCode);
                        }


                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Shows the loader and asks createServiceRequest for service_id with service_code. The reply's
     * api_code decides the outcome: 1010 shows a request-received message on MainActivity, 1037
     * just closes, 1026 opens PaymentActivity with the fee details, and 1024 shows the server's
     * description. Any other code leaves this screen open. 402 and 409 bodies are read the same
     * way as a success reply.
     */
    public void submitService(String service_id, String service_code) {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        requestService.createServiceRequest(ValidationActivity.this, service_id, service_code, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    int errorCode = error.networkResponse.statusCode;

                    switch (errorCode) {

                        case 402:
                        case 409:

                            try {
                                // The error body is decoded with the platform default charset and
                                // has to carry both api_code and api_code_description, or nothing
                                // below runs.
                                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.data));

                                String apiCode = jsonObject.getString("api_code");
                                String apiCodeDesc = jsonObject.getString("api_code_description");

                                // The checks are separate ifs rather than else-ifs, but a code can
                                // match only one of them, so at most one outcome runs.
                                if (apiCode.equals("1010")) {
                                    MainActivity.getInstance().dialogShow("Request has been received. \nPlease wait as we process the request, we will notify you once done.");
                                    finish();
                                }
                                if (apiCode.equals("1037")) {
                                    finish();
                                }
                                if (apiCode.equals("1026")) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // Each fee field is trimmed before use, so surrounding spaces
                                    // in the body never reach the session or the payment screen.
                                    String amount = data.getString("amount").trim();
                                    String name = data.getString("name").trim();
                                    String paymentChannel = data.getString("payment_channel").trim();
                                    String paybillNo = data.getString("paybill_no").trim();

                                    // The registration amount is stored as a truncated whole
                                    // number, while the extras keep the original text. Example:
                                    // "150.75" stores "150" in Session but passes "150.75" to
                                    // PaymentActivity.
                                    double amount_double = Double.parseDouble(amount);
                                    int amount_int = (int) amount_double;

                                    session.setPaybillNo(paybillNo);
                                    session.setRegistrationAmount(String.valueOf(amount_int));

                                    Intent intent = new Intent(ValidationActivity.this, PaymentActivity.class);
                                    // Title and body build the payment prompt from the uppercased
                                    // service name and the amount text.
                                    intent.putExtra("title", name.toUpperCase() + " Fee KES. " + amount);
                                    intent.putExtra("body", "To get the service " + name.toUpperCase() + " , please make a payment of KES. " + amount.toUpperCase());
                                    intent.putExtra("payment_type", name.toUpperCase());
                                    intent.putExtra("phone", session.getMobileNumber());
                                    intent.putExtra("id_no", session.getIdentityNumber());
                                    // PaymentActivity receives the service id, the amount text and
                                    // the payment channel as extras, alongside the phone and id
                                    // number read from Session.
                                    intent.putExtra("service_id", service_id);
                                    intent.putExtra("amount", amount);
                                    intent.putExtra("payment_channel", paymentChannel);
                                    startActivity(intent);
                                    finish();
                                }
                                if (apiCode.equals("1024")) {
                                    // The description is shown as the server sent it; prefixing ""
                                    // turns a null into the text "null".
                                    MainActivity.getInstance().dialogShow("" + apiCodeDesc);
                                    finish();

                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        // Other statuses with a body show the API error and close the screen. A
                        // bodyless error below shows it but leaves the screen open.
                        default:
                            LoginVolleyValidation.showApiError(ValidationActivity.this, error);
                            finish();

                    }

                } else {
                    LoginVolleyValidation.showApiError(ValidationActivity.this, error);
                }

            }

            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String apiCode = jsonObject.getString("api_code");
                    String apiCodeDesc = jsonObject.getString("api_code_description");
                    // Same code handling as the error branch, applied to a success body.
                    if (apiCode.equals("1010")) {
                        MainActivity.getInstance().dialogShow("Request has been received. \nPlease wait as we process the request, we will notify you once done.");
                        finish();
                    }
                    if (apiCode.equals("1037")) {
                        finish();
                    }
                    if (apiCode.equals("1026")) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String amount = data.getString("amount").trim();
                        String name = data.getString("name").trim();
                        String paymentChannel = data.getString("payment_channel").trim();
                        String paybillNo = data.getString("paybill_no").trim();

                        double amount_double = Double.parseDouble(amount);
                        int amount_int = (int) amount_double;

                        session.setPaybillNo(paybillNo);
                        session.setRegistrationAmount(String.valueOf(amount_int));

                        Intent intent = new Intent(ValidationActivity.this, PaymentActivity.class);
                        intent.putExtra("title", name.toUpperCase() + " Fee KES. " + amount);
                        intent.putExtra("body", "To get the service " + name.toUpperCase() + " , please make a payment of KES. " + amount.toUpperCase());
                        intent.putExtra("payment_type", name.toUpperCase());
                        intent.putExtra("phone", session.getMobileNumber());
                        intent.putExtra("id_no", session.getIdentityNumber());
                        intent.putExtra("service_id", service_id);
                        intent.putExtra("amount", amount);
                        intent.putExtra("payment_channel", paymentChannel);
                        startActivity(intent);
                        finish();
                    }
                    if (apiCode.equals("1024")) {
                        // The 1024 branch here also requires a data object with an amount. A body
                        // without them throws before the dialog, so nothing is shown.
                        JSONObject data = jsonObject.getJSONObject("data");
                        String amount = data.getString("amount").trim();
                        MainActivity.getInstance().dialogShow("" + apiCodeDesc);
                        finish();

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Asks getBalance and, on api_code 1010 for the balance service id, passes the trimmed balance
     * to MyAccountActivity's snackbar and dialog before closing. Any other api_code in a parsed
     * reply also closes the screen. Unparsable replies and other error statuses leave it open.
     */
    public void fetchBalance(final String service_id) {
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        requestService.getBalance(ValidationActivity.this, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                if (error.networkResponse != null && error.networkResponse.data != null) {
                    // 402 and 409 bodies are parsed like a success reply, so a balance can arrive
                    // through either path.
                    String errorBodyStr = new String(error.networkResponse.data);
                    int errorCode = error.networkResponse.statusCode;

                    switch (errorCode) {

                        case 402:
                        case 409:

                            try {
                                JSONObject jsonObject = new JSONObject(errorBodyStr);

                                String apiCode = jsonObject.getString("api_code");

                                // Within this file, fetchBalance is called only with the balance
                                // service id, so for those calls the second test holds.
                                if (apiCode.equals("1010") && service_id.equals(getString(R.string.service_id_balance))) {
                                    JSONObject data = jsonObject.getJSONObject("data");
                                    // The balance text is passed on as received, only trimmed. No
                                    // number formatting happens here.
                                    String amount = data.getString("balance").trim();
                                    MyAccountActivity.getInstance().showBalanceSnackbar(amount);
                                    MyAccountActivity.getInstance().showBalanceDialog(amount);
                                    finish();

                                } else {
                                    finish();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(ValidationActivity.this, error);

                    }

                } else {
                    LoginVolleyValidation.showApiError(ValidationActivity.this, error);
                }

            }

            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String apiCode = jsonObject.getString("api_code");

                    if (apiCode.equals("1010") && service_id.equals(getString(R.string.service_id_balance))) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        String amount = data.getString("balance").trim();
                        MyAccountActivity.getInstance().showBalanceSnackbar(amount);
                        MyAccountActivity.getInstance().showBalanceDialog(amount);
                        finish();

                    } else {
                        finish();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    //getInstance
    public static ValidationActivity sActivity = null;

    /**
     * Returns sActivity, which onCreate sets to the instance being created. getPhoneNumber uses it
     * to reach phoneItems.
     */
    public static ValidationActivity getInstance() {
        if (sActivity == null) sActivity = new ValidationActivity();
        return sActivity;
    }

    /**
     * Builds the forgot-PIN form in a full-screen popup. A phone number and a national id are
     * checked locally, then sent to resetPin with the token from authenticate. The form closes on
     * either reply. api_code 1010 shows a confirmation toast, and any other code sends the user to
     * sign-up in a new task.
     */
    private void resetPinPopup(String accessToken) {
        LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View customView = layoutInflater.inflate(R.layout.layout_forgot_pin, null, false);

        EditText phone_number = customView.findViewById(R.id.phone_number);

        EditText nation_id = customView.findViewById(R.id.nation_id);
        MaterialButton nation_id_send = customView.findViewById(R.id.nation_id_send);
        ImageView closeBtn = (ImageView) customView.findViewById(R.id.national_id_close);

        // Listeners are attached before popupWindow is assigned below. They read the field when
        // clicked, so they close this popup.
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        nation_id_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The phone number is checked before the id, so only the first invalid field gets
                // focus and a toast.
                if (!Validation.isValidPhoneNumber(phone_number.getText().toString().trim())) {
                    phone_number.requestFocus();
                    Toast.makeText(mContext, "Invalid Mobile Number", Toast.LENGTH_SHORT).show();
                } else if (!Validation.isValidLength(nation_id.getText().toString().trim())) {
                    nation_id.requestFocus();
                    Toast.makeText(mContext, "Invalid Id Number", Toast.LENGTH_SHORT).show();
                } else {

                    // An empty token ends the attempt with an error toast and closes the form
                    // without sending a request.
                    if (accessToken.equals("")) {
                        Toast.makeText(mContext, "Error occurred! please try again", Toast.LENGTH_SHORT).show();
                        popupWindow.dismiss();
                    } else {
                        // The typed number is converted with toInternationalNumber before sending.
                        // The id goes as trimmed text.
                        String mobile = Validation.toInternationalNumber(phone_number.getText().toString().trim());

                        if (!isFinishing()) {
                            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View loadingView = inflater.inflate(R.layout.layout_progress_popup, null, false);
                            MyLoader.loadingPopup = new PopupWindow(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                MyLoader.loadingPopup.setElevation(5.0f);
                            }
                            MyLoader.loadingPopup.setFocusable(false);
                            MyLoader.loadingPopup.setOutsideTouchable(false);
                            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                        }

                        requestService.resetPin(ValidationActivity.this, mobile, nation_id.getText().toString().trim(), accessToken, new VolleyCallBack() {
                            @Override
                            public void onError(VolleyError error) {
                                // The form is closed on error too, so a retry means opening it
                                // again from the forgot-password link.
                                popupWindow.dismiss();
                                if (!isFinishing()) {
                                    MyLoader.loadingPopup.dismiss();
                                }
                                LoginVolleyValidation.showLoginError(ValidationActivity.this, error);
                            }

                            @Override
                            public void onSuccess(String response) {
                                popupWindow.dismiss();
                                if (!isFinishing()) {
                                    MyLoader.loadingPopup.dismiss();
                                }

                                try {
                                    // The reply has to carry api_code and api_code_description. A
                                    // missing key stops here after the form and loader are already
                                    // closed.
                                    JSONObject jsonObject = new JSONObject(response);
                                    String apiCode = jsonObject.getString("api_code");
                                    String errorMsg = jsonObject.getString("api_code_description");
                                    if (apiCode.equals("1010")) {
                                        Toast toast = Toast.makeText(ValidationActivity.this, "Pin will be sent shorty.", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                    } else {
                                        // Any api_code other than 1010 is treated as an
                                        // unregistered user.
                                        Toast toast = Toast.makeText(ValidationActivity.this, "You are not registered! please register.", Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        Intent intent = new Intent(ValidationActivity.this, SignUpActivity.class);
                                        // CLEAR_TASK together with NEW_TASK starts SignUpActivity
                                        // as the root of a fresh task, removing the activities
                                        // behind it.
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.putExtra("EXIT", true);
                                        intent.putExtra("action", "signup");
                                        startActivity(intent);
                                        finish();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }


            }
        });

        popupWindow = new PopupWindow(
                customView,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        popupWindow.isFocusable();
        // As with the phone list, being focusable lets back close the form, and outside taps are
        // ignored.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(validateCard, Gravity.CENTER, 0, 0);


    }

    /**
     * Non-cancellable prompt shown when the token marks the PIN as temporary. Change closes this
     * screen and opens ChangePinActivity. Cancel only closes the dialog, leaving the empty keypad
     * for another login.
     */
    public void showChangePinDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setMessage("" + message);

        builder.setPositiveButton("Change", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // finish() only schedules the close, so the startActivity after it still runs.
                finish();
                Intent intent = new Intent(ValidationActivity.this, ChangePinActivity.class);
                startActivity(intent);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.show();

    }

    /**
     * Non-cancellable notice for an inactive account. Both buttons only close the dialog, and the
     * screen stays on the keypad with the token already stored in Session.
     */
    public void showDeactivatedDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle("Deactivated Account");
        builder.setMessage("" + message);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setCancelable(false);
        builder.show();

    }


}
