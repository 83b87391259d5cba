/*
 * Shows one loan's details in a bottom sheet and lets the user request a restructure of it. The
 * loan values come from the fragment arguments and are shown on a details panel. The next button
 * swaps in a second panel where the user picks one of four options and types its value. A confirm
 * dialog then passes a map of the loan values and the chosen option to sendRequest. sendRequest
 * posts the map as JSON while a full-screen loader popup held in MyLoader.loadingPopup covers the
 * screen. The api_code in the reply picks the message shown, and tapping ok on that message closes
 * the sheet.
 */
package com.lorlavo.crystobol.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import outline.string.concat.util.StringBuilderOutline;

import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both panels live in one inflated layout and only their visibility changes, so typed values and
 * checkbox states stay in place when the user goes back and forth between them.
 */
public class BottomSheetApplyLoanReFragment extends BottomSheetDialogFragment {
    /**
     * The details panel and the restructure panel; the next and back handlers keep exactly one of
     * them visible.
     */
    public LinearLayout loanReApplyLayout, loanDetailsLayout;
    public Session session;
    public Special specialUtils;
    public TextView titleText;
    /**
     * onCreateView fills these from the arguments. The apply handler turns a null or the text
     * "null" into a real null, so these three keys can be sent as null. The other keys are
     * prefixed with "" and send the text "null" instead.
     */
    public String productTypeId = "", accountStatus = "", currentBalance = "";
    /**
     * This is the anchor view for the loader popup in sendRequest, so onCreateView must set it
     * before any request is sent.
     */
    public View constraintLayout;
    public MaterialButton nextToApplyButton;
    /**
     * These work as a single-choice group: each click handler unchecks the other three boxes, so
     * at most one stays checked through normal clicks.
     */
    public CheckBox installmentAmountCheckBox, paymentPeriodCheckBox, moratoriumCheckBox, interestHolidayCheckBox;
    /**
     * Only the input layout of the checked option is visible. Moratorium has no layout of its own
     * and shows the payment period layout.
     */
    public TextInputLayout newInstallmentAmountLayout, newPaymentPeriodLayout, newInterestHolidayLayout;
    public TextInputEditText newInstallmentAmountInput, newPaymentPeriodInput, newInterestHolidayInput;

    /**
     * The click listeners call this static helper to clear the red marking the apply handler puts
     * on the checkboxes.
     */
    public static void resetCheckBoxBackgrounds(BottomSheetApplyLoanReFragment bottomSheetApplyLoanReFragment) {
        bottomSheetApplyLoanReFragment.setCheckBoxBackGroundColorless();
    }

    /**
     * The accept button of the confirm dialog calls this static entry point; it forwards the built
     * parameter map to the private sendRequest.
     */
    public static void submitRequest(BottomSheetApplyLoanReFragment bottomSheetApplyLoanReFragment, Map map) {
        bottomSheetApplyLoanReFragment.sendRequest(map);
    }

