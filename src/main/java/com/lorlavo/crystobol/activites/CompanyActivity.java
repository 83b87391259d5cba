/*
 * Runs the business screen: a paged list of the user's companies in three tabs (approved, pending,
 * rejected), plus popups to register a company, resubmit a rejected one, view details and add
 * members. Tab clicks set showValidated and showRejected, swap in a new list and adapter, and call
 * loadPage, whose callbacks rebuild ModelCompany rows from JSON and set the pagination bar. Picked
 * PDFs return through onActivityResult by request code and are Base64-encoded into three shared
 * String fields, which the submit paths read. Every request first shows the static
 * MyLoader.loadingPopup and dismisses it in its callback, and back presses do nothing while it
 * shows.
 */
package com.lorlavo.crystobol.activites;

import android.app.DatePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.Adaptor.CompanyAdaptor;
import com.lorlavo.crystobol.Adaptor.CompanyRejectedAdaptor;
import com.lorlavo.crystobol.Adaptor.CompanyUnApprovedAdaptor;
import com.lorlavo.crystobol.utils.CheckPermission;
import com.lorlavo.crystobol.utils.FileDownloader;
import com.lorlavo.crystobol.utils.ModelCompany;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Validation;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import app.company.ui.ApprovalPickListener;
import app.company.ui.CertificatePickListener;
import app.company.ui.ClearApprovalListener;
import app.company.ui.ClearCertificateListener;
import app.company.ui.ClearCr12Listener;
import app.company.ui.Cr12PickListener;
import app.company.ui.DatePickerListener;
import app.company.ui.DismissDialogListener;
import app.company.ui.SubmitCompanyListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the swipe-refresh listener, and onRefresh reloads currentPage. Most fields
 * are public, and the static instance points at the activity last created, so code outside the
 * class can read or change this state. The private methods are reached from outside through the
 * public static wrappers that follow the fields.
 */
