/*
 * Shows the signed-in member's loan requests one page at a time, fetched from a remote API with an
 * authorization header built from the session. onCreate sets up the toolbar and a vertical
 * RecyclerView backed by historyModels, then wires previous, next, retry and swipe-refresh
 * controls that each call loadPage with a page number and the isProcessed flag. loadPage shows a
 * full-screen progress popup held in the static MyLoader.loadingPopup and sends a GET request.
 * When the body carries api_code 1010, it refills historyModels in place, notifies the adapter,
 * and only then sets currentPage and the page label. Bodies of 402, 404 and 409 error responses
 * are parsed the same way, back presses are ignored while the popup shows, and onDestroy dismisses
 * it.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.Adaptor.BorrowMoneyHitoryAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;
import common.text.builder.helpers.AuthHeaderHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowMoneyHistoryMyApplicationActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    public Context mContext;
    public LinearLayout errorLayout, historyLayout, refreshLayout;
    public RecyclerView recyclerView;

    /**
     * The adapter receives this same list instance in onCreate, so loadPage clears and refills it
     * rather than assigning a new list; a new list would leave the adapter drawing the old rows.
     */
    public ArrayList<Model> historyModels;
    public BorrowMoneyHitoryAdaptor hAdapter;
    public SwipeRefreshLayout swipeRefresh;
    /**
     * Holds meta.total_pages as text, parsed by the next button on each click; it stays null until
     * the first response is parsed, and the next button treats null as no further page.
     */
    public String totalPages;
    /**
     * The page last shown, not the page being requested; loadPage changes it only after a page
     * parses, so retry and refresh after a failed load request the earlier page again.
     */
    public int currentPage = 1;
    /**
     * Sent as the is_processed query parameter on every request.
     */
    public boolean isProcessed = false;
    public TextView pageCountText;

    public View rootView;

    public Session session;
    public Special specialUtils;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_money_history);

        //here we are defining the custom toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("My Loan Applications");

//        initialize the classes

        session = new Session(this);
        mContext = this;
        specialUtils = new Special();

//        rootview
        rootView = findViewById(R.id.container);

//        get the ui components
        errorLayout = findViewById(R.id.loader_error_layout);
        historyLayout = findViewById(R.id.main_lon_history_layout);
        refreshLayout = findViewById(R.id.refresh_layout);
        recyclerView = findViewById(R.id.loan_history_recycler);

//        some other elements
        ImageView pageBack = findViewById(R.id.pageBefore);
        ImageView pageNext = findViewById(R.id.pageNext);
        pageCountText = findViewById(R.id.pageOutOf);

        swipeRefresh = findViewById(R.id.refresh_swipe);
        swipeRefresh.setOnRefreshListener(this);

        // Every page holds the same fixed page size of items, so RecyclerView can skip
        // re-measuring itself when the adapter content changes.
        recyclerView.setHasFixedSize(true);
        historyModels = new ArrayList<>();

        // The adapter and this activity share historyModels; loadPage mutates it and then calls
        // notifyDataSetChanged.
        hAdapter = new BorrowMoneyHitoryAdaptor(this, historyModels);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(hAdapter);
        pageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both page buttons scroll back to the top first, so a new page starts at its
                // first row.
                recyclerView.smoothScrollToPosition(0);
                // Page 1 is the lowest page; with currentPage 1 the click only shows a toast and
                // sends no request.
                if (currentPage <= 1) {
                    Toast.makeText(BorrowMoneyHistoryMyApplicationActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                } else {
                    // currentPage is left unchanged here; loadPage sets it once the requested page
                    // has been parsed.
                    loadPage(currentPage - 1, isProcessed);
                }
            }
        });

        //paging
        pageNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
                // For example, with totalPages "3" and currentPage 3 the click only shows a toast,
                // while with currentPage 2 it requests page 3.
                if (totalPages == null || currentPage >= Integer.parseInt(totalPages)) {
                    Toast.makeText(BorrowMoneyHistoryMyApplicationActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                } else {
                    loadPage(currentPage + 1, isProcessed);
                }
            }
        });

//        refresh and load again
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retries the page last shown successfully, which is page 1 if nothing has loaded
                // yet.
                loadPage(currentPage, isProcessed);
            }
        });

