/*
 * Shows the signed-in member's loan requests one page of ten at a time. Previous, next,
 * tap-to-retry and swipe-to-refresh all lead into loadLoanHistory. That method builds an
 * authorised GET, covers the screen with a progress popup held in the shared static
 * MyLoader.loadingPopup, and parses the reply into historyModels, the list the adapter draws from.
 * Replies with status 402, 404 or 409 are parsed the same way as successes. currentPage moves only
 * once a page has arrived with api_code 1010, so the page buttons step from the last page that
 * loaded, and back and up are ignored while the popup shows.
 */
package com.lorlavo.crystobol.activites;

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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.lorlavo.crystobol.Adaptor.BorrowMoneyHistoryLoansAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BorrowMoneyHistoryMyLoanActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Supplies the bearer token and the identity number for each request built in loadLoanHistory.
     */
    public Session session;
    public Special special;
    public View container;
    public RecyclerView recyclerView;
    public LinearLayout loaderErrorLayout, mainLayout, refreshLayout;
    public BorrowMoneyHistoryLoansAdaptor hAdapter;
    /**
     * Shared with hAdapter by reference: loads clear and refill this same list, then call
     * notifyDataSetChanged, and this class never reassigns it.
     */
    public ArrayList<Model> historyModels;
    /**
     * Page on screen, starting at 1. It changes only after a page loads with api_code 1010, so a
     * failed request for page 3 leaves it at 2 and Next asks for 3 again.
     */
    public int currentPage = 1;
    /**
     * Starts true and is not changed in this class; it is sent as the is_processed query value on
     * each load.
     */
    public boolean isProcessed = true;
    public TextView pageOutOfText;
    /**
     * Kept as text and parsed by the Next handler. It is also overwritten by replies whose
     * api_code is not 1010, as long as they carry meta.
     */
    public String totalPages;
    public SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_borrow_money_history_my_loan);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        setTitle("My Loan");

        session = new Session(this);
        special = new Special();

        container = findViewById(R.id.container);
        loaderErrorLayout = findViewById(R.id.loader_error_layout);
        mainLayout = findViewById(R.id.main_lon_history_layout);

        refreshLayout = findViewById(R.id.refresh_layout);

        recyclerView = findViewById(R.id.loan_history_recycler);

        ImageView previous = findViewById(R.id.pageBefore);
        ImageView next = findViewById(R.id.pageNext);
        pageOutOfText = findViewById(R.id.pageOutOf);

        swipeRefresh = findViewById(R.id.refresh_swipe);
        // The swipe gesture calls onRefresh, which reloads the current page.
        swipeRefresh.setOnRefreshListener(this);

        recyclerView.setHasFixedSize(true);

        historyModels = new ArrayList<>();
        hAdapter = new BorrowMoneyHistoryLoansAdaptor(this, historyModels);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(hAdapter);

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Scrolls to the top even when the tap is rejected below.
                recyclerView.smoothScrollToPosition(0);
                // Page 1 is the floor, so on page 1 no request is sent.
                if (currentPage <= 1) {
                    Toast.makeText(BorrowMoneyHistoryMyLoanActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                } else {
                    // Asks for currentPage - 1, but currentPage itself changes only when that page
                    // arrives.
                    loadLoanHistory(currentPage - 1, isProcessed);
                }
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
                // Next stays blocked until a response has set totalPages, and from total_pages on.
                // For example, with total_pages "3" and currentPage 3, no request is sent.
                if (totalPages == null || currentPage >= Integer.parseInt(totalPages)) {
                    Toast.makeText(BorrowMoneyHistoryMyLoanActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                } else {
                    loadLoanHistory(currentPage + 1, isProcessed);
                }
            }
        });

        // Tapping the refresh layout retries the page currently shown, for example after a failed
        // load left the loader layout visible.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadLoanHistory(currentPage, isProcessed);
            }
        });

        // The first load of page 1 runs 100 ms after onCreate returns rather than inside it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadLoanHistory(currentPage, isProcessed);
            }
        }, 100);
    }

    /**
     * Requests one page of loan requests for the signed-in member and, on a usable reply, replaces
     * the list with it. page is the 1-based page to fetch, and the isProcessed argument is sent as
     * is. The method returns at once; the callbacks run later and alone decide the visible layouts
     * and currentPage.
     */
    public void loadLoanHistory(int page, boolean isProcessed) {
        // Shown up front; only a parsed 1010 reply hides it again, so a failing load leaves it up.
        loaderErrorLayout.setVisibility(View.VISIBLE);

        // Left empty, since this GET carries its inputs in the query string.
        HashMap<String, String> params = new HashMap<>();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + session.getSessionID());
        headers.put("Content-Type", "application/json");

        // With page 2 this gives ?identity_number=<id>&page=2&page_size=10&is_processed=true, so
        // page_size fixes ten rows per page.
        String param = "?identity_number=" + session.getIdentityNumber() + "&page=" + page + "&page_size=10&is_processed=" + isProcessed;
        String URL = "https://api.example:51511/api/v1/" + "loan_center/member_loan_requests" + param;

        VolleyRequest volleyRequest = new VolleyRequest();

        // No popup is shown once the activity is finishing; both callbacks check the same flag
        // before dismissing.
        if (!BorrowMoneyHistoryMyLoanActivity.this.isFinishing()) {
            // Full-screen progress popup shown while the request runs
            View popupView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            // MyLoader.loadingPopup is one static slot. Each load replaces it, dismissing the
            // popup of a load still running, and onBackPressed reads it to decide whether back is
            // ignored.
            if (MyLoader.loadingPopup != null) {
                MyLoader.loadingPopup.dismiss();
            }
            // MATCH_PARENT in both directions makes the popup cover the whole screen above the
            // list and page buttons.
            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0F);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

        volleyRequest.sendGetRequest(this, params, headers, URL, new VolleyCallBack() {
            @Override
            public void onSuccess(String response) {
                // Dismissed before parsing, so the popup closes even if parsing throws, and under
                // the same isFinishing guard used when it was shown.
                if (!BorrowMoneyHistoryMyLoanActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A missing api_code or meta throws JSONException. That exception is only
                    // logged and the list redrawn, so the loader layout stays visible.
                    String code = jsonObject.getString("api_code");
                    JSONObject metaObject = jsonObject.getJSONObject("meta");
                    // Read before api_code is checked, so any reply with meta updates the Next
                    // limit even when its rows are not shown.
                    totalPages = metaObject.getString("total_pages");
                    // Only 1010 fills the list. Any other code hides the list and leaves the
                    // loader layout up, with no message.
                    if (code.equals("1010")) {
                        // Cleared first, so the new page replaces the previous one rather than
                        // being appended to it.
                        historyModels.clear();
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        for (int i=0; i<jsonArray.length(); i++) {
                            Model model = new Model();
                            JSONObject json = jsonArray.getJSONObject(i);
                            // amount_borrowed is parsed as a double and printed with two decimals,
                            // so "1500" becomes "1500.00" and "12.5" becomes "12.50".
                            model.setAmountBorrowed(String.format("%.2f", Double.parseDouble(json.getString("amount_borrowed"))));
                            String timeReq = json.getString("time_requested");
                            // time_requested is read year-first with seconds, then rewritten
                            // month/day/year with two spaces before the time and no seconds; a
                            // time of 14:05:09 shows as 14:05. A value that does not match this
                            // pattern throws ParseException and ends the loop.
                            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = formatDate.parse(timeReq);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy  HH:mm");
                            model.setTimeRequested(dateFormat.format(date));
                            // A missing field in any row throws JSONException, leaving only the
                            // rows added so far.
                            model.setDuration(json.getString("duration"));
                            model.setCancelled(json.getBoolean("is_cancelled"));
                            model.setTargetLoanCenterName(json.getString("target_loan_center_name"));
                            model.setLoanCenterName(json.getString("loan_center_name"));
                            model.setLoanCenterId(json.getString("loan_center_id"));
                            model.setTargetLoanCenterId(json.getString("target_loan_center_id"));
                            model.setId(json.getString("id"));
                            model.setProductName(json.getString("product_name"));
                            // status is kept as the raw JSONArray for the adapter to read.
                            model.setStatus(json.getJSONArray("status"));
                            model.setTrxRef(json.getString("trx_ref"));
                            historyModels.add(model);
                        }
                        // An empty data array still counts as success: the toast shows, and the
                        // empty list is displayed with the page text.
                        if (historyModels.size() < 1) {
                            Toast.makeText(BorrowMoneyHistoryMyLoanActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                        }

                        hAdapter.notifyDataSetChanged();
                        // Set here, after the rows are in, so the page counter and the page text
                        // change together. Page 2 with total_pages "5" gives "Showing page 2 out
                        // of 5".
                        currentPage = page;
                        pageOutOfText.setText("Showing page " + page + " out of "+ totalPages);
                        loaderErrorLayout.setVisibility(View.GONE);
                        mainLayout.setVisibility(View.VISIBLE);
                    } else {
                        loaderErrorLayout.setVisibility(View.VISIBLE);
                        mainLayout.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    // The redraw shows whatever rows were added since clear(), possibly none,
                    // because the failing row stops the loop.
                    e.printStackTrace();
                    hAdapter.notifyDataSetChanged();
                } catch (ParseException e) {
                    // Comes from a time_requested value that does not match the input pattern, and
                    // is handled the same way.
                    e.printStackTrace();
                    hAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(VolleyError error) {
                // As in onSuccess, the popup is dismissed under the isFinishing guard before the
                // error is examined.
                if (!BorrowMoneyHistoryMyLoanActivity.this.isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                NetworkResponse networkResponse = error.networkResponse;
                // With no response or no body, nothing happens beyond dismissing the popup: there
                // is no message, and loaderErrorLayout stays visible for the refresh tap.
                if (networkResponse != null) {
                    if (networkResponse.data != null) {
                        // Decoded with the platform default charset.
                        String responseBody = new String(networkResponse.data);
                        switch (networkResponse.statusCode) {
                            // These three statuses go through the same parsing as onSuccess, so
                            // the code, meta and 1010 checks behave identically for them.
                            case 402:
                            case 404:
                            case 409:
                                try {
                                    JSONObject jsonObject = new JSONObject(responseBody);
                                    String code = jsonObject.getString("api_code");
                                    JSONObject metaObject = jsonObject.getJSONObject("meta");
                                    totalPages = metaObject.getString("total_pages");
                                    if (code.equals("1010")) {
                                        historyModels.clear();
                                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                                        for (int i=0; i<jsonArray.length(); i++) {
                                            Model model = new Model();
                                            JSONObject json = jsonArray.getJSONObject(i);
                                            model.setAmountBorrowed(String.format("%.2f", Double.parseDouble(json.getString("amount_borrowed"))));
                                            String timeReq = json.getString("time_requested");
                                            SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                            Date date = formatDate.parse(timeReq);
                                            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy  HH:mm");
                                            model.setTimeRequested(dateFormat.format(date));
                                            model.setDuration(json.getString("duration"));
                                            model.setCancelled(json.getBoolean("is_cancelled"));
                                            model.setTargetLoanCenterName(json.getString("target_loan_center_name"));
                                            model.setLoanCenterName(json.getString("loan_center_name"));
                                            model.setLoanCenterId(json.getString("loan_center_id"));
                                            model.setTargetLoanCenterId(json.getString("target_loan_center_id"));
                                            model.setId(json.getString("id"));
                                            model.setProductName(json.getString("product_name"));
                                            model.setStatus(json.getJSONArray("status"));
                                            model.setTrxRef(json.getString("trx_ref"));
                                            historyModels.add(model);
                                        }
                                        if (historyModels.size() < 1) {
                                            Toast.makeText(BorrowMoneyHistoryMyLoanActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                        }

                                        hAdapter.notifyDataSetChanged();
                                        currentPage = page;
                                        pageOutOfText.setText("Showing page " + page + " out of "+ totalPages);
                                        loaderErrorLayout.setVisibility(View.GONE);
                                        mainLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        loaderErrorLayout.setVisibility(View.VISIBLE);
                                        mainLayout.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    hAdapter.notifyDataSetChanged();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                    hAdapter.notifyDataSetChanged();
                                }
                                break;
                            default:
                                // Any other status with a body is passed to the shared handler.
                                LoginVolleyValidation.handleError(BorrowMoneyHistoryMyLoanActivity.this, error);
                        }
                    }
                }
            }
        });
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
    public void onBackPressed() {
        // Back is ignored while the progress popup is showing
        if (!(MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()))
            super.onBackPressed();
    }

    /**
     * Routes the toolbar up arrow through onBackPressed, so it is also ignored while the popup
     * shows.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onRefresh() {

        // Reloads currentPage, the last page that loaded with 1010.
        loadLoanHistory(currentPage, isProcessed);

        // The spinner stops after a fixed 1000 ms whether or not the reply has come; the progress
        // popup covers the rest of the wait.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
    }
}