    /**
     * Shows the loader, posts the map as a JSON body and handles the reply in one of two
     * callbacks. Both callbacks close the loader before they show a dialog or a toast.
     */
    private void sendRequest(Map map) {
        // No extra headers are added here; the empty map is passed so that VolleyRequest gets a
        // non-null header argument.
        HashMap<String, String> header = new HashMap<>();
        //url
        String url = StringBuilderOutline.concat("https://api.lender.example:51511/api/v1/", "loan/restructure");
        VolleyRequest req = new VolleyRequest();
        FragmentActivity loadActivity = getActivity();
        // The loader is only shown while the host activity is alive, because a popup cannot be
        // attached to the window of a finishing activity.
        if (!loadActivity.isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) loadActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The popup is inflated with no root because the PopupWindow supplies its own
            // container. With MATCH_PARENT on both sides it covers the whole window.
            @SuppressLint("InflateParams") View containerView = inflater.inflate(R.layout.layout_progress_popup, null, false);
            // The popup is kept in a static field so the callbacks can dismiss it. A second
            // request started before the first ends replaces this reference.
            MyLoader.loadingPopup = new PopupWindow(
                    containerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            );

            // show the popup at the center location of a layout on the screen
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Elevation is only available from API 21, so older devices show the popup without
                // a shadow.
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            // The popup is not focusable and touches outside it do not dismiss it. It stays until
            // one of the callbacks below dismisses it.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            // Gravity.CENTER with zero offsets places the popup relative to the window that holds
            // constraintLayout; being full size, it covers that window.
            MyLoader.loadingPopup.showAtLocation(constraintLayout, Gravity.CENTER, 0, 0);
        }
        // The request goes through the activity; exactly one of the two callbacks below runs for
        // it.
        req.sendPostJsonRequest(getActivity(), map, header, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError e) {
                // The loader is dismissed before the response is inspected, so it closes even when
                // nothing else is shown, and also when the sheet was closed before the answer came;
                // a closed sheet has no activity left to show the answer on.
                if (getActivity() == null || !getActivity().isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                // After the loader is handled the rest needs a context for dialogs and toasts, so
                // a detached fragment stops here.
                if (getActivity() == null) {
                    return;
                }
                String responseBody;
                // With no response (no connection, a timeout) or no body the failure is said.
                if (e.networkResponse != null && e.networkResponse.data != null) {
                    // The error body is decoded with the platform default charset before it is
                    // read as JSON.
                    responseBody = new String(e.networkResponse.data);
                    // A 402 or a 409 reply still carries the API's own code in its JSON body, so
                    // it is read the same way as a success. For example, a 409 with api_code
                    // "1044" shows the already-exists dialog, and any other status goes to the
                    // shared error display.
                    switch (e.networkResponse.statusCode) {
                        case HttpsURLConnection.HTTP_PAYMENT_REQUIRED:
                        case HttpsURLConnection.HTTP_CONFLICT: {
                            try {
                                JSONObject response = new JSONObject(responseBody);
                                // getString throws when api_code is missing. The catch below then
                                // only prints the exception, so the user sees nothing more after
                                // the loader closes.
                                String responseCode = response.getString("api_code");
                                if(responseCode.equals("1010")){
                                    showMessageDialog("Loan restructure request received Successfully.");
                                }else if(responseCode.equals("1044")){
                                    showMessageDialog("Loan restructure request already exists.");
                                }else {
                                    // Any api_code other than the two known ones gets a generic
                                    // toast, and the sheet stays open.
                                    Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                            break;
                        }
                        default:
                            // Other statuses are handed to the shared login and API error display
                            // with the original VolleyError.
                            LoginVolleyValidation.showApiError(getActivity(), e);
                            break;
                    }
                } else {
                    LoginVolleyValidation.showApiError(getActivity(), e);
                }
            }

            @Override
            public void onSuccess(String result) {
                // The loader is dismissed first so it cannot stay over the result dialog, and also
                // when the sheet was closed before the answer came.
                if (getActivity() == null || !getActivity().isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }
                // A success body is parsed like the 402 and 409 bodies: "1010" and "1044" each
                // open a message dialog that closes the sheet on ok, anything else shows a toast,
                // and JSON without api_code is only logged.
                try {
                    JSONObject response = new JSONObject(result);
                    String responseCode = response.getString("api_code");
                    if(responseCode.equals("1010")){
                        showMessageDialog("Loan restructure request received Successfully.");
                    }else if(responseCode.equals("1044")){
                        showMessageDialog("Loan restructure request already exists.");
                    }else {
                        Toast.makeText(getActivity(), "error occurred", Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    /**
     * Puts the neutral background back on all four checkboxes after the apply handler marked them
     * red. setBackground needs API 16, so below that the backgrounds are not changed.
     */
    private void setCheckBoxBackGroundColorless() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
            installmentAmountCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_colorless));
            paymentPeriodCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_colorless));
            moratoriumCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_colorless));
            interestHolidayCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_colorless));
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The view is inflated against the container without attaching it, because the dialog
        // fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_loan_structure_apply_bottom_sheet, container, false);
        // The session supplies the restructure config below and the identity and phone numbers
        // sent with the request.
        session = new Session(getActivity());
        specialUtils = new Special();

        constraintLayout = view.findViewById(R.id.constraintLayout);

        TextView displayInstitutionName, displayInstitutionType, displayAccountNumber, displayDate, displayProductName, principalAmount, instalmentAmount;
        MaterialButton backButton, applyNowButton;
        // getArguments() must be set before this sheet is shown. Missing string keys come back as
        // null, and the two getDouble calls give 0.0.
        String institutionName = getArguments().getString("institution_name");
        String institutionCode = getArguments().getString("institution_code");
        Double amount = getArguments().getDouble("principal_amount");
        currentBalance = getArguments().getString("current_balance");
        Double installmentAmount = getArguments().getDouble("installment_amount");
        String accountNumber = getArguments().getString("account_number");
        accountStatus = getArguments().getString("account_status");
        String dateOpened = getArguments().getString("date_opened");
        productTypeId = getArguments().getString("product_type_id");
        String productName = getArguments().getString("product_type_name");
        // The value is read from the key mcrb_code and sent back under that same key in the
        // request map.
        String mcbrCode = getArguments().getString("mcrb_code");
        String cugName = getArguments().getString("cug_name");
        String preCovidDefault = getArguments().getString("pre_covid_default");

        displayInstitutionName = view.findViewById(R.id.display_institution_name);
        displayInstitutionType = view.findViewById(R.id.display_institution_type);
        displayAccountNumber = view.findViewById(R.id.display_account_number);
        displayDate = view.findViewById(R.id.display_date);
        displayProductName = view.findViewById(R.id.display_product_name);
        principalAmount = view.findViewById(R.id.display_principal_amount);
        instalmentAmount = view.findViewById(R.id.display_instalment_amount);

        loanDetailsLayout = view.findViewById(R.id.load_details_house);
        loanReApplyLayout = view.findViewById(R.id.load_re_apply_house);
        nextToApplyButton = view.findViewById(R.id.next_to_apply);
        backButton = view.findViewById(R.id.apply_re_loan_back);
        applyNowButton = view.findViewById(R.id.apply_re_loan_apply_now);

        titleText = view.findViewById(R.id.loan_details_titile);
        // The sheet always opens on the details panel, with this title.
        titleText.setText("Loan details");

        installmentAmountCheckBox = view.findViewById(R.id.terms_installment_amount);
        paymentPeriodCheckBox = view.findViewById(R.id.terms_payment_period);
        moratoriumCheckBox = view.findViewById(R.id.terms_moratorium);
        interestHolidayCheckBox = view.findViewById(R.id.terms_interest_holiday);

        newInstallmentAmountLayout = view.findViewById(R.id.new_installment_amount_layout);
        newPaymentPeriodLayout = view.findViewById(R.id.new_payment_period_layout);
        newInterestHolidayLayout = view.findViewById(R.id.new_interest_holiday_layout);

        newInstallmentAmountInput = view.findViewById(R.id.new_installment_amount);
        newPaymentPeriodInput = view.findViewById(R.id.new_payment_period);
        newInterestHolidayInput = view.findViewById(R.id.new_interest_holiday);

        // The restructure config is stored in the session as a JSON array text.
        String institutionsJson = session.getRestructureLoanConfig();

        try {

            JSONArray jsonArray = new JSONArray(institutionsJson);

            // Each entry must have id, name and description. A missing key makes getString throw,
            // and the catch below ends the loop, after which setup carries on.
            if(jsonArray.length() > 0){
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject structureType = jsonArray.getJSONObject(i);
                    String  typeId = structureType.getString("id");
                    String  typeName = structureType.getString("name");
                    String  typeDesc = structureType.getString("description");
                }

            }else{
                // With an empty config the method returns null, so the sheet has no view and none
                // of the listeners below are attached.
                Toast.makeText(getActivity(), "error updating structure types", Toast.LENGTH_LONG).show();
                return null;
            }

        } catch (JSONException e) {
            // Text that is not a JSON array is only logged, and the rest of the view is still set
            // up.
            e.printStackTrace();
        }

        // Appending "" turns a missing argument into the text "null" instead of an empty field; a
        // missing cug_name, for example, shows "null".
        displayInstitutionName.setText(institutionName+"");
        displayInstitutionType.setText(cugName+"");
        displayAccountNumber.setText(" : "+accountNumber);
        displayDate.setText(" : "+dateOpened);
        displayProductName.setText(" : "+productName);
        // The Double is shown in its default form, so a principal of 5000 reads " : 5000.0".
        principalAmount.setText(" : "+amount);
        instalmentAmount.setText(" : "+installmentAmount);

        // Hides the details panel and the next button and shows the restructure panel under its
        // own title.
        nextToApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                loanDetailsLayout.setVisibility(View.GONE);
                loanReApplyLayout.setVisibility(View.VISIBLE);
                nextToApplyButton.setVisibility(View.GONE);
                titleText.setText("Restructure Loan");
            }
        });

        // Goes back to the details panel. Checkbox states and typed values are kept, so returning
        // to the restructure panel shows them again.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loanDetailsLayout.setVisibility(View.VISIBLE);
                loanReApplyLayout.setVisibility(View.GONE);
                nextToApplyButton.setVisibility(View.VISIBLE);
                titleText.setText("Loan details");
            }
        });

        // Each checkbox handler first clears the errors left by a failed apply and resets the
        // backgrounds. When its box becomes checked, it unchecks the other three, shows its own
        // input and empties the other inputs. When unchecked, it only hides its own input and
        // keeps the typed text.
        installmentAmountCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installmentAmountCheckBox.setError(null);
                paymentPeriodCheckBox.setError(null);
                moratoriumCheckBox.setError(null);
                interestHolidayCheckBox.setError(null);

                resetCheckBoxBackgrounds(BottomSheetApplyLoanReFragment.this);
                
                if (installmentAmountCheckBox.isChecked()){
                    paymentPeriodCheckBox.setChecked(false);
                    moratoriumCheckBox.setChecked(false);
                    interestHolidayCheckBox.setChecked(false);
                    newInstallmentAmountLayout.setVisibility(View.VISIBLE);
                    newPaymentPeriodLayout.setVisibility(View.GONE);
                    newInterestHolidayLayout.setVisibility(View.GONE);
                    newPaymentPeriodInput.setText("");
                    newInterestHolidayInput.setText("");
                }else {
                    newInstallmentAmountLayout.setVisibility(View.GONE);
                }
            }
        });

        // Checking payment period shows the payment period input and empties the installment and
        // interest holiday inputs.
        paymentPeriodCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installmentAmountCheckBox.setError(null);
                paymentPeriodCheckBox.setError(null);
                moratoriumCheckBox.setError(null);
                interestHolidayCheckBox.setError(null);
                resetCheckBoxBackgrounds(BottomSheetApplyLoanReFragment.this);
                if (paymentPeriodCheckBox.isChecked()){
                    installmentAmountCheckBox.setChecked(false);
                    moratoriumCheckBox.setChecked(false);
                    interestHolidayCheckBox.setChecked(false);
                    newInstallmentAmountLayout.setVisibility(View.GONE);
                    newPaymentPeriodLayout.setVisibility(View.VISIBLE);
                    newInterestHolidayLayout.setVisibility(View.GONE);
                    newInstallmentAmountInput.setText("");
                    newInterestHolidayInput.setText("");
                }else {
                    newPaymentPeriodLayout.setVisibility(View.GONE);
                }
            }
        });

        // Moratorium shows the payment period input, the same one the payment period option uses,
        // and empties the other two inputs. Its value is later read from newPaymentPeriodInput.
        moratoriumCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installmentAmountCheckBox.setError(null);
                paymentPeriodCheckBox.setError(null);
                moratoriumCheckBox.setError(null);
                interestHolidayCheckBox.setError(null);
                resetCheckBoxBackgrounds(BottomSheetApplyLoanReFragment.this);
                if (moratoriumCheckBox.isChecked()){
                    installmentAmountCheckBox.setChecked(false);
                    paymentPeriodCheckBox.setChecked(false);
                    interestHolidayCheckBox.setChecked(false);
                    newInstallmentAmountLayout.setVisibility(View.GONE);
                    newPaymentPeriodLayout.setVisibility(View.VISIBLE);
                    newInterestHolidayLayout.setVisibility(View.GONE);
                    newInstallmentAmountInput.setText("");
                    newInterestHolidayInput.setText("");
                }else {
                    newPaymentPeriodLayout.setVisibility(View.GONE);
                }
            }
        });

        // Checking interest holiday shows only its own input and empties the installment and
        // payment period inputs.
        interestHolidayCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                installmentAmountCheckBox.setError(null);
                paymentPeriodCheckBox.setError(null);
                moratoriumCheckBox.setError(null);
                interestHolidayCheckBox.setError(null);

                resetCheckBoxBackgrounds(BottomSheetApplyLoanReFragment.this);
                if (interestHolidayCheckBox.isChecked()){
                    installmentAmountCheckBox.setChecked(false);
                    paymentPeriodCheckBox.setChecked(false);
                    moratoriumCheckBox.setChecked(false);
                    newInstallmentAmountLayout.setVisibility(View.GONE);
                    newPaymentPeriodLayout.setVisibility(View.GONE);
                    newInterestHolidayLayout.setVisibility(View.VISIBLE);
                    newInstallmentAmountInput.setText("");
                    newPaymentPeriodInput.setText("");
                }else {
                    newInterestHolidayLayout.setVisibility(View.GONE);
                }
            }
        });

        // Validates the choice and its value, builds the confirm text and the request map, then
        // asks for confirmation before anything is sent.
        applyNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "false" means no option was chosen. Each checked box overwrites the value in
                // order, so the last checked one wins, although the handlers normally leave only
                // one checked.
                String restructureType = "false";

                if (installmentAmountCheckBox.isChecked()){
                    restructureType = "1";
                }
                if (paymentPeriodCheckBox.isChecked()){
                    restructureType = "2";
                }
                if (moratoriumCheckBox.isChecked()){
                    restructureType = "3";
                }
                if (interestHolidayCheckBox.isChecked()){
                    restructureType = "4";
                }

                // With no option chosen, all four boxes are marked red and given an error, and a
                // toast asks for a choice. The next click on any box clears this marking.
                if (restructureType.equals("false")){
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                        installmentAmountCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_red));
                        paymentPeriodCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_red));
                        moratoriumCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_red));
                        interestHolidayCheckBox.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.rounded_check_box_red));
                    }
                    // Focus goes to the first box so its error popup is visible.
                    installmentAmountCheckBox.requestFocus();
                    installmentAmountCheckBox.setError("required");
                    paymentPeriodCheckBox.setError("required");
                    moratoriumCheckBox.setError("required");
                    interestHolidayCheckBox.setError("required");
                    Toast.makeText(getActivity(), "Specify preferred terms", Toast.LENGTH_LONG).show();
                }else if (installmentAmountCheckBox.isChecked() && newInstallmentAmountInput.getText().toString().trim().isEmpty()){
                    newInstallmentAmountInput.requestFocus();
                    newInstallmentAmountInput.setError("required");
                }else if (paymentPeriodCheckBox.isChecked() && newPaymentPeriodInput.getText().toString().trim().isEmpty()){
                    newPaymentPeriodInput.requestFocus();
                    newPaymentPeriodInput.setError("required");
                }else if (moratoriumCheckBox.isChecked() && newPaymentPeriodInput.getText().toString().trim().isEmpty()){
                    newPaymentPeriodInput.requestFocus();
                    newPaymentPeriodInput.setError("required");
                }else if (interestHolidayCheckBox.isChecked() && newInterestHolidayInput.getText().toString().trim().isEmpty()){
                    newInterestHolidayInput.requestFocus();
                    newInterestHolidayInput.setError("required");
                }else {
                    // The confirm text is a fixed lead line plus the trimmed value of the chosen
                    // option; for example, type 2 with "12" ends with "payment period of 12".
                    String message = "";

                    if (restructureType.equals("1")){
                        message = StringBuilderOutline.newBuilder("Please confirm your request to restructure your loan as follows: \ninstallment amount of ").append(newInstallmentAmountInput.getText().toString().trim()).toString();
                    }
                    if (restructureType.equals("2")){
                        message = StringBuilderOutline.newBuilder("Please confirm your request to restructure your loan as follows: \npayment period of ").append(newPaymentPeriodInput.getText().toString().trim()).toString();
                    }
                    if (restructureType.equals("3")){
                        message = StringBuilderOutline.newBuilder("Please confirm your request to restructure your loan as follows: \nrequest for moratorium period of ").append(newPaymentPeriodInput.getText().toString().trim()).toString();
                    }
                    if (restructureType.equals("4")){
                        message = StringBuilderOutline.newBuilder("Please confirm your request to restructure your loan as follows: \nholiday interest of ").append(newInterestHolidayInput.getText().toString().trim()).toString();
                    }

                    // The handlers empty the inputs of the options not chosen, so normally only
                    // the chosen value is filled. moratorium_period and payment_period both come
                    // from newPaymentPeriodInput, so type 3 with "6" sends "6" in both.
                    String new_installment_amount = "";
                    if (!newInstallmentAmountInput.getText().toString().trim().isEmpty()){
                        new_installment_amount = newInstallmentAmountInput.getText().toString().trim();
                    }
                    String new_interest_holiday_amount = "";
                    if (!newInterestHolidayInput.getText().toString().trim().isEmpty()){
                        new_interest_holiday_amount = newInterestHolidayInput.getText().toString().trim();
                    }
                    String moratorium_period = "";
                    if (!newPaymentPeriodInput.getText().toString().trim().isEmpty()){
                        moratorium_period = newPaymentPeriodInput.getText().toString().trim();
                    }
                    String payment_period = "";
                    if (!newPaymentPeriodInput.getText().toString().trim().isEmpty()){
                        payment_period = newPaymentPeriodInput.getText().toString().trim();
                    }

                    // The argument can hold the literal text "null", and both that and a real null
                    // are sent as null for this key.
                    if( productTypeId == null || productTypeId.equals("null")){
                        productTypeId = null;
                    }
                    if( accountStatus == null || accountStatus.equals("null")){
                        accountStatus = null;
                    }
                    if( currentBalance == null || currentBalance.equals("null")){
                        currentBalance = null;
                    }


                    // Most values are prefixed with "", so a null argument is sent as the text
                    // "null". Only the three normalized fields above can be real nulls.
                    Map params = new HashMap<>();
                    params.put("account_number", StringBuilderOutline.newBuilder("").append(accountNumber).toString()); //Account number
                    params.put("account_status", accountStatus); // Account Status
                    params.put("current_balance", currentBalance); // Current Balance
                    params.put("date_opened", ""+dateOpened); // Date Opened
                    params.put("identity_number", ""+session.getIdentityNumber()); // Identity Number
                    params.put("phone_number", ""+session.getMobileNumber()); // Phone Number
                    params.put("installment_amount", ""+installmentAmount); // Instalment Amount
                    params.put("institution_name", ""+institutionName); // Institution Name
                    params.put("institution_code", ""+institutionCode); // Institution Code
                    params.put("mcrb_code", ""+mcbrCode); // mcrb_code
                    params.put("interest_holiday", ""+new_interest_holiday_amount); // interest_holiday
                    params.put("moratorium_period", ""+moratorium_period); // moratorium_period
                    params.put("new_installment_amount", ""+new_installment_amount); // new_installment_amount
                    params.put("payment_period", ""+payment_period); // payment_period
                    params.put("principal_amount", ""+amount); // Principal Amount
                    params.put("product_type_id", productTypeId); // Product Type ID
                    params.put("cug_name", ""+cugName); // cug_name
                    params.put("product_type_name", ""+productName); // product_type_name
                    params.put("restructure_type_id", ""+restructureType); // restructure_type
                    params.put("pre_covid_default", ""+preCovidDefault); // pre_covid_default

                    // accept closes the dialog and submits the captured map. Cancel only closes
                    // it, so the user can change the values and apply again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                    builder.setMessage("" + message);
                    builder.setPositiveButton("accept", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int pos) {
                            dialog.cancel();
                            submitRequest(BottomSheetApplyLoanReFragment.this, params);
                        }
                    });
                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, final int pos) {
                            dialog.cancel();
                        }
                    });
                    // Because the dialog cannot be cancelled, back presses and outside touches do
                    // not close it; one of its two buttons must be used.
                    builder.setCancelable(false);
                    builder.show();
                }

            }
        });


        return view;
    }

    /**
     * Only the superclass setup runs here; all view and argument work is done in onCreateView.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Shows a result message. Tapping ok closes the dialog and then calls dismiss().
     */
    public void showMessageDialog(String message) {
        // This uses getActivity() for the dialog, so callers must check that the fragment is still
        // attached, as both request callbacks do before calling it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setMessage("" + message);
        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int pos) {
                dialog.cancel();
                dismiss();
            }
        });
        // Because this dialog cannot be cancelled, ok is the only way out of it, and after a
        // result it is the path that closes the sheet.
        builder.setCancelable(false);
        builder.show();
    }
}