//        load the page delayed by 100ms
        new Handler().postDelayed(new Runnable() {
                                      @Override
                                      public void run() {
                                          loadPage(currentPage, isProcessed);
                                      }
                                  }
                , 100);
    }

    /**
     * The isProcessed parameter shadows the field of the same name; the request uses the
     * parameter's value.
     */
    public void loadPage(int pageNum, boolean isProcessed) {
//        process is on,so show loader
        errorLayout.setVisibility(View.VISIBLE);

//        collect the parameters required to send thee request
        HashMap<String, String> postParams = new HashMap<>();
        HashMap<String, String> headParams = new HashMap<>();
//        //set the default headers
        StringBuilder stringBuilder = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, stringBuilder, headParams, "Authorization");
        // The header map holds the Authorization entry plus a JSON content type and is handed to
        // VolleyRequest with the URL.
        headParams.put("Content-Type", "application/json");

//        proceed now and send te request...
        String url_new_loan = "https://api.lending.example:51511/api/v1/loan_center/member_loan_request?identity_number=" +
                session.getIdentityNumber() + "&page=" + pageNum + "&page_size=10&is_processed=" + isProcessed;
        VolleyRequest request = new VolleyRequest();
//        show a loader as we start with a request
        // The popup is kept in the static MyLoader.loadingPopup so onBackPressed can check it.
        // Each load replaces that reference, dismissing the popup of a load still running, and it
        // is never shown once the activity is finishing.
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_progress_popup, null, false);
            if (MyLoader.loadingPopup != null) {
                MyLoader.loadingPopup.dismiss();
            }
            MyLoader.loadingPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // setElevation exists only from API 21, hence the version check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            // With a non-focusable popup, key events such as back still reach the activity, where
            // onBackPressed ignores them while the popup shows.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(rootView, Gravity.CENTER, 0, 0);
        }
        request.sendGetRequest(BorrowMoneyHistoryMyApplicationActivity.this, postParams, headParams,
                url_new_loan, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {
//                        first kill the showing loader it is not finishing
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
//                        proceed kindly
                        try {
                            JSONObject resObj = new JSONObject(response);
                            // meta is read before api_code is checked, so a body without meta goes
                            // to the JSONException branch whatever its api_code.
                            String api_code = resObj.getString("api_code");

                            JSONObject meta = resObj.getJSONObject("meta");
                            totalPages = meta.getString("total_pages");

                            if (api_code.equals("1010")) {
//                               we have data we have values
                                historyModels.clear();
                                JSONArray resData = resObj.getJSONArray("data");

                                for (int i = 0; i < resData.length(); i++) {
                                    Model model = new Model();
                                    JSONObject objData = resData.getJSONObject(i);
                                    String amountBorrowed = objData.getString("amount_borrowed");
                                    // The amount is reformatted to two decimals, for example
                                    // "1500" becomes "1500.00"; String.format uses the device's
                                    // default locale, so the decimal separator can differ.
                                    model.setAmountBorrowed(String.format("%.2f", Double.parseDouble(amountBorrowed)));
//                                    process the date
                                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                    Date result = df.parse(objData.getString("time_requested"));
                                    SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy  HH:mm");
                                    model.setTimeRequested(sdf.format(result));

                                    model.setDuration(objData.getString("duration"));

                                    model.setCancelled(objData.getBoolean("is_cancelled"));
                                    model.setTargetLoanCenterName(objData.getString("target_loan_center_name"));
                                    model.setLoanCenterName(objData.getString("loan_center_name"));
                                    model.setLoanCenterId(objData.getString("loan_center_id"));
                                    model.setTargetLoanCenterId(objData.getString("target_loan_center_id"));
                                    model.setId(objData.getString("id"));
                                    model.setProductName(objData.getString("product_name"));
                                    // status is kept as the raw JSONArray and handed to the model
                                    // as is.
                                    model.setStatus(objData.getJSONArray("status"));
                                    model.setTrxRef(objData.getString("trx_ref"));
                                    model.setExpired(objData.getBoolean("is_expired"));
                                    historyModels.add(model);
                                }

//                                some checks
                                if (historyModels.size() < 1) {
//                                    no data show a toast
                                    Toast.makeText(BorrowMoneyHistoryMyApplicationActivity.this, "No data found!",
                                            Toast.LENGTH_LONG).show();
                                }

                                hAdapter.notifyDataSetChanged();
                                // The page number is saved only here, after the list and adapter
                                // are updated, so the prev and next buttons step from the page
                                // actually shown.
                                currentPage = pageNum;
                                //show the update of the pages
                                pageCountText.setText("Showing page " + pageNum + " out of " + totalPages);
                                //show the history layout
                                errorLayout.setVisibility(View.GONE);
                                historyLayout.setVisibility(View.VISIBLE);
                            } else {
//                                if we have an error show an error
                                errorLayout.setVisibility(View.VISIBLE);
                                historyLayout.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // On a parse failure the layouts keep their earlier visibility;
                            // errorLayout was already set visible when the load started.
                            e.printStackTrace();
                            hAdapter.notifyDataSetChanged();
                        } catch (ParseException e) {
                            e.printStackTrace();
                            hAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
//                        kill the loader
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }

                        // Volley leaves networkResponse null when no response arrived, such as a
                        // timeout or no connection; then only the popup is dismissed and
                        // errorLayout stays visible from the start of the load.
                        NetworkResponse response = error.networkResponse;
                        if (response != null && response.data != null) {
                            String body;
                            //get status code here
                            String statusCode = String.valueOf(response.statusCode);
                            //get response body
                            body = new String(response.data);

                            // These three statuses are expected to carry a body in the same shape
                            // as a success, so they go through the same parsing; a 404 whose body
                            // holds api_code 1010 and empty data would show the "No data found!"
                            // toast and update the page label.
                            if (statusCode.equals("402") ||
                                    statusCode.equals("404") ||
                                    statusCode.equals("409")) {
//                                we have error... show it without so much effort
                                try {
                                    JSONObject resObj = new JSONObject(body);
                                    String api_code = resObj.getString("api_code");

                                    JSONObject meta = resObj.getJSONObject("meta");
                                    totalPages = meta.getString("total_pages");

                                    if (api_code.equals("1010")) {
//                                    we have data we have values
                                        historyModels.clear();
                                        JSONArray resData = resObj.getJSONArray("data");

                                        for (int i = 0; i < resData.length(); i++) {
                                            Model model = new Model();
                                            JSONObject objData = resData.getJSONObject(i);
                                            String amountBorrowed = objData.getString("amount_borrowed");
                                            model.setAmountBorrowed(String.format("%.2f", Double.parseDouble(amountBorrowed)));
//                                    process the date
                                            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date result = df.parse(objData.getString("time_requested"));
                                            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy  HH:mm");
                                            model.setTimeRequested(sdf.format(result));

                                            model.setDuration(objData.getString("duration"));

                                            model.setCancelled(objData.getBoolean("is_cancelled"));
                                            model.setTargetLoanCenterName(objData.getString("target_loan_center_name"));
                                            model.setLoanCenterName(objData.getString("loan_center_name"));
                                            model.setLoanCenterId(objData.getString("loan_center_id"));
                                            model.setTargetLoanCenterId(objData.getString("target_loan_center_id"));
                                            model.setId(objData.getString("id"));
                                            model.setProductName(objData.getString("product_name"));
                                            model.setStatus(objData.getJSONArray("status"));
                                            model.setTrxRef(objData.getString("trx_ref"));
                                            model.setExpired(objData.getBoolean("is_expired"));
                                            historyModels.add(model);
                                        }

//                                some checks
                                        if (historyModels.size() < 1) {
//                                    no data show a toast
                                            Toast.makeText(BorrowMoneyHistoryMyApplicationActivity.this, "No data found!",
                                                    Toast.LENGTH_LONG).show();
                                        }

                                        hAdapter.notifyDataSetChanged();
                                        currentPage = pageNum;
                                        //show the update of the pages
                                        pageCountText.setText("Showing page " + pageNum + " out of " + totalPages);
                                        //show the history layout
                                        errorLayout.setVisibility(View.GONE);
                                        historyLayout.setVisibility(View.VISIBLE);
                                    } else {
//                                if we have an error show an error
                                        errorLayout.setVisibility(View.VISIBLE);
                                        historyLayout.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hAdapter.notifyDataSetChanged();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    hAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // Responses with any other status are handed to
                                // LoginVolleyValidation, and the list and page state stay as they
                                // were.
                                LoginVolleyValidation.showApiError(BorrowMoneyHistoryMyApplicationActivity.this, error);
                            }
                        }
                    }
                });
    }

    /**
     * The toolbar up arrow goes through onBackPressed, so it is ignored while loading just like
     * the back key; returning true marks the navigation as handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * While the progress popup shows, back is ignored. Otherwise the dispatcher runs any
     * registered callbacks and falls back to the default behaviour, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
//        prevent if we are loading
        if (MyLoader.loadingPopup == null || !MyLoader.loadingPopup.isShowing()) {
            getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        // A load still running leaves its progress popup showing; it goes with the screen.
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()) {
            MyLoader.loadingPopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        loadPage(currentPage, isProcessed);

        new Handler().postDelayed(new Runnable() {
                                      @Override public void run() { swipeRefresh.setRefreshing(false); }}
                , 1000);
    }
}
