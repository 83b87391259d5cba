/*
 * Turns a category list passed in the arguments into a loan search form, sends the search, and
 * opens the results in another fragment. onCreateView finds the views and calls extractProducts
 * with the "response" argument; that method fills the category spinner and adds the listeners. The
 * category listener rebuilds the sub-category spinner for each choice. The send button checks the
 * inputs and calls searchProducts. The spinner listeners store positions in selectedCategoryIndex
 * and selectedSubCategoryIndex. The send button converts these positions through categoryIds and
 * subCategoryIds, whose entries sit one place lower than the spinner rows because each spinner
 * starts with a placeholder row. A search whose data array is not empty, given as a success or as
 * a 402 or 409, adds BorrowMoneyInstitutionsFragment into the fragment_products container with the
 * raw answer.
 */
package com.lorlavo.crystobol.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.Validation;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import common.text.builder.helpers.AuthHeaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowProductsFragment extends Fragment {

    /**
     * Amount text; the send button requires it to be at least 100 and sends it as trimmed text.
     */
    public TextInputEditText amountInput;
    /**
     * Duration text; it must parse as an integer of at least 1 and is sent as the period value.
     */
    public TextInputEditText durationInput;

    public Spinner categorySpinner;
    public Spinner subCategorySpinner;

    public MaterialButton sendButton;

    /**
     * Not the inflated root, but the fragment_products view inside it; it anchors the loader popup
     * and is the container the results fragment is added to.
     */
    public View rootView;
    public Session session;

    /**
     * Ids of active categories in spinner order, offset by the placeholder: for rows [placeholder,
     * A, B] this holds [idA, idB], and choosing B (position 2) sends categoryIds.get(1).
     */
    public List<String> categoryIds = new ArrayList<String>();
    /**
     * Spinner position of the chosen category; 0 is the placeholder, and the send button refuses
     * it.
     */
    public int selectedCategoryIndex = 0;

    /**
     * Rebuilt on every category selection; it stays empty when the chosen category has no
     * sub-categories, and then none is required.
     */
    public List<String> subCategoryIds = new ArrayList<String>();
    /**
     * Spinner position in the sub-category list; 0 is its placeholder row.
     */
    public int selectedSubCategoryIndex = 0;

    public LinearLayout subCategoryContainer;

    /**
     * The four values are put into the query string as given, without URL encoding. The answer is
     * either passed on to BorrowMoneyInstitutionsFragment or reported in a dialog or toast.
     */
    public void searchProducts(String category_id, String sub_category_id, String amount, String period) {
        final HashMap<String, String> params = new HashMap<>();

        //for adding headers
        final HashMap<String, String> headers = new HashMap<>();
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, headers, "Authorization");
        headers.put("Content-Type", "application/json");

        new Special();
        String url = "https://api.lending.example:51511/api/v1/" +
                "loan_center/search?" +
                "category_id="+category_id+
                "&sub_category_id="+sub_category_id+
                "&amount="+amount+
                "&period="+period+"&score=400";

        // The loader popup is created before the request, and both callbacks dismiss it.
        VolleyRequest volleyRequest = new VolleyRequest();

        // show the loading popup over the root view
        FragmentActivity activity = getActivity();
        if (!activity.isFinishing()) {
            View popupView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            // The popup fills the window, which blocks the form while the search runs.
            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }

        // The callbacks run after this method has returned; everything after the send happens in
        // them.
        volleyRequest.sendGetRequest(getContext(), params, headers, url, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {

                // The loader also closes when the screen was left before the answer came; a
                // detached fragment has no activity left to show the answer on.
                if (getActivity() == null || !getActivity().isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }

                try {

                    JSONObject obj = new JSONObject(response);

                    // Only api_code "1010" moves on; any other code shows a retry toast.
                    if(obj.getString("api_code").equals("1010")) {

                        JSONArray dataArray = obj.getJSONArray("data");

                        // At least one entry: the raw body is passed on unparsed under the key
                        // "response", the same key this fragment itself reads from its arguments.
                        if (dataArray.length() >= 1){

                            Bundle bundle = new Bundle();
                            bundle.putString("response", response);

                            Fragment fragment = new BorrowMoneyInstitutionsFragment();
                            fragment.setArguments(bundle);

                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                            // add, not replace, and no back-stack entry is recorded, so Back does
                            // not pop the results fragment on its own.
                            transaction.add(R.id.fragment_products, fragment, "BorrowMoneyInstitutionsFragment");
                            transaction.commit();

                        }else{

                            // An empty result opens a dialog that can be closed only with its
                            // button, because setCancelable(false) blocks Back and outside taps.
                            AlertDialog.Builder alertError = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                            alertError.setMessage("No dat was found");
                            alertError.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                            });
                            alertError.setCancelable(false);
                            alertError.show();

                        }

                    }else{

                        Toast.makeText(getActivity(), "Error occurred! please try again.", Toast.LENGTH_LONG).show();

                    }


                } catch (JSONException e) {
                    // A malformed body is only logged; the loader is already gone, so nothing on
                    // screen reports it.
                    e.printStackTrace();
                }

            }

            @Override
            public void onError(VolleyError error) {

                if (getActivity() == null || !getActivity().isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                if (getActivity() == null) {
                    return;
                }

                // With no response (no connection, a timeout) or no body, the failure is said.
                if ((error.networkResponse != null) && (error.networkResponse.data != null)) {

                    String errorResponse = new String(error.networkResponse.data);

                    // A 402 or 409 body is handled like a success: with api_code "1010" and at
                    // least one entry, it opens the results fragment with errorResponse.
                    if( (error.networkResponse.statusCode == HttpsURLConnection.HTTP_PAYMENT_REQUIRED) || (error.networkResponse.statusCode == HttpsURLConnection.HTTP_CONFLICT) ){

                        try {

                            JSONObject json = new JSONObject(errorResponse);

                            if(json.getString("api_code").equals("1010")) {

                                JSONArray dataArray = json.getJSONArray("data");

                                if (dataArray.length() >= 1){

                                    Bundle bundle = new Bundle();
                                    bundle.putString("response", errorResponse);

                                    Fragment fragment = new BorrowMoneyInstitutionsFragment();
                                    fragment.setArguments(bundle);

                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                                    transaction.add(R.id.fragment_products, fragment, "BorrowMoneyInstitutionsFragment");
                                    transaction.commit();

                                }else{

                                    AlertDialog.Builder alertError = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
                                    alertError.setMessage("No dat was found");
                                    alertError.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                                    });
                                    alertError.setCancelable(false);
                                    alertError.show();

                                }

                        } else{
                            Toast.makeText(getActivity(), "Error occurred! please try again.", Toast.LENGTH_LONG).show();

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (error.networkResponse.statusCode == HttpsURLConnection.HTTP_NOT_FOUND) {

                        AlertDialog.Builder alertError = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle);
                        alertError.setMessage("Oops! it seems no lender is available to offer such loan. Please adjust your loan request or check with us later.");
                        alertError.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
                        });
                        alertError.setCancelable(false);
                        alertError.show();

                } else {

                    // Any other status with a body is handed to the shared API error display.
                    LoginVolleyValidation.showApiError(getActivity(), error);

                }


                } else {
                    // With no response or no body, for example no connection or a timeout, the
                    // shared error display reports the failure.
                    LoginVolleyValidation.showApiError(getActivity(), error);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called once from onCreateView. It fills the category spinner and adds both spinner listeners
     * only when api_code is "1010", but it wires the send button in every case.
     */
    private void extractProducts(String message) {

        try {

            JSONObject json = new JSONObject(message);

            // With another api_code, the spinners get no adapter and selectedCategoryIndex stays
            // 0, so pressing send only shows the category toast.
            if(json.getString("api_code").equals("1010")) {

                List<String> lables = new ArrayList<String>();
                List<String> sub_category_names = new ArrayList<String>();
                // Position 0 of the category spinner is this placeholder, which is why every index
                // into categoryIds is reduced by one.
                lables.add("Select Loan Category");

                JSONArray dataArray = json.getJSONArray("data");

                for (int a = 0; a < dataArray.length(); a++){

                    JSONObject dataObject = dataArray.getJSONObject(a);

                    // Inactive categories get neither a label nor an id, so lables and categoryIds
                    // stay aligned, apart from the placeholder.
                    if (dataObject.getString("is_active").equals("true")){
                        lables.add(dataObject.getString("name"));
                        categoryIds.add(dataObject.getString("id"));
                    }

                }

                ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, lables);

                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                categorySpinner.setAdapter(dataAdapter);
                // The adapter is new and already holds every label, so this notify has no change
                // to report.
                dataAdapter.notifyDataSetChanged();

                // dataArray is kept by this listener and searched again on each selection to find
                // the sub-categories of the chosen name.
                categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {

                        // Both lists are cleared on every selection, the placeholder included, so
                        // a category without sub-categories leaves subCategoryIds empty and no
                        // sub-category is required.
                        sub_category_names.clear();

                        subCategoryIds.clear();

                        // Choosing the placeholder resets the category and hides the sub-category
                        // row.
                        if (categorySpinner.getSelectedItemPosition() == 0){
                            //means it is still on default selected...

                            selectedCategoryIndex = 0;

                            subCategoryContainer.setVisibility(View.GONE);
                            return;
                        }

                        selectedCategoryIndex = categorySpinner.getSelectedItemPosition();

                        sub_category_names.add("Select Loan Sub Category");

                        try {
                            for (int a = 0; a < dataArray.length(); a++){
                                JSONObject dataObject = dataArray.getJSONObject(a);

                                // sub_categories is read from every entry, inactive ones included,
                                // before the name check; an entry without it throws and ends the
                                // scan in the catch below.
                                JSONArray subCategories = dataObject.getJSONArray("sub_categories");


                                // Entries are matched by display name, so two categories with the
                                // same name would both add their sub-categories.
                                if (dataObject.getString("name").equals(categorySpinner.getSelectedItem()) &&
                                            subCategories.length() > 0){

                                    for (int k = 0; k < subCategories.length(); k++){
                                        JSONObject subCategory = subCategories.getJSONObject(k);

                                        sub_category_names.add(subCategory.getString("name"));
                                        subCategoryIds.add(subCategory.getString("id"));
                                    }

                                }

                            }

                            // More than one entry means at least one real sub-category besides the
                            // placeholder.
                            if (sub_category_names.size() > 1){

                                subCategoryContainer.setVisibility(View.VISIBLE);

                                ArrayAdapter<String> subDataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sub_category_names);

                                subDataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                subCategorySpinner.setAdapter(subDataAdapter);
                                subDataAdapter.notifyDataSetChanged();

                            }else{
                                // With no sub-categories the row is hidden and the earlier
                                // sub-category adapter is left in place.
                                subCategoryContainer.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

                subCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> arg0, View arg1,
                                               int position, long id) {
                        // Only the position is stored; the send button maps it to an id.
                        selectedSubCategoryIndex = subCategorySpinner.getSelectedItemPosition();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {

                    }
                });

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Set up after the try, so the button works even when parsing failed or api_code was not
        // "1010".
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Position 0 is the placeholder, so any index below 1 means no category was
                // chosen.
                if (selectedCategoryIndex < 1){

                    Toast toast = Toast.makeText(getActivity(), "Ensure you have selected category", Toast.LENGTH_LONG);
                    toast.setGravity( Gravity.CENTER, 0, 0 );
                    toast.show();
                    return;
                }

                String selectedSubCategory = "";

                // A sub-category is required whenever the category lists any; otherwise
                // sub_category_id is sent empty.
                if (subCategoryIds.size() > 0){
                    if (selectedSubCategoryIndex < 1){
                        Toast toast = Toast.makeText(getActivity(), "Ensure you have selected sub category", Toast.LENGTH_LONG);
                        toast.setGravity( Gravity.CENTER, 0, 0 );
                        toast.show();
                        return;
                    }else{
                        // Minus one skips the placeholder: position 1 gives subCategoryIds.get(0).
                        selectedSubCategory = subCategoryIds.get(selectedSubCategoryIndex-1);
                    }
                }

                if (!Validation.isNotEmpty(amountInput.getText().toString().trim())) {
                    amountInput.setError("invalid amount");
                    amountInput.requestFocus();
                    return;
                }

                // Amounts below 100 are refused: 99.5 fails and 100 passes.
                if (Double.parseDouble(amountInput.getText().toString().trim()) < 100) {
                    amountInput.setError("invalid amount (min KES 100)");
                    amountInput.requestFocus();
                    return;
                }

                // The empty check comes first, so parseInt never gets an empty string, and 0 is
                // refused as a duration.
                if (durationInput.getText().toString().trim().equals("") ||
                        Integer.parseInt(durationInput.getText().toString().trim()) < 1) {
                    durationInput.setError("invalid duration");
                    durationInput.requestFocus();
                    return;
                }

                // The amount and duration go out as the trimmed text, not the parsed numbers, so
                // "100.50" is sent as typed.
                searchProducts(categoryIds.get(selectedCategoryIndex-1), selectedSubCategory, amountInput.getText().toString().trim(), durationInput.getText().toString().trim());

            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Created before anything else, because searchProducts reads the auth header from it.
        session = new Session(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_borrow_products, container, false);

        // The field gets the inner container, while the local rootView (the inflated root) is the
        // one used for lookups and returned.
        this.rootView = rootView.findViewById(R.id.fragment_products);

        amountInput = rootView.findViewById(R.id.loan_amount);
        durationInput = rootView.findViewById(R.id.loan_duration);

        categorySpinner = rootView.findViewById(R.id.loan_category);
        subCategorySpinner = rootView.findViewById(R.id.loan_sub_category);

        sendButton = rootView.findViewById(R.id.loan_send);

        subCategoryContainer = rootView.findViewById(R.id.loan_sub_category_house);

        // The fragment needs arguments that hold "response"; with no arguments, getArguments() is
        // null and this call throws.
        extractProducts(getArguments().getString("response"));

        return rootView;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }
}