public class CompanyActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    // Base address of the backend API
    private static final String BASE_URL = "https://api.example:51511/api/v1/";

    /**
     * Set in onCreate to the newest activity. It is not cleared in onDestroy, so it can still
     * refer to a destroyed activity after the screen closes.
     */
    public static CompanyActivity instance = null;
    /**
     * loadPage toggles emptyStateLayout and companyListLayout as a pair. A reply with api_code
     * 1010 and at least one row shows the list and hides the empty state, and any other api_code
     * does the reverse. A 1010 reply with zero rows changes neither, so the previous view stays
     * visible behind the "No data found!" toast.
     */
    public LinearLayout refreshLayout, addCompanyLayout, emptyStateLayout, companyListLayout, paginationLayout;
    /**
     * Each adapter is replaced by its own tab click, together with a new companyModels list.
     * loadPage notifies only the adapter that matches the current flags, so pendingAdapter and
     * rejectedAdapter are used only after their tab has been clicked at least once.
     */
    public CompanyAdaptor approvedAdapter;
    public CompanyUnApprovedAdaptor pendingAdapter;
    public CompanyRejectedAdaptor rejectedAdapter;
    public RecyclerView recyclerView;
    /**
     * The list of rows shared with the adapter on screen. loadPage clears and refills this same
     * object through the field, so it must be the list that the current adapter was built with.
     * The tab handlers therefore always create the list and the adapter together, and replacing
     * one without the other would leave the adapter drawing a list that never changes.
     */
    public ArrayList<ModelCompany> companyModels;
    /**
     * totalPages keeps meta.total_pages as text, and Integer.parseInt reads it wherever it is
     * compared. identityNumber is set once in onCreate and goes into every list query as the
     * identity_number parameter.
     */
    public String totalPages, identityNumber;
    /**
     * The view every popup and loader is anchored to. Each one is shown at its centre with
     * full-screen size.
     */
    public View container;
    public Context mContext;
    /**
     * Name labels of the add popup. addCompanyPopup assigns them, and request codes 1, 11 and 111
     * write to them, so a result for those codes expects the add popup to have been built first.
     */
    public TextView createFileOneText, createFileTwoText, createFileThreeText;
    /**
     * Name labels of the edit popup. showEditCompanyPopup assigns them, and request codes 3, 4 and
     * 5 write to them in onActivityResult.
     */
    public TextView editFileOneText, editFileTwoText, editFileThreeText;
    public LinearLayout createFileOneLayout, createFileTwoLayout, createFileThreeLayout;
    public LinearLayout editFileOneLayout, editFileTwoLayout, editFileThreeLayout;
    /**
     * The three tab rows. Clicking one resets to page 1 and reloads. The submit dialogs call
     * performClick on them to move to the pending or rejected tab and refresh it after a request
     * is accepted.
     */
    public LinearLayout pendingTabLayout, approvedTabLayout, rejectedTabLayout;
    /**
     * The strips under the tabs. On every api_code 1010 reply loadPage paints the active one
     * #FFC107 and the other two #E9E7E7, based on the flags at the time the reply arrives.
     */
    public TextView pendingLine, approvedLine, rejectedLine;
    public MaterialButton pendingButton, rejectedButton;
    public TextView pageStatusText;
    public Session session;
    public CheckPermission checkPermission = new CheckPermission(this);
    /**
     * Holds the last code passed to showFileChooser. onActivityResult routes on its own
     * requestCode argument and never reads this field, so the field only records the most recent
     * picker request.
     */
    public int fileRequestCode = 1;
    /**
     * The 1-based page on screen. loadPage sets it only after a load returns at least one row, and
     * each tab click resets it to 1. The previous and next arrows use it to work out which page to
     * ask for.
     */
    public int currentPage = 1;
    /**
     * Together these two flags choose both the query filters and the parsing branch in loadPage.
     * Approved tab: true and false. Rejected: false and true. Pending: false and false. Both start
     * as true, so the first load asks for is_validated=true&is_rejected=true and parses with the
     * approved branch, because showValidated is tested first.
     */
    public boolean showValidated = true;
    public boolean showRejected = true;
    /**
     * Holds whichever full-screen popup was opened last: add, details or edit. Close icons and the
     * OK buttons of the submit dialogs dismiss it through this field, so opening a second popup
     * would leave the first one without a handle.
     */
    public PopupWindow popupWindow;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Base64 (NO_WRAP) contents of the three picked PDFs, or "" when none is picked. An empty
     * value is left out of a request's files array, and it fails the add popup's upload checks.
     * Opening the add or edit popup resets all three fields.
     */
    public String certificateBase64 = "";
    public String approvalDocBase64 = "";
    public String cr12Base64 = "";
    /**
     * Static, so every instance shares it and it outlives the activity. The add popup's date
     * listener sets it, and sendCompanyToServer formats it as registration_date. A fresh process
     * starts it at the moment the class loads.
     */
    public static Date registrationDate = new Date();
    public DatePickerDialog datePickerDialog;
    /**
     * registrationDateText is "" until a date is picked in the popup that is open. The add popup's
     * submit check reads it to decide whether a date was chosen.
     */
    public String currentDateText, registrationDateText = "";

    /**
     * Back does nothing while the shared loader popup is showing. The loader is closed only by the
     * request callbacks. Otherwise the press goes to the back dispatcher as usual.
     */
    @Override
    public void onBackPressed() {
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()) {
            return;
        }
        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * NO_WRAP keeps the output on one line without newline characters, so it can be placed in a
     * JSON string field unchanged. An empty byte array encodes to "", which onActivityResult
     * treats as a failed read.
     */
    public static String encodeBase64(byte[] b) {
        return Base64.encodeToString(b, Base64.NO_WRAP);
    }

    /**
     * The public static wrappers below let code outside this class work on a given activity's
     * private methods and fields. Each one only forwards its arguments or returns the field, and
     * adds no checks of its own.
     */
    public static void openAddCompanyPopup(CompanyActivity activity) {
        activity.addCompanyPopup();
    }

    public static void startFileChooser(CompanyActivity activity, int requestCode) {
        activity.showFileChooser(requestCode);
    }

    public static void showDownloadDialog(CompanyActivity activity, String fileName) {
        activity.dialogShow(fileName);
    }

    /**
     * May throw JSONException while building the files array. The add popup's submit handler
     * catches it and only prints it, so the user sees nothing and no request is sent.
     */
    public static void sendCompany(CompanyActivity activity, String companyName, String companyRegNumber, String companyEmailAddress) throws JSONException {
        activity.sendCompanyToServer(companyName, companyRegNumber, companyEmailAddress);
    }

    /**
     * All three file arguments must be non-null, because sendEditedCompanyToServer calls equals on
     * each one to decide whether it goes into the files array. Pass "" to leave a document out.
     */
    public static void sendEditedCompany(CompanyActivity activity, String companyName, String companyRegNumber, String fileOne, String fileTwo, String fileThree, String regDate, String id) throws JSONException {
        activity.sendEditedCompanyToServer(companyName, companyRegNumber, fileOne, fileTwo, fileThree, regDate, id);
    }

    /**
     * Returns the live list held in the field, not a copy. Changes made through it appear on
     * screen once the matching adapter is notified.
     */
    public static ArrayList getCompanyModels(CompanyActivity activity) {
        return activity.companyModels;
    }

    public static void startDownload(CompanyActivity activity) {
        activity.downloadStart();
    }

    public static CompanyUnApprovedAdaptor getUnApprovedAdaptor(CompanyActivity activity) {
        return activity.pendingAdapter;
    }

    public static CompanyAdaptor getApprovedAdaptor(CompanyActivity activity) {
        return activity.approvedAdapter;
    }

    public static CompanyRejectedAdaptor getRejectedAdaptor(CompanyActivity activity) {
        return activity.rejectedAdapter;
    }

    // Opens the system document picker for a PDF file
    private void showFileChooser(int req) {
        // The code is stored and also given to startActivityForResult. onActivityResult gets it
        // back as requestCode and uses it to choose which Base64 field and which label to fill.
        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and the PDF MIME type limits the choices to
        // openable PDF documents.
        fileRequestCode = req;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/pdf");
        startActivityForResult(
                Intent.createChooser(intent, "Select file"),
                fileRequestCode);
    }

    private void writePdf(String file64) {
        byte[] dec = Base64.decode(file64, Base64.DEFAULT);
        try {
            File f = new File(Environment.getExternalStorageDirectory() + "/" + "samplepdfread.pdf");
            FileOutputStream os = new FileOutputStream(f, true);
            os.write(dec);
            os.flush();
            os.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens fName from the Downloads folder, where FileDownloadTask saves it, sharing it through a
     * content URI with read permission granted to the viewer.
     */
    public void openPdf(String fName) {
        // The path must match where FileDownloadTask saves files: the Download folder under
        // external storage. FileProvider.getUriForFile throws IllegalArgumentException if the
        // authority or the path is not covered by the app's provider configuration.
        File file = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, fName);
        Uri path = FileProvider.getUriForFile(this, "crystobol.provider", file);
        grantUriPermission(getPackageName(), path, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent openFile = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(path, "application/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // When no installed app can handle the intent, startActivity throws
        // ActivityNotFoundException, and a short toast appears instead.
        try {
            startActivity(openFile);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No Application available to view PDF", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Fetches one page of up to 100 companies for identityNumber, filtered by showValidated and
     * showRejected, and redraws the list. For example, page 2 on the rejected tab builds
     * companies?identity_number=<id>&page=2&page_size=100&is_validated=false&is_rejected=true.
     * currentPage changes only inside the callbacks, so a failed or empty load keeps the old page
     * number and the arrows still work from it.
     */
    public void loadPage(final int page, String identityNumber) {
        String jwt = "Bearer " + session.getJwt();
        // postParams stays empty for this GET. Only the Authorization header carries the session's
        // JWT as a Bearer token.
        Map<String, String> postParams = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", jwt);
        headers.put("Content-Type", "application/json");
        String url = BASE_URL + "companies?identity_number=" + identityNumber + "&page=" + page + "&page_size=100" + "&is_validated=" + showValidated + "&is_rejected=" + showRejected;

        VolleyRequest volleyRequest = new VolleyRequest();
        // A new loader popup goes into the static MyLoader.loadingPopup and replaces any earlier
        // reference. Each callback dismisses whatever it holds at that moment. It is not focusable
        // and outside touches don't close it. onBackPressed checks it to block back. When the
        // activity is finishing, no loader is created, and the callbacks skip the dismiss to
        // match.
        if (!isFinishing()) {
            View loaderView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loaderView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        volleyRequest.sendGetRequest(this, postParams, headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                // The loader is dismissed first, so every later exit from this callback, including
                // a parse exception, leaves it closed.
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                NetworkResponse response = error.networkResponse;
                // An error without a body shows nothing at all and leaves the list as it was. A
                // timeout or a lost connection has no networkResponse in Volley.
                if ((response != null) && (response.data != null)) {
                    String json = new String(response.data);
                    // Bodies with status 402, 409 and 404 are parsed exactly like a successful
                    // body, so a list can still be drawn from them. Any other status that has a
                    // body goes to LoginVolleyValidation.showApiError.
                    switch (response.statusCode) {
                        case 402:
                        case 409:
                        case 404:
                            try {
                                JSONObject data = new JSONObject(json);
                                // meta.total_pages is read before the api_code test. A body
                                // without meta throws JSONException here, and nothing on screen
                                // changes, not even the empty state.
                                String api_code = data.getString("api_code");
                                JSONObject meta = data.getJSONObject("meta");
                                totalPages = meta.getString("total_pages");
                                // Only api_code 1010 fills the list. Any other code shows the
                                // empty state and hides the list without clearing companyModels.
                                if (api_code.equals("1010")) {
                                    // The list is cleared before parsing. If a later row then
                                    // fails to parse, the list holds only the rows read so far and
                                    // no adapter is notified, so the screen can fall out of step
                                    // with the list until the next notify.
                                    companyModels.clear();
                                    final JSONArray jsonArray = data.getJSONArray("data");
                                    // One branch per tab. Approved rows keep id, members, files
                                    // and member emails. Pending and rejected rows keep the
                                    // registered date, contact data and the active and validated
                                    // flags. Rejected rows add the per-field validity flags,
                                    // reason, edit count and company id, and each key is read with
                                    // a throwing getter, so a missing key aborts the page.
                                    if (showValidated) {
                                        approvedLine.setBackgroundColor(Color.parseColor("#FFC107"));
                                        pendingLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                                        rejectedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
                                            ModelCompany companyModel = new ModelCompany();
                                            JSONObject obj = jsonArray.getJSONObject(i);
                                            companyModel.setRegisteredName(obj.getString("registered_name"));
                                            companyModel.setRegistrationNumber(obj.getString("identity_number"));
                                            companyModel.setId(obj.getString("id"));
                                            companyModel.setCompanyMembers(obj.getJSONArray("company_members"));
                                            companyModel.setFiles(obj.getJSONArray("company_files"));
                                            companyModel.setMemberEmails(obj.getJSONArray("member_emails"));
                                            // Any approved row marks the session as having a
                                            // company. An empty page, or a page from another tab,
                                            // leaves that session flag as it was.
                                            session.setHaveCompany(true);
                                            companyModels.add(companyModel);
                                        }
                                        // The adapter is told of the refilled list first. With no
                                        // rows the method then returns here, and currentPage, the
                                        // page text, the pagination bar and the empty-state layout
                                        // keep their previous values.
                                        approvedAdapter.notifyDataSetChanged();
                                        if (companyModels.size() < 1) {
                                            Toast.makeText(CompanyActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } else if (showRejected) {
                                        pendingLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                                        approvedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                                        rejectedLine.setBackgroundColor(Color.parseColor("#FFC107"));
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // The rejected branch formats with Locale.US, while
                                            // the pending branch uses the device's default locale,
                                            // so digits or other locale-dependent output can
                                            // differ between the two tabs.
                                            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                            ModelCompany companyModel = new ModelCompany();
                                            JSONObject obj = jsonArray.getJSONObject(i);
                                            companyModel.setRegisteredName(obj.getString("registered_name"));
                                            companyModel.setRegistrationNumber(obj.getString("registration_number"));
                                            // The same "null" guard as in the pending branch: a
                                            // JSON null keeps the row, with "invalid date".
                                            String registeredDate = "invalid date";
                                            if (!obj.getString("registered_date").equals("null")) {
                                                // Parsing and then formatting with the same pattern
                                                // rewrites the value as yyyy-MM-dd. Text after the
                                                // date part is ignored by parse. A value that does
                                                // not start with that pattern throws ParseException,
                                                // which ends the whole load with only the rows read
                                                // so far.
                                                Date parsedDate = timeFormat.parse(obj.getString("registered_date"));
                                                registeredDate = timeFormat.format(parsedDate);
                                            }
                                            companyModel.setRegisteredDate(registeredDate);
                                            companyModel.setIdentityNumber(obj.getString("identity_number"));
                                            companyModel.setMobileNumber(obj.getString("mobile_number"));
                                            companyModel.setEmailAddress(obj.getString("email_address"));
                                            companyModel.setFiles(obj.getJSONArray("files"));
                                            companyModel.setActive(obj.getBoolean("is_active"));
                                            companyModel.setValidated(obj.getBoolean("is_validated"));
                                            companyModel.setReason(obj.getString("reason"));
                                            companyModel.setValidNumber(obj.getBoolean("is_valid_number"));
                                            companyModel.setValidName(obj.getBoolean("is_valid_name"));
                                            companyModel.setValidDate(obj.getBoolean("is_valid_date"));
                                            companyModel.setValidCertificate(obj.getBoolean("is_valid_certificate"));
                                            companyModel.setValidApproval(obj.getBoolean("is_valid_approval"));
                                            companyModel.setValidCr12(obj.getBoolean("is_valid_cr12"));
                                            // edit_count must be a JSON number or numeric string
                                            // for getInt. The record id is stored through
                                            // setCompanyId here, while the approved branch stores
                                            // it through setId.
                                            companyModel.setEditCount(obj.getInt("edit_count"));
                                            companyModel.setCompanyId(obj.getString("id"));
                                            companyModels.add(companyModel);
                                        }
                                        rejectedAdapter.notifyDataSetChanged();
                                        if (companyModels.size() < 1) {
                                            Toast.makeText(CompanyActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    } else {
                                        pendingLine.setBackgroundColor(Color.parseColor("#FFC107"));
                                        approvedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                                        rejectedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            // The pending formatter uses the default locale. The
                                            // registered_date guard below follows the same rule as
                                            // in the rejected branch.
                                            SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
                                            ModelCompany companyModel = new ModelCompany();
                                            JSONObject obj = jsonArray.getJSONObject(i);
                                            companyModel.setRegisteredName(obj.getString("registered_name"));
                                            companyModel.setRegistrationNumber(obj.getString("registration_number"));
                                            String registeredDate = "invalid date";
                                            if (!obj.getString("registered_date").equals("null")) {
                                                Date parsedDate = timeFormat.parse(obj.getString("registered_date"));
                                                registeredDate = timeFormat.format(parsedDate);
                                            }
                                            companyModel.setRegisteredDate(registeredDate);
                                            companyModel.setIdentityNumber(obj.getString("identity_number"));
                                            companyModel.setMobileNumber(obj.getString("mobile_number"));
                                            companyModel.setEmailAddress(obj.getString("email_address"));
                                            companyModel.setFiles(obj.getJSONArray("files"));
                                            companyModel.setActive(obj.getBoolean("is_active"));
                                            companyModel.setValidated(obj.getBoolean("is_validated"));
                                            companyModels.add(companyModel);

                                        }
                                        pendingAdapter.notifyDataSetChanged();
                                        if (companyModels.size() < 1) {
                                            Toast.makeText(CompanyActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    // Reached only when at least one row arrived. Examples: page 1
                                    // with total_pages "3" shows "Showing page 1 out of 3" and the
                                    // pagination bar. Page 1 with "1" hides the bar. Any page
                                    // above 1 always shows it, so the previous arrow stays
                                    // available.
                                    emptyStateLayout.setVisibility(View.GONE);
                                    companyListLayout.setVisibility(View.VISIBLE);
                                    currentPage = page;
                                    pageStatusText.setText("Showing page " + page + " out of " + totalPages);
                                    if (page > 1) {
                                        paginationLayout.setVisibility(View.VISIBLE);
                                    } else {
                                        if (Integer.parseInt(totalPages) > page) {
                                            paginationLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            paginationLayout.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    emptyStateLayout.setVisibility(View.VISIBLE);
                                    companyListLayout.setVisibility(View.GONE);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (java.text.ParseException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(CompanyActivity.this, error);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                JSONObject data = null;
                try {
                    data = new JSONObject(response);
                    String api_code = data.getString("api_code");
                    JSONObject meta = data.getJSONObject("meta");
                    totalPages = meta.getString("total_pages");
                    // With an api_code other than 1010, the list and adapter keep their rows but
                    // are hidden behind the empty-state layout.
                    if (api_code.equals("1010")) {
                        // The list is cleared before the tab branch runs, so loading another page
                        // replaces the rows instead of adding to them.
                        companyModels.clear();
                        final JSONArray jsonArray = data.getJSONArray("data");
                        if (showValidated) {
                            approvedLine.setBackgroundColor(Color.parseColor("#FFC107"));
                            pendingLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                            rejectedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
                                ModelCompany companyModel = new ModelCompany();
                                JSONObject obj = jsonArray.getJSONObject(i);
                                companyModel.setRegisteredName(obj.getString("registered_name"));
                                companyModel.setRegistrationNumber(obj.getString("identity_number"));

                                companyModel.setId(obj.getString("id"));
                                companyModel.setCompanyMembers(obj.getJSONArray("company_members"));
                                companyModel.setFiles(obj.getJSONArray("company_files"));
                                companyModel.setMemberEmails(obj.getJSONArray("member_emails"));
                                session.setHaveCompany(true);
                                companyModels.add(companyModel);
                            }
                            // The notify comes before the empty check, so the cleared list is
                            // redrawn as empty even when the method then returns early without
                            // touching the pagination bar.
                            approvedAdapter.notifyDataSetChanged();
                            if (companyModels.size() < 1) {
                                Toast.makeText(CompanyActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else if (showRejected) {
                            pendingLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                            approvedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                            rejectedLine.setBackgroundColor(Color.parseColor("#FFC107"));
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                                ModelCompany companyModel = new ModelCompany();
                                JSONObject obj = jsonArray.getJSONObject(i);
                                companyModel.setRegisteredName(obj.getString("registered_name"));
                                companyModel.setRegistrationNumber(obj.getString("registration_number"));
                                String registeredDate = "invalid date";
                                // A registered_date that is JSON null reads as the text "null" and
                                // keeps the "invalid date" placeholder. Any other value is
                                // normalised to yyyy-MM-dd through a parse and format round trip.
                                if (!obj.getString("registered_date").equals("null")) {
                                    Date parsedDate = timeFormat.parse(obj.getString("registered_date"));
                                    registeredDate = timeFormat.format(parsedDate);
                                }
                                companyModel.setRegisteredDate(registeredDate);
                                companyModel.setIdentityNumber(obj.getString("identity_number"));
                                companyModel.setMobileNumber(obj.getString("mobile_number"));
                                companyModel.setEmailAddress(obj.getString("email_address"));
                                companyModel.setFiles(obj.getJSONArray("files"));
                                companyModel.setActive(obj.getBoolean("is_active"));
                                companyModel.setValidated(obj.getBoolean("is_validated"));
                                companyModel.setReason(obj.getString("reason"));
                                companyModel.setValidNumber(obj.getBoolean("is_valid_number"));
                                companyModel.setValidName(obj.getBoolean("is_valid_name"));
                                companyModel.setValidDate(obj.getBoolean("is_valid_date"));
                                companyModel.setValidCertificate(obj.getBoolean("is_valid_certificate"));
                                companyModel.setValidApproval(obj.getBoolean("is_valid_approval"));
                                companyModel.setValidCr12(obj.getBoolean("is_valid_cr12"));
                                companyModel.setEditCount(obj.getInt("edit_count"));
                                companyModel.setCompanyId(obj.getString("id"));
                                companyModels.add(companyModel);
                            }
                            rejectedAdapter.notifyDataSetChanged();
                            if (companyModels.size() < 1) {
                                Toast.makeText(CompanyActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        } else {
                            pendingLine.setBackgroundColor(Color.parseColor("#FFC107"));
                            approvedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                            rejectedLine.setBackgroundColor(Color.parseColor("#E9E7E7"));
                            // The pending parse reads fewer keys than the rejected one. A reply
                            // missing reason or the validity flags still loads on this tab.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd");
                                ModelCompany companyModel = new ModelCompany();
                                JSONObject obj = jsonArray.getJSONObject(i);
                                companyModel.setRegisteredName(obj.getString("registered_name"));
                                companyModel.setRegistrationNumber(obj.getString("registration_number"));
                                String registeredDate = "invalid date";
                                if (!obj.getString("registered_date").equals("null")) {
                                    Date parsedDate = timeFormat.parse(obj.getString("registered_date"));
                                    registeredDate = timeFormat.format(parsedDate);
                                }
                                companyModel.setRegisteredDate(registeredDate);
                                companyModel.setIdentityNumber(obj.getString("identity_number"));
                                companyModel.setMobileNumber(obj.getString("mobile_number"));
                                companyModel.setEmailAddress(obj.getString("email_address"));
                                companyModel.setFiles(obj.getJSONArray("files"));
                                companyModel.setActive(obj.getBoolean("is_active"));
                                companyModel.setValidated(obj.getBoolean("is_validated"));
                                companyModels.add(companyModel);

                            }
                            pendingAdapter.notifyDataSetChanged();
                            if (companyModels.size() < 1) {
                                Toast.makeText(CompanyActivity.this, "No data found!", Toast.LENGTH_LONG).show();
                                return;
                            }
                        }
                        // currentPage moves to page only here, after rows have been drawn. The
                        // previous and next arrows work from this value.
                        emptyStateLayout.setVisibility(View.GONE);
                        companyListLayout.setVisibility(View.VISIBLE);
                        currentPage = page;
                        pageStatusText.setText("Showing page " + page + " out of " + totalPages);
                        if (page > 1) {
                            paginationLayout.setVisibility(View.VISIBLE);
                        } else {
                            // On page 1, the bar appears only if more pages exist. For example,
                            // total_pages "2" shows it and "1" hides it.
                            if (Integer.parseInt(totalPages) > page) {
                                paginationLayout.setVisibility(View.VISIBLE);
                            } else {
                                paginationLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        emptyStateLayout.setVisibility(View.VISIBLE);
                        companyListLayout.setVisibility(View.GONE);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (java.text.ParseException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * POSTs a new company built from the three Base64 fields, the static registrationDate, and the
     * session's identity and mobile numbers. The add popup has already required all three files,
     * but the files array still includes only non-empty ones. The reply is handled by api_code,
     * both on a successful body and on a 402 or 409 body.
     */
    private void sendCompanyToServer(String companyName, final String companyRegNumber, final String companyEmailAddress) throws JSONException {
        JSONObject firstData = new JSONObject();
        firstData.put("file", certificateBase64);
        firstData.put("file_type", "1");

        JSONObject secondData = new JSONObject();
        secondData.put("file", approvalDocBase64);
        secondData.put("file_type", "2");

        JSONObject thirdData = new JSONObject();
        thirdData.put("file", cr12Base64);
        thirdData.put("file_type", "3");

        // Each picked file becomes an object with file and file_type, where type 1 is
        // certificateBase64, 2 is approvalDocBase64 and 3 is cr12Base64, added in that order. For
        // example, with only the certificate and CR12 set, the array holds two entries with types
        // 1 and 3.
        JSONArray files = new JSONArray();
        if (!certificateBase64.equals("")) {
            files.put(firstData);
        }
        if (!approvalDocBase64.equals("")) {
            files.put(secondData);
        }
        if (!cr12Base64.equals("")) {
            files.put(thirdData);
        }


        // Formatting with Locale.US gives ASCII digits whatever the device locale. Month and day
        // are zero-padded, unlike registrationDateText. Only the date part of registrationDate is
        // sent, and the time of day from the picker's Calendar is dropped.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("registered_name", companyName);
        params.put("registration_number", companyRegNumber);
        params.put("registration_date", format.format(registrationDate));
        // identity_number and mobile_number come from the session, not from the form and not from
        // the identityNumber field that onCreate may read from the JWT.
        params.put("identity_number", session.getIdentityNumber());
        params.put("mobile_number", session.getMobileNumber());
        params.put("email_address", companyEmailAddress);
        params.put("files", files);
        // source_id is the fixed string "2" on both the create and the edit request.
        params.put("source_id", "2");



        String jwt = "Bearer " + session.getJwt();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", jwt);
        headers.put("Content-Type", "application/json");
        String url = BASE_URL + "companies";

        VolleyRequest volleyRequest = new VolleyRequest();
        if (!isFinishing()) {
            View loaderView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loaderView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

        volleyRequest.sendPostJsonRequest(this, params, headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                // Only 402 and 409 bodies get the api_code dialogs. Other statuses with a body go
                // to showApiError, and an error with no body shows nothing.
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                NetworkResponse response = error.networkResponse;
                if ((response != null) && (response.data != null)) {
                    String json = new String(response.data);
                    switch (response.statusCode) {
                        case 402:
                        case 409:
                            try {
                                JSONObject data = new JSONObject(json);
                                final String api_code = data.getString("api_code");
                                // The four checks are separate ifs but test one value, so at most
                                // one dialog appears. An api_code not listed shows no dialog, and
                                // the add popup stays open.
                                if (api_code.equals("1010")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Company received please wait as we validate. This can take a few hours.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            // OK closes the add popup and clicks the pending
                                                            // tab, which resets to page 1 and reloads the
                                                            // pending list, where the new request appears. The
                                                            // dialog cannot be cancelled, so OK is the only way
                                                            // out.
                                                            popupWindow.dismiss();
                                                            pendingTabLayout.performClick();
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                                // A duplicate email or registration number leaves the add popup
                                // open with its typed fields and picked files. The user can change
                                // the one value and submit again without picking the files again.
                                if (api_code.equals("1023")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Company email address (" + companyEmailAddress + ") exist.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                                if (api_code.equals("1021")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Company Registration number (" + companyRegNumber + ") exist.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                                // api_code 1024 behaves like 1010 on OK: it closes the popup and
                                // switches to the pending tab.
                                if (api_code.equals("1024")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Similar Request has been received awaiting validation.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            popupWindow.dismiss();
                                                            pendingTabLayout.performClick();
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(CompanyActivity.this, error);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                // A successful reply shows the same four dialogs as the 402 and 409 path. Its OK
                // buttons dismiss whatever popupWindow holds, which is the add popup unless
                // another popup was opened in the meantime.
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                JSONObject data = null;
                try {
                    data = new JSONObject(response);
                    final String api_code = data.getString("api_code");
                    if (api_code.equals("1010")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("Company received please wait as we validate. This can take a few hours.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                popupWindow.dismiss();
                                                pendingTabLayout.performClick();
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    if (api_code.equals("1023")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("Company email address (" + companyEmailAddress + ") exist.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    if (api_code.equals("1021")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("Company Registration number (" + companyRegNumber + ") exist.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    if (api_code.equals("1024")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("Similar Request has been received awaiting validation.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                popupWindow.dismiss();
                                                pendingTabLayout.performClick();
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * PUTs a resubmission of a rejected company to companies/reject_company. File contents come
     * from the arguments rather than the fields, and id selects the record. An argument of "" is
     * left out of files, so only documents given for this edit are sent.
     */
    private void sendEditedCompanyToServer(String companyName, final String companyRegNumber, String fileOne, String fileTwo, String fileThree, String regDate, String id) throws JSONException {
        JSONObject firstData = new JSONObject();
        firstData.put("file", fileOne);
        firstData.put("file_type", "1");

        JSONObject secondData = new JSONObject();
        secondData.put("file", fileTwo);
        secondData.put("file_type", "2");

        JSONObject thirdData = new JSONObject();
        thirdData.put("file", fileThree);
        thirdData.put("file_type", "3");

        JSONArray files = new JSONArray();
        if (!fileOne.equals("")) {
            files.put(firstData);
        }
        if (!fileTwo.equals("")) {
            files.put(secondData);
        }
        if (!fileThree.equals("")) {
            files.put(thirdData);
        }

        // The date key here is registered_date, while the create request uses registration_date.
        // regDate is sent exactly as given, with no reformatting.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("registered_name", companyName);
        params.put("registration_number", companyRegNumber);
        params.put("registered_date", regDate);
        params.put("id", id);
        params.put("files", files);
        params.put("source_id", "2");


        String jwt = "Bearer " + session.getJwt();
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("Authorization", jwt);
        headers.put("Content-Type", "application/json");
        String url = BASE_URL + "companies/reject_company";

        VolleyRequest volleyRequest = new VolleyRequest();
        if (!isFinishing()) {
            View loaderView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(loaderView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

        volleyRequest.sendPutJsonRequest(this, params, headers, url, new VolleyCallBack() {

            @Override
            public void onError(VolleyError error) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                NetworkResponse response = error.networkResponse;
                if ((response != null) && (response.data != null)) {
                    String json = new String(response.data);
                    // 402 and 409 bodies are checked for api_codes 1000, 1010 and 1021. Other
                    // statuses with a body go to showApiError.
                    switch (response.statusCode) {
                        case 402:
                        case 409:
                            try {
                                JSONObject data = new JSONObject(json);
                                final String api_code = data.getString("api_code");
                                // api_code 1000 shows the server's api_code_description under an
                                // "Error!" title and returns, so the edit popup stays open and no
                                // other code is tested.
                                if (api_code.equals("1000")) {
                                    String api_code_description = data.getString("api_code_description");


                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setTitle("Error!");
                                    builder.setMessage("" + api_code_description);
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                    return;
                                }
                                if (api_code.equals("1010")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Company received please wait as we validate. This can take a few hours.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        // Unlike the create flow, OK here closes the edit
                                                        // popup and clicks the rejected tab, which reloads
                                                        // page 1 of rejected companies so the resubmitted
                                                        // record's new state appears.
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                            popupWindow.dismiss();
                                                            rejectedTabLayout.performClick();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                                // For edits, only a duplicate registration number is reported. No
                                // email is sent in this request, so the create flow's email check
                                // has no counterpart.
                                if (api_code.equals("1021")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Company Registration number (" + companyRegNumber + ") exist.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(CompanyActivity.this, error);
                            break;
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                // A successful reply runs the same three checks as the 402 and 409 bodies. An
                // api_code other than 1000, 1010 or 1021 shows nothing, and the popup stays open.
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                JSONObject data = null;
                try {
                    data = new JSONObject(response);
                    final String api_code = data.getString("api_code");
                    if (api_code.equals("1000")) {
                        String api_code_description = data.getString("api_code_description");
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setTitle("Error!");
                        builder.setMessage("" + api_code_description);
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    if (api_code.equals("1010")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("Company received please wait as we validate. This can take a few hours.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                                popupWindow.dismiss();
                                                rejectedTabLayout.performClick();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                    if (api_code.equals("1021")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("Company Registration number (" + companyRegNumber + ") exist.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Starts FileDownloadTask, which receives url as strings[0] and name as strings[1]. The name
     * becomes the file name in the Download folder.
     */
    public void downloadFile(String url, String name) {
        new FileDownloadTask().execute(url, name);
    }

    /**
     * fileName is a field because onPostExecute receives only Void, so doInBackground stores the
     * name there for the completion dialog. onPreExecute and onPostExecute run on the main thread,
     * and doInBackground runs off it.
     */
    public class FileDownloadTask extends AsyncTask<String, Void, Void> {
        public String fileName;

        @Override
        public Void doInBackground(String... strings) {
            String url = strings[0];
            final String fileName = strings[1];
            this.fileName = fileName;
            //I have the URL and the filename to save the downloaded file with
            String rootPath = Environment.getExternalStorageDirectory().toString();
            File rootFile = new File(rootPath, Environment.DIRECTORY_DOWNLOADS);
            rootFile.mkdir();
            File f = new File(rootFile, fileName);
            // If createNewFile fails, the error is only printed, and FileDownloader still receives
            // f.
            try {
                f.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileDownloader.downloadFile(url, f);
            return null;
        }

        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // doInBackground returns null whatever happened, so the completion dialog follows
            // every run. Its Open button then hands the stored name to openPdf.
            checkPermission.checkStoragePermission("notify");
            dialogShow(fileName);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before the background work starts, so the storage check and
            // the "Downloading..." toast come first.
            downloadStart();
        }
    }

    /**
     * Builds the full-screen add-company popup, wires its fields, date picker, three PDF pickers
     * and submit button, and stores it in popupWindow. Picked files return through
     * onActivityResult with codes 1, 11 and 111, which write to the createFile views assigned
     * here. Those assignments must therefore happen before any picker result can arrive.
     */
    private void addCompanyPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView;
        popupView = inflater.inflate(R.layout.layout_add_company_popup, null, false);
        // Cleared so that files and a date picked in an earlier add or edit popup are not sent
        // with a new company.
        certificateBase64 = "";
        approvalDocBase64 = "";
        cr12Base64 = "";
        registrationDateText = "";
        ImageView close = popupView.findViewById(R.id.add_company_close);
        TextView title = popupView.findViewById(R.id.user_title);
        EditText companyName = popupView.findViewById(R.id.company_name);
        EditText regNumber = popupView.findViewById(R.id.company_reg_number);
        EditText companyEmail = popupView.findViewById(R.id.company_email);
        TextView downloadApprovalDoc = popupView.findViewById(R.id.downloadApprovalDoc);
        LinearLayout regDateLayout = popupView.findViewById(R.id.company_reg_date_layout);
        LinearLayout regUploadLayout = popupView.findViewById(R.id.company_reg_upload);
        LinearLayout approvalDocUploadLayout = popupView.findViewById(R.id.company_approval_doc_upload);
        LinearLayout cr12UploadLayout = popupView.findViewById(R.id.company_cr12);
        TextInputLayout regDate = popupView.findViewById(R.id.company_reg_date);
        createFileOneText = popupView.findViewById(R.id.file_one_text);
        createFileTwoText = popupView.findViewById(R.id.file_two_text);
        createFileThreeText = popupView.findViewById(R.id.file_three_text);
        ImageView fileOneClose = popupView.findViewById(R.id.file_one_close);
        ImageView fileTwoClose = popupView.findViewById(R.id.file_two_close);
        ImageView fileThreeClose = popupView.findViewById(R.id.file_three_close);
        createFileOneLayout = popupView.findViewById(R.id.file_one_layout);
        createFileTwoLayout = popupView.findViewById(R.id.file_two_layout);
        createFileThreeLayout = popupView.findViewById(R.id.file_three_layout);
        MaterialButton sendDocs = popupView.findViewById(R.id.save_data);
        // Each close icon empties its Base64 field and hides its row, so the submit checks fail
        // again for that document until a new file is picked.
        fileOneClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                certificateBase64 = "";
                createFileOneText.setText("");
                createFileOneLayout.setVisibility(View.GONE);
            }
        });
        fileTwoClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                approvalDocBase64 = "";
                createFileTwoText.setText("");
                createFileTwoLayout.setVisibility(View.GONE);
            }
        });
        fileThreeClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cr12Base64 = "";
                createFileThreeText.setText("");
                createFileThreeLayout.setVisibility(View.GONE);
            }
        });
        // With a first name F, the title reads "Dear F,  Provide Business Details." with two
        // spaces, one from the greeting and one leading the fixed text. Without a first name, it
        // is " Provide Business Details." with a leading space.
        String greeting = "";
        if (!session.getFirstName().isEmpty()) {
            greeting = "Dear " + session.getFirstName() + ", ";
        }
        title.setText(greeting + " Provide Business Details.");
        // Asks for confirmation before downloading the request form. OK starts FileDownloadTask,
        // and its completion dialog can then open the form through openPdf. Cancel only closes the
        // dialog.
        downloadApprovalDoc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                // Keep dialog always even in event pressed outside
                builder.setTitle("Approval Document");
                builder.setMessage("Please sign, stamp and upload the document for approval.");
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        String fileUrl = BASE_URL + "download/company_file/" + "Company_Request_Form.doc";
                        downloadFile(fileUrl, "Company_Request_Form.doc");
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                builder.setCancelable(false);
                builder.show();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        regDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens on today's date, and setMaxDate with the current time rules out
                // future dates.
                int mYear, mMonth, mDay;
                // Get Current Date
                final Calendar c = Calendar.getInstance();
                mDay = c.get(Calendar.DAY_OF_MONTH);
                mMonth = c.get(Calendar.MONTH);
                mYear = c.get(Calendar.YEAR);
                currentDateText = "" + c.getTime();
                datePickerDialog = new DatePickerDialog(mContext,
                        new DatePickerDialog.OnDateSetListener() {

                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // A fresh Calendar keeps the current time of day, and only year,
                                // month and date are replaced. monthOfYear is 0-based, hence the
                                // +1 in the text. The text is not zero-padded: year Y, month index
                                // 2, day 5 gives "Y-3-5". The request itself formats
                                // registrationDate as yyyy-MM-dd.
                                Calendar calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, monthOfYear);
                                calendar.set(Calendar.DATE, dayOfMonth);
                                registrationDate = calendar.getTime();
                                registrationDateText = year + "-" + (monthOfYear + 1) + "-" + dayOfMonth;
                                regDate.setHelperText(" Registration Date (" + registrationDateText + ")");
                            }
                        }, mYear, mMonth, mDay);
                datePickerDialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                datePickerDialog.show();
            }
        });
        regUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Codes 1, 11 and 111 route the result to the certificate, approval and CR12 slots
                // of this popup in onActivityResult.
                CompanyActivity.startFileChooser(CompanyActivity.this, 1);
            }
        });
        approvalDocUploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompanyActivity.startFileChooser(CompanyActivity.this, 11);
            }
        });
        cr12UploadLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CompanyActivity.startFileChooser(CompanyActivity.this, 111);
            }
        });
        sendDocs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order: name, registration number, picked date, email, then the
                // three files. The first failure shows a centred toast and stops, so each tap
                // reports one problem.
                if (!Validation.isNotEmpty(companyName.getText().toString().trim())) {
                    Toast toast = Toast.makeText(mContext, "Invalid Company Name.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    companyName.requestFocus();
                    return;
                }
                if (!Validation.isNotEmpty(regNumber.getText().toString().trim())) {
                    Toast toast = Toast.makeText(mContext, "Invalid Company Registration Number.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    regNumber.requestFocus();
                    return;
                }
                // registrationDateText is cleared when the popup opens, so only a date picked in
                // this popup passes this check. The date sent is the static registrationDate.
                if (!Validation.isNotEmpty(registrationDateText)) {
                    Toast toast = Toast.makeText(mContext, "Invalid Date.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    regNumber.requestFocus();
                    return;
                }
                if (!Validation.isValidEmail(companyEmail.getText().toString().trim())) {
                    Toast toast = Toast.makeText(mContext, "Invalid Company Email Address.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    companyEmail.requestFocus();
                    return;
                }
                if (certificateBase64.equals("")) {
                    Toast toast = Toast.makeText(mContext, "Please upload Company Certificate.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    companyEmail.requestFocus();
                    return;
                }
                if (approvalDocBase64.equals("")) {
                    Toast toast = Toast.makeText(mContext, "Please upload Company Approval Document.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    companyEmail.requestFocus();
                    return;
                }
                if (cr12Base64.equals("")) {
                    Toast toast = Toast.makeText(mContext, "Please upload CR12 Document.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    companyEmail.requestFocus();
                    return;
                }


                // The trimmed text values are sent. The files and the date come from the fields
                // the pickers filled, not from the form views.
                try {
                    CompanyActivity.sendCompany(CompanyActivity.this, companyName.getText().toString().trim(), regNumber.getText().toString().trim(), companyEmail.getText().toString().trim());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        // The popup is focusable so its EditTexts can take keyboard input. Outside touches don't
        // close it, so only the close icon or an OK in a submit dialog closes it.
        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false); // here you can choose whether it can be dismissed by clicking
        popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);


    }

    /**
     * Reloads the page on screen with the current tab's flags. The spinner is hidden after a fixed
     * 1000 ms whether or not the request has finished, and the loader popup covers the rest of the
     * wait.
     */
    @Override
    public void onRefresh() {
        loadPage(currentPage, identityNumber);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Reads the stream to its end in 1024-byte chunks. Example: a 2500-byte stream gives reads of
     * 1024, 1024 and 452, then -1 ends the loop, and the result holds 2500 bytes. The method
     * neither closes nor limits the stream, so callers close it.
     */
    public byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int i = in.read(buffer);
        while (i != -1) {
            bo.write(buffer, 0, i);
            i = in.read(buffer);
        }
        return bo.toByteArray();
    }

    /**
     * Handles picker results by request code. The six blocks share the same steps: read the whole
     * document, check its reported size, encode it, store it in one of the three Base64 fields,
     * and show its name. They differ only in which field and which label they fill.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves every field unchanged. For any other result code only
        // RESULT_OK is acted on, and data.getData() is the chosen document's URI.
        if (resultCode == RESULT_CANCELED) {
            return;
        }
        // Codes 1, 11 and 111 come from the add popup. They fill certificateBase64,
        // approvalDocBase64 and cr12Base64 and show the name in the createFile views. Those views
        // exist only after addCompanyPopup has run.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                //Get the Uri of the selected file
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inp = contentResolver.openInputStream(uri);
                    // The size check comes after the full read and uses the provider's reported
                    // length, not readBytes.length.
                    byte[] readBytes = readStream(inp);
                    inp.close();
                    long pdfSize = DocumentFile.fromSingleUri(this, uri).length();
                    // The size is converted to KB by integer division, against a limit of 5000.
                    // Example: 5,200,000 bytes is 5078 KB, which is over the limit, so a dialog
                    // shows and nothing is stored. 5,120,000 bytes is exactly 5000 KB and passes.
                    // If the provider cannot report a length, DocumentFile gives 0 and the file
                    // always passes.
                    long fileSizeInKB = pdfSize / 1024;
                    long maxSizeInKB = 5000;
                    if (fileSizeInKB > maxSizeInKB) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("File too large! maximum length is 5MB. Try another file.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    String encodedBytes = CompanyActivity.encodeBase64(readBytes);
                    // An empty document encodes to "", which the submit checks would read as no
                    // file, so it gets a toast and nothing is stored.
                    if (encodedBytes.equals("")) {
                        Toast.makeText(mContext, "error occurred try again", Toast.LENGTH_LONG).show();
                        return;
                    }
                    certificateBase64 = encodedBytes;
                    // The "" prefix turns a null display name into the text "null" instead of
                    // passing null to setText.
                    String fileName = "" + DocumentFile.fromSingleUri(this, uri).getName();
                    createFileOneText.setText(fileName);
                    createFileOneLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Code 11 fills approvalDocBase64 and the add popup's second label, following the same
        // steps as code 1.
        if (requestCode == 11) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                //Get the Uri of the selected file
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inp = contentResolver.openInputStream(uri);
                    byte[] readBytes = readStream(inp);
                    inp.close();
                    long pdfSize = DocumentFile.fromSingleUri(this, uri).length();
                    long fileSizeInKB = pdfSize / 1024;
                    long maxSizeInKB = 5000;
                    if (fileSizeInKB > maxSizeInKB) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("File too large! maximum length is 5MB. Try another file.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    String encodedBytes = CompanyActivity.encodeBase64(readBytes);
                    if (encodedBytes.equals("")) {
                        Toast.makeText(mContext, "error occurred try again", Toast.LENGTH_LONG).show();
                        return;
                    }
                    approvalDocBase64 = encodedBytes;
                    String fileName = "" + DocumentFile.fromSingleUri(this, uri).getName();
                    createFileTwoText.setText(fileName);
                    createFileTwoLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Code 111 fills cr12Base64 and the add popup's third label.
        if (requestCode == 111) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                //Get the Uri of the selected file
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inp = contentResolver.openInputStream(uri);
                    byte[] readBytes = readStream(inp);
                    inp.close();
                    long pdfSize = DocumentFile.fromSingleUri(this, uri).length();
                    long fileSizeInKB = pdfSize / 1024;
                    long maxSizeInKB = 5000;
                    if (fileSizeInKB > maxSizeInKB) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("File too large! maximum length is 5MB. Try another file.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    String encodedBytes = CompanyActivity.encodeBase64(readBytes);
                    if (encodedBytes.equals("")) {
                        Toast.makeText(mContext, "error occurred try again", Toast.LENGTH_LONG).show();
                        return;
                    }
                    cr12Base64 = encodedBytes;
                    String fileName = "" + DocumentFile.fromSingleUri(this, uri).getName();
                    createFileThreeText.setText(fileName);
                    createFileThreeLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // Codes 3, 4 and 5 fill the same three Base64 fields as 1, 11 and 111. They show the name
        // in the editFile labels set by showEditCompanyPopup, so they expect that popup to have
        // been built.
        if (requestCode == 3) {

            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                //Get the Uri of the selected file
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inp = contentResolver.openInputStream(uri);
                    byte[] readBytes = readStream(inp);
                    inp.close();
                    long pdfSize = DocumentFile.fromSingleUri(this, uri).length();
                    long fileSizeInKB = pdfSize / 1024;
                    long maxSizeInKB = 5000;
                    if (fileSizeInKB > maxSizeInKB) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("File too large! maximum length is 5MB. Try another file.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    String encodedBytes = CompanyActivity.encodeBase64(readBytes);
                    if (encodedBytes.equals("")) {
                        Toast.makeText(mContext, "error occurred try again", Toast.LENGTH_LONG).show();
                        return;
                    }
                    certificateBase64 = encodedBytes;
                    String fileName = "" + DocumentFile.fromSingleUri(this, uri).getName();
                    editFileOneText.setText(fileName);
                    editFileOneLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    // Only the code 3 block also shows a toast when reading the document fails.
                    // Codes 4 and 5 only print the error.
                    e.printStackTrace();
                    Toast.makeText(this, "Invalid file, try another file.", Toast.LENGTH_LONG).show();
                }
            }
        }

        // Code 4 fills approvalDocBase64 and the edit popup's second label.
        if (requestCode == 4) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                //Get the Uri of the selected file
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inp = contentResolver.openInputStream(uri);
                    byte[] readBytes = readStream(inp);
                    inp.close();
                    long pdfSize = DocumentFile.fromSingleUri(this, uri).length();
                    long fileSizeInKB = pdfSize / 1024;
                    long maxSizeInKB = 5000;
                    if (fileSizeInKB > maxSizeInKB) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("File too large! maximum length is 5MB. Try another file.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    String encodedBytes = CompanyActivity.encodeBase64(readBytes);
                    if (encodedBytes.equals("")) {
                        Toast.makeText(mContext, "error occurred try again", Toast.LENGTH_LONG).show();
                        return;
                    }
                    approvalDocBase64 = encodedBytes;
                    String fileName = "" + DocumentFile.fromSingleUri(this, uri).getName();
                    editFileTwoText.setText(fileName);
                    editFileTwoLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Code 5 fills cr12Base64 and the edit popup's third label.
        if (requestCode == 5) {
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                //Get the Uri of the selected file
                try {
                    ContentResolver contentResolver = getContentResolver();
                    InputStream inp = contentResolver.openInputStream(uri);
                    byte[] readBytes = readStream(inp);
                    inp.close();
                    long pdfSize = DocumentFile.fromSingleUri(this, uri).length();
                    long fileSizeInKB = pdfSize / 1024;
                    long maxSizeInKB = 5000;
                    if (fileSizeInKB > maxSizeInKB) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                        // Keep dialog always even in event pressed outside
                        builder.setMessage("File too large! maximum length is 5MB. Try another file.");
                        builder
                                .setPositiveButton("Ok",
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(final DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });
                        builder.setCancelable(false);
                        builder.show();
                        return;
                    }
                    String encodedBytes = CompanyActivity.encodeBase64(readBytes);
                    if (encodedBytes.equals("")) {
                        Toast.makeText(mContext, "error occurred try again", Toast.LENGTH_LONG).show();
                        return;
                    }
                    cr12Base64 = encodedBytes;
                    String fileName = "" + DocumentFile.fromSingleUri(this, uri).getName();
                    editFileThreeText.setText(fileName);
                    editFileThreeLayout.setVisibility(View.VISIBLE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Binds the views, chooses identityNumber, installs the approved adapter as the first one, and
     * wires the tabs, paging, refresh and add button. It then schedules the first loadPage 100 ms
     * later. session must be created before the identity lookup, which reads from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("Business");
        mContext = this;
        CompanyActivity.instance = this;
        session = new Session(this);

        // In business mode the identity comes from the token, and otherwise from the session. The
        // token must have at least two dot-separated parts. If JSON parsing fails, identityNumber
        // stays null, and string concatenation then sends the text "null" in every list query.
        if (MainActivity.businessMode) {
            // The identity number is read from the payload part of the JWT
            String jwt = session.getJwt();
            String[] splitJwt = jwt.split("\\.");
            String base64EncodedBody = splitJwt[1];
            try {
                // The user claim holds a JSON string, not an object, so it is parsed a second time
                // to reach identity_number.
                JSONObject allData = new JSONObject(CompanyActivity.getJson(base64EncodedBody));
                JSONObject partData = new JSONObject(allData.getString("user"));
                identityNumber = partData.getString("identity_number");

            } catch (JSONException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else {
            identityNumber = session.getIdentityNumber();
        }

        container = findViewById(R.id.container);
        refreshLayout = findViewById(R.id.refresh_layout);
        addCompanyLayout = findViewById(R.id.add_company);
        emptyStateLayout = findViewById(R.id.refresh_layout_house);
        companyListLayout = findViewById(R.id.company_list);
        paginationLayout = findViewById(R.id.pagenation);
        // In the layout, approved_false is the pending tab and approved_true is the approved tab.
        pendingTabLayout = findViewById(R.id.approved_false);
        approvedTabLayout = findViewById(R.id.approved_true);
        rejectedTabLayout = findViewById(R.id.rejected);
        pendingLine = findViewById(R.id.line_pending);
        approvedLine = findViewById(R.id.line_approved);
        rejectedLine = findViewById(R.id.line_rejected);
        pendingButton = findViewById(R.id.pending_approval_company);
        rejectedButton = findViewById(R.id.rejected_company);
        // These two buttons are shortcuts that run the pending and rejected tab handlers through
        // performClick.
        pendingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingTabLayout.performClick();
            }
        });
        rejectedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rejectedTabLayout.performClick();
            }
        });
        addCompanyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CompanyActivity.openAddCompanyPopup(CompanyActivity.this);
            }
        });
        ImageView previousPage = findViewById(R.id.pageBefore);
        ImageView nextPage = findViewById(R.id.pageNext);
        pageStatusText = findViewById(R.id.pageOutOf);
        swipeRefresh = findViewById(R.id.refresh_swipe_company);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = findViewById(R.id.recycler_company);
        recyclerView.setHasFixedSize(true);

        // The first adapter is the approved one, which matches showValidated starting as true, so
        // the first load's rows go to the adapter on screen.
        companyModels = new ArrayList<>();
        approvedAdapter = new CompanyAdaptor(this, companyModels);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(CompanyActivity.this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(approvedAdapter);

        // Each tab handler builds a new list and adapter before it sets the flags and loads page
        // 1. A reply that arrives after a tab switch is parsed with the new flags and fills the
        // new list.
        pendingTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setHasFixedSize(true);

                companyModels = new ArrayList<>();
                pendingAdapter = new CompanyUnApprovedAdaptor(CompanyActivity.this, companyModels);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(CompanyActivity.this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(pendingAdapter);

                showValidated = false;
                showRejected = false;
                currentPage = 1;
                loadPage(currentPage, identityNumber);
            }
        });
        approvedTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setHasFixedSize(true);

                companyModels = new ArrayList<>();
                approvedAdapter = new CompanyAdaptor(CompanyActivity.this, companyModels);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(CompanyActivity.this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(approvedAdapter);

                showValidated = true;
                showRejected = false;
                currentPage = 1;
                loadPage(currentPage, identityNumber);
            }
        });
        rejectedTabLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.setHasFixedSize(true);

                companyModels = new ArrayList<>();
                rejectedAdapter = new CompanyRejectedAdaptor(CompanyActivity.this, companyModels);

                LinearLayoutManager mLayoutManager = new LinearLayoutManager(CompanyActivity.this, LinearLayoutManager.VERTICAL, false);
                recyclerView.setLayoutManager(mLayoutManager);
                recyclerView.setItemAnimator(new DefaultItemAnimator());
                recyclerView.setAdapter(rejectedAdapter);

                showValidated = false;
                showRejected = true;
                currentPage = 1;
                loadPage(currentPage, identityNumber);
            }
        });
        // Previous loads only above page 1 and otherwise toasts. The list scrolls to its top
        // first, before the new rows arrive.
        previousPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
                if (currentPage > 1) {
                    loadPage(currentPage - 1, identityNumber);
                } else {
                    Toast.makeText(CompanyActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Next compares currentPage with the last total_pages that was read. Example: on page 3 of
        // "3" it shows a toast, and on page 2 of "3" it loads page 3.
        nextPage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recyclerView.smoothScrollToPosition(0);
                if (currentPage == Integer.parseInt(totalPages)) {
                    Toast.makeText(CompanyActivity.this, "Nothing to load...", Toast.LENGTH_SHORT).show();
                } else {
                    loadPage(currentPage + 1, identityNumber);
                }
            }
        });
        // A tap on this layout reloads currentPage with the current tab's flags.
        refreshLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadPage(currentPage, identityNumber);
            }
        });
        // The first load runs 100 ms later on the main thread, outside onCreate, and shows its
        // loader anchored on container.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadPage(currentPage, identityNumber);
            }
        }, 100);


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it is blocked too while the loader
     * shows.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Decodes one JWT segment. URL_SAFE accepts '-' and '_' in place of '+' and '/'. The decoded
     * bytes are read as UTF-8 text and returned for JSON parsing.
     */
    public static String getJson(String strEncoded) throws UnsupportedEncodingException {
        byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    public static CompanyActivity getInstance() {
        if (instance == null) {
            instance = new CompanyActivity();
        }
        return instance;
    }

    /**
     * Shown after each download. Open hands the name to openPdf, which looks for it in the
     * Download folder. setCancelable(false) blocks both back and outside taps, so one of the two
     * buttons must be pressed. Open does not close the dialog itself.
     */
    private void dialogShow(String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
                this, R.style.AppCompatAlertDialogStyle);
        // Keep dialog always even in event pressed outside
        builder.setMessage("File Downloaded successfully. Find it from your Downloads.");
        builder
                .setPositiveButton("Open",
                        new DialogInterface.OnClickListener() {
                            public void onClick(final DialogInterface dialog, int id) {

                                openPdf(fileName);
                            }
                        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Runs before a download starts, through FileDownloadTask.onPreExecute. It calls the storage
     * check with "notify" and then shows a short toast.
     */
    private void downloadStart() {
        checkPermission.checkStoragePermission("notify");
        Toast.makeText(this, "Downloading...", Toast.LENGTH_SHORT).show();
    }


    /**
     * Opens a details popup for an approved company that lists member names and file names as
     * plain TextViews, with a panel for adding a member. Inside, identityNumber is the method
     * parameter, which hides the field. The heading and the add-member request therefore both use
     * the company number passed in, not the user's own.
     */
    public void showCompanyDetails(String name, String identityNumber, String email, JSONArray members, final JSONArray files) {
        certificateBase64 = "";
        approvalDocBase64 = "";
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView;
        popupView = inflater.inflate(R.layout.layout_company_data_popup, null, false);
        ImageView close = popupView.findViewById(R.id.company_view_close);
        TextView companyName = popupView.findViewById(R.id.company_view_name);
        TextView companyIdentity = popupView.findViewById(R.id.company_view_reg);
        TextView companyEmail = popupView.findViewById(R.id.company_view_email);
        LinearLayout membersList = popupView.findViewById(R.id.members_list);
        LinearLayout fileList = popupView.findViewById(R.id.file_list);
        LinearLayout addMemberAdmin = popupView.findViewById(R.id.add_company_member);
        LinearLayout addMemberAdminNew = popupView.findViewById(R.id.add_new_member);
        TextInputEditText newMemberId = popupView.findViewById(R.id.member_id);
        Button addMemberSendData = popupView.findViewById(R.id.add_member_send);
        ImageView closeNewMember = popupView.findViewById(R.id.add_new_view_close);
        CheckBox memberIsAdmin = popupView.findViewById(R.id.make_admin);
        // The add link and the new-member panel swap visibility. Closing the panel also clears the
        // typed id.
        addMemberAdmin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMemberAdminNew.setVisibility(View.VISIBLE);
                addMemberAdmin.setVisibility(View.GONE);
            }
        });
        closeNewMember.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                addMemberAdminNew.setVisibility(View.GONE);
                addMemberAdmin.setVisibility(View.VISIBLE);
                newMemberId.setText("");
            }
        });
        addMemberSendData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Validation.isValidLength decides which ids are accepted. On failure the field
                // takes focus, a toast appears, and no request is sent.
                if (!Validation.isValidLength(newMemberId.getText().toString().trim())) {
                    newMemberId.requestFocus();
                    Toast.makeText(mContext, "Invalid Id Number", Toast.LENGTH_SHORT).show();
                } else {
                    boolean admin = memberIsAdmin.isChecked();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("identity_number", newMemberId.getText().toString().trim());
                    params.put("is_active", true);
                    // is_primary follows the checkbox, which is shown only when the signed-in
                    // member is primary in this company.
                    params.put("is_primary", admin);
                    params.put("registration_number", identityNumber);
                    Map<String, String> headers = new HashMap<String, String>();
                    String jwt = "Bearer " + session.getJwt();
                    headers.put("Authorization", jwt);
                    headers.put("Content-Type", "application/json");
                    String url = BASE_URL + "companies/company_member";
                    VolleyRequest volleyRequest = new VolleyRequest();
                    if (!isFinishing()) {
                        View loaderView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE))
                                .inflate(R.layout.layout_progress_popup, null, false);
                        MyLoader.loadingPopup = new PopupWindow(loaderView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            MyLoader.loadingPopup.setElevation(5.0f);
                        }
                        MyLoader.loadingPopup.setFocusable(false);
                        MyLoader.loadingPopup.setOutsideTouchable(false);
                        MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
                    }
                    volleyRequest.sendPostJsonRequest(CompanyActivity.this, params, headers, url, new VolleyCallBack() {
                        @Override
                        public void onError(VolleyError error) {
                            if (!isFinishing()) {
                                MyLoader.loadingPopup.dismiss();
                            }
                            NetworkResponse networkResponse = error.networkResponse;
                            if ((networkResponse != null) && (networkResponse.data != null)) {
                                String json = new String(networkResponse.data);
                                switch (networkResponse.statusCode) {
                                    case 402:
                                    case 409:
                                        try {
                                            JSONObject data = new JSONObject(json);
                                            final String api_code = data.getString("api_code");
                                            // Add-member replies use api_code 1010 for success and
                                            // 1020 for an existing member, on successful and 402
                                            // or 409 bodies alike. The message reads newMemberId
                                            // before the field is cleared below, so it shows the
                                            // id that was sent.
                                            if (api_code.equals("1010")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                                        CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                                // Keep dialog always even in event pressed outside
                                                builder.setMessage("Member " + newMemberId.getText().toString().trim() + " added successfully.");
                                                builder
                                                        .setPositiveButton("Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(final DialogInterface dialog, int id) {
                                                                        dialog.cancel();
                                                                    }
                                                                });
                                                builder.setCancelable(false);
                                                builder.show();
                                                // On success the input is cleared and the panel
                                                // closes, as its close icon does.
                                                newMemberId.setText("");
                                                addMemberAdminNew.setVisibility(View.GONE);
                                                addMemberAdmin.setVisibility(View.VISIBLE);
                                            }
                                            if (api_code.equals("1020")) {
                                                AlertDialog.Builder builder = new AlertDialog.Builder(
                                                        CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                                // Keep dialog always even in event pressed outside
                                                builder.setMessage("Member with identity " + newMemberId.getText().toString().trim() + " exist.");
                                                builder
                                                        .setPositiveButton("Ok",
                                                                new DialogInterface.OnClickListener() {
                                                                    public void onClick(final DialogInterface dialog, int id) {
                                                                        dialog.cancel();
                                                                    }
                                                                });
                                                builder.setCancelable(false);
                                                builder.show();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        break;
                                    default:
                                        LoginVolleyValidation.showApiError(CompanyActivity.this, error);
                                        break;
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String response) {
                            if (!isFinishing()) {
                                MyLoader.loadingPopup.dismiss();
                            }
                            JSONObject data;
                            try {
                                data = new JSONObject(response);
                                // A successful reply shows the same two dialogs as the 402 and 409
                                // path. Any other api_code shows nothing and leaves the panel
                                // open.
                                final String api_code = data.getString("api_code");
                                if (api_code.equals("1010")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Member " + newMemberId.getText().toString().trim() + " added successfully.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                    newMemberId.setText("");
                                    addMemberAdminNew.setVisibility(View.GONE);
                                    addMemberAdmin.setVisibility(View.VISIBLE);
                                }
                                if (api_code.equals("1020")) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(
                                            CompanyActivity.this, R.style.AppCompatAlertDialogStyle);
                                    // Keep dialog always even in event pressed outside
                                    builder.setMessage("Member with identity " + newMemberId.getText().toString().trim() + " exist.");
                                    builder
                                            .setPositiveButton("Ok",
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(final DialogInterface dialog, int id) {
                                                            dialog.cancel();
                                                        }
                                                    });
                                    builder.setCancelable(false);
                                    builder.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    });

                }
            }
        });
        companyName.setText(": " + name);
        companyIdentity.setText(": " + identityNumber);
        companyEmail.setText(": " + email);
        try {
            // isAdmin ends true only if the signed-in member's own entry has primary set. Entries
            // of other members never change it.
            boolean isAdmin = false;
            for (int i = 0; i < members.length(); i++) {
                JSONObject jsonObject = members.getJSONObject(i);

                TextView member = new TextView(CompanyActivity.this);
                member.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                member.setText("" + jsonObject.getString("member_name"));
                member.setPadding(20, 20, 20, 20);
                membersList.addView(member);
                // The signed-in member's id is read from the payload part of the JWT
                String jwt = session.getJwt();
                String[] splitJwt = jwt.split("\\.");
                String memberId = null;
                String base64EncodedBody = splitJwt[1];
                try {
                    JSONObject allData = new JSONObject(CompanyActivity.getJson(base64EncodedBody));
                    JSONObject partData = new JSONObject(allData.getString("user"));
                    memberId = partData.getString("member_id");
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // If the token cannot be decoded, memberId stays null, equals(null) is false, and
                // the admin checkbox stays hidden.
                if (jsonObject.getString("member_id").equals(memberId)) {
                    isAdmin = jsonObject.getBoolean("primary");
                }
            }
            if (isAdmin) {
                memberIsAdmin.setVisibility(View.VISIBLE);
            } else {
                memberIsAdmin.setVisibility(View.GONE);
            }
            addMemberAdmin.setVisibility(View.GONE);

            // Only file names are shown, and the added TextViews have no click handlers.
            for (int i = 0; i < files.length(); i++) {
                JSONObject jsonObject = files.getJSONObject(i);

                TextView file = new TextView(CompanyActivity.this);
                file.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                file.setText("" + jsonObject.getString("file_name"));
                file.setPadding(20, 20, 20, 20);
                fileList.addView(file);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        // The popup is focusable so the member-id field can take keyboard input, and outside
        // touches don't close it.
        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false); // here you can choose whether it can be dismissed by clicking
        popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);
    }

    /**
     * Opens the edit popup for a rejected company. Each Hide flag hides a field or upload row.
     * Visible text fields are filled with the old name and number, and a visible date row shows
     * the old date as helper text. Buttons are wired to the app.company.ui listener classes, each
     * given this activity. The submit listener also receives the flags, the field views, the
     * original data and the id.
     */
    public void showEditCompanyPopup(boolean companyNameHide, boolean registrationNumberHide, boolean certificateUploadHide, boolean approvalDocUploadHide, boolean cr12UploadHide, boolean registrationDateHide, String nameData, String registrationNumberData, String registrationDateData, String id) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView;
        popupView = inflater.inflate(R.layout.layout_edit_company, null, false);
        // Cleared so that an empty field means "not re-uploaded (or picked) in this edit". The
        // editFile views below are stored for codes 3, 4 and 5 in onActivityResult.
        certificateBase64 = "";
        approvalDocBase64 = "";
        cr12Base64 = "";
        registrationDateText = "";
        ImageView close = popupView.findViewById(R.id.add_company_close);
        EditText companyName = popupView.findViewById(R.id.company_name);
        EditText regNumber = popupView.findViewById(R.id.company_reg_number);
        LinearLayout regDateLayout = popupView.findViewById(R.id.company_reg_date_layout);
        TextInputLayout regDate = popupView.findViewById(R.id.company_reg_date);
        LinearLayout regUploadLayout = popupView.findViewById(R.id.company_reg_upload);
        LinearLayout approvalDocUploadLayout = popupView.findViewById(R.id.company_approval_upload);
        LinearLayout cr12UploadLayout = popupView.findViewById(R.id.company_cr12_upload);

        editFileOneText = popupView.findViewById(R.id.file_one_text);
        editFileTwoText = popupView.findViewById(R.id.file_two_text);
        editFileThreeText = popupView.findViewById(R.id.file_three_text);
        ImageView fileOneClose = popupView.findViewById(R.id.file_one_close);
        ImageView fileTwoClose = popupView.findViewById(R.id.file_two_close);
        ImageView fileThreeClose = popupView.findViewById(R.id.file_three_close);
        editFileOneLayout = popupView.findViewById(R.id.file_one_layout);
        editFileTwoLayout = popupView.findViewById(R.id.file_two_layout);
        editFileThreeLayout = popupView.findViewById(R.id.file_three_layout);

        MaterialButton sendDocs = popupView.findViewById(R.id.save_data);
        if (companyNameHide) {
            companyName.setVisibility(View.GONE);
        } else {
            companyName.setVisibility(View.VISIBLE);
            // The "" prefix shows a null nameData as the text "null" instead of passing null to
            // setText.
            companyName.setText("" + nameData);
        }
        if (registrationNumberHide) {
            regNumber.setVisibility(View.GONE);
        } else {
            regNumber.setVisibility(View.VISIBLE);
            regNumber.setText("" + registrationNumberData);
        }
        if (certificateUploadHide) {
            regUploadLayout.setVisibility(View.GONE);
        } else {
            regUploadLayout.setVisibility(View.VISIBLE);
        }
        if (approvalDocUploadHide) {
            approvalDocUploadLayout.setVisibility(View.GONE);
        } else {
            approvalDocUploadLayout.setVisibility(View.VISIBLE);
        }
        if (cr12UploadHide) {
            cr12UploadLayout.setVisibility(View.GONE);
        } else {
            cr12UploadLayout.setVisibility(View.VISIBLE);
        }
        if (registrationDateHide) {
            regDateLayout.setVisibility(View.GONE);
        } else {
            regDateLayout.setVisibility(View.VISIBLE);
            regDate.setHelperText(registrationDateData);

        }
        fileOneClose.setOnClickListener(new ClearCertificateListener(this));
        fileTwoClose.setOnClickListener(new ClearApprovalListener(this));
        fileThreeClose.setOnClickListener(new ClearCr12Listener(this));
        close.setOnClickListener(new DismissDialogListener(this));
        regDateLayout.setOnClickListener(new DatePickerListener(this, regDate));
        regUploadLayout.setOnClickListener(new CertificatePickListener(this));
        approvalDocUploadLayout.setOnClickListener(new ApprovalPickListener(this));
        cr12UploadLayout.setOnClickListener(new Cr12PickListener(this));
        sendDocs.setOnClickListener(new SubmitCompanyListener(this, companyNameHide, companyName, registrationNumberHide, regNumber, registrationDateHide, certificateUploadHide, approvalDocUploadHide, cr12UploadHide, nameData, registrationNumberData, registrationDateData, id));
        // The popup is stored in popupWindow, so the OK in sendEditedCompanyToServer's dialog can
        // close it.
        popupWindow = new PopupWindow(popupView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popupWindow.setElevation(5.0f);
        }
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false); // here you can choose whether it can be dismissed by clicking
        popupWindow.showAtLocation(container, Gravity.CENTER, 0, 0);
    }

    /**
     * If MainActivity.finishOnSuccess is set, the running MainActivity is finished and the flag is
     * reset before a new MainActivity starts. This activity always finishes afterwards.
     */
    public void switchAccount() {
        if (MainActivity.finishOnSuccess) {
            MainActivity.getInstance().finish();
            MainActivity.finishOnSuccess = false;
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


}
