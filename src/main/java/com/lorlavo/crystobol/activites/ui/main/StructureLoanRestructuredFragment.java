/*
 * Fetches the member's restructure requests with an authenticated GET keyed by the session's
 * identity number and lists them in a RecyclerView. onCreateView builds the views, the adapter and
 * the Session, and onResume posts loadRestructures to the root view. loadRestructures shows a
 * full-screen loading popup, sends the request, and hands any usable body to showRestructures.
 * showRestructures refills the models list and refreshes the adapter. These steps show or hide the
 * retry and empty-result layouts, and the retry button calls loadRestructures again.
 */
package com.lorlavo.crystobol.activites.ui.main;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.Adaptor.LoanRestructuredAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import common.text.builder.helpers.AuthHeaderHelper;
import outline.string.concat.util.StringBuilderOutline;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the member's loan restructure requests. They are loaded each time the page comes to the
 * front, so a request just made on the Apply page shows, and again on each retry.
 */
public class StructureLoanRestructuredFragment extends Fragment {

    public RecyclerView recyclerView;
    public LoanRestructuredAdaptor mAdapter;
    /**
     * This is the list handed to the adapter in onCreateView. showRestructures clears and refills
     * this same object, so it must never be replaced with a new list. It lives as long as the
     * fragment, so a rebuilt view shows the last result until the next load finishes.
     */
    public ArrayList<Model> models = new ArrayList<Model>();

    public Session session;

    /**
     * The root view. It anchors the loading popup and receives the posted load in onResume.
     */
    public View anchorView;
    public View retryHouseLayout;
    public View noRestructureFoundLayout;

    public void loadRestructures() {
        // Both messages are hidden at the start of every load, so a retry or a later empty result
        // does not leave an earlier message on screen.
        retryHouseLayout.setVisibility(View.GONE);
        noRestructureFoundLayout.setVisibility(View.GONE);

        //for adding headers
        final HashMap<String, String> headers = new HashMap<>();
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, headers, "Authorization");
        headers.put("Content-Type", "application/json");

        // The path and host the Apply page's bottom sheet posts a restructure to.
        String url = StringBuilderOutline.concat("https://api.lender.example:51511/api/v1/", "loan/restructure?identity_number=" + session.getIdentityNumber());

        // The loader shares MyLoader.loadingPopup, so back is blocked while it shows.
        View popupView = getLayoutInflater().inflate(R.layout.layout_progress_popup, null, false);
        // Each load makes a new popup and stores it in the shared static field that both callbacks
        // dismiss.
        MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        MyLoader.loadingPopup.setElevation(5.0f);
        // showAtLocation needs anchorView to be attached to a window, which is why onResume posts
        // the load instead of calling it directly.
        MyLoader.loadingPopup.showAtLocation(anchorView, Gravity.CENTER, 0, 0);

        // The parameter map is empty because the identity number travels in the query string; only
        // the headers built above are added.
        new VolleyRequest().sendGetRequest(getActivity(), new HashMap<String, String>(), headers, url, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                // The popup is dismissed before parsing, so it closes whatever the body turns out
                // to hold.
                MyLoader.loadingPopup.dismiss();
                showRestructures(response);
            }

            @Override
            public void onError(VolleyError error) {
                MyLoader.loadingPopup.dismiss();
                // A page left before the answer came has no activity left to say an error on.
                if (getActivity() == null) {
                    return;
                }
                // A 402 or 409 body is read like a success, as on the Apply page; any other error
                // is said and leaves the retry.
                NetworkResponse response = error.networkResponse;
                // networkResponse is null when no answer arrived at all, for example on a timeout.
                // Such errors go to the retry layout, as does any status other than 402 or 409.
                if (response != null && response.data != null && (response.statusCode == 402 || response.statusCode == 409)) {
                    showRestructures(new String(response.data));
                } else {
                    retryHouseLayout.setVisibility(View.VISIBLE);
                    LoginVolleyValidation.showApiError(getActivity(), error);
                }
            }
        });
    }

    /**
     * Lists the requests of a body with api_code "1010", read by the names the restructure POST
     * sends them with; an empty list shows the no-restructure message, any other body the retry.
     */
    public void showRestructures(String body) {
        try {
            // A body that is not a JSON object throws here and lands in the catch, which shows the
            // retry layout.
            JSONObject obj = new JSONObject(body);
            // A missing api_code also throws JSONException. Any code other than "1010" leaves
            // models as it was, so the last list stays on screen behind the retry layout.
            if (obj.getString("api_code").equals("1010")) {
                models.clear();
                JSONArray dataArray = obj.getJSONArray("data");
                for (int a = 0; a < dataArray.length(); a++) {
                    JSONObject dataObject = dataArray.getJSONObject(a);
                    Model model = new Model();
                    model.setInstitutionName(dataObject.getString("institution_name"));
                    // The institution type is read from "cug_name".
                    model.setInstitutionType(dataObject.getString("cug_name"));
                    model.setAccountNumber(dataObject.getString("account_number"));
                    model.setAccountName(dataObject.getString("account_name"));
                    model.setDateOpened(dataObject.getString("date_opened"));
                    model.setProductName(dataObject.getString("product_type_name"));
                    model.setPrincipalAmount(dataObject.getString("principal_amount"));
                    model.setInstallmentAmount(dataObject.getString("installment_amount"));
                    // This holds the restructure type id, not a display label.
                    model.setRestructureType(dataObject.getString("restructure_type_id"));
                    model.setRestructuredInstallmentAmount(dataObject.getString("new_installment_amount"));
                    model.setPaymentPeriod(dataObject.getString("payment_period"));
                    model.setMoratoriumPeriod(dataObject.getString("moratorium_period"));
                    model.setInterestHoliday(dataObject.getString("interest_holiday"));
                    models.add(model);
                }
                // Worked example: "data": [] leaves models empty, so the no-restructure message
                // shows while the retry layout stays hidden from the start of the load.
                noRestructureFoundLayout.setVisibility(models.isEmpty() ? View.VISIBLE : View.GONE);
            } else {
                retryHouseLayout.setVisibility(View.VISIBLE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            retryHouseLayout.setVisibility(View.VISIBLE);
        }
        // Refreshed in every case: models may have changed before a key was found missing.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.fragment_loan_restructured, container, false);

        anchorView = root;
        recyclerView = root.findViewById(R.id.recycler_view_restructured);
        retryHouseLayout = root.findViewById(R.id.retry_restructured_house);
        noRestructureFoundLayout = root.findViewById(R.id.no_restructure_found);

        // Built here because getActivity is available once the view is being created;
        // loadRestructures reads the identity number and token through it.
        session = new Session(getActivity());

        root.findViewById(R.id.retry_restructured).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadRestructures();
            }
        });

        // The adapter is created once per view, over the same models list that showRestructures
        // refills.
        mAdapter = new LoanRestructuredAdaptor(getActivity(), models);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(mAdapter);

        return root;
    }

    /**
     * The pager resumes only the page in front, so this loads when the page is shown.
     */
    @Override
    public void onResume() {
        super.onResume();
        // The loader popup needs anchorView attached to a window, which a rebuilt screen is not yet
        // at its first resume; anchorView runs what is posted to it once it is attached.
        anchorView.post(new Runnable() {
            @Override
            public void run() {
                loadRestructures();
            }
        });
    }
}
