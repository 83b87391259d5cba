/*
 * Handles the reply to a request for one page of agents and redraws the list in AgentActivity.
 * Both onSuccess and onError first close the shared loading popup. They then parse the same JSON
 * shape: a meta object with total_pages and a data array of agents. Parsed agents replace the
 * activity's agentsModels, the adapter is notified, and the activity's page and page label move to
 * the page this callback was built for.
 */
package app.company.ui;

import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.activites.AgentActivity;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentListCallback implements VolleyCallBack {

    public final AgentActivity activity;
    /**
     * The requested page number; it is copied into the activity only after that page's data has
     * been parsed, so a failed reply leaves the current page unchanged.
     */
    public final int page;

    @Override
    public void onError(VolleyError error) {
        // The popup is left alone once the activity is finishing, so a closing window is not
        // touched.
        if(!activity.isFinishing())
            MyLoader.loadingPopup.dismiss();

        NetworkResponse networkResponse = error.networkResponse;
        // Errors with no response body, such as a lost connection, stop here with nothing shown
        // beyond the closed popup.
        if (networkResponse != null && networkResponse.data != null) {
            String jsonErr = new String(networkResponse.data);
            int statusCode = networkResponse.statusCode;

            // 402 and 409 responses still carry a page of agents in their body
            if (statusCode == 402 || statusCode == 409) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonErr);
                    String apiCode = jsonObject.getString("api_code");
                    JSONObject meta = jsonObject.getJSONObject("meta");
                    // total_pages is stored before api_code is checked, so it updates even when
                    // the list is not refreshed.
                    activity.totalPages = meta.getString("total_pages");


                    // Only api_code "1010" refreshes the list; any other value shows a generic
                    // "error" toast and keeps the old entries.
                    if (apiCode.equals("1010")) {
                        // The old page is removed first, so the list holds just this page rather
                        // than a growing history.
                        activity.agentsModels.clear();
                        JSONArray dataArray = jsonObject.getJSONArray("data");
                        for (int i = 0; i < dataArray.length(); i++) {

                            Model model = new Model();
                            JSONObject dataobj = dataArray.getJSONObject(i);

                            model.setName(dataobj.getString("name"));
                            model.setLocation(dataobj.getString("location"));
                            model.setMobileNumber(dataobj.getString("mobile_number"));
                            model.setEmailAddress(dataobj.getString("email_address"));

                            activity.agentsModels.add(model);
                        }

                        activity.mAdapter.notifyDataSetChanged();
                        activity.page = page;

                        // For page 3 with total_pages "7" the label reads "Showing page 3 out of
                        // 7".
                        activity. pageOutOfView.setText("Showing page " + page + " out of " + activity.totalPages);
                    } else {
                        Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    // A missing key or a non-object entry lands here; the error is only printed
                    // and the user sees no message.
                    e.printStackTrace();
                }
            } else {
                // Any other status that has a body goes to the shared API error display.
                LoginVolleyValidation.showApiError(activity,error);
            }
        }
    }


    public AgentListCallback(AgentActivity activity, int page) {
        this.activity = activity;
        this.page = page;
    }

        @Override
        public void onSuccess(String result) {
        // Same popup rule as onError; the parsing below mirrors the 402/409 branch there.
        if(!activity.isFinishing())
            MyLoader.loadingPopup.dismiss();


            try {
                JSONObject jsonObject = new JSONObject(result);
                String apiCode = jsonObject.getString("api_code");
                JSONObject meta = jsonObject.getJSONObject("meta");
                activity.totalPages = meta.getString("total_pages");


                if (apiCode.equals("1010")) {
                    activity.agentsModels.clear();
                    JSONArray dataArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < dataArray.length(); i++) {

                        Model model = new Model();
                        JSONObject dataobj = dataArray.getJSONObject(i);

                        model.setName(dataobj.getString("name"));
                        model.setLocation(dataobj.getString("location"));
                        model.setMobileNumber(dataobj.getString("mobile_number"));
                        model.setEmailAddress(dataobj.getString("email_address"));

                        activity.agentsModels.add(model);
                    }

                    activity.mAdapter.notifyDataSetChanged();
                    activity.page = page;

                    activity. pageOutOfView.setText("Showing page " + page + " out of " + activity.totalPages);
                } else {
                    Toast.makeText(activity, "error", Toast.LENGTH_SHORT).show();
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

}
