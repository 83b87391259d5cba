/*
 * Runs the borrow-money screen, where four cards and a floating button lead to a loan request
 * form, loan category listing, application and loan history, support, or location setup. Most
 * actions first check the session, and if validation is required or verification is pending they
 * open ValidationActivity with a service id and code from string resources instead of acting here.
 * Borrowing and listing categories also need a county and location stored in the session, which
 * the location popup fills from a fetched county list. Network calls go through VolleyRequest with
 * a loading popup kept in MyLoader, and success bodies and 402 or 409 error bodies pass through
 * the same api_code check. The popupWindow field holds whichever borrow or location popup was
 * shown last, and onBackPressed unwinds loader, fragments and screen in that order.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.fragment.BorrowProductsFragment;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;
import com.toptoche.searchablespinnerlibrary.SearchableSpinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.text.builder.helpers.AuthHeaderHelper;

public class BorrowMoneyActivity extends AppCompatActivity {

    /**
     * Tappable cards from activity_borrow_money; onCreate wires each to its action, while the
     * my_loans card is looked up inline and not kept in a field.
     */
    public CardView borrowProductsCard, borrowNowCard, loanHelpCard, myApplicationCard;
    /**
     * Main content, set to GONE while the category fragment sits in the container and made visible
     * again when back removes that fragment.
     */
    public View borrowMoneyMainView;
    /**
     * Holds the added fragments and is the anchor view for every popup shown with showAtLocation.
     */
    public View containerView;
    public Context mContext;
    /**
     * Holds the last borrow or location popup shown; close buttons and confirmation dialogs
     * dismiss through this field, so each new popup replaces the reference to the previous one.
     */
    public PopupWindow popupWindow;
    public Session session;
    public Special special;
    /**
     * Reassigned each time showBorrowPopup inflates the form, and null until the first call.
     */
    public MaterialButton borrowButton;
    public static BorrowMoneyActivity instance = null;

    /**
     * Spinner state written by the location popup's listeners and read by its submit button.
     * Positions count the placeholder at 0, so position 1 is the first real entry and maps to
     * index 0 of the id lists.
     */
    public int countyPosition = 0;
    public String countyName = "";
    public int constituencyPosition = 0;
    public String constituencyName = "";

    /**
     * Sets up the toolbar with an up arrow handled by onSupportNavigateUp, finds the cards,
     * attaches their listeners, and finally checks whether a location is stored. The session is
     * created before any listener can run, since every listener reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_money);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Borrow Money");
        special = new Special();

        // Static reference to the most recently created activity, so getInstance returns it once
        // onCreate has run and until onDestroy.
        instance = this;
        mContext = this;
        session = new Session(this);
        containerView = findViewById(R.id.container);
        borrowProductsCard = findViewById(R.id.borrow_products);
        borrowNowCard = findViewById(R.id.borrow_now);
        loanHelpCard = findViewById(R.id.my_loan_help);
        myApplicationCard = findViewById(R.id.my_application);
        FloatingActionButton fab = findViewById(R.id.fab);
        borrowMoneyMainView = findViewById(R.id.borrow_money_main);

        // Categories load only for a fully validated session; otherwise ValidationActivity starts
        // with the loan-products service id and code, and loadCategories is not called.
        this.borrowProductsCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isValidationRequired() || session.isVerificationPending()){
                    Intent intent = new Intent(BorrowMoneyActivity.this, ValidationActivity.class);
                    intent.putExtra("service_id", getString(R.string.service_id_borrow_loan_products));
                    intent.putExtra("service_code", getString(R.string.service_code_borrow_loan_products));
                    startActivity(intent);
                } else {
                    loadCategories();
                }
            }
        });

        // No validation check here; showBorrowPopup checks the location itself, and the validation
        // gate for borrowing runs only when the form is submitted.
        this.borrowNowCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBorrowPopup();
            }
        });

        // Goes through the static openMyApplications helper, which forwards to
        // loanHistoryMyApplication, where the validation check happens.
        this.myApplicationCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyApplications(BorrowMoneyActivity.this);
            }
        });

        // Its tap goes straight to loanHistoryMyLoan, which does the validation check and picks
        // the target screen.
        findViewById(R.id.my_loans).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loanHistoryMyLoan();
            }
        });

        // Support needs no validation; the extras carry a fixed message and an error key for
        // SupportActivity.
        this.loanHelpCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BorrowMoneyActivity.this, SupportActivity.class);
                intent.putExtra("msg", "Please contact customer support.");
                intent.putExtra("error", "customer_support");
                startActivity(intent);
            }
        });

        // Same gate as the products card but with the location service id and code; a validated
        // session gets the county list and then the location popup.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (session.isValidationRequired() || session.isVerificationPending()){
                    Intent intent = new Intent(BorrowMoneyActivity.this, ValidationActivity.class);
                    intent.putExtra("service_id", getString(R.string.service_id_borrow_Location));
                    intent.putExtra("service_code", getString(R.string.service_code_borrow_Location));
                    startActivity(intent);
                } else {
                    loadCounties();
                }
            }
        });

        // Runs after session and containerView, which the location flow uses, have been assigned.
        isLocationSet();
    }

    /**
     * Starts location setup when any of county id, county name or location in the session is
     * blank, and does nothing when all three are set. The work is posted with a 100 ms delay on a
     * Handler bound to the main thread that runs onCreate, so the loader and popup it may show are
     * created after onCreate has finished.
     */
    private void isLocationSet() {
        if (session.getCountyId().equals("") || session.getCountyName().equals("") || session.getLocation().equals("")){
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (session.isValidationRequired() || session.isVerificationPending()){
                        Intent intent = new Intent(BorrowMoneyActivity.this, ValidationActivity.class);
                        intent.putExtra("service_id", getString(R.string.service_id_borrow_Location));
                        intent.putExtra("service_code", getString(R.string.service_code_borrow_Location));
                        startActivity(intent);
                    } else {
                        loadCounties();
                    }
                }
            }, 100);

        }
    }

    /**
     * Back is ignored while the loading popup is showing; that popup is not focusable, so back
     * reaches the activity. Otherwise it removes a visible fragment tagged
     * BorrowMoneyInstitutionsFragment first, then a visible category fragment, and only when
     * neither is visible does the activity close.
     */
    @Override
    public void onBackPressed() {
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()){
            return;
        }
        Fragment institutionsFragment = getSupportFragmentManager().findFragmentByTag("BorrowMoneyInstitutionsFragment");
        if (institutionsFragment != null && institutionsFragment.isVisible() ){
            // Removing this fragment leaves borrowMoneyMainView as it is; only removal of the
            // category fragment below makes it visible again.
            getSupportFragmentManager().beginTransaction().remove(institutionsFragment).commit();
        } else {
            Fragment borrowCategory = getSupportFragmentManager().findFragmentByTag("borrowCategory");
            if (borrowCategory != null && borrowCategory.isVisible()){
                getSupportFragmentManager().beginTransaction().remove(borrowCategory).commit();
                // Undoes the GONE set by loadCategories when it added this fragment.
                borrowMoneyMainView.setVisibility(View.VISIBLE);
            } else {
                super.onBackPressed();
            }
        }

    }

    @Override
    public void onDestroy() {
        // The borrow or location popup goes with the screen, and a newer borrow screen may
        // already have taken the static slot.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The toolbar's up arrow follows the same path as the system back button, including being
     * ignored while the loader shows.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Taps the form's submit button from code, running the same checks and request as a user tap;
     * showBorrowPopup must have run first so borrowButton is set.
     */
    public void performBorrowClick() {
        borrowButton.performClick();
    }


    /**
     * Without a complete location it shows a non-cancelable dialog whose OK fetches counties, and
     * returns without building the form. Otherwise it inflates the amount and duration form into a
     * full-screen focusable popup stored in popupWindow; being focusable lets the EditTexts take
     * keyboard input.
     */
    public void showBorrowPopup(){
        if (session.getCountyId().equals("") || session.getCountyName().equals("") || session.getLocation().equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("To continue, You need to update your location.");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    loadCounties();
                }
            });
            builder.setCancelable(false);
            builder.show();
            return;
        }
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.layout_borrow_money_popup, null, false);
        final EditText borrowAmount = layout.findViewById(R.id.borrow_amount);
        final EditText borrowDuration = layout.findViewById(R.id.borrow_duration);
        // Stored in the field so performBorrowClick reaches the button of the current form.
        borrowButton = layout.findViewById(R.id.borrow_button);
        ImageView closeButton = layout.findViewById(R.id.borrow_close);

        borrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank amounts, a lone decimal point and amounts under 100 are rejected, as are
                // durations of ten digits or more, which an int cannot hold. Amount is checked
                // before duration, so only one error toast shows per tap, and the trimmed text
                // that passes is also what gets sent.
                if (borrowAmount.getText().toString().trim().equals("") || borrowAmount.getText().toString().trim().equals(".") || Double.parseDouble(borrowAmount.getText().toString().trim()) < 100){
                    borrowAmount.requestFocus();
                    final Toast toast = Toast.makeText(mContext, "Invalid Amount! (minimum KES. 100)", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (borrowDuration.getText().toString().trim().equals("") || borrowDuration.getText().toString().trim().length() > 9 || Integer.parseInt(borrowDuration.getText().toString().trim()) < 1){
                    borrowDuration.requestFocus();
                    final Toast toast = Toast.makeText(mContext, "Invalid Duration!", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    // Falls back to the token saved in the session when Firebase returns null or
                    // an empty string, since TextUtils.isEmpty treats both as empty.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    token =  TextUtils.isEmpty(token) ? session.getFirebaseToken(): token;
                    // Every value is sent as a string; loan_center_code and product_code are sent
                    // blank, source_id is a fixed value, and county and location come from what
                    // the location popup stored in the session.
                    Map<String, String> params = new HashMap<>();
                    params.put("amount", borrowAmount.getText().toString().trim());
                    params.put("county_id", session.getCountyId());
                    params.put("duration", borrowDuration.getText().toString().trim());
                    params.put("email_address", session.getEmailAddress());
                    params.put("firebase_token", token);
                    params.put("identity_number", session.getIdentityNumber());
                    params.put("loan_center_code", "");
                    params.put("location", session.getLocation());
                    params.put("mobile_number", session.getMobileNumber());
                    params.put("product_code", "");
                    params.put("source_id", "2");


                    // The gate runs after the form checks, so ValidationActivity opens only for
                    // input that passed them; the params built above are then dropped and the
                    // popup stays open.
                    if (session.isValidationRequired() || session.isVerificationPending()){
                        Intent intent = new Intent(BorrowMoneyActivity.this, ValidationActivity.class);
                        intent.putExtra("service_id", getString(R.string.service_id_borrow));
                        intent.putExtra("service_code", getString(R.string.service_code_borrow));
                        startActivity(intent);
                    } else {
                        submitLoanRequest(BorrowMoneyActivity.this, params);
                    }
                }
            }
        });

        // Closing discards the entered amount and duration, since the next showBorrowPopup
        // inflates a new form.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // MATCH_PARENT both ways makes the popup cover the screen, and setOutsideTouchable(false)
        // keeps touches outside from dismissing it, leaving the close button, the success dialog
        // or back to close it.
        popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Set an elevation for the popup window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);
    }

    /**
     * Static entry points that forward to the private instance methods; each needs a created
     * activity, because those methods use its session, views and context.
     */
    public static void submitLoanRequest(BorrowMoneyActivity activity, Map<String, String> params) {
        activity.sendLoanRequest(params);
    }

    public static void openMyApplications(BorrowMoneyActivity activity) {
        activity.loanHistoryMyApplication();
    }

    public static void openLocationSettingPopup(BorrowMoneyActivity activity, JSONArray jsonArray) throws JSONException {
        activity.locationSettingPopup(jsonArray);
    }


    /**
     * Posts the form parameters with submitRequest, showing the loader first and dismissing it in
     * both callbacks. A body whose api_code equals the success value shows a non-cancelable
     * confirmation whose OK closes the borrow popup; any other api_code shows a retry toast and
     * leaves the form open.
     */
    private void sendLoanRequest(Map<String, String> params) {

        // The Authorization entry is filled by AuthHeaderHelper from the Bearer prefix and the
        // session, and a JSON content type is declared.
        HashMap<String, String> header = new HashMap<>();
        StringBuilder sb = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, sb, header, "Authorization");
        header.put("Content-Type", "application/json");
        String endpoint = "https://api.lending.example:51511/api/v1/" + "loan_center/loan_request";
        VolleyRequest volleyRequest = new VolleyRequest();

        // The loader is skipped when the activity is finishing, and the callbacks skip dismissal
        // under the same test, so no popup is shown on or dismissed from a closing window.
        if (!BorrowMoneyActivity.this.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.layout_progress_popup, null, false);
            // Kept in the shared MyLoader.loadingPopup so onBackPressed can see whether a request
            // is in progress. Each request replaces the previous reference.
            MyLoader.loadingPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Set an elevation for the popup window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }
        volleyRequest.submitRequest(this, params, header, endpoint, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                if (!BorrowMoneyActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                // A body that is not JSON or lacks api_code only prints the stack trace; the
                // loader is already gone and no message reaches the user.
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String api_code = jsonObject.getString("api_code");
                    if (api_code.equals("1010")){
                        AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                        builder.setMessage("Loan Request received successfully. Please wait for lender to respond.");
                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                popupWindow.dismiss();
                            }
                        });
                        builder.setCancelable(false);
                        builder.show();
                    } else {
                        Toast.makeText(BorrowMoneyActivity.this, "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!BorrowMoneyActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }

                NetworkResponse response = error.networkResponse;
                // With no response or no body, as with a timeout or lost connection in Volley,
                // only the loader is dismissed and nothing else is shown.
                if (response == null || response.data == null) {

                } else {
                    // Volley keeps the error body as bytes; they are decoded with the platform
                    // default charset before JSON parsing.
                    String error_msg = new String(error.networkResponse.data);
                    // For statuses 402 and 409 the body is read like a success body, so an
                    // api_code equal to the success value still shows the confirmation; every
                    // other status goes to LoginVolleyValidation.handleError.
                    if (response.statusCode == 402 || response.statusCode == 409) {
                        try {
                            JSONObject jsonObject = new JSONObject(error_msg);
                            String api_code = jsonObject.getString("api_code");

                            if (api_code.equals("1010")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                                builder.setMessage("Loan Request received successfully. Please wait for lender to respond.");
                                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        popupWindow.dismiss();
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                Toast.makeText(BorrowMoneyActivity.this, "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LoginVolleyValidation.handleError(BorrowMoneyActivity.this, error);
                    }

                }

            }
        });

    }

    /**
     * Needs the same complete location as the borrow form, then fetches loan categories. A
     * successful body with at least one data entry goes whole, as the response string, to a new
     * BorrowProductsFragment added over the container under the borrowCategory tag, and the main
     * view is hidden until back removes it.
     */
    public void loadCategories(){
        if (session.getCountyId().equals("") || session.getCountyName().equals("") || session.getLocation().equals("")){
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("To continue, You need to update your location.");
            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    loadCounties();
                }
            });
            builder.setCancelable(false);
            builder.show();
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> header = new HashMap<>();
        StringBuilder sb = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, sb, header, "Authorization");
        header.put("Content-Type", "application/json");
        String endpoint = "https://api.lending.example:51511/api/v1/" + "loan_center/category";
        VolleyRequest volleyRequest = new VolleyRequest();

        if (!BorrowMoneyActivity.this.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Set an elevation for the popup window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }
        volleyRequest.fetchRequest(this, params, header, endpoint, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                if (!BorrowMoneyActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String api_code = jsonObject.getString("api_code");
                    if (api_code.equals("1010")){
                        // Only the length of data is checked here; reading its entries is left to
                        // the fragment, which receives the raw text.
                        int size = jsonObject.getJSONArray("data").length();
                        if (size >= 1){
                            Bundle bundle = new Bundle();
                            bundle.putString("response", response);
                            Fragment fragment = new BorrowProductsFragment();
                            fragment.setArguments(bundle);

                            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                            // add rather than replace, so the fragment lies over the container's
                            // existing content, which is why the main view is hidden separately
                            // below.
                            transaction.add(R.id.container, fragment, "borrowCategory");
                            transaction.commit();

                            borrowMoneyMainView.setVisibility(View.GONE);
                        } else {
                            // An empty data array gets a dialog that only closes itself, and the
                            // main view stays visible.
                            AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                            builder.setMessage("No dat was found");
                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }
                    } else {
                        Toast.makeText(BorrowMoneyActivity.this, "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!BorrowMoneyActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }

                NetworkResponse response = error.networkResponse;
                if (response == null || response.data == null) {

                } else {
                    // Same 402 and 409 rule as sendLoanRequest; here the error body itself becomes
                    // the fragment's response argument.
                    String error_msg = new String(error.networkResponse.data);
                    if (response.statusCode == 402 || response.statusCode == 409) {
                        try {
                            JSONObject jsonObject = new JSONObject(error_msg);
                            String api_code = jsonObject.getString("api_code");

                            if (api_code.equals("1010")){
                                int size = jsonObject.getJSONArray("data").length();
                                if (size >= 1){
                                    Bundle bundle = new Bundle();
                                    bundle.putString("response", error_msg);
                                    Fragment fragment = new BorrowProductsFragment();
                                    fragment.setArguments(bundle);

                                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                                    transaction.add(R.id.container, fragment, "borrowCategory");
                                    transaction.commit();

                                    borrowMoneyMainView.setVisibility(View.GONE);
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage("No dat was found");
                                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            } else {
                                Toast.makeText(BorrowMoneyActivity.this, "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LoginVolleyValidation.handleError(BorrowMoneyActivity.this, error);
                    }

                }

            }
        });

    }

    /**
     * Fetches the county list with no location check, since this is how the location gets set. A
     * non-empty data array opens the location popup; an empty one shows a dialog whose OK finishes
     * the activity, as no location could be chosen.
     */
    public void loadCounties(){
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> header = new HashMap<>();
        StringBuilder sb = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, sb, header, "Authorization");
        header.put("Content-Type", "application/json");
        String endpoint = "https://api.lending.example:51511/api/v1/" + "loan_center/county";
        VolleyRequest volleyRequest = new VolleyRequest();

        if (!BorrowMoneyActivity.this.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            //Inflate the view from a predefined XML layout
            View layout = inflater.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Set an elevation for the popup window
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }
        volleyRequest.fetchRequest(this, params, header, endpoint, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                if (!BorrowMoneyActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String api_code = jsonObject.getString("api_code");
                    if (api_code.equals("1010")){
                        int size = jsonObject.getJSONArray("data").length();
                        if (size >= 1){
                            // A JSONException thrown while building the popup is caught by the
                            // surrounding try, so a county entry missing is_active, name or id
                            // leaves no popup and only prints the trace.
                            openLocationSettingPopup(BorrowMoneyActivity.this, jsonObject.getJSONArray("data"));
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                            builder.setMessage("System setting error! try again later.");
                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    // finish closes this screen entirely, unlike the category
                                    // path, where an empty list only shows a notice.
                                    finish();
                                }
                            });
                            builder.setCancelable(false);
                            builder.show();
                        }

                    } else {
                        Toast.makeText(BorrowMoneyActivity.this, "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (!BorrowMoneyActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }

                NetworkResponse response = error.networkResponse;
                if (response == null || response.data == null) {

                } else {
                    String error_msg = new String(error.networkResponse.data);
                    if (response.statusCode == 402 || response.statusCode == 409) {
                        try {
                            JSONObject jsonObject = new JSONObject(error_msg);
                            String api_code = jsonObject.getString("api_code");

                            if (api_code.equals("1010")){
                                int size = jsonObject.getJSONArray("data").length();
                                if (size >= 1){
                                    openLocationSettingPopup(BorrowMoneyActivity.this, jsonObject.getJSONArray("data"));
                                } else {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    builder.setMessage("System setting error! try again later.");
                                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            finish();
                                        }
                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            } else {
                                Toast.makeText(BorrowMoneyActivity.this, "Error occurred! please try again.", Toast.LENGTH_LONG).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        LoginVolleyValidation.handleError(BorrowMoneyActivity.this, error);
                    }

                }

            }
        });

    }

    /**
     * Opens the application history screen, or ValidationActivity with the history service id and
     * code when the session still needs validation or verification; one startActivity call
     * launches whichever intent was chosen.
     */
    private void loanHistoryMyApplication(){
        Intent intent;
        if (session.isValidationRequired() || session.isVerificationPending()){
            intent = new Intent(BorrowMoneyActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_borrow_history));
            intent.putExtra("service_code", getString(R.string.service_code_borrow_history));
        } else {
            intent = new Intent(BorrowMoneyActivity.this, BorrowMoneyHistoryMyApplicationActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Same pattern as loanHistoryMyApplication, using the loan-history service id and code and
     * BorrowMoneyHistoryMyLoanActivity.
     */
    private void loanHistoryMyLoan(){
        Intent intent;
        if (session.isValidationRequired() || session.isVerificationPending()){
            intent = new Intent(BorrowMoneyActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_borrow_historyLoan));
            intent.putExtra("service_code", getString(R.string.service_code_borrow_historyLoan));
        } else {
            intent = new Intent(BorrowMoneyActivity.this, BorrowMoneyHistoryMyLoanActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Builds a county and constituency picker from the fetched array and, on submit, writes both
     * names and ids into the session. Counties fill the first spinner; choosing one rebuilds the
     * second spinner from that county's constituencies array. The popup is stored in popupWindow,
     * replacing any earlier reference.
     */
    private void locationSettingPopup(JSONArray jsonArray) throws JSONException {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        //Inflate the view from a predefined XML layout
        View layout = inflater.inflate(R.layout.layout_borrow_setting, null, false);

        final SearchableSpinner county = layout.findViewById(R.id.borrow_location_county);
        final SearchableSpinner constituency = layout.findViewById(R.id.borrow_location);
        Button submit = layout.findViewById(R.id.borrow_settings_button);

        // Index 0 is a placeholder with no id, so countyList is always one entry longer than
        // countyId.
        final List<String> countyList = new ArrayList<>();
        countyList.add("Select My County");
        final List<String> countyId = new ArrayList<>();

        // Only entries whose is_active string is "true" are listed. With counties A (id 7,
        // active), B (inactive) and C (id 9, active), countyList becomes placeholder, A, C and
        // countyId becomes 7, 9, so picking C at position 2 stores countyId.get(1), which is 9.
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);

            String isActive = jsonObject.getString("is_active");

            if (isActive.equals("true")) {
                countyList.add(jsonObject.getString("name"));
                countyId.add(jsonObject.getString("id"));
            }
        }


        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, countyList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        county.setAdapter(adapter);
        adapter.notifyDataSetChanged();


        // Declared outside the listener and refilled in place, so the submit handler reads the
        // lists of the last selected county.
        final List<String> constituencyList = new ArrayList<>();
        final List<String> constituencyId = new ArrayList<>();

        county.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Selecting the placeholder matches no county name, so the constituency spinner
                // keeps whatever list it last had, while countyPosition 0 blocks submit.
                countyPosition = county.getSelectedItemPosition();
                countyName = county.getSelectedItem().toString();

                try {

                    // The match is by display name across the full array, inactive entries
                    // included; if names repeat, each match rebuilds the lists and the last one
                    // stays.
                    for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i1);

                        String name = jsonObject.getString("name");

                        if (name.equals(countyName)) {
                            JSONArray constituencies = jsonObject.getJSONArray("constituencies");

                            constituencyList.clear();
                            // ids must line up with the constituencies of the selected county only
                            constituencyId.clear();
                            // Placeholder at index 0 again, keeping constituencyList one entry
                            // longer than constituencyId.
                            constituencyList.add("Select My constituency");

                            for (int i2 = 0; i2 < constituencies.length(); i2++) {
                                JSONObject object = constituencies.getJSONObject(i2);
                                String entryName = object.getString("name");
                                String entryId = object.getString("id");

                                constituencyList.add(entryName);
                                constituencyId.add(entryId);
                            }
                            // A fresh adapter puts the constituency spinner back at its first
                            // entry, the placeholder, so a choice made under another county does
                            // not carry over.
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(mContext,
                                    android.R.layout.simple_spinner_item, constituencyList);
                            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            constituency.setAdapter(adapter);
                            adapter.notifyDataSetChanged();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        constituency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The submit handler reads constituencyPosition to pick the id, but tests the
                // spinner's own position to decide whether a constituency was chosen.
                constituencyPosition = constituency.getSelectedItemPosition();
                constituencyName = constituency.getSelectedItem().toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks reject position 0, the placeholder; a constituency spinner that has
                // no adapter yet reports a negative position, which the <= 0 test also rejects.
                if (countyPosition == 0) {
                    Toast.makeText(mContext, "select county", Toast.LENGTH_SHORT).show();
                } else if (constituency.getSelectedItemPosition() <= 0) {
                    Toast.makeText(mContext, "select constituency", Toast.LENGTH_SHORT).show();
                } else {
                    // Subtracting one removes the placeholder offset; with constituencies X (id
                    // 31) and Y (id 32), choosing Y at position 2 stores location id 32 and
                    // location name Y.
                    session.setCountyId(countyId.get(countyPosition - 1));
                    session.setCountyName(countyName);

                    session.setLocationId(constituencyId.get(constituencyPosition-1));
                    session.setLocation(constituencyName);
                    // The stored values count at once for later checks, since showBorrowPopup,
                    // loadCategories and isLocationSet read the same session getters.
                    AlertDialog.Builder builder = new AlertDialog.Builder(BorrowMoneyActivity.this, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("Your location has been successfully updated.");
                    builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                            // Dismisses the location popup through popupWindow, returning to the
                            // main screen.
                            popupWindow.dismiss();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        });
      // Focusable so the searchable spinners and button receive input; touches outside do not
      // dismiss it.
      popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Set an elevation for the popup window
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }

        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(containerView, Gravity.CENTER, 0, 0);

    }

    /**
     * Returns the instance stored by onCreate; when that slot is empty, a new BorrowMoneyActivity
     * is constructed and stored, and later calls return that object until onCreate of another
     * activity overwrites the slot.
     */
    public static BorrowMoneyActivity getInstance() {
        if(instance == null) {
            instance = new BorrowMoneyActivity();
        }
        return instance;
    }

}
