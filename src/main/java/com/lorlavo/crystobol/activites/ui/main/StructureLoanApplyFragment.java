/*
 * Loads the signed-in user's loan accounts into a vertical list and switches between the list, a
 * retry layout and a no-loan layout. onCreate reads the section index into a PageViewModel.
 * onCreateView finds the views, stops early when the restructure config is empty, builds models
 * and the adapter, and then posts the first load to anchorView. loadLoanAccounts shows the shared
 * MyLoader popup and sends an authorised GET. Both of its callbacks parse the same data shape into
 * the one models list and refresh mAdapter, so the list and adapter must exist before any load
 * starts.
 */
package com.lorlavo.crystobol.activites.ui.main;

import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.lorlavo.crystobol.Adaptor.LoanRestructureAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.activites.LoanRestructureActivity;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import common.text.builder.helpers.AuthHeaderHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StructureLoanApplyFragment extends Fragment {

    /**
     * Holds only the section index taken from the arguments; no other code in this class reads it.
     */
    public PageViewModel pageViewModel;
    /**
     * Argument key read in onCreate; without arguments the index falls back to 1.
     */
    public static final String ARG_SECTION_NUMBER = "section_number";

    public RecyclerView recyclerView;
    public LoanRestructureAdaptor mAdapter;
    /**
     * The list mAdapter was built with; loads clear and refill this same instance and then notify
     * the adapter, so the reference must not be replaced.
     */
    public ArrayList<Model> models;

    public Special special;
    public Session session;

    /**
     * Serves both as the anchor for the loader popup and as the view the first load is posted to.
     */
    public View anchorView;
    public LinearLayout retryButton;
    /**
     * Replaces the list when the server returns no accounts or an api_code other than "1010"; it
     * holds retryButton.
     */
    public LinearLayout retryHouseLayout;
    /**
     * Shown only by a 404 answer; onCreateView starts it hidden.
     */
    public LinearLayout noLoanFoundLayout;

    public MaterialButton closeButton;

    /**
     * Every call builds the headers, shows the loader, and fires one GET. The answer arrives later
     * in onSuccess or onError, which fill models or switch layouts. Callers are the retry button
     * and the runnable posted in onCreateView.
     */
    public void loadLoanAccounts(){
        // Each attempt starts by showing the list again, so a retry clears an earlier retry layout
        // before the answer comes.
        retryHouseLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Left empty, because the only query value is already in the URL.
        final HashMap<String, String> params = new HashMap<>();

        //for adding headers
        final HashMap<String, String> headers = new HashMap<>();
        // The Authorization value starts from the "Bearer " prefix and is passed with the session
        // to the helper that fills the headers map.
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, headers, "Authorization");
        headers.put("Content-Type", "application/json");

        // The identity number from the session is appended to the query as is, without URL
        // encoding.
        String url = "https://api.lending.example:51511/api/v1/loan/accounts?identity_number="+session.getIdentityNumber();

        VolleyRequest volleyRequest = new VolleyRequest();

        // show the loading popup over the anchor view
        FragmentActivity activity = getActivity();
        // MyLoader.loadingPopup is a single static slot. A second load started before the first
        // returns replaces the popup that both callbacks dismiss.
        if (!activity.isFinishing()) {
            // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
            View popupView = ((LayoutInflater) activity.getSystemService("layout_inflater"))
                    .inflate(R.layout.layout_progress_popup, null, false);
            // MATCH_PARENT in both directions makes the popup cover the whole window while the
            // request runs.
            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            // Without focus or outside-touch dismissal, the popup stays up until a callback
            // dismisses it.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            // anchorView must already be attached to a window; onCreateView posts the first load
            // until it is.
            MyLoader.loadingPopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);
        }

        volleyRequest.sendGetRequest(getActivity(), params, headers, url, new VolleyCallBack() {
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

                    // Only api_code "1010" counts as success; any other code shows the retry
                    // layout instead of the list.
                    if(obj.getString("api_code").equals("1010")) {
                        // Clearing first keeps a retry from appending the same accounts a second
                        // time.
                        models.clear();

                        JSONArray dataArray = obj.getJSONArray("data");

                        // An empty data array is treated like a failed answer and shows the retry
                        // layout.
                        if (dataArray.length() > 0){

                            for (int a = 0; a < dataArray.length(); a++){

                                Model model = new Model();

                                JSONObject dataObject = dataArray.getJSONObject(a);

                                // getString throws JSONException when a key is missing; this ends
                                // the loop and goes to the catch below, and rows added before it
                                // stay in models.
                                model.setInstitutionName(dataObject.getString("institution_name"));
                                model.setInstitutionCode(dataObject.getString("institution_code"));
                                model.setPrincipalAmount(dataObject.getString("principal_amount"));
                                model.setCurrentBalance(dataObject.getString("current_balance"));
                                model.setInstallmentAmount(dataObject.getString("installment_amount"));

                                model.setAccountNumber(dataObject.getString("account_number"));
                                model.setAccountStatus(dataObject.getString("account_status"));
                                model.setDateOpened(dataObject.getString("date_opened"));
                                model.setProductTypeId(dataObject.getString("product_type_id"));
                                model.setProductTypeName(dataObject.getString("product_type_name"));
                                model.setMcrbCode(dataObject.getString("mcrb_code"));
                                model.setCugName(dataObject.getString("cug_name"));
                                model.setPreCovidDefault(dataObject.getString("pre_covid_default"));


                                models.add(model);

                            }

                            // One full refresh after the loop, instead of one per row.
                            mAdapter.notifyDataSetChanged();

                        }else{
                            retryHouseLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        }

                    }else{
                        retryHouseLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }


                } catch (JSONException e) {
                    // A body that is not JSON, or that lacks a key, is only logged, and the
                    // layouts stay as the start of the load set them.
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

                // With no response (no connection, a timeout) or no body, the failure is said. The
                // list, retry and no-loan layouts keep their current state.
                if ((error.networkResponse != null) && (error.networkResponse.data != null)) {

                    String errorResponse = new String(error.networkResponse.data);

                    // A 402 or 409 body is parsed like a success. With api_code "1010" and a data
                    // array it refills the list the same way.
                    if( (error.networkResponse.statusCode == 402) || (error.networkResponse.statusCode == 409) ){

                        try {

                            JSONObject json = new JSONObject(errorResponse);

                            if(json.getString("api_code").equals("1010")) {

                                models.clear();

                                JSONArray dataArray = json.getJSONArray("data");

                                if (dataArray.length() > 0){

                                    for (int a = 0; a < dataArray.length(); a++){

                                        Model model = new Model();

                                        JSONObject dataObject = dataArray.getJSONObject(a);

                                        model.setInstitutionName(dataObject.getString("institution_name"));
                                        model.setInstitutionCode(dataObject.getString("institution_code"));
                                        model.setPrincipalAmount(dataObject.getString("principal_amount"));
                                        model.setCurrentBalance(dataObject.getString("current_balance"));
                                        model.setInstallmentAmount(dataObject.getString("installment_amount"));

                                        model.setAccountNumber(dataObject.getString("account_number"));
                                        model.setAccountStatus(dataObject.getString("account_status"));
                                        model.setDateOpened(dataObject.getString("date_opened"));
                                        model.setProductTypeId(dataObject.getString("product_type_id"));
                                        model.setProductTypeName(dataObject.getString("product_type_name"));
                                        model.setMcrbCode(dataObject.getString("mcrb_code"));
                                        model.setCugName(dataObject.getString("cug_name"));
                                        model.setPreCovidDefault(dataObject.getString("pre_covid_default"));

                                        models.add(model);

                                    }

                                    mAdapter.notifyDataSetChanged();

                                }else{
                                    retryHouseLayout.setVisibility(View.VISIBLE);
                                    recyclerView.setVisibility(View.GONE);
                                }
                            }else{
                                retryHouseLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.GONE);
                            }



                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (error.networkResponse.statusCode == 404) {
                        noLoanFoundLayout.setVisibility(View.VISIBLE);
                        retryHouseLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    } else {

                        // Any other status with a body is handed to the shared API error display.
                        LoginVolleyValidation.showApiError(getActivity(), error);

                    }


                } else {
                    LoginVolleyValidation.showApiError(getActivity(), error);
                }
            }
        });



    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // NewInstanceFactory builds PageViewModel through its no-argument constructor, in this
        // fragment's own store, so the model lives as long as the fragment.
        pageViewModel = new ViewModelProvider(getViewModelStore(), new ViewModelProvider.NewInstanceFactory()).get(PageViewModel.class);
        int index = 1;
        if (getArguments() != null) {
            // getInt returns 0 when the key is missing from a non-null bundle, so 1 is the default
            // only when there are no arguments at all.
            index = getArguments().getInt(ARG_SECTION_NUMBER);
        }
        pageViewModel.setIndex(index);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_loan_restructure, container, false);

        // All view lookups happen before the config check, so they run even when no view is
        // returned.
        recyclerView = root.findViewById(R.id.recycler_view_applying);
        anchorView = root.findViewById(R.id.constraintLayout);

        retryButton = root.findViewById(R.id.retry_apply_loan_restructure);
        retryHouseLayout = root.findViewById(R.id.retry_apply_loan_restructure_house);
        noLoanFoundLayout = root.findViewById(R.id.no_loan_restructure_found);

        closeButton = root.findViewById(R.id.close_loan_restructure);

        noLoanFoundLayout.setVisibility(View.GONE);

        special = new Special();

        // Created fresh for each view; loadLoanAccounts reads the identity number and the auth
        // header from it.
        session = new Session(getActivity());

        // With an empty session.getRestructureLoanConfig() no view is returned. models, the
        // adapter and the listeners are never set up, so loadLoanAccounts must not run.
        if("".equals(session.getRestructureLoanConfig())){
            Toast.makeText(getActivity(), "Error accessing configs!", Toast.LENGTH_SHORT).show();
            return null;
        }

        // Retry runs the whole load again, loader included.
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadLoanAccounts();
            }
        });

        //set data and list adapter
        models = new ArrayList<Model>();
        // The adapter is built with the models list that the callbacks later refill.
        mAdapter = new LoanRestructureAdaptor(getActivity(), models);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);

        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoanRestructureActivity.instance == null) {
                    LoanRestructureActivity.instance = new LoanRestructureActivity();
                }
                LoanRestructureActivity.instance.closeScreen();
            }
        });

        // Runs only after models and mAdapter exist, since both callbacks write to them. The loader
        // popup needs anchorView attached to a window; anchorView runs what is posted to it once
        // it is attached.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                loadLoanAccounts();
            }
        });

        // The root is returned only on the path that set up models, the adapter and the listeners.
        return root;
    }
}
