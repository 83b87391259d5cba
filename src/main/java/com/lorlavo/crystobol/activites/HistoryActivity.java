/*
 * Shows the signed-in user's service request history in pages of ten rows and can fetch the stored
 * result of one request. getHistory requests a page with a bearer header built from the Session,
 * refills historyModels for the HistoryAdatptor and records currentPage, serviceFilter and
 * totalPages. The next and previous buttons, swipe refresh, the retry layout and the filter popup
 * all feed those values back through reloadHistory. fetchServiceResponse picks a dialog by service
 * id; report dialogs can download the PDF with PdfDownloadTask, and openPdf reopens it. The shared
 * MyLoader.loadingPopup covers the window while a request runs and blocks back presses.
 */
package com.lorlavo.crystobol.activites;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.VolleyError;
import com.lorlavo.crystobol.Adaptor.HistoryAdatptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.FileDownloader;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import app.company.ui.HistoryCancelListener;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that the swipe gesture reloads the current page through
 * onRefresh.
 */
public class HistoryActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Backing list shared with mAdapter. getHistory clears and refills this same object and then
     * notifies the adapter, so the reference must not be replaced after onCreate.
     */
    public ArrayList<Model> historyModels;
    public HistoryAdatptor mAdapter;
    public RecyclerView recyclerView;
    public Special special;
    public View container;
    /**
     * One-based number of the last page that loaded successfully. The success path of getHistory
     * updates it, and the paging buttons and the retry step from it.
     */
    public int currentPage = 1;
    /**
     * Made visible at the start of every load and when the response has a non-matching api_code.
     * It is hidden once a page parses, while mainHistoryLayout is shown.
     */
    public LinearLayout loaderErrorLayout;
    /**
     * Tapping it retries the current page with the current filter (see onCreate).
     */
    public LinearLayout refreshLayout;
    public static HistoryActivity instance;
    /**
     * Sent as the service_id query value. The filter menu sets it, and so does each successful
     * load; the all-transactions menu entry sets the empty string.
     */
    public String serviceFilter = "";
    public LinearLayout filterContainer;
    public Session session;
    /**
     * Page count as text, read from the response meta. It stays null until the first response is
     * parsed, and the next button parses it as an int.
     */
    public String totalPages;
    public LinearLayout mainHistoryLayout;
    public TextView pageOutOfText;
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Loads one page of history. pageCount is one-based, serviceId is passed through as the
     * filter, and each request asks for 10 rows. Visible state and the paging fields change only
     * when the body parses and api_code equals "1010".
     */
    private void getHistory(final int pageCount, final String serviceId) {
        loaderErrorLayout.setVisibility(View.VISIBLE);
        // The filter bar is offered only on page 1. Every filter change reloads page 1, so the bar
        // is visible again after a new filter is chosen.
        if (pageCount == 1) {
            filterContainer.setVisibility(View.VISIBLE);
        } else {
            filterContainer.setVisibility(View.GONE);
        }
        HashMap<String, String> body = new HashMap<>();
        HashMap<String, String> header = new HashMap<>();
        // The bearer token is the "salt" entry of the session credentials. fetchServiceResponse
        // builds the same header.
        header.put("Authorization",
                new StringBuilder()
                        .append("Bearer ")
                        .append(session.getUsercreds().get("salt"))
                        .toString());
        header.put("Content-Type", "application/json");
        // The query carries the identity number from Session, the page, a fixed page_size of 10
        // and the filter. With an empty filter the query ends in "service_id=".
        final String url = "https://api.example:51511/api/v1/services/service_request?identity_number=" + session.getIdentityNumber() + "&page=" + pageCount + "&page_size=10&service_id="+serviceId;
        VolleyRequest vr = new VolleyRequest();
        // The popup is only created while the activity is not finishing. It replaces the shared
        // MyLoader.loadingPopup, dismissing the popup of a load still running; both callbacks
        // dismiss it and onBackPressed checks it.
        if (!this.isFinishing()) {
            View customView = ((LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            if (MyLoader.loadingPopup != null) {
                MyLoader.loadingPopup.dismiss();
            }
            MyLoader.loadingPopup = new
                    PopupWindow
                    (customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Elevation exists only from API 21 onwards, hence the version check; older devices
            // show the popup without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            // A non-focusable popup does not take key events, so back presses still reach the
            // activity, where onBackPressed checks the popup.
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            // The popup is sized to fill the window and centred over container, which must already
            // be attached for showAtLocation to work.
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        // The callbacks arrive later. Until one runs, currentPage and serviceFilter still describe
        // the page shown before.
        vr.sendGetRequest(this, body,
                header,
                url, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        // When the activity is finishing the popup is left alone, which matches
                        // the guard used when it was created.
                        if (!HistoryActivity.this.isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        try {
                            JSONObject json = new JSONObject(response);
                            String apiCode = json.getString("api_code");
                            JSONObject metaObject = json.getJSONObject("meta");
                            // totalPages is read before api_code is checked. A body without a meta
                            // object therefore throws JSONException, and nothing below runs, even
                            // for a "1010" code.
                            totalPages = metaObject.getString("total_pages");
                            if (apiCode.equals("1010")) {
                                mainHistoryLayout.setVisibility(View.VISIBLE);
                                loaderErrorLayout.setVisibility(View.GONE);
                                // Clearing waits for a "1010" code, so a rejected response keeps
                                // the previous rows in the list.
                                historyModels.clear();
                                JSONArray data = json.getJSONArray("data");

                                // Each row must have serviceId, createdAt, source_name, trxRefNo,
                                // cancelled, processed, suspended and id. A missing key throws and
                                // ends the loop.
                                for (int i = 0; i < data.length(); i++) {
                                    Model model = new Model();
                                    JSONObject dataObject = data.getJSONObject(i);
                                    model.setServiceId(dataObject.getString("serviceId"));
                                    model.setCreatedAt(dataObject.getString("createdAt"));
                                    model.setSourceName(dataObject.getString("source_name"));
                                    model.setTrxRefNo(dataObject.getString("trxRefNo"));
                                    // The flags are checked in the order cancelled, processed,
                                    // suspended, using their string values. Cancelled "true" gives
                                    // "4" whatever the others say; cancelled "false" with
                                    // processed "true" gives "2"; only suspended "true" gives "3";
                                    // none true gives "1".
                                    String status = dataObject.getString("cancelled").equals("true") ? "4" : (dataObject.getString("processed").equals("true")) ? "2" : (dataObject.getString("suspended").equals("true")) ? "3" : "1";
                                    model.setStatus(status);
                                    model.setId(dataObject.getString("id"));
                                    historyModels.add(model);
                                }
                                // An empty data array still counts as success: the list is
                                // emptied, the toast shows, and the page and filter are recorded.
                                if (historyModels.size() < 1) {
                                    Toast.makeText(HistoryActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                }
                                mAdapter.notifyDataSetChanged();
                                // Recording serviceId and pageCount only here ties paging and
                                // retry to the last page that actually loaded.
                                serviceFilter = serviceId;
                                currentPage = pageCount;
                                // With pageCount 2 and total_pages "5" this reads "Showing page 2
                                // out of 5".
                                pageOutOfText.setText("Showing page " + pageCount + " out of " + totalPages);
                            } else {
                                // On any other api_code the retry layout stays visible and the
                                // list is hidden, while currentPage and serviceFilter keep their
                                // old values.
                                loaderErrorLayout.setVisibility(View.VISIBLE);
                                mainHistoryLayout.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            // A parse failure part-way through the loop leaves the rows added so
                            // far in historyModels; notifying the adapter shows exactly those.
                            e.printStackTrace();
                            mAdapter.notifyDataSetChanged();
                        }
                    }


                    @Override
                    public void onError(VolleyError error) {
                        if (!HistoryActivity.this.isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        // Only errors that carry a networkResponse with a body are handled. Any
                        // other error ends after the popup is dismissed, with no message.
                        String responseBody = null;
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            responseBody = new String(error.networkResponse.data);
                            int code = error.networkResponse.statusCode;
                            // For status 402 or 409 the error body goes through the same steps as
                            // a success body, including the "1010" check. Every other status is
                            // passed to LoginVolleyValidation.showApiError.
                            if (code == 402 || code == 409) {
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    String apiCode = json.getString("api_code");
                                    JSONObject metaObject = json.getJSONObject("meta");
                                    totalPages = metaObject.getString("total_pages");
                                    if (apiCode.equals("1010")) {
                                        mainHistoryLayout.setVisibility(View.VISIBLE);
                                        loaderErrorLayout.setVisibility(View.GONE);
                                        historyModels.clear();
                                        JSONArray data = json.getJSONArray("data");

                                        for (int i = 0; i < data.length(); i++) {
                                            Model model = new Model();
                                            JSONObject dataObject = data.getJSONObject(i);
                                            model.setServiceId(dataObject.getString("serviceId"));
                                            model.setCreatedAt(dataObject.getString("createdAt"));
                                            model.setSourceName(dataObject.getString("source_name"));
                                            model.setTrxRefNo(dataObject.getString("trxRefNo"));
                                            String status = dataObject.getString("cancelled").equals("true") ? "4" : (dataObject.getString("processed").equals("true")) ? "2" : (dataObject.getString("suspended").equals("true")) ? "3" : "1";
                                            model.setStatus(status);
                                            model.setId(dataObject.getString("id"));
                                            historyModels.add(model);
                                        }
                                        if (historyModels.size() < 1) {
                                            Toast.makeText(HistoryActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                        }
                                        mAdapter.notifyDataSetChanged();
                                        serviceFilter = serviceId;
                                        currentPage = pageCount;
                                        pageOutOfText.setText("Showing page " + pageCount + " out of " + totalPages);
                                    } else {
                                        loaderErrorLayout.setVisibility(View.VISIBLE);
                                        mainHistoryLayout.setVisibility(View.GONE);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    mAdapter.notifyDataSetChanged();
                                }
                            } else {
                                LoginVolleyValidation.showApiError(HistoryActivity.this, error);
                            }
                        }
                    }
                });
    }

    /**
     * Fetches the stored response for one service request; the argument is sent as
     * service_request_id. The dialog is chosen by the serviceId in the response: "4", "5", "16" or
     * "17" report view/download, "2" listing status, "3" score, "6" who has listed. Any other serviceId shows
     * nothing.
     */
    public void fetchServiceResponse(String serviceId) {
        HashMap<String, String> body = new HashMap<>();
        HashMap<String, String> header = new HashMap<>();
        header.put("Authorization",
                new StringBuilder()
                        .append("Bearer ")
                        .append(session.getUsercreds().get("salt"))
                        .toString());
        header.put("Content-Type", "application/json");
        // The parameter is sent as the request id. The service type that selects the dialog comes
        // back in the response.
        String url = "https://api.example:51511/api/v1/services/getServiceResponse?service_request_id=" + serviceId;
        VolleyRequest vr = new VolleyRequest();
        // The same full-window, non-focusable popup as in getHistory is shown over container, but
        // only while the activity is not finishing.
        if (!this.isFinishing()) {
            View customView = ((LayoutInflater) this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new
                    PopupWindow
                    (customView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        vr.sendGetRequest(this, body,
                header,
                url, new VolleyCallBack() {
                    @Override
                    public void onSuccess(String response) {
                        if (!HistoryActivity.this.isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        try {
                            // A usable body holds api_code, plus a data object with serviceId,
                            // requestResponse and dateRequested. Service "6" also needs a listing
                            // object.
                            JSONObject json = new JSONObject(response);
                            String apiCode = json.getString("api_code");
                            if (apiCode.equals("1010")) {
                                JSONObject dataObject = json.getJSONObject("data");
                                // This local serviceId shadows the method parameter. It is the
                                // service type from the response and picks the dialog below.
                                String serviceId = dataObject.getString("serviceId");
                                String requestResponse = dataObject.getString("requestResponse");
                                String dateRequested = dataObject.getString("dateRequested");
                                // dateRequested must begin with the pattern yyyy-MM-dd'T'HH:mm:ss,
                                // read in the default time zone; any text after the seconds is
                                // ignored by parse. It is rewritten as month/day/year and
                                // hour:minute, without seconds. If it does not match,
                                // ParseException is thrown and no dialog shows.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                Date date = format.parse(dateRequested);
                                String dateAsString = new SimpleDateFormat("MM/dd/yyyy  HH:mm").format(date);

                                // Report services get a three-button dialog. Both View and
                                // download treat requestResponse as the report's URL.
                                if (serviceId.equals("4") || serviceId.equals("5") || serviceId.equals("16") || serviceId.equals("17")) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                    );
                                    alertDialogBuilder.setMessage("View or Download your report, \n requested on date " + dateAsString);
                                    alertDialogBuilder.setPositiveButton(
                                            "View Report",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // View hands the parsed URI to whichever app handles
                                                    // ACTION_VIEW for it.
                                                    Intent webIntent = new Intent(
                                                            Intent.ACTION_VIEW, Uri
                                                            .parse(requestResponse));
                                                    startActivity(webIntent);
                                                }
                                            });
                                    alertDialogBuilder.setNegativeButton(
                                            "download",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    // Without storage permission no download starts. A
                                                    // rationale dialog is shown when the system says one
                                                    // is due; otherwise the permission is requested
                                                    // directly. Both paths use the same request code as
                                                    // showPermissionRationale.
                                                    if (ContextCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                        if (ActivityCompat.shouldShowRequestPermissionRationale(HistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                            showPermissionRationale("Please allow Crystobol to store your credit report and COC when downloaded.", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                        } else {
                                                            // shouldShowRequestPermissionRationale is false on
                                                            // the first request and after the user has chosen
                                                            // not to be asked again, so both cases land here.
                                                            ActivityCompat.requestPermissions(HistoryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2084);
                                                        }
                                                    } else {
                                                        // Strings URLUtil does not accept as a URL, or
                                                        // URI does not parse, are rejected before a
                                                        // filename is derived.
                                                        if (!URLUtil.isValidUrl(requestResponse)) {
                                                            Toast.makeText(HistoryActivity.this, "Invalid pdf link...", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        URI uri = null;
                                                        try {
                                                            uri = new URI(requestResponse);
                                                        } catch (URISyntaxException e) {
                                                            e.printStackTrace();
                                                            Toast.makeText(HistoryActivity.this, "Invalid pdf link...", Toast.LENGTH_SHORT).show();
                                                            return;
                                                        }
                                                        // The filename is the last path segment.
                                                        // "/files/reports/abc.pdf" splits into "", "files",
                                                        // "reports" and "abc.pdf", giving "abc.pdf". The
                                                        // query and fragment are not part of getPath.
                                                        String path = uri.getPath();
                                                        String[] segments = path.split("/");
                                                        String filename = segments[segments.length - 1];
                                                        // The same URL that View would open is handed to
                                                        // PdfDownloadTask, together with the derived name.
                                                        downloadFile(requestResponse, filename);
                                                    }
                                                }
                                            });
                                    alertDialogBuilder.setNeutralButton("Cancel", new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    // With cancelable off, back and outside touches do not close
                                    // the dialog; each of its buttons does.
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.show();
                                } else if (serviceId.equals("2")) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                    );
                                    // requestResponse is inserted unchanged as the status text.
                                    alertDialogBuilder.setMessage("Your Listing Status was " + requestResponse + ".  \n asat date " + dateAsString);
                                    alertDialogBuilder.setPositiveButton("ok", new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.show();
                                }
                                if (serviceId.equals("3")) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                    );
                                    // requestResponse is inserted unchanged as the score text.
                                    alertDialogBuilder.setMessage("Your Credit Score was " + requestResponse + ".  \n asat date " + dateAsString);
                                    alertDialogBuilder.setPositiveButton("ok", new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.show();
                                }
                                if (serviceId.equals("6")) {
                                    // The listing object must hold positive_listing and
                                    // negative_listing arrays, each entry with an
                                    // institution_name. A missing key throws and shows nothing.
                                    JSONObject listing = dataObject.getJSONObject("listing");
                                    JSONArray positiveListing = listing.getJSONArray("positive_listing");
                                    JSONArray negativeListing = listing.getJSONArray("negative_listing");
                                    ArrayList<String> positive = new ArrayList<>();
                                    for (int i = 0; i < positiveListing.length(); i++) {
                                        positive.add(positiveListing.getJSONObject(i).getString("institution_name"));
                                    }
                                    // An empty side becomes the single entry "Nil", so it prints
                                    // as [Nil].
                                    if (positive.size() < 1) {
                                        positive.add("Nil");
                                    }
                                    ArrayList<String> negative = new ArrayList<>();
                                    for (int i = 0; i < negativeListing.length(); i++) {
                                        negative.add(negativeListing.getJSONObject(i).getString("institution_name"));
                                    }
                                    if (negative.size() < 1) {
                                        negative.add("Nil");
                                    }
                                    // Lists print through ArrayList.toString. Positive names X and
                                    // Y with nothing negative give "Positive listed by [X, Y] \n
                                    // Negative listed by [Nil]".
                                    String whoListedResponse = "Positive listed by " + positive + " \n Negative listed by " + negative;
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                    );
                                    alertDialogBuilder.setMessage("Who Has Listed Me \n " + whoListedResponse + ".  \n asat date " + dateAsString);
                                    alertDialogBuilder.setPositiveButton("ok", new
                                            DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            });
                                    alertDialogBuilder.setCancelable(false);
                                    alertDialogBuilder.show();
                                }
                            } else {
                                // Any api_code other than "1010" produces only this short toast.
                                Toast.makeText(HistoryActivity.this, "error", Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            // JSON and date errors are only logged. The popup is already
                            // dismissed, so the tap has no visible result.
                            e.printStackTrace();
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }


                    @Override
                    public void onError(VolleyError error) {
                        // Errors follow the getHistory pattern: 402 and 409 bodies go through the
                        // same dialog selection as a success, other statuses go to showApiError,
                        // and errors without a body show nothing.
                        if (!HistoryActivity.this.isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        String responseBody = null;
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            responseBody = new String(error.networkResponse.data);
                            int code = error.networkResponse.statusCode;
                            if (code == 402 || code == 409) {
                                try {
                                    JSONObject json = new JSONObject(responseBody);
                                    String apiCode = json.getString("api_code");
                                    if (apiCode.equals("1010")) {
                                        JSONObject dataObject = json.getJSONObject("data");
                                        // As in onSuccess, the service type read from the body
                                        // shadows the parameter.
                                        String serviceId = dataObject.getString("serviceId");
                                        String requestResponse = dataObject.getString("requestResponse");
                                        String dateRequested = dataObject.getString("dateRequested");
                                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                                        Date date = format.parse(dateRequested);
                                        String dateAsString = new SimpleDateFormat("MM/dd/yyyy  HH:mm").format(date);

                                        if (serviceId.equals("4") || serviceId.equals("5") || serviceId.equals("16") || serviceId.equals("17")) {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                            );
                                            alertDialogBuilder.setMessage("View or Download your report, \n requested on date " + dateAsString);
                                            alertDialogBuilder.setPositiveButton(
                                                    "View Report",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            Intent webIntent = new Intent(
                                                                    Intent.ACTION_VIEW, Uri
                                                                    .parse(requestResponse));
                                                            startActivity(webIntent);
                                                        }
                                                    });
                                            alertDialogBuilder.setNegativeButton(
                                                    "download",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                            if (ContextCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                                                if (ActivityCompat.shouldShowRequestPermissionRationale(HistoryActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                                                                    showPermissionRationale("Please allow Crystobol to store your credit report and COC when downloaded.", Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                                                } else {
                                                                    ActivityCompat.requestPermissions(HistoryActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2084);
                                                                }
                                                            } else {
                                                                if (!URLUtil.isValidUrl(requestResponse)) {
                                                                    Toast.makeText(HistoryActivity.this, "Invalid pdf link...", Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                URI uri = null;
                                                                try {
                                                                    uri = new URI(requestResponse);
                                                                } catch (URISyntaxException e) {
                                                                    e.printStackTrace();
                                                                    Toast.makeText(HistoryActivity.this, "Invalid pdf link...", Toast.LENGTH_SHORT).show();
                                                                    return;
                                                                }
                                                                // split drops trailing empty strings, so a path
                                                                // ending in "/" such as "/docs/" gives "docs", and a
                                                                // path of "" gives "".
                                                                String path = uri.getPath();
                                                                String[] segments = path.split("/");
                                                                String filename = segments[segments.length - 1];
                                                                downloadFile(requestResponse, filename);
                                                            }
                                                        }
                                                    });
                                            alertDialogBuilder.setNeutralButton("Cancel", new
                                                    DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder.show();
                                        } else if (serviceId.equals("2")) {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                            );
                                            alertDialogBuilder.setMessage("Your Listing Status was " + requestResponse + ".  \n asat date " + dateAsString);
                                            alertDialogBuilder.setPositiveButton("ok", new
                                                    DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder.show();
                                        }
                                        if (serviceId.equals("3")) {
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                            );
                                            alertDialogBuilder.setMessage("Your Credit Score was " + requestResponse + ".  \n asat date " + dateAsString);
                                            alertDialogBuilder.setPositiveButton("ok", new
                                                    DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder.show();
                                        }
                                        if (serviceId.equals("6")) {
                                            JSONObject listing = dataObject.getJSONObject("listing");
                                            JSONArray positiveListing = listing.getJSONArray("positive_listing");
                                            JSONArray negativeListing = listing.getJSONArray("negative_listing");
                                            ArrayList<String> positive = new ArrayList<>();
                                            for (int i = 0; i < positiveListing.length(); i++) {
                                                positive.add(positiveListing.getJSONObject(i).getString("institution_name"));
                                            }
                                            if (positive.size() < 1) {
                                                positive.add("Nil");
                                            }
                                            ArrayList<String> negative = new ArrayList<>();
                                            for (int i = 0; i < negativeListing.length(); i++) {
                                                negative.add(negativeListing.getJSONObject(i).getString("institution_name"));
                                            }
                                            if (negative.size() < 1) {
                                                negative.add("Nil");
                                            }
                                            String whoListedResponse = "Positive listed by " + positive + " \n Negative listed by " + negative;
                                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                                    HistoryActivity.this, R.style.AppCompatAlertDialogStyle
                                            );
                                            alertDialogBuilder.setMessage("Who Has Listed Me \n " + whoListedResponse + ".  \n asat date " + dateAsString);
                                            alertDialogBuilder.setPositiveButton("ok", new
                                                    DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                            alertDialogBuilder.setCancelable(false);
                                            alertDialogBuilder.show();
                                        }
                                    } else {
                                        Toast.makeText(HistoryActivity.this, "error", Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                LoginVolleyValidation.showApiError(HistoryActivity.this, error);
                            }
                        }
                    }
                });
    }

    /**
     * Shown once a download completes. Open passes the same fileName to openPdf, which rebuilds
     * the path under the PDF DOWNLOAD folder.
     */
    private void dialogShow(final String fileName) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                HistoryActivity.this, R.style.AppCompatAlertDialogStyle
        );
        alertDialogBuilder.setMessage("File Downloaded successfully.");
        alertDialogBuilder.setPositiveButton(
                "Open",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        openPdf(fileName);
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * instance is assigned in onCreate and cleared in onDestroy; while the screen lives, this
     * returns that activity.
     */
    public static HistoryActivity getInstance() {
        if (instance == null) {
            instance = new HistoryActivity();
        }
        return instance;
    }

    /**
     * Shows the message in a dialog that cannot be cancelled. Its Ok button is handled by a
     * HistoryCancelListener built with this activity.
     */
    public void showMessage(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                HistoryActivity.this, R.style.AppCompatAlertDialogStyle
        );
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to setMessage.
        alertDialogBuilder.setMessage("" + message);
        alertDialogBuilder.setPositiveButton(
                "Ok",
                new HistoryCancelListener(this));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * An inner, non-static task, so its UI-thread callbacks can show the toast and dialog on this
     * activity. params[0] is the file URL and params[1] the file name, which is kept for
     * onPostExecute.
     */
    public class PdfDownloadTask extends AsyncTask<String, Void, Void> {
        public String fileName;

        @Override
        public Void doInBackground(String... params) {
            String fileURL = params[0];
            fileName = params[1];

            // Files go into a "PDF DOWNLOAD" folder at the root of external storage. openPdf
            // builds the same path, so the two must change together.
            String PATH = Environment
                    .getExternalStorageDirectory().toString();
            File downloadDir = new File(
                    PATH, "PDF DOWNLOAD");
            // The result of mkdir is ignored; it is false when the folder already exists. If the
            // folder could not be made, createNewFile throws and the task cancels.
            downloadDir.mkdir();
            File referenceFile = new File(downloadDir, fileName);
            try {
                // A file with the same name is not an error: createNewFile returns false and that
                // file is still used as the target.
                referenceFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // Nothing can be saved: the task ends as cancelled, so no success dialog shows.
                cancel(false);
                return null;
            }
            // Runs on the background thread. No result is passed on, so onPostExecute shows the
            // success dialog whenever this returns without cancelling.
            FileDownloader.downloadFile(fileURL, referenceFile);

            return null;
        }

        @Override
        public void onPostExecute(Void param) {
            super.onPostExecute(param);
            showDownloadSuccess(HistoryActivity.this, fileName);
        }

        @Override
        public void onPreExecute() {
            // Runs on the UI thread before doInBackground starts, so the Downloading... toast
            // appears before any transfer.
            super.onPreExecute();
            notifyDownloadStarted(HistoryActivity.this);
        }
    }

    /**
     * Reached through notifyDownloadStarted from the task's onPreExecute.
     */
    private void downloadStart() {
        Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
    }

    /**
     * execute uses AsyncTask's default serial executor, so downloads started back to back run one
     * after another.
     */
    public void downloadFile(String fileUrl, String fileName) {
        PdfDownloadTask download =
                new PdfDownloadTask();
        download.execute(fileUrl, fileName);
    }

    /**
     * Explains why a permission is needed. Accept asks the system with the same request code the
     * download button uses; Cancel closes the dialog without asking.
     */
    public void showPermissionRationale(String message, final String permission) {
        final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                HistoryActivity.this, R.style.AppCompatAlertDialogStyle
        );
        alertDialogBuilder.setMessage("" + message);
        alertDialogBuilder.setPositiveButton("accept", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        ActivityCompat.requestPermissions(HistoryActivity.this, new String[]{permission}, 2084);
                    }
                });
        alertDialogBuilder.setNegativeButton("Cancel", new
                DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.show();
    }

    /**
     * Rebuilds the download path from fileName, turns it into a content URI through FileProvider
     * and asks a PDF viewer to open it. The authority string must match a provider declared in the
     * manifest, and its paths must cover this folder, or getUriForFile throws.
     */
    public void openPdf(String fileName) {
        File pdfFile = new File(Environment
                .getExternalStorageDirectory() + "/PDF DOWNLOAD/" + fileName);
        Uri path = FileProvider.getUriForFile(this,
                "crystobol.provider",
                pdfFile);
        // This grant names the app's own package. The read flag on the intent is what lets the
        // chosen viewer read the content URI.
        grantUriPermission(getPackageName(), path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent pdfIntent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(path, "application/pdf")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(pdfIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // While a request's popup is up, back is ignored so the screen cannot be left mid-load.
        // Once the popup is dismissed, back works normally.
        PopupWindow loadingPopup = MyLoader.loadingPopup;
        if (loadingPopup != null && loadingPopup.isShowing()) {
            return;
        }
        super.onBackPressed();
    }

    /**
     * notifyDownloadStarted and showDownloadSuccess are the hooks PdfDownloadTask uses for its
     * start toast and finished dialog.
     */
    public static void notifyDownloadStarted(HistoryActivity activity) {
        activity.downloadStart();
    }

    public static void showDownloadSuccess(HistoryActivity activity, String fileName) {
        activity.dialogShow(fileName);
    }

    /**
     * Entry point to the private getHistory. FilterMenuItemListener, the paging buttons, retry,
     * swipe refresh and the first load all go through it.
     */
    public static void reloadHistory(HistoryActivity activity, int pageNo, String filter) {
        activity.getHistory(pageNo, filter);
    }

    /**
     * Sets up views, the adapter and listeners before the first load. getHistory reads container,
     * session, the layouts and historyModels, so all of them are assigned here before the delayed
     * load runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("History");
        special = new Special();
        container = findViewById(R.id.container);
        // instance points at this activity from here on. onDestroy clears it only while it still
        // refers to this one.
        instance = this;
        // Session supplies the identity number and the bearer credential that each request reads.
        session = new Session(this);
        final ImageView filterIcon = findViewById(R.id.filter_icon);
        final TextView filterBy = findViewById(R.id.filter_by);
        ImageView next, previous;
        next = findViewById(R.id.pageNext);
        previous = findViewById(R.id.pageBefore);
        filterContainer = findViewById(R.id.filter_container);
        refreshLayout = findViewById(R.id.refresh_layout);
        loaderErrorLayout = findViewById(R.id.loader_error_layout);
        mainHistoryLayout = findViewById(R.id.main_history_layout);
        pageOutOfText = findViewById(R.id.pageOutOf);
        // refresh swipe layout
        swipeRefreshLayout = findViewById(R.id.refresh_swipe);
        swipeRefreshLayout.setOnRefreshListener(this);
        // main recycler
        recyclerView = findViewById(R.id.recycler_history);
        recyclerView.setHasFixedSize(true);
        historyModels = new ArrayList<>();
        // The adapter holds the same historyModels list that getHistory clears and refills.
        mAdapter = new HistoryAdatptor(this, historyModels);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(
                this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(mAdapter);
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons scroll to the top before any check, even when nothing loads.
                recyclerView.smoothScrollToPosition(0);
                // Page 1 is the floor: from currentPage 1 the previous button shows only the
                // toast.
                if (currentPage <= 1) {
                    Toast.makeText(HistoryActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                    return;
                }
                reloadHistory(HistoryActivity.this, currentPage - 1, serviceFilter);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recyclerView.smoothScrollToPosition(0);
                // totalPages stays null until a page has loaded
                if (totalPages == null || currentPage >= Integer.parseInt(totalPages)) {
                    Toast.makeText(HistoryActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                    return;
                }
                reloadHistory(HistoryActivity.this, currentPage + 1, serviceFilter);
            }
        });
        // The listener keeps the icon as the popup anchor and filterBy as the label it rewrites.
        filterIcon.setOnClickListener(new FilterClickListener(this, filterIcon, filterBy));
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reuses the last page and filter that loaded successfully.
                reloadHistory(HistoryActivity.this, currentPage, serviceFilter);
            }
        });
        // The first load is posted 100 ms later instead of called inline, so it runs after
        // onCreate has returned. It uses currentPage, which stays 1 until a load succeeds, with an
        // empty filter.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reloadHistory(HistoryActivity.this, currentPage, "");
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        // A newer history screen may already have taken the slot.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up goes through onBackPressed, so it is also blocked while the loading popup is showing.
        onBackPressed();
        return true;
    }

    @Override
    public void onRefresh() {
        // The current page is reloaded with the current filter, so the list keeps its place and
        // filter.
        reloadHistory(HistoryActivity.this, currentPage, serviceFilter);
        // The spinner is cleared after a fixed 1000 ms, whether or not the request has finished.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 1000);
    }

}
