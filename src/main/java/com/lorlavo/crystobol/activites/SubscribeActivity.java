/*
 * Runs the subscription screen: an intro pager that advances itself every four seconds with a dot
 * indicator, and three tabs that list alert packages, product packages or the user's current
 * subscriptions, each fetched from the subscriptions API with the session's identity number.
 * showPackageDetails opens a popup whose button subscribes to a package or toggles it active;
 * subscribe replies go to SubscribeResponseCallback, whose dialog handlers call back in through
 * the static helpers to cancel a pending transaction and resubmit. Every request shows the shared
 * MyLoader.loadingPopup until its callback dismisses it, and Back is ignored while it shows.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.Adaptor.GetSubscriptionAdaptor;
import com.lorlavo.crystobol.Adaptor.SubscribeAdaptor;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.SubscriptionModel;
import com.lorlavo.crystobol.utils.database.DBHelper;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import common.text.builder.helpers.AuthHeaderHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Receives one bullet per intro page from addBottomDots, which empties and refills it on every
     * page change.
     */
    public LinearLayout dotsLayout;
    /**
     * One TextView per entry of layouts, replaced with a new array on each addBottomDots call.
     */
    public TextView[] dots;
    /**
     * Layout resources of the intro pages; its length sets the page count, the number of dots and
     * the point where the countdown wraps back to page 0.
     */
    public int[] layouts;
    public Special specialUtils;
    /**
     * Refers to this same activity once onCreate has run; popups, toasts and dialogs are built
     * from it.
     */
    public Context mContext;
    /**
     * Holds whichever settings or package-detail popup was opened last; both close buttons dismiss
     * through this field, so opening a second popup replaces the reference to the first.
     */
    public PopupWindow popupWindow;
    /**
     * Content of the popup in popupWindow, replaced each time showSettingsPopup or
     * showPackageDetails inflates a new layout.
     */
    public View popupView, containerView;
    public LinearLayout subscribe_container;
    /**
     * Tab buttons for alerts, products and the member's subscriptions, the settings button, and
     * my_subscription, the holder shown only while the third tab is selected.
     */
    public LinearLayout subscribe_alerts, subscribe_products, view_subscriptions, my_subscription, my_setting;
    /**
     * Underlines of the three tabs; the selected one is coloured #FFC107 and the others #E9E7E7.
     */
    public TextView lineAlerts, lineProducts, lineSubscriptions;
    public SwipeRefreshLayout swipeRefresh;
    public ViewPager viewPager;
    /**
     * Adapter over models for the alerts and products tabs, attached to subscribeRecycler in
     * onCreate.
     */
    public SubscribeAdaptor mAdapter;
    /**
     * Adapter over viewSubModels for the subscriptions tab; it is only attached to a RecyclerView
     * when setupEventRecycler runs.
     */
    public GetSubscriptionAdaptor vAdapterEvent;
    /**
     * models backs mAdapter and viewSubModels backs vAdapterEvent; both are cleared and refilled
     * in place, never reassigned, so the adapters keep seeing the current data.
     */
    public ArrayList<SubscriptionModel> models, viewSubModels;
    /**
     * Supplies identity number, mobile number and the Authorization header to every request; the
     * payment handlers also write the paybill number and amount into it.
     */
    public Session session;
    public RecyclerView subscribeRecycler;
    /**
     * Set each time the settings popup opens; the email and on-off switches stay local to
     * showSettingsPopup.
     */
    public Switch smsSwitch;
    /**
     * Index the countdown last moved the pager to; addBottomDots takes a parameter of the same
     * name, which hides this field there.
     */
    public int currentPage;
    /**
     * Set to the running activity in onCreate and read by getInstance.
     */
    public static SubscribeActivity instance = null;
    /**
     * Delay in milliseconds between two automatic page advances of the intro pager.
     */
    public final int SPLASH_DISPLAY_LENGTH = 4000;
    /**
     * Only the countdown posts to this handler, so removeCallbacksAndMessages(null) in
     * onBackPressed and onDestroy stops the countdown and nothing else.
     */
    public Handler handler = new Handler();

    public SubscribeActivity() {
        new DBHelper(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscribe);
        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        // The Up arrow this enables is routed through onSupportNavigateUp to onBackPressed.
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.setTitle("Subscribe");

        containerView = findViewById(R.id.container);
        // The session must exist before the first getAlert call below, which reads the identity
        // number and the Authorization header from it.
        this.session = new Session(this);
        this.mContext = this;
        instance = this;
        this.specialUtils = new Special();
        viewPager = (ViewPager) this.findViewById(R.id.subscribe_view_pager);
        dotsLayout = (LinearLayout) this.findViewById(R.id.subscribeLayoutDots);
        subscribe_container = this.findViewById(R.id.subscribe_container);
        my_setting = this.findViewById(R.id.my_setting);
        subscribe_alerts = this.findViewById(R.id.subscribe_alerts);
        subscribe_products = this.findViewById(R.id.subscribe_products);
        view_subscriptions = this.findViewById(R.id.view_subscriptions);
        my_subscription = this.findViewById(R.id.my_subscription);
        lineAlerts = this.findViewById(R.id.line_alerts);
        lineProducts = this.findViewById(R.id.line_products);
        lineSubscriptions = this.findViewById(R.id.line_subscriptions);
        subscribeRecycler = (RecyclerView) this.findViewById(R.id.recycler_subscribe);
        subscribeRecycler.setHasFixedSize(true);
        models = new ArrayList<>();
        // The adapter is given the models list itself, so later clear and add calls in getAlert
        // change what it shows once notifyDataSetChanged runs.
        mAdapter = new SubscribeAdaptor(this, models);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        subscribeRecycler.setLayoutManager(mLayoutManager);
        subscribeRecycler.setItemAnimator(new DefaultItemAnimator());
        subscribeRecycler.setAdapter(this.mAdapter);

        viewSubModels = new ArrayList<>();
        // Created here but attached to recycler_view_event only when loadMemberSubscriptions first
        // gets a non-empty list.
        vAdapterEvent = new GetSubscriptionAdaptor(this, viewSubModels);
        // Must be assigned before addBottomDots(0) and the pager adapter, since both read its
        // length; three layouts give three pages and three dots.
        layouts = new int[]{R.layout.layout_subscribe1, R.layout.layout_subscribe2, R.layout.layout_subscribe3};
        addBottomDots(0);
        // The adapter is stored in a field declared near the end of the class; the pager calls it
        // back for each page it needs.
        myViewPagerAdapter = new MyViewPagerAdapter();
        viewPager.setAdapter(myViewPagerAdapter);
        // The listener redraws the dots whenever the selected page changes, whether by swipe or by
        // the countdown.
        viewPager.addOnPageChangeListener(pageChangeListener);
        // The first alerts load runs 100 ms later on a separate Handler, so clearing the handler
        // field in onBackPressed or onDestroy does not cancel it.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getAlert("1");
            }
        }, 100);
        // Starts the repeating auto-advance; it runs until onBackPressed or onDestroy clears the
        // handler.
        countDown();
        // The settings button opens a fresh settings popup on each tap.
        my_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettingsPopup();
            }
        });
        // Hidden at start because the alerts tab, with its package list, is the one selected
        // first.
        my_subscription.setVisibility(View.GONE);
        // Each tab handler colours its own underline #FFC107, greys the other two, switches which
        // list is visible and reloads from the server; alerts request type "1".
        subscribe_alerts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineAlerts.setBackgroundColor(Color.parseColor("#FFC107"));
                lineProducts.setBackgroundColor(Color.parseColor("#E9E7E7"));
                lineSubscriptions.setBackgroundColor(Color.parseColor("#E9E7E7"));
                my_subscription.setVisibility(View.GONE);
                subscribeRecycler.setVisibility(View.VISIBLE);
                getAlert("1");
            }
        });
        // Products request type "2", which getAlert widens to include type 3 packages.
        subscribe_products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineAlerts.setBackgroundColor(Color.parseColor("#E9E7E7"));
                lineProducts.setBackgroundColor(Color.parseColor("#FFC107"));
                lineSubscriptions.setBackgroundColor(Color.parseColor("#E9E7E7"));
                my_subscription.setVisibility(View.GONE);
                subscribeRecycler.setVisibility(View.VISIBLE);
                getAlert("2");
            }
        });
        // Shows the my_subscription holder instead of the package list and fetches the member's
        // subscriptions again on every tap.
        view_subscriptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lineAlerts.setBackgroundColor(Color.parseColor("#E9E7E7"));
                lineProducts.setBackgroundColor(Color.parseColor("#E9E7E7"));
                lineSubscriptions.setBackgroundColor(Color.parseColor("#FFC107"));
                my_subscription.setVisibility(View.VISIBLE);
                subscribeRecycler.setVisibility(View.GONE);
                loadMemberSubscriptions();
            }
        });
    }

    @Override
    public void onDestroy() {
        // A screen destroyed without Back (rotation, say) stops its countdown here.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * The toolbar Up arrow takes the same path as Back, so it is also ignored while a loading
     * popup shows and also stops the countdown.
     */
    @Override
    public boolean onSupportNavigateUp() {
        this.onBackPressed();
        return true;
    }

    /**
     * Returns the pager's current index plus i with no bounds check; countDown uses it for the +1
     * step and for the -2 wrap.
     */
    private int getItem(int i) {
        return this.viewPager.getCurrentItem() + i;
    }

    // Auto-advances the intro pager, wrapping back to the first page after the last.
    private void countDown() {
        // Each run first queues the next run through runCountDown, so the pager keeps advancing
        // every 4000 ms until the handler is cleared.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runCountDown(SubscribeActivity.this);
                // Example with three layouts: from page 0 the next index is 1, from page 1 it is
                // 2, and from page 2 it is 3, which the check below catches.
                currentPage = getItemAt(SubscribeActivity.this, 1);

                if (SubscribeActivity.this.currentPage >= SubscribeActivity.this.layouts.length) {
                    // From page 2, current index minus 2 gives 0, returning to the first page;
                    // this wrap assumes the pager sat on the last page, which is when +1
                    // overshoots.
                    SubscribeActivity.this.currentPage = getItemAt(SubscribeActivity.this, -2);
                }
                // Moving the pager fires onPageSelected, which redraws the dots for the new page.
                SubscribeActivity.this.viewPager.setCurrentItem(SubscribeActivity.this.currentPage);
            }
        }, SPLASH_DISPLAY_LENGTH);
    }

    /**
     * Returns the activity recorded in onCreate; only when none has been recorded does it
     * construct one with the plain constructor, which has no views or session.
     */
    public static SubscribeActivity getInstance() {
        if (instance == null) {
            instance = new SubscribeActivity();
        }
        return instance;
    }

    /**
     * Rebuilds the dot row: every dot gets inactiveColors[currentPage], then the dot at
     * currentPage gets activeColors[currentPage], so both colour arrays need an entry for each
     * page. Example: on page 1 of 3, all three dots take inactive colour 1 and dot 1 takes active
     * colour 1.
     */
    private void addBottomDots(int currentPage) {
        dots = new TextView[layouts.length];
        int[] activeColors = getResources().getIntArray(R.array.array_dot_active);
        int[] inactiveColors = getResources().getIntArray(R.array.array_dot_inactive_subscribe);
        // Without clearing, every page change would append another full row of dots.
        dotsLayout.removeAllViews();
        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            // The HTML entity renders as a bullet character, shown at text size 35.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(inactiveColors[currentPage]);
            dotsLayout.addView(dots[i]);
        }
        // This guard covers only an empty layouts array; a currentPage outside 0 to length minus 1
        // would still throw ArrayIndexOutOfBoundsException.
        if (dots.length > 0)
            dots[currentPage].setTextColor(activeColors[currentPage]);
    }

    /**
     * Looks up recycler_view_event when called rather than in onCreate and attaches vAdapterEvent
     * with a vertical layout manager; loadMemberSubscriptions calls it for each non-empty result,
     * so the manager and adapter are set again on every such load.
     */
    public void setupEventRecycler(){
        RecyclerView recyclerViewEvent = (RecyclerView) findViewById(R.id.recycler_view_event);
        recyclerViewEvent.setHasFixedSize(true);
        RecyclerView.LayoutManager mEvent = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        recyclerViewEvent.setLayoutManager(mEvent);
        recyclerViewEvent.setItemAnimator(new DefaultItemAnimator());
        recyclerViewEvent.setAdapter(vAdapterEvent);
    }

    /**
     * Inflates the settings layout into a full-screen PopupWindow over subscribe_container. The
     * three switches only show a toast with their on or off text when toggled; this method stores
     * nothing, so each opening starts from the states in the layout.
     */
    public void showSettingsPopup() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.layout_settings, null, false);

        ImageView close = (ImageView) popupView.findViewById(R.id.setting_close);
        smsSwitch = (Switch) popupView.findViewById(R.id.receive_via_sms);
        Switch emailAlerts = (Switch) popupView.findViewById(R.id.receive_via_email);
        Switch toggleAlerts = (Switch) popupView.findViewById(R.id.switch_off_on);

        // The listener reads smsSwitch.isChecked rather than the isChecked argument; both reflect
        // the new state when the callback fires.
        smsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (smsSwitch.isChecked()) {
                    Toast.makeText(SubscribeActivity.this.mContext, AuthHeaderHelper.builderOf("").append(smsSwitch.getTextOn()).toString(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(SubscribeActivity.this.mContext, AuthHeaderHelper.builderOf("").append(smsSwitch.getTextOff()).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        emailAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (emailAlerts.isChecked()) {
                    Toast.makeText(SubscribeActivity.this.mContext, AuthHeaderHelper.builderOf("").append(emailAlerts.getTextOn()).toString(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(SubscribeActivity.this.mContext, AuthHeaderHelper.builderOf("").append(emailAlerts.getTextOff()).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        toggleAlerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (toggleAlerts.isChecked()) {
                    Toast.makeText(SubscribeActivity.this.mContext, AuthHeaderHelper.builderOf("").append(toggleAlerts.getTextOn()).toString(), Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(SubscribeActivity.this.mContext, AuthHeaderHelper.builderOf("").append(toggleAlerts.getTextOff()).toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Dismisses through the popupWindow field, which at click time refers to the last popup
        // opened.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        // Full-screen so it covers the whole subscribe screen; elevation is applied only on API 21
        // and above, where PopupWindow supports it.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            popupWindow.setElevation(5.0f);
        popupWindow.isFocusable();
        // Focusable so the popup takes input; touches outside it do not dismiss it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(subscribe_container, Gravity.CENTER, 0, 0);
    }

    /**
     * Fetches all packages for the user's identity number and rebuilds models for the tab given by
     * stateType, reading the same data array from a successful reply or from a 402 or 409 error
     * body.
     */
    private void getAlert(String stateType) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> req_headers = new HashMap<>();
        // AuthHeaderHelper.putSessionHeader fills the Authorization entry from the session,
        // starting from a builder begun with "Bearer "; params stays empty because the identity
        // number travels in the query string.
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, req_headers, "Authorization");
        req_headers.put("Content-Type", "application/json");

        String api_endpoint = "https://subscriptions.example:51511/api/v1/";
        String identity_number = session.getIdentityNumber();
        // Example: identity number 12345678 gives the packages path with ?identity_number=12345678
        // appended to the base address above.
        String url = api_endpoint + "subscription/packages?identity_number=" + identity_number;

        VolleyRequest request = new VolleyRequest();

        // The loader is shown only while the activity is not finishing, and the callbacks dismiss
        // it under the same check. It lives in the static MyLoader.loadingPopup, so a later
        // request replaces the reference and any callback dismisses the popup shown last.
        if (! isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_progress_popup, null , false);
            MyLoader.loadingPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }

        // Alerts (type 1) list only their own type; products also list type 3 packages.
        request.sendGetRequest(this, params, req_headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                // Dismissing first also re-enables Back, which onBackPressed ignores while this
                // popup shows.
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                // With a null networkResponse, as Volley gives on a timeout or lost connection, or
                // a null body, everything below is skipped and the user sees only the loader
                // disappear.
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null) {
                    String jsonError = new String(errorResponse.data);
                    AuthHeaderHelper.log("", "" + jsonError);
                    switch (errorResponse.statusCode) {
                        // 402 and 409 bodies are parsed into the list exactly as onSuccess parses
                        // a successful reply; any other status goes to
                        // LoginVolleyValidation.showApiError.
                        case 402:
                        case 409:
                            try {
                                JSONObject apiError = new JSONObject(jsonError);
                                // Cleared before parsing, so a JSONException partway leaves only
                                // the entries added before it, and the adapter is not notified of
                                // that change.
                                models.clear();
                                JSONArray jsonArray = apiError.getJSONArray("data");
                                if (jsonArray.length() > 0){
                                    for(int i = 0; i < jsonArray.length(); i++) {
                                        SubscriptionModel alertModel = new SubscriptionModel();
                                        JSONObject alertObject = jsonArray.getJSONObject(i);
                                        if (stateType.equals("1")){
                                            if (alertObject.getString("type").equals(stateType)){
                                                // Setters are filled from JSON keys with other
                                                // names: name to category, active to state,
                                                // is_subscribed to note, type to identifier, cost to
                                                // label, code to summary and id to noOpCode;
                                                // provider is set to an empty string.
                                                alertModel.setCategory(alertObject.getString("name"));
                                                alertModel.setState(alertObject.getString("active"));
                                                alertModel.setNote(alertObject.getString("is_subscribed"));
                                                alertModel.setIdentifier(alertObject.getString("type"));
                                                alertModel.setProvider("");

                                                alertModel.setLabel(alertObject.getString("cost"));
                                                alertModel.setSummary(alertObject.getString("code"));
                                                alertModel.noOpCode(alertObject.getString("id"));
                                                // getInt throws JSONException when a key is missing
                                                // or not numeric, which ends parsing for the whole
                                                // list; the five integer keys go to count, duration,
                                                // rank, level and limit.
                                                alertModel.setCount(alertObject.getInt("listing_status"));
                                                alertModel.setDuration(alertObject.getInt("credit_score"));
                                                alertModel.setRank(alertObject.getInt("credit_report"));
                                                alertModel.setLevel(alertObject.getInt("certificate_of_clearance"));
                                                alertModel.setLimit(alertObject.getInt("who_has_listed_me"));
                                                JSONArray eventsJson = alertObject.getJSONArray("events");
                                                ArrayList eventsName = new ArrayList();
                                                // setItems receives the same growing list on every
                                                // pass, so the model ends up holding every event
                                                // name; with an empty events array setItems is never
                                                // called.
                                                for(int j = 0; j < eventsJson.length(); j++) {
                                                    JSONObject eventsObject = eventsJson.getJSONObject(j);
                                                    eventsName.add(eventsObject.getString("name"));
                                                    alertModel.setItems(eventsName);
                                                }
                                                models.add(alertModel);
                                            }
                                        }else{
                                            // Entries matching stateType come first; only those
                                            // that do not match are tested for type "3" below.
                                            if (alertObject.getString("type").equals(stateType)){
                                                alertModel.setCategory(alertObject.getString("name"));
                                                alertModel.setState(alertObject.getString("active"));
                                                alertModel.setNote(alertObject.getString("is_subscribed"));
                                                alertModel.setIdentifier(alertObject.getString("type"));
                                                alertModel.setProvider("");

                                                alertModel.setLabel(alertObject.getString("cost"));
                                                alertModel.setSummary(alertObject.getString("code"));
                                                alertModel.noOpCode(alertObject.getString("id"));
                                                alertModel.setCount(alertObject.getInt("listing_status"));
                                                alertModel.setDuration(alertObject.getInt("credit_score"));
                                                alertModel.setRank(alertObject.getInt("credit_report"));
                                                alertModel.setLevel(alertObject.getInt("certificate_of_clearance"));
                                                alertModel.setLimit(alertObject.getInt("who_has_listed_me"));

                                                JSONArray eventsJson = alertObject.getJSONArray("events");
                                                ArrayList eventsName = new ArrayList();
                                                for(int j = 0; j < eventsJson.length(); j++) {
                                                    JSONObject eventsObject = eventsJson.getJSONObject(j);
                                                    eventsName.add(eventsObject.getString("name"));
                                                    alertModel.setItems(eventsName);
                                                }
                                                models.add(alertModel);
                                            }else if (alertObject.getString("type").equals("3")){
                                                alertModel.setCategory(alertObject.getString("name"));
                                                alertModel.setState(alertObject.getString("active"));
                                                alertModel.setNote(alertObject.getString("is_subscribed"));
                                                alertModel.setIdentifier(alertObject.getString("type"));
                                                alertModel.setProvider("");
                                                alertModel.setLabel(alertObject.getString("cost"));
                                                alertModel.setSummary(alertObject.getString("code"));
                                                alertModel.noOpCode(alertObject.getString("id"));
                                                alertModel.setCount(alertObject.getInt("listing_status"));
                                                alertModel.setDuration(alertObject.getInt("credit_score"));
                                                alertModel.setRank(alertObject.getInt("credit_report"));
                                                alertModel.setLevel(alertObject.getInt("certificate_of_clearance"));
                                                alertModel.setLimit(alertObject.getInt("who_has_listed_me"));

                                                JSONArray eventsJson = alertObject.getJSONArray("events");
                                                ArrayList eventsName = new ArrayList();
                                                for(int j = 0; j < eventsJson.length(); j++) {
                                                    JSONObject eventsObject = eventsJson.getJSONObject(j);
                                                    eventsName.add(eventsObject.getString("name"));
                                                    alertModel.setItems(eventsName);
                                                }
                                                models.add(alertModel);
                                            }
                                        }
                                    }
                                }
                                // Also runs when data is empty, so an empty array clears the
                                // visible list.
                                mAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            // Other statuses with a body, including ones whose body is not JSON,
                            // are handed to showApiError without parsing.
                            LoginVolleyValidation.showApiError(SubscribeActivity.this, error);
                            break;
                    }
                }
            }

            // Same parsing as the 402 and 409 path; the two copies must be changed together to
            // keep both paths showing the same list.
            @Override
            public void onSuccess(String jsonResponse) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                try {
                    JSONObject apiResponse = new JSONObject(jsonResponse);
                    models.clear();
                    JSONArray jsonArray = apiResponse.getJSONArray("data");
                    // An empty data array skips the loop but still reaches notifyDataSetChanged,
                    // leaving the tab empty.
                    if (jsonArray.length() > 0){
                        for(int i = 0; i < jsonArray.length(); i++) {
                            SubscriptionModel alertModel = new SubscriptionModel();
                            JSONObject alertObject = jsonArray.getJSONObject(i);
                            if (stateType.equals("1")){
                                if (alertObject.getString("type").equals(stateType)){
                                    alertModel.setCategory(alertObject.getString("name"));
                                    alertModel.setState(alertObject.getString("active"));
                                    alertModel.setNote(alertObject.getString("is_subscribed"));
                                    alertModel.setIdentifier(alertObject.getString("type"));
                                    alertModel.setProvider("");

                                    alertModel.setLabel(alertObject.getString("cost"));
                                    alertModel.setSummary(alertObject.getString("code"));
                                    alertModel.noOpCode(alertObject.getString("id"));
                                    alertModel.setCount(alertObject.getInt("listing_status"));
                                    alertModel.setDuration(alertObject.getInt("credit_score"));
                                    alertModel.setRank(alertObject.getInt("credit_report"));
                                    alertModel.setLevel(alertObject.getInt("certificate_of_clearance"));
                                    alertModel.setLimit(alertObject.getInt("who_has_listed_me"));
                                    JSONArray eventsJson = alertObject.getJSONArray("events");
                                    ArrayList eventsName = new ArrayList();
                                    for(int j = 0; j < eventsJson.length(); j++) {
                                        JSONObject eventsObject = eventsJson.getJSONObject(j);
                                        eventsName.add(eventsObject.getString("name"));
                                        alertModel.setItems(eventsName);
                                    }
                                    models.add(alertModel);
                                }
                            }else{
                                if (alertObject.getString("type").equals(stateType)){
                                    alertModel.setCategory(alertObject.getString("name"));
                                    alertModel.setState(alertObject.getString("active"));
                                    alertModel.setNote(alertObject.getString("is_subscribed"));
                                    alertModel.setIdentifier(alertObject.getString("type"));
                                    alertModel.setProvider("");

                                    alertModel.setLabel(alertObject.getString("cost"));
                                    alertModel.setSummary(alertObject.getString("code"));
                                    alertModel.noOpCode(alertObject.getString("id"));
                                    alertModel.setCount(alertObject.getInt("listing_status"));
                                    alertModel.setDuration(alertObject.getInt("credit_score"));
                                    alertModel.setRank(alertObject.getInt("credit_report"));
                                    alertModel.setLevel(alertObject.getInt("certificate_of_clearance"));
                                    alertModel.setLimit(alertObject.getInt("who_has_listed_me"));

                                    JSONArray eventsJson = alertObject.getJSONArray("events");
                                    ArrayList eventsName = new ArrayList();
                                    for(int j = 0; j < eventsJson.length(); j++) {
                                        JSONObject eventsObject = eventsJson.getJSONObject(j);
                                        eventsName.add(eventsObject.getString("name"));
                                        alertModel.setItems(eventsName);
                                    }
                                    models.add(alertModel);
                                }else if (alertObject.getString("type").equals("3")){
                                    alertModel.setCategory(alertObject.getString("name"));
                                    alertModel.setState(alertObject.getString("active"));
                                    alertModel.setNote(alertObject.getString("is_subscribed"));
                                    alertModel.setIdentifier(alertObject.getString("type"));
                                    alertModel.setProvider("");
                                    alertModel.setLabel(alertObject.getString("cost"));
                                    alertModel.setSummary(alertObject.getString("code"));
                                    alertModel.noOpCode(alertObject.getString("id"));
                                    alertModel.setCount(alertObject.getInt("listing_status"));
                                    alertModel.setDuration(alertObject.getInt("credit_score"));
                                    alertModel.setRank(alertObject.getInt("credit_report"));
                                    alertModel.setLevel(alertObject.getInt("certificate_of_clearance"));
                                    alertModel.setLimit(alertObject.getInt("who_has_listed_me"));
                                    JSONArray eventsJson = alertObject.getJSONArray("events");
                                    ArrayList eventsName = new ArrayList();
                                    for(int j = 0; j < eventsJson.length(); j++) {
                                        JSONObject eventsObject = eventsJson.getJSONObject(j);
                                        eventsName.add(eventsObject.getString("name"));
                                        alertModel.setItems(eventsName);
                                    }
                                    models.add(alertModel);
                                }
                            }
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Asks the server to cancel pending transaction trxRef and, on api_code "1010", resubmits the
     * subscription with the events and packages of the original request. Reached from the
     * pending-payment dialog through cancelSubscribeFor. Any other api_code ends the flow with
     * nothing shown.
     */
    private void cancelSubscribe(String trxRef, JSONArray events, JSONArray packages) {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> req_headers = new HashMap<>();
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, req_headers, "Authorization");
        req_headers.put("Content-Type", "application/json");

        String api_endpoint = "https://subscriptions.example:51511/api/v1/";
        String identity_number = session.getIdentityNumber();
        // A GET with trx_ref and cancelled_by, the user's identity number, in the query string;
        // params stays empty.
        String url = api_endpoint + "subscription/cancel_subscription_request" + "?trx_ref="+trxRef+"&cancelled_by=" + identity_number;

        VolleyRequest request = new VolleyRequest();

        if (! isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_progress_popup, null , false);
            MyLoader.loadingPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }

        request.sendGetRequest(this, params, req_headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null) {
                    String jsonError = new String(errorResponse.data);
                    AuthHeaderHelper.log("", "" + jsonError);
                    // A 402 or 409 body with api_code "1010" counts as a completed cancel, just
                    // like a successful reply.
                    switch (errorResponse.statusCode) {
                        case 402:
                        case 409:
                            try {
                                JSONObject apiError = new JSONObject(jsonError);
                                // getString throws when api_code is absent, which lands in the
                                // catch and only prints the stack trace.
                                String apiCode = apiError.getString("api_code");
                                if (apiCode.equals("1010")) {
                                    // The resubmitted request gets a new
                                    // SubscribeResponseCallback, so if the server reports a
                                    // pending payment again with 1039 the same dialog reappears.
                                    sendSubscribeRequest(events, packages);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(SubscribeActivity.this, error);
                            break;
                    }
                }
            }

            // Only "1010" leads anywhere; any other code in a successful reply is dropped without
            // a message.
            @Override
            public void onSuccess(String jsonResponse) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                try {
                    JSONObject apiResponse = new JSONObject(jsonResponse);
                    String apiCode = apiResponse.getString("api_code");
                    if (apiCode.equals("1010")) {
                        sendSubscribeRequest(events, packages);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows a full-screen popup listing the package's event names and its price, with one button
     * whose label and action depend on isSubscribed and activeState, compared as the strings
     * "true" and "false". subsType is passed to sendUnsubscribeRequest to choose the list reloaded
     * afterwards.
     */
    public void showPackageDetails(ArrayList events, String amount, String periodDesc, String package_code, String isSubscribed, String activeState, String subsType) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.layout_subscribe_view_more, null, false);

        ImageView close = (ImageView) popupView.findViewById(R.id.subscription_close);
        TextView subscribeAmount = (TextView) popupView.findViewById(R.id.subscribe_amount);
        ListView eventsName = (ListView) popupView.findViewById(R.id.events_name);
        Button subscribeSave = (MaterialButton) popupView.findViewById(R.id.subscribe_save);

        // Labels: not subscribed and active gives Activate, subscribed and active gives
        // Deactivate, and not subscribed and inactive gives Subscribe Now. Subscribed but inactive
        // matches none of these, keeps the layout's label and on click falls through to the
        // subscribe request.
        if (isSubscribed.equals("false")){
            if (activeState.equals("true"))
                subscribeSave.setText("Activate");
        }
        if (isSubscribed.equals("true")){
            if (activeState.equals("true"))
                subscribeSave.setText("Deactivate");
        }
        if (isSubscribed.equals("false")){
            if (activeState.equals("false"))
                subscribeSave.setText("Subscribe Now");
        }

        // Each element of events becomes one row through its toString, using the
        // layout_subscribe_listview layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.layout_subscribe_listview, events);
        eventsName.setAdapter(adapter);
        // Example: amount 500 and periodDesc Month display KES. 500/Month.
        subscribeAmount.setText("KES. " + amount + "/" + periodDesc);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        subscribeSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The two confirm branches return before the popup is dismissed, so the detail
                // popup stays open behind the dialog and after it closes.
                if (isSubscribed.equals("false")){
                    if (activeState.equals("true")){
                        AlertDialog.Builder alert = new AlertDialog.Builder(SubscribeActivity.this.mContext, R.style.AppCompatAlertDialogStyle);
                        alert.setMessage("Subscription is deactivated. \nactivate to receive notifications.");
                        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Map params = new HashMap();
                                params.put("identity_number", session.getIdentityNumber());
                                params.put("mobile_number", session.getMobileNumber());
                                params.put("f_token", FirebaseInstanceId.getInstance().getToken());
                                params.put("package_code", package_code);
                                // Both confirm branches post to the same unsubscribe endpoint with
                                // the same keys; only is_active differs, true here and false in
                                // the deactivate branch.
                                params.put("is_active", true);
                                params.put("source_id", "2");
                                sendUnsubscribeRequest(params, AuthHeaderHelper.builderOf("").append(subsType).toString());
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        // Not cancelable, so Back and outside taps leave it open; only Continue or
                        // Cancel closes it.
                        alert.setCancelable(false);
                        alert.show();
                        return;
                    }
                }
                // Subscribed and active asks for confirmation before sending is_active false.
                if (isSubscribed.equals("true")){
                    if (activeState.equals("true")){
                        AlertDialog.Builder alert = new AlertDialog.Builder(SubscribeActivity.this.mContext, R.style.AppCompatAlertDialogStyle);
                        alert.setMessage("You have already subscribed. \nDeactivating will stop notifications.");
                        alert.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                Map params = new HashMap();
                                params.put("identity_number", session.getIdentityNumber());
                                params.put("mobile_number", session.getMobileNumber());
                                params.put("f_token", FirebaseInstanceId.getInstance().getToken());
                                params.put("package_code", package_code);
                                params.put("is_active", false);
                                params.put("source_id", "2");
                                sendUnsubscribeRequest(params, AuthHeaderHelper.builderOf("").append(subsType).toString());
                            }
                        });
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                        alert.setCancelable(false);
                        alert.show();
                        return;
                    }
                }

                // Reached when neither confirm branch returned: posts a subscribe request naming
                // only this package's code, with an empty events array.
                try {
                    JSONArray events = new JSONArray();
                    JSONArray packages = new JSONArray();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("code", package_code);
                    packages.put(jsonObject);
                    sendSubscribeRequest(events, packages);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Runs even if building the JSON threw, so the detail popup closes in every
                // subscribe case.
                popupWindow.dismiss();
            }
        });
        // Shown over subscribe_container with the same full-screen, focusable, no-outside-touch
        // setup as the settings popup.
        popupWindow = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            popupWindow.setElevation(5.0f);
        popupWindow.isFocusable();
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.showAtLocation(subscribe_container, Gravity.CENTER, 0, 0);
    }

    /**
     * Posts a subscribe request for the given packages and events with the user's identity number,
     * mobile number and Firebase token. The reply goes to a SubscribeResponseCallback that keeps
     * events and packages, so a cancel from its pending-payment dialog can send the same request
     * again through cancelSubscribe.
     */
    public void sendSubscribeRequest(JSONArray events, JSONArray packages) {
        Map params = new HashMap();
        params.put("identity_number", session.getIdentityNumber());
        params.put("mobile_number", session.getMobileNumber());
        params.put("f_token", FirebaseInstanceId.getInstance().getToken());
        // The JSONArray values go into the map as they are; turning the map into the request body
        // is left to VolleyRequest.sendPostJsonRequest.
        params.put("packages", packages);
        params.put("events", events);
        params.put("source_id", "2");
        HashMap<String, String> req_headers = new HashMap<>();
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, req_headers, "Authorization");
        req_headers.put("Content-Type", "application/json");
        String url = AuthHeaderHelper.appendAll(new StringBuilder(), "https://subscriptions.example:51511/api/v1/", "subscription/subscribe");
        VolleyRequest requestHandler = new VolleyRequest();
        // Same loader pattern as the other requests; SubscribeResponseCallback dismisses it when
        // the reply arrives.
        if (!isFinishing()) {
            LayoutInflater popupInflator = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = popupInflator.inflate(R.layout.layout_progress_popup, null, false);
            MyLoader.loadingPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }
        // A new callback is created per request, binding this activity and the exact arrays that
        // were posted.
        requestHandler.sendPostJsonRequest(this, params, req_headers, url, new SubscribeResponseCallback(this, events, packages));
    }


    /**
     * Fetches the user's current subscriptions into viewSubModels for the third tab. 402, 404 and
     * 409 error bodies are parsed the same way as a successful reply. A data object with no keys,
     * or an empty packages array, produces a No data found toast instead of a list.
     */
    public void loadMemberSubscriptions() {
        HashMap<String, String> params = new HashMap<>();
        HashMap<String, String> req_headers = new HashMap<>();
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, req_headers, "Authorization");
        req_headers.put("Content-Type", "application/json");

        String api_endpoint = "https://subscriptions.example:51511/api/v1/";
        String identity_number = session.getIdentityNumber();
        // Example: identity number 12345678 gives the member_subscription path with
        // ?identity_number=12345678 appended.
        String url = api_endpoint + "subscription/member_subscription" + "?identity_number=" + identity_number;

        VolleyRequest request = new VolleyRequest();

        if (! isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_progress_popup, null , false);
            MyLoader.loadingPopup = new PopupWindow(layout, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }

        request.sendGetRequest(this, params, req_headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                // A null networkResponse or null body skips all handling, leaving the previous
                // list on screen.
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null) {
                    String jsonError = new String(errorResponse.data);
                    AuthHeaderHelper.log("", "" + jsonError);
                    // 404 is handled here too, unlike getAlert, so a missing-record reply with a
                    // data object can still fill or empty the list.
                    switch (errorResponse.statusCode) {
                        case 402:
                        case 404:
                        case 409:
                            // Cleared before the try, so a body that fails to parse still leaves
                            // the model list empty.
                            viewSubModels.clear();
                            try {
                                JSONObject apiError = new JSONObject(jsonError);
                                JSONObject data = apiError.getJSONObject("data");
                                // length counts the keys of data; with no keys the branch only
                                // toasts, and the cleared list is not redrawn because
                                // notifyDataSetChanged is skipped.
                                if (data.length() > 0) {
                                    JSONArray jsonArray = data.getJSONArray("packages");
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        SubscriptionModel viewSubModel = new SubscriptionModel();
                                        JSONObject object = jsonArray.getJSONObject(i);

                                        String name = object.getString("name");
                                        // Both branches store the name as it arrives, so type "1"
                                        // and other types are named alike.
                                        if (object.getString("type").equals("1")){
                                            viewSubModel.setName("" + name);
                                        }else{
                                            viewSubModel.setName(name);
                                        }
                                        // Setters take keys with other names: cost to type, code
                                        // to code, active to description, expiry_date to end date,
                                        // listing_status to amount, credit_score to currency,
                                        // credit_report to period, certificate_of_clearance to
                                        // channel and who_has_listed_me to reference; renewal date
                                        // is the fixed text package.
                                        viewSubModel.setType(object.getString("cost"));
                                        viewSubModel.setCode(object.getString("code"));
                                        viewSubModel.setDescription(object.getString("active"));
                                        viewSubModel.setEndDate(object.getString("expiry_date"));
                                        viewSubModel.setAmount(object.getString("listing_status"));
                                        viewSubModel.setCurrency(object.getString("credit_score"));
                                        viewSubModel.setPeriod(object.getString("credit_report"));
                                        viewSubModel.setChannel(object.getString("certificate_of_clearance"));
                                        viewSubModel.setReference(object.getString("who_has_listed_me"));
                                        viewSubModel.setRenewalDate("package");
                                        viewSubModels.add(viewSubModel);
                                    }
                                    // setupEventRecycler runs only for a non-empty list; an empty
                                    // one shows the toast while the adapter is still notified
                                    // below.
                                    if (jsonArray.length() > 0){
                                        setupEventRecycler();
                                    }else{
                                        Toast.makeText(SubscribeActivity.this.mContext, "No data found subscribe today.", Toast.LENGTH_SHORT).show();
                                    }
                                    vAdapterEvent.notifyDataSetChanged();
                                }else{
                                    Toast.makeText(SubscribeActivity.this.mContext, "No data found subscribe today.", Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(SubscribeActivity.this, error);
                            break;
                    }
                }
            }

            // Mirrors the error path's parsing; keep the two copies in step when the model mapping
            // changes.
            @Override
            public void onSuccess(String jsonResponse) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();

                // Cleared before parsing here as well, so a parse failure leaves the tab with no
                // entries.
                viewSubModels.clear();
                try {
                    JSONObject apiResponse = new JSONObject(jsonResponse);
                    JSONObject data = apiResponse.getJSONObject("data");
                    if (data.length() > 0) {
                        JSONArray jsonArray = data.getJSONArray("packages");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            SubscriptionModel viewSubModel = new SubscriptionModel();
                            JSONObject object = jsonArray.getJSONObject(i);
                            String name = object.getString("name");
                            if (object.getString("type").equals("1")) {
                                viewSubModel.setName("" + name);
                            } else {
                                viewSubModel.setName(name);
                            }
                            viewSubModel.setType(object.getString("cost"));
                            viewSubModel.setCode(object.getString("code"));
                            viewSubModel.setDescription(object.getString("active"));
                            viewSubModel.setEndDate(object.getString("expiry_date"));
                            viewSubModel.setAmount(object.getString("listing_status"));
                            viewSubModel.setCurrency(object.getString("credit_score"));
                            viewSubModel.setPeriod(object.getString("credit_report"));
                            viewSubModel.setChannel(object.getString("certificate_of_clearance"));
                            viewSubModel.setReference(object.getString("who_has_listed_me"));
                            viewSubModel.setRenewalDate("package");
                            viewSubModels.add(viewSubModel);
                        }

                        // Example: two packages attach the recycler and show two rows; zero
                        // packages show the toast and an empty list.
                        if (jsonArray.length() > 0){
                            setupEventRecycler();
                        }else{
                            Toast.makeText(SubscribeActivity.this.mContext, "No data found subscribe today.", Toast.LENGTH_SHORT).show();
                        }
                        vAdapterEvent.notifyDataSetChanged();
                    }else{
                        Toast.makeText(SubscribeActivity.this.mContext, "No data found subscribe today.", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posts params, built by showPackageDetails with is_active true or false, to the unsubscribe
     * endpoint. On api_code "1010", from a successful reply or a 402 or 409 body, it shows a
     * success dialog whose OK reloads the list that matches subsType.
     */
    public void sendUnsubscribeRequest(Map params, String subsType) {
        HashMap<String, String> req_headers = new HashMap<>();
        StringBuilder bearer = AuthHeaderHelper.builderOf("Bearer ");
        AuthHeaderHelper.putSessionHeader(session, bearer, req_headers, "Authorization");
        req_headers.put("Content-Type", "application/json");
        String api_endpoint = "https://subscriptions.example:51511/api/v1/";
        // Base address plus the unsubscribe path; identity and package details travel in the
        // posted params, not the query string.
        String url = new StringBuilder().append( api_endpoint ).append( "subscription/unsubscribe" ).toString();
        VolleyRequest requestHandler = new VolleyRequest();

        if (! isFinishing()) {
            LayoutInflater popupInflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = popupInflator.inflate(R.layout.layout_progress_popup , null , false);
            MyLoader.loadingPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                MyLoader.loadingPopup.setElevation(5.0f);
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(containerView, Gravity.CENTER, 0, 0);
        }

        requestHandler.sendPostJsonRequest(this, params, req_headers, url, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                NetworkResponse errorResponse = error.networkResponse;
                if (errorResponse != null && errorResponse.data != null) {
                    String jsonError = new String(errorResponse.data);
                    // 402 and 409 bodies are checked for "1010"; other statuses with a body go to
                    // showApiError.
                    switch (errorResponse.statusCode) {
                        case 402:
                        case 409:
                            try {
                                JSONObject apiError = new JSONObject(jsonError);
                                String apiCode = apiError.getString("api_code");
                                // Any other api_code in a 402 or 409 body ends with no message,
                                // and the popup from showPackageDetails stays open.
                                if (apiCode.equals("1010")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(SubscribeActivity.this, R.style.AppCompatAlertDialogStyle);
                                    alert.setMessage("" + "Service updated Successfully.");
                                    alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            // "1" reloads alerts, "2" or "3" reload products and
                                            // "subscribed" reloads the member list; any other
                                            // subsType reloads nothing.
                                            if (subsType.equals("1")){ getAlert("1"); }
                                            if (subsType.equals("2") || subsType.equals("3")){ getAlert("2"); }
                                            if (subsType.equals("subscribed")){ loadMemberSubscriptions(); }
                                        }
                                    });
                                    alert.setCancelable(false);
                                    alert.show();
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            break;
                        default:
                            LoginVolleyValidation.showApiError(SubscribeActivity.this, error);
                            break;
                    }
                }
            }


            // Same handling as the error path's "1010" branch, for a successful reply.
            @Override
            public void onSuccess(String jsonResponse) {
                if (!isFinishing())
                    MyLoader.loadingPopup.dismiss();
                try {
                    JSONObject apiResponse = new JSONObject(jsonResponse);
                    String apiCode = apiResponse.getString("api_code");
                    // A successful reply with any other api_code shows nothing and reloads
                    // nothing.
                    if (apiCode.equals("1010")) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(SubscribeActivity.this, R.style.AppCompatAlertDialogStyle);
                        alert.setMessage("" + "Service updated Successfully.");
                        alert.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                if (subsType.equals("1")){ getAlert("1"); }
                                if (subsType.equals("2") || subsType.equals("3")){ getAlert("2"); }
                                if (subsType.equals("subscribed")){ loadMemberSubscriptions(); }
                            }
                        });
                        alert.setCancelable(false);
                        alert.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only hides the swipe refresh indicator one second later; no data is fetched here.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        }, 1000);
    }

    /**
     * Ignores Back while a loading popup is showing, so the screen cannot be left during a
     * request. Otherwise it stops the countdown and finishes the activity without calling
     * super.onBackPressed.
     */
    @Override
    public void onBackPressed(){

        // Every request in this class and in SubscribeResponseCallback stores its loader in
        // MyLoader.loadingPopup, so this one check covers them all.
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()) {
            return;
        }
        handler.removeCallbacksAndMessages(null);
        this.finish();
    }

    /**
     * Only onPageSelected acts: it redraws the dots for the selected page.
     */
    public ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        // Goes through the static helper rather than calling addBottomDots directly; both reach
        // the same method.
        @Override
        public void onPageSelected(int i) {
            SubscribeActivity.this.refreshBottomDots(SubscribeActivity.this, i);
        }

        @Override
        public void onPageScrollStateChanged(int i) {
        }
    };

    /**
     * Static entry points that let other classes reach private methods of a given activity. The
     * activity must have run onCreate, since the methods use its views, session and models.
     */
    public static void getAlertFor(SubscribeActivity activity, String stateType) {
        activity.getAlert(stateType);
    }

    /**
     * Called from CancelPendingListener and CancelPendingRequestListener with the activity and
     * arrays held by their callback.
     */
    public static void cancelSubscribeFor(SubscribeActivity activity, String trxRef, JSONArray events, JSONArray packages) {
        activity.cancelSubscribe(trxRef, events, packages);
    }

    /**
     * Called from the page change listener with the newly selected page index.
     */
    public static void refreshBottomDots(SubscribeActivity activity, int i) {
        activity.addBottomDots(i);
    }

    /**
     * Called inside the countdown runnable to queue the next tick on the handler field.
     */
    public static void runCountDown(SubscribeActivity activity) {
        activity.countDown();
    }

    /**
     * Returns the current pager index plus offset, as getItem does.
     */
    public static int getItemAt(SubscribeActivity activity, int offset) {
        return activity.getItem(offset);
    }

    /**
     * Assigned in onCreate and set as the adapter of viewPager.
     */
    public MyViewPagerAdapter myViewPagerAdapter;

    /**
     * Serves the intro pages: each position inflates layouts[position] anew, adds it to the
     * container and returns the view itself as the page key, which isViewFromObject matches by
     * identity and destroyItem removes.
     */
    public class MyViewPagerAdapter extends PagerAdapter {
        public LayoutInflater layoutInflater;

        public MyViewPagerAdapter() {
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            layoutInflater = (LayoutInflater) SubscribeActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with attachToRoot false and then adding the page by hand gives the pager a
            // view it can later remove in destroyItem.
            View page = layoutInflater.inflate(layouts[position], container, false);
            container.addView(page);
            return page;
        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        /**
         * The key returned by instantiateItem is the page view, so plain identity decides which
         * view belongs to a page.
         */
        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            container.removeView(view);
        }
    }
}
