/*
 * Drives the home screen: it binds the service tiles, profile panel and bottom navigation, draws
 * the user's credit score on a gauge, and turns tile taps into service requests. Most service
 * entry points pass the same gates in order. First, checkStatus must report a paid activation, or
 * the activation dialog appears. Next, an expired session or pending password change goes to
 * ValidationActivity with the service's id and code. Otherwise a confirmation usually leads to
 * requestServiceWithCode, whose api_code picks between a notice and PaymentActivity. State is
 * shared through Session, the static instance and flags, the reusable popup field and the static
 * loading popup in MyLoader.
 */
package com.lorlavo.crystobol.activites;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.anychart.AnyChartView;
import com.anychart.chart.common.dataentry.SingleValueDataSet;
import com.anychart.charts.CircularGauge;
import com.anychart.graphics.vector.Anchor;
import com.anychart.graphics.vector.text.HAlign;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.iid.FirebaseInstanceId;
import com.lorlavo.crystobol.R;
import com.lorlavo.crystobol.fragment.BottomSheetFragment;
import com.lorlavo.crystobol.utils.CheckPermission;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.Special;
import com.lorlavo.crystobol.utils.Validation;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.LoginVolleyValidation;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyRequest;

import common.text.builder.helpers.AuthHeaderHelper;
import app.company.ui.MainCancelListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Static handle to the most recently created screen, assigned in onCreate. getInstance returns
     * it, and the activation-success dialogs finish it before starting a fresh MainActivity, which
     * then takes its place.
     */
    public static MainActivity instance;

    /**
     * Created near the end of onCreate. logUserName dereferences it, so it must be assigned before
     * that call.
     */
    public AppEventsLogger eventsLogger;


    public ScrollView profileScroll;

    public RequestService requestService;

    public Session session;
    /**
     * Bottom navigation entries that are clicked from code to switch tabs. Each performClick runs
     * mOnNavigationItemSelectedListener just as a real tap would.
     */
    public BottomNavigationItemView accountNavItem, serviceNavItem;
    /**
     * The two alternative home panels. The navigation listener, onResume and onBackPressed keep
     * exactly one of them visible.
     */
    public View profileHome, servicesHome;
    public CircleImageView profileImage;
    /**
     * Boxed flag for the double-back exit. onCreate sets it to false before any back press can
     * unbox it, and a two-second timer in onBackPressed clears it again after it is armed.
     */
    public Boolean exitPending;
    /**
     * True while the profile panel is the open tab. onResume reopens that tab, onBackPressed
     * returns to services from it, and the view-more close button re-clicks the matching
     * navigation item.
     */
    public Boolean accountSelected = false;

    public ProgressBar loader;

    public MaterialButton switchButton;

    public LinearLayout contactUpdateLayout, personalUpdateLayout, refreshScoreLayout, loaderHouse, switchLayout;

    /**
     * Single slot shared by the top-up, score, view-more and code popups. Each builder stores its
     * new window here, and every close handler dismisses whatever window is stored here at the
     * moment it runs.
     */
    public PopupWindow popup;
    public LinearLayout containerLayout;
    /**
     * Built during field initialisation with this activity, before onCreate runs. onCreate and the
     * cancel button of requestPermission both call its storage check.
     */
    public CheckPermission permissionChecker = new CheckPermission(this);
    /**
     * Request code that requestPermission passes to the system and that onRequestPermissionsResult
     * matches.
     */
    public static final int PERMISSION_REQUEST_CODE = 2084;

    public TextView greetingsText, profileNameText, profilePhoneText, profileEmailText,
            profileNameInfoText, personalPhoneText, personalEmailText, genderText, physicalText, switchText;

    public LinearLayout creditReportLayout, creditScoreLayout, listedStatusLayout, cocLayout, listedByLayout, borrowLayout,
            creditReportMoreLayout, creditScoreMoreLayout, listedStatusMoreLayout, cocMoreLayout, listedByMoreLayout, borrowMoreLayout,
            moreServicesLayout, covidLayout, loanBalanceLayout, loanBalanceMoreLayout, giveConsentLayout, giveConsentMoreLayout,
            subscriptionLayout, subscriptionMoreLayout;
    public LinearLayout talkToUsLayout, myAccountLayout, servicesLayout;
    public ImageView viewMoreTop, notificationTop;

    public View container;
    public Context mContext;

    public Special special;

    /**
     * Static one-shot flag. onCreate sets it true; the first activation-success OK button finishes
     * getInstance() and clears it, so that finish happens once before a new MainActivity starts,
     * whose onCreate sets it back to true.
     */
    public static boolean finishOnSuccess;

    /**
     * Static mode flag written just before the company screen opens. switchAccount sets it to
     * false, and openBusinessCompany copies the session's company switch into it.
     */
    public static boolean businessMode;
    /**
     * Static holder for the last code accepted in the code popup, so it outlives that popup. It is
     * set before either the validation screen or the service request starts.
     */
    public static String cugCode;

    /**
     * Builds the screen in a fixed order: session bookkeeping, view lookups, listeners, the first
     * tab click, the activation check and profile fill, the score refresh tile and first score
     * request, then the event logger. The navigation listener must be attached before
     * serviceNavItem.performClick, and every view must be looked up before a helper that reads it
     * runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        special = new Special();
        container = findViewById(R.id.container);
        exitPending = false;
        finishOnSuccess = true;
        // Publishing this activity through the static field lets the activation flow and
        // getInstance reach it later.
        instance = this;
        mContext = MainActivity.this;
        session = new Session(this);
        // RequestService gets this activity as its context. The score, service-request and
        // authentication calls below all go through this one object.
        requestService = new RequestService(this);
        // Concatenating with an empty string always yields a String, so a null token is stored as
        // the text null rather than as a null reference.
        session.setFirebaseToken("" + FirebaseInstanceId.getInstance().getToken());
        Date currentTime = Calendar.getInstance().getTime();
        // Formatting and re-parsing with a minute-precision pattern drops seconds and
        // milliseconds: 10:15:42.317 becomes the text for 10:15 AM and parses back to 10:15:00.
        // Both formatters use the same pattern, with hh plus an AM/PM marker and the device's
        // default locale for the month name, so the stored value has the same layout.
        String formattedNow = new SimpleDateFormat("dd/MMM/yyyy hh:mm a").format(currentTime);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MMM/yyyy hh:mm a");

        Date now = null;
        try {
            now = sdf.parse(formattedNow);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The local session time is stored one minute in the past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(now);
        // Calendar.add carries across day boundaries. Example: at 10:15 AM the saved text is 10:14
        // AM of the same day, while at 12:00 AM it rolls back to 11:59 PM of the previous day.
        calendar.add(Calendar.MINUTE, -1);
        String newTime = sdf.format(calendar.getTime());

        session.setLocalSession(newTime);
        // If the welcome screen is still alive, it is finished here and its flag cleared. This
        // keeps it from being finished twice and removes it from the back stack behind home.
        if (WelcomeActivity.isCreated) {
            WelcomeActivity.instance.finish();
            WelcomeActivity.isCreated = false;
        }
        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Must be registered before serviceNavItem.performClick further down; otherwise that first
        // click would not switch the panels.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        containerLayout = (LinearLayout) findViewById(R.id.container_layout);
        RelativeLayout homeContentLayout = (RelativeLayout) findViewById(R.id.layout_home_content);

        greetingsText = (TextView) findViewById(R.id.greetings);
        profileNameText = (TextView) findViewById(R.id.profile_name);
        profilePhoneText = (TextView) findViewById(R.id.profile_phone);
        profileEmailText = (TextView) findViewById(R.id.profile_email);

        profileNameInfoText = (TextView) findViewById(R.id.profile_name_info);
        personalPhoneText = (TextView) findViewById(R.id.profile_phone_personal);
        personalEmailText = (TextView) findViewById(R.id.profile_email_personal);
        genderText = (TextView) findViewById(R.id.profile_gender_personal);
        physicalText = (TextView) findViewById(R.id.profile_physical_personal);
        switchText = (TextView) findViewById(R.id.switch_text);

        profileScroll = (ScrollView) findViewById(R.id.profile_scroll);
        myAccountLayout = (LinearLayout) findViewById(R.id.my_account);
        servicesLayout = (LinearLayout) findViewById(R.id.services);
        contactUpdateLayout = (LinearLayout) findViewById(R.id.contact_update);
        personalUpdateLayout = (LinearLayout) findViewById(R.id.personal_update);
        refreshScoreLayout = (LinearLayout) findViewById(R.id.refresh_score);
        loaderHouse = (LinearLayout) findViewById(R.id.loader_house);
        switchLayout = (LinearLayout) findViewById(R.id.switch_layout);

        loader = (ProgressBar) findViewById(R.id.loader);
        profileHome = findViewById(R.id.home_profile);
        servicesHome = findViewById(R.id.home_services);
        creditReportLayout = (LinearLayout) findViewById(R.id.credit_report);
        creditScoreLayout = (LinearLayout) findViewById(R.id.credit_score);
        cocLayout = (LinearLayout) findViewById(R.id.coc);
        listedStatusLayout = (LinearLayout) findViewById(R.id.listed_status);
        listedByLayout = (LinearLayout) findViewById(R.id.listed_by);
        borrowLayout = (LinearLayout) findViewById(R.id.home_borrow);

        creditReportMoreLayout = (LinearLayout) findViewById(R.id.credit_report_view_more);
        creditScoreMoreLayout = (LinearLayout) findViewById(R.id.credit_score_view_more);
        cocMoreLayout = (LinearLayout) findViewById(R.id.coc_view_more);
        listedStatusMoreLayout = (LinearLayout) findViewById(R.id.listed_status_view_more);
        listedByMoreLayout = (LinearLayout) findViewById(R.id.listed_by_view_more);
        borrowMoreLayout = (LinearLayout) findViewById(R.id.home_borrow_view_more);
        moreServicesLayout = (LinearLayout) findViewById(R.id.more_services);
        covidLayout = (LinearLayout) findViewById(R.id.covid_19);
        loanBalanceLayout = (LinearLayout) findViewById(R.id.home_loan_balance);
        loanBalanceMoreLayout = (LinearLayout) findViewById(R.id.home_loan_balance_view_more);
        giveConsentLayout = (LinearLayout) findViewById(R.id.home_Give_consent);
        giveConsentMoreLayout = (LinearLayout) findViewById(R.id.give_consent_view_more);
        subscriptionLayout = (LinearLayout) findViewById(R.id.home_make_subscription);
        subscriptionMoreLayout = (LinearLayout) findViewById(R.id.make_subscription_view_more);

        switchButton = (MaterialButton) findViewById(R.id.switch_button);

        profileImage = (CircleImageView) findViewById(R.id.my_image);
        viewMoreTop = (ImageView) findViewById(R.id.view_more_top);
        notificationTop = (ImageView) findViewById(R.id.notification_top);


        accountNavItem = (BottomNavigationItemView) findViewById(R.id.navigation_account);
        serviceNavItem = (BottomNavigationItemView) findViewById(R.id.navigation_service);

        // The overflow icon opens a popup menu inflated from the top_home menu resource. Its items
        // are told apart by title text, not by item id.
        viewMoreTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popup = new PopupMenu(MainActivity.this, viewMoreTop);
                //Inflating the Popup using xml file
                popup.getMenuInflater()
                        .inflate(R.menu.top_home, popup.getMenu());

                //registering popup with OnMenuItemClickListener
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Titles are compared with string resources, so these checks follow the
                        // current language. The three ifs are independent, and a title matching
                        // none of them does nothing.
                        if (item.getTitle().equals(mContext.getString(R.string.title_balance))) {
                            openMyAccount(MainActivity.this);
                        }
                        if (item.getTitle().equals(mContext.getString(R.string.title_help))) {

                            // Uses the same extras as the talk-to-us row in showViewMore: a fixed
                            // message and the customer_support error key.
                            Intent intent = new Intent(MainActivity.this, SupportActivity.class);
                            intent.putExtra("msg", "Please contact customer support.");
                            intent.putExtra("error", "customer_support");
                            startActivity(intent);
                        }
                        if (item.getTitle().equals(mContext.getString(R.string.title_faqs))) {
                            // Any exception while starting the view intent, such as no app to
                            // handle it, is swallowed, so the tap simply does nothing.
                            try {
                                Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.company.example/faq"));
                                startActivity(intent);
                            } catch (Exception e) {
                            }
                        }
                        // Returns false for every item, including the ones it has just handled.
                        return false;
                    }
                });

                popup.show(); //showing popup menu
            }
        });

        notificationTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens NotifyActivity with its page extra set to 0.
                Intent intent = new Intent(MainActivity.this, NotifyActivity.class);
                intent.putExtra("page", 0);
                startActivity(intent);
            }
        });

        // Selects the services tab at start-up. The listener shows servicesHome, hides profileHome
        // and sets accountSelected to false.
        serviceNavItem.performClick();

        myAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyAccount(MainActivity.this);
            }
        });

        servicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the navigation view instead of toggling the panels directly, so the
                // bottom bar's selection and accountSelected stay in step.
                serviceNavItem.performClick();


            }
        });

        // Tiles call the static open* wrappers, which forward to private methods gated on
        // activation, then session validity, then a confirmation dialog.
        creditReportLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreditReport(MainActivity.this);
            }
        });

        creditScoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCreditScore(MainActivity.this);
            }
        });

        cocLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCoc(MainActivity.this);
            }
        });

        listedStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openListingStatus(MainActivity.this);
            }
        });

        // Show who has listed you.
        listedByLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the public openListedBy directly instead of going through a static
                // wrapper; the gates are the same.
                openListedBy();
            }
        });

        loanBalanceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLoanBalanceReport(MainActivity.this);
            }
        });

        giveConsentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only activation is checked before the code popup opens. The session check waits
                // until the code is submitted.
                openCugCode();
            }
        });

        subscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // openSubscribe checks activation and the session but shows no confirmation before
                // opening the subscription screen.
                openSubscribe();
            }
        });

        // Hands the storage permission check to the helper, tagged with home.
        permissionChecker.checkStoragePermission("home");

        // For an unpaid account this puts up an indefinite Activate Now snackbar; its boolean
        // result is ignored here.
        checkStatus();
        homeProfileImage();
        // These helpers attach listeners or fill text. onResume reruns createOnscreenProfile and
        // switchAccount, and onUserInteraction reruns createOnscreenProfile, so session changes
        // made elsewhere show up.
        borrowMoney();
        createOnscreenProfile();
        switchAccount();
        serviceExplanation();

        DrawableCompat.wrap(AppCompatResources.getDrawable(mContext, R.drawable.stats_progress));

        DrawableCompat.wrap(AppCompatResources.getDrawable(this, R.drawable.stats_progress_semi));

        // Manual refresh tile. showScoreGauge hides it as soon as a score response has been drawn.
        refreshScoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Manual score refresh. A 401 goes through getAccessToken(), which authenticates
                // and repeats the score request. Other errors, and api codes other than "1010",
                // leave the gauge unchanged.
                requestService.getScore(MainActivity.this, session.getJwt(), new VolleyCallBack() {
                    @Override
                    public void onError(VolleyError error) {
                        // Only HTTP errors that came back with a body are examined. Timeouts and
                        // connection failures carry no networkResponse and end here without any
                        // message.
                        if (error.networkResponse != null) {
                            NetworkResponse response = error.networkResponse;
                            if (response.data != null) {
                                String errorString = new String(response.data);
                                // The raw error body goes to AuthHeaderHelper.log with an empty
                                // tag before the status is checked.
                                AuthHeaderHelper.log("", errorString);
                                if (response.statusCode == 401) {
                                    getAccessToken();
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            String apiCode = jsonObject.getString("api_code");
                            // Only api_code 1010 carries score data. data.score stays text here
                            // and is parsed in showScoreGauge, while data.has_score says whether
                            // it means anything. A missing field throws JSONException, which is
                            // printed, and the gauge stays as it was.
                            if (apiCode.equals("1010")) {
                                JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                                String score = jsonObjectData.getString("score");
                                boolean hasScore = jsonObjectData.getBoolean("has_score");
                                showScoreGauge(score, hasScore);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });


        // First score request of the screen, using the JWT already in the session. Responses are
        // handled like the refresh tile's, except that error bodies are not logged.
        requestService.getScore(this, session.getJwt(), new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (error.networkResponse != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response.data != null) {
                        // A 401 starts getAccessToken, which authenticates again and repeats this
                        // request once with the new token.
                        if (response.statusCode == 401) {
                            getAccessToken();
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String apiCode = jsonObject.getString("api_code");
                    if (apiCode.equals("1010")) {
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        String score = jsonObjectData.getString("score");
                        boolean hasScore = jsonObjectData.getBoolean("has_score");
                        showScoreGauge(score, hasScore);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


        // The logger must exist before logUserName below, which dereferences it.
        eventsLogger = AppEventsLogger.newLogger(mContext);

        logUserName();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0) {
                    int grantResult = grantResults[0];
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Calling onUserInteraction directly reuses its refresh of the greeting, first name and
        // profile text each time the screen comes back to the front.
        onUserInteraction();

        // Restores whichever tab was open last. Clicking the account item goes through the
        // navigation listener, which in company mode opens the account screen instead of showing
        // the panel.
        if (accountSelected) {
            servicesHome.setVisibility(View.GONE);
            profileHome.setVisibility(View.VISIBLE);
            profileScroll.fullScroll(ScrollView.FOCUS_UP);
            accountNavItem.performClick();
        } else {
            // On the services tab, the profile text and the personal/business switch are rebuilt,
            // so session changes made on other screens show up.
            serviceNavItem.performClick();
            createOnscreenProfile();
            switchAccount();
        }

    }

    @Override
    public void onBackPressed() {
        // While the shared loading popup is up, back is ignored. That popup is not focusable, so
        // the back key still reaches the activity, and this check is what keeps the screen in
        // place during a request.
        if (MyLoader.loadingPopup != null && MyLoader.loadingPopup.isShowing()) {
            return;
        }
        // A second press inside the two-second window falls through to the normal back handling,
        // which closes the activity.
        if (exitPending) {
            super.onBackPressed();
        } else if (accountSelected) {
            servicesHome.setVisibility(View.VISIBLE);
            profileHome.setVisibility(View.GONE);
            serviceNavItem.performClick();
            accountSelected = false;
        } else {
            // The first press on the services tab arms the exit. Example: presses at 0 s and 1.5 s
            // close the screen, but presses at 0 s and 2.5 s only show the toast twice, because
            // the posted Runnable has cleared the flag in between.
            exitPending = true;

            Toast toast = Toast.makeText(mContext, "Press again to exit", Toast.LENGTH_SHORT);
            toast.show();

            // new Handler() binds to the calling thread's looper, here the main thread, so the
            // reset runs on the UI thread after 2000 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    exitPending = false;
                }
            }, 2000);
        }
    }

    /**
     * The framework calls this for every touch, key or trackball event dispatched to the activity,
     * and onResume calls it too. Everything below, including the Base64 photo decode inside
     * createOnscreenProfile, therefore runs on each interaction.
     */
    @Override
    public void onUserInteraction() {
        String greetings = checkGreeting().trim();
        // checkGreeting runs twice: once trimmed for the emptiness test, then again untrimmed for
        // the text.
        if (greetings.equals("")) {
            greetingsText.setVisibility(View.GONE);
        } else {
            greetingsText.setVisibility(View.VISIBLE);
            greetingsText.setText(checkGreeting());
        }

        String firstName = session.getFirstName();

        // getFirstName must not return null, because equals is called on its result directly.
        if (firstName.equals("")) {
            profileNameText.setVisibility(View.GONE);
        } else {
            profileNameText.setVisibility(View.VISIBLE);
            // Capitalises only the first letter, lowercases the rest and adds a leading space to
            // follow the greeting. Example: jOHN becomes " John", and the one-letter name a
            // becomes " A" because substring(1) of it is empty.
            String firstLetter = session.getFirstName().substring(0, 1).toUpperCase();
            String remainingLetters = session.getFirstName().substring(1).toLowerCase();
            String nameShow = " " + firstLetter + remainingLetters;

            profileNameText.setText(nameShow);

        }
        createOnscreenProfile();
    }

    /**
     * Returns whether the session has a paid registration. When it has not, it also puts up an
     * indefinite Inactive account snackbar with an Activate Now action before returning false.
     * Every caller that then shows Dialog shows both, and isActive forwards here, so any
     * activation check has this side effect.
     */
    private boolean checkStatus() {
        if (!session.isHasPaidRegistration()) {

            Snackbar.make(containerLayout, "Inactive account!", Snackbar.LENGTH_INDEFINITE)
                    .setAction("Activate Now", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Activation needs a registration amount, a mobile number and an
                            // identity number. The first empty one produces an invalid account
                            // toast and closes this activity without sending any request.
                            if (session.getRegistrationAmount().equals("")) {
                                Toast.makeText(mContext, "invalid account!", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            } else if (session.getMobileNumber().equals("")) {
                                Toast.makeText(mContext, "invalid account!", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            } else if (session.getIdentityNumber().equals("")) {
                                Toast.makeText(mContext, "invalid account!", Toast.LENGTH_SHORT).show();
                                finish();
                                return;
                            }

                            // The request body uses the register service code from resources,
                            // fixed service_id and source_id values, and the user's phone and
                            // identity numbers.
                            final String serviceCode = getString(R.string.service_code_register);
                            Map<String, String> params = new HashMap<>();
                            params.put("service_id", "1");
                            params.put("source_id", "2");
                            params.put("service_code", serviceCode);
                            params.put("mobile_number", session.getMobileNumber());
                            params.put("identity_number", session.getIdentityNumber());

                            HashMap<String, String> headers = new HashMap<>();
                            headers.put("Authorization", "");

                            final String URL_REGISTER = "https://api.service.example:51511/api/v1/" + "services/check_progress";

                            VolleyRequest volleyRequest = new VolleyRequest();
                            // The loader is anchored to the root container view, not to the
                            // snackbar.
                            View snackbarView = container;
                            // Showing a window on a finishing activity can fail, so the loader is
                            // only created while the activity is alive. The callbacks below
                            // dismiss it under the same condition.
                            if (!isFinishing()) {
                                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                                View customView = inflater.inflate(R.layout.layout_progress_popup, null, false);

                                // Stored in the static MyLoader.loadingPopup so onBackPressed can
                                // see it; it is a full-screen, non-focusable overlay. Elevation is
                                // set only on API 21 and later, where PopupWindow.setElevation
                                // exists.
                                MyLoader.loadingPopup = new PopupWindow(customView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                if (Build.VERSION.SDK_INT >= 21) {
                                    MyLoader.loadingPopup.setElevation(5.0f);
                                }
                                MyLoader.loadingPopup.setFocusable(false);
                                MyLoader.loadingPopup.setOutsideTouchable(false);
                                MyLoader.loadingPopup.showAtLocation(snackbarView, Gravity.CENTER, 0, 0);
                            }

                            // Posted as JSON through VolleyRequest with the headers above. Both
                            // callbacks dismiss the loader before reading the reply.
                            volleyRequest.sendPostJsonRequest(MainActivity.this, params, headers, URL_REGISTER, new VolleyCallBack() {
                                @Override
                                public void onError(VolleyError error) {
                                    if (!isFinishing()) {
                                        MyLoader.loadingPopup.dismiss();
                                    }
                                    if (error.networkResponse != null) {
                                        NetworkResponse response = error.networkResponse;
                                        if (response.data != null) {
                                            String errorString = new String(response.data);
                                            AuthHeaderHelper.log("", errorString);
                                            // 402 and 409 replies carry a body shaped like a
                                            // success. api_code 1010 means activation has gone
                                            // through, and any other code sends the user to pay.
                                            // Other statuses go to the shared API error display.
                                            if (response.statusCode == 402 || response.statusCode == 409) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(new String(response.data));
                                                    String apiCode = jsonObject.getString("api_code");
                                                    if (apiCode.equals("1010")) {
                                                        // The paid flag is saved before the dialog, so the
                                                        // restarted MainActivity passes checkStatus.
                                                        session.setHasPaidRegistration(true);
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                                                        builder.setTitle("Successfully processed");
                                                        builder.setMessage("A notification will be send shortly, please open notifications to view the transaction.");
                                                        builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int id) {
                                                                dialog.cancel();
                                                                // finishOnSuccess lets only the first OK finish the
                                                                // stored instance. The MainActivity started next
                                                                // resets the flag and the static instance in its own
                                                                // onCreate.
                                                                if (finishOnSuccess) {
                                                                    getInstance().finish();
                                                                    finishOnSuccess = false;
                                                                }
                                                                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                        builder.setCancelable(false);
                                                        builder.show();
                                                    } else {
                                                        // Any api_code other than 1010 opens the payment
                                                        // screen for the activation fee. Example: a
                                                        // registration amount of 500 gives the title
                                                        // Activation Fee KES. 500 and an amount extra of
                                                        // 500. The payment channel comes from the session.
                                                        Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                                        intent.putExtra("title", "Activation Fee KES. " + session.getRegistrationAmount());
                                                        intent.putExtra("body", "To activate your account please make a payment of KES. " + session.getRegistrationAmount());
                                                        intent.putExtra("payment_type", "activation");
                                                        intent.putExtra("phone", session.getMobileNumber());
                                                        intent.putExtra("id_no", session.getIdentityNumber());
                                                        intent.putExtra("service_id", getString(R.string.service_id_register));
                                                        intent.putExtra("amount", session.getRegistrationAmount());
                                                        intent.putExtra("payment_channel", session.getPaymentChannel());
                                                        startActivity(intent);
                                                    }
                                                } catch (JSONException e) {
                                                    // A body without api_code is only printed; the
                                                    // loader is already gone and nothing else is shown.
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                LoginVolleyValidation.showApiError(MainActivity.this, error);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onSuccess(String response) {
                                    // The success path repeats the 402/409 handling: 1010 marks
                                    // the account paid and offers a restart, and anything else
                                    // goes to payment.
                                    if (!isFinishing()) {
                                        MyLoader.loadingPopup.dismiss();
                                    }
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        String apiCode = jsonObject.getString("api_code");
                                        if (apiCode.equals("1010")) {
                                            session.setHasPaidRegistration(true);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                                            builder.setTitle("Successfully processed");
                                            builder.setMessage("A notification will be send shortly, please open notifications to view the transaction.");
                                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    if (finishOnSuccess) {
                                                        getInstance().finish();
                                                        finishOnSuccess = false;
                                                    }
                                                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.show();
                                        } else {
                                            Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                            intent.putExtra("title", "Activation Fee KES. " + session.getRegistrationAmount());
                                            intent.putExtra("body", "To activate your account please make a payment of KES. " + session.getRegistrationAmount());
                                            intent.putExtra("payment_type", "activation");
                                            intent.putExtra("phone", session.getMobileNumber());
                                            intent.putExtra("id_no", session.getIdentityNumber());
                                            intent.putExtra("service_id", getString(R.string.service_id_register));
                                            intent.putExtra("amount", session.getRegistrationAmount());
                                            intent.putExtra("payment_channel", session.getPaymentChannel());
                                            startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }).show();

            // False tells the gated callers to show the activation dialog as well.
            return false;
        }
        return true;
    }

    /**
     * Each view-more link opens a description dialog built from a string resource and tagged with
     * a position from 1 to 9. confirmService maps that position back to the matching home tile and
     * clicks it, so a request made from the description runs the tile's own gated flow.
     */
    private void serviceExplanation() {
        listedStatusMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.listing_status);
                confirmService(title, 1);
            }
        });

        listedByMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.credit_listed_by);
                confirmService(title, 2);
            }
        });

        cocMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.credit_coc);
                confirmService(title, 3);
            }
        });

        creditReportMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.credit_report);
                confirmService(title, 4);
            }
        });

        creditScoreMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.credit_score);
                confirmService(title, 5);
            }
        });

        borrowMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.credit_borrow_money);
                // Position 6 maps to the home borrow tile field, not to the borrow row inside the
                // view-more popup.
                confirmService(title, 6);
            }
        });

        loanBalanceMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.loan_balance_report_describe);
                confirmService(title, 7);
            }
        });

        giveConsentMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.give_consent);
                confirmService(title, 8);
            }
        });

        subscriptionMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = getString(R.string.subscribe);
                confirmService(title, 9);
            }
        });

        // Opens the bottom sheet of further services. The explore row of the view-more popup
        // reaches it by clicking this layout.
        moreServicesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BottomSheetFragment bottomSheetDialogFragment = new BottomSheetFragment();
                bottomSheetDialogFragment.show(getSupportFragmentManager(), bottomSheetDialogFragment.getTag());

            }
        });

        // The covid tile leads into loan restructuring rather than into a single service request.
        covidLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                openLoanRestructure();

            }
        });
    }

    /**
     * Shows the personal/business switch only when the session has a company, with text naming the
     * mode now active. It runs from onCreate and from onResume on the services tab, and each call
     * replaces the button's listener.
     */
    private void switchAccount() {
        if (session.isHaveCompany()) {
            switchLayout.setVisibility(View.VISIBLE);
            if (session.isSwitchedToCompany()) {
                switchText.setText("Active on business account,\nSwitch to personal account?");
            } else {
                switchText.setText("Active on personal account,\nSwitch to business account?");
            }
        } else {
            switchLayout.setVisibility(View.GONE);
        }

        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isActive runs checkStatus, so an unpaid account gets the snackbar as well as the
                // dialog.
                if (!isActive(MainActivity.this)) {
                    showInactiveDialog(MainActivity.this);
                    return;
                }
                // Returning to personal always goes through ValidationActivity with the
                // switch-to-personal ids, whatever the session state. Moving to business goes
                // through myCompany, which asks for validation only when the session is expired or
                // a password change is due.
                if (session.isSwitchedToCompany()) {


                    Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                    intent.putExtra("service_id", getString(R.string.service_id_switch_to_personal));
                    intent.putExtra("service_code", getString(R.string.service_code_switch_to_personal));
                    startActivity(intent);
                } else {
                    // businessMode is cleared before the company flow opens from this switch;
                    // openBusinessCompany sets it from the session instead.
                    businessMode = false;
                    openMyCompany(MainActivity.this);
                }
            }
        });


    }

    /**
     * Fills the profile panel from the session, masking contact details. It runs from onCreate,
     * onResume and every onUserInteraction, so each call decodes the photo again and re-attaches
     * the two update listeners.
     */
    private void createOnscreenProfile() {


        setProfileImage(session.getPhoto());

        // An empty field shows NA in both the header and the personal section.
        if (session.getMobileNumber().equals("")) {
            profilePhoneText.setText("NA");
            personalPhoneText.setText("NA");
        } else {
            // Keeps the last four digits behind a fixed 07xxxx prefix. Example: a stored number
            // ending in 5678 shows as 07xxxx5678, whatever its earlier digits.
            String maskedPhone = "07xxxx" + session.getMobileNumber().substring(session.getMobileNumber().length() - 4);
            profilePhoneText.setText(maskedPhone);
            personalPhoneText.setText(maskedPhone);
        }

        if (session.getEmail().equals("")) {
            profileEmailText.setText("NA");
            personalEmailText.setText("NA");
        } else {


            // Keeps at most the last two characters of the text before the first at-sign. Example:
            // a local part janedoe becomes oe, while one of two characters or fewer stays whole.
            // With no at-sign, split returns the whole text as its first element.
            String emailStart = session.getEmail().split("@")[0];
            if (emailStart.length() > 2) {
                emailStart = session.getEmail().split("@")[0].substring(session.getEmail().split("@")[0].length() - 2);
            }
            // Whatever follows the first at-sign: empty when nothing does, the whole text when there
            // is no at-sign.
            String emailFullText = emailStart + "xxxx@" + session.getEmail().substring(session.getEmail().indexOf("@") + 1);

            profileEmailText.setText(emailFullText);

            personalEmailText.setText(emailFullText);
        }

        // A non-empty first name is joined to the other name with one space. With no other name,
        // the text ends in a space, such as Jane followed by a blank.
        if (session.getFirstName().equals("")) {
            profileNameInfoText.setText("NA");
        } else {
            String fullName;
            if (session.getFirstName().isEmpty()) {
                fullName = "";
            } else {
                fullName = session.getFirstName();
            }

            // The literal text null is rewritten to an empty other name in the session itself, so
            // later reads also see it as empty.
            if (session.getOtherName().equals("null")) {
                session.setOtherName("");
            }

            String otherMiddleName;
            if (session.getOtherName().isEmpty()) {
                otherMiddleName = "";
            } else {
                otherMiddleName = session.getOtherName();
            }
            fullName += " " + otherMiddleName;
            profileNameInfoText.setText(fullName);
        }

        // Three independent checks: empty or null text shows NA, M shows Male and F shows Female.
        // Any other value leaves whatever the view showed before.
        if (session.getGender().equals("") || session.getGender().equals("null")) {
            genderText.setText("NA");
        }
        if (session.getGender().equals("M")) {
            genderText.setText("Male");
        }
        if (session.getGender().equals("F")) {
            genderText.setText("Female");
        }

        // The physical address row always shows NA.
        physicalText.setText("NA");

        // Both update links lead to the same gated account screen.
        contactUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyAccount(MainActivity.this);
            }
        });

        personalUpdateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyAccount(MainActivity.this);
            }
        });

    }

    /**
     * Tapping the avatar opens the account screen through the same activation and session gates as
     * the menu entry.
     */
    private void homeProfileImage() {

        profileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyAccount(MainActivity.this);
            }
        });


    }


    /**
     * The home borrow tile checks activation first. It then opens ValidationActivity with the
     * borrow ids when the session is expired or a password change is due, or BorrowMoneyActivity
     * directly with no confirmation. The borrow row in the view-more popup checks activation only.
     */
    private void borrowMoney() {
        borrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isActive(MainActivity.this)) {
                    showInactiveDialog(MainActivity.this);
                    return;
                }
                if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

                    Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                    intent.putExtra("service_id", getString(R.string.service_id_borrow_activity));
                    intent.putExtra("service_code", getString(R.string.service_code_borrow_activity));
                    startActivity(intent);

                } else {

                    Intent intent = new Intent(MainActivity.this, BorrowMoneyActivity.class);
                    startActivity(intent);

                }
            }
        });

    }

    /**
     * Top-up popup. The amount must be non-empty whole digits (nine at most) of at least 50. The
     * payment channel is fixed to "1" here instead of being read from the session.
     */
    private void topUpPopUp() {
        // A fresh popup view is inflated on each call; the amount field is final so the send
        // listener can read it.
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_top_up_popup, null, false);

        final EditText mTopUpAmount = popupView.findViewById(R.id.top_up_amount);
        ImageView topUpOkButton = popupView.findViewById(R.id.top_up_send);
        ImageView topUpCloseButton = popupView.findViewById(R.id.top_up_close);

        // Close and send both dismiss through the shared popup field, which holds this window
        // until another popup replaces it.
        topUpCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        topUpOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Integer.parseInt below takes whole digits that fit an int, so nine digits at most.
                if (!Validation.isNotEmpty(mTopUpAmount.getText().toString().trim()) || !mTopUpAmount.getText().toString().trim().matches("[0-9]{1,9}")) {
                    // Focus returns to the field and a centred long toast explains the problem;
                    // the popup stays open for another try.
                    mTopUpAmount.requestFocus();

                    Toast toast = Toast.makeText(mContext, "Invalid Amount", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The limit is in KES, so "50" passes and "49" shows the minimum toast.
                if (Integer.parseInt(mTopUpAmount.getText().toString().trim()) < 50) {
                    mTopUpAmount.requestFocus();

                    Toast toast = Toast.makeText(mContext, "Minimum top up amount is KES 50", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                // The popup is dismissed before payment starts, so it is not left over this screen
                // when the user returns.
                popup.dismiss();

                // Example: an entry of 250 opens PaymentActivity with title Top Up KES. 250,
                // payment_type topup and amount 250, using the others service id from resources.
                Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                intent.putExtra("title", "Top Up KES. " + mTopUpAmount.getText().toString().trim());
                intent.putExtra("body", "To top up your account please make a payment of KES. " + mTopUpAmount.getText().toString().trim());
                intent.putExtra("payment_type", "topup");
                intent.putExtra("phone", session.getMobileNumber());
                intent.putExtra("id_no", session.getIdentityNumber());
                intent.putExtra("service_id", getString(R.string.service_id_others));
                intent.putExtra("amount", mTopUpAmount.getText().toString().trim());
                intent.putExtra("payment_channel", "1");
                startActivity(intent);

            }
        });

        // Full-screen window, made focusable so the amount field can receive the soft keyboard.
        popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }
        popup.isFocusable();
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(containerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Gated like the other services. Companies and individuals use different id/code pairs, chosen
     * both for the validation route and for the confirmed request.
     */
    private void creditReport() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        // An expired local session or a pending password change sends the user to
        // ValidationActivity, carrying the service id and code of the report to request.
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            if (session.isSwitchedToCompany()) {
                Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                intent.putExtra("service_id", getString(R.string.service_id_company_report));
                intent.putExtra("service_code", getString(R.string.service_code_company_report));
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                intent.putExtra("service_id", getString(R.string.service_id_credit_report));
                intent.putExtra("service_code", getString(R.string.service_code_credit_report));
                startActivity(intent);
            }

        } else {

            // With a valid session, a non-cancelable confirmation is shown. Continue reads the
            // company switch again at click time before calling requestServiceWithCode.
            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Request your credit report?");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (session.isSwitchedToCompany()) {
                        requestServiceWithCode(MainActivity.this.getString(R.string.service_id_company_report),
                                MainActivity.this.getString(R.string.service_code_company_report));
                    } else {
                        requestServiceWithCode(MainActivity.this.getString(R.string.service_id_credit_report),
                                MainActivity.this.getString(R.string.service_code_credit_report));
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Same gating as creditReport, with one id/code pair for every user.
     */
    private void creditScore() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_credit_score));
            intent.putExtra("service_code", getString(R.string.service_code_credit_score));
            startActivity(intent);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Request your credit score?");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    requestServiceWithCode(MainActivity.this.getString(R.string.service_id_credit_score),
                            MainActivity.this.getString(R.string.service_code_credit_score));
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Shows a score summary popup. mProgress goes straight to the bar, and the text shows the
     * score over the scale maximum, followed by the rating. Example: score 650 with rating
     * SATISFACTORY reads 650/900 with SATISFACTORY on the next line; in company mode the suffix is
     * /90, matching the 20–90 gauge scale.
     */
    private void creditScorePopup(int mProgress, String mScore, final String mRating) {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_credit_score_popup, null, false);

        ImageView creditScoreCloseButton = popupView.findViewById(R.id.credit_score_close);

        ProgressBar progressBar_prime = (ProgressBar) popupView.findViewById(R.id.score_value_covered);

        TextView scoreValueText = (TextView) popupView.findViewById(R.id.score_value);
        TextView scoreTitleText = (TextView) popupView.findViewById(R.id.score_title);
        TextView scoreSubTitleText = (TextView) popupView.findViewById(R.id.score_sub_title);

        progressBar_prime.setProgress(mProgress);


        String maxValue = "/900 \n";
        String titleText;

        if (session.isSwitchedToCompany()) {
            maxValue = "/90 \n";
        }

        String subTitleText = "" + mRating;

        // Without a first name the title starts with a space: " your credit score is rated as".
        if (session.getFirstName().isEmpty()) {
            titleText = "";
        } else {
            titleText = "Dear " + session.getFirstName() + ",";
        }

        titleText += " your credit score is rated as";


        scoreTitleText.setText(titleText);
        scoreSubTitleText.setText(subTitleText);
        scoreValueText.setText(mScore + maxValue + subTitleText);

        creditScoreCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        // Unlike the other popups, this one wraps its height to the content.
        popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }
        popup.isFocusable();
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(containerLayout, Gravity.CENTER, 0, 0);
    }

    /**
     * Same gates as the other reports, with the listing status id/code pair.
     */
    private void listingStatus() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_listing_status));
            intent.putExtra("service_code", getString(R.string.service_code_listing_status));
            startActivity(intent);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Request your listing status?");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    requestServiceWithCode(MainActivity.this.getString(R.string.service_id_listing_status),
                            MainActivity.this.getString(R.string.service_code_listing_status));
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Same gates as the other report requests, with the coc id/code pair.
     */
    private void coc() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_coc));
            intent.putExtra("service_code", getString(R.string.service_code_coc));
            startActivity(intent);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Request your CRB Certificate?");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    requestServiceWithCode(MainActivity.this.getString(R.string.service_id_coc),
                            MainActivity.this.getString(R.string.service_code_coc));
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Draws the score gauge on the home screen and hides the refresh control. When hasScore is false
     * there is no score: the rating stays "Not Rated" and the needle rests at the scale minimum.
     * The scale is 20–90 when the session is switched to a company, and 200–900 otherwise. The
     * five band edges follow the same pattern on both scales.
     */
    public void showScoreGauge(String mScoreValue, boolean hasScore) {

        LinearLayout scoreChartLayout = (LinearLayout) findViewById(R.id.my_score_chart);
        final TextView getScoreReportBtn = (TextView) findViewById(R.id.get_score_report);
        AnyChartView anyChartView = (AnyChartView) findViewById(R.id.any_chart_view);
        // The chart view shows this progress bar while it loads.
        anyChartView.setProgressBar(findViewById(R.id.progress_bar));
        // Once a score response is drawn, the refresh tile is hidden and the chart shown.
        refreshScoreLayout.setVisibility(View.GONE);
        // This zero serves as the index of the axis, the needle and the first range, and also as
        // the padding, start angle and width values below.
        Integer pieCenter = 0;
        scoreChartLayout.setVisibility(View.VISIBLE);

        // The report button only toasts that the report is unavailable; it sends no request.
        getScoreReportBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast = Toast.makeText(mContext, "Report cannot be retrieved now please try again later.", Toast.LENGTH_SHORT);
                toast.show();
            }
        });

        String mRating = "Not Rated";
        String band_1_Start_rang;
        String band_1_End_rang;
        String band_2_Start_rang;
        String band_2_End_rang;
        String band_3_Start_rang;
        String band_3_End_rang;
        String band_4_Start_rang;
        String band_4_End_rang;
        String band_5_Start_rang;

        Integer pieValue;
        String pieMax;
        String pieMin;

        Double value;
        if (session.isSwitchedToCompany()) {
            if (hasScore) {
                // Scores outside the scale are clamped to its ends: 15 becomes 20 and 95 becomes
                // 90.
                if (Double.parseDouble(mScoreValue) < 20) {
                    mScoreValue = "20";
                }
                if (Double.parseDouble(mScoreValue) > 90) {
                    mScoreValue = "90";
                }
                Double clampedScore = Double.parseDouble(mScoreValue);
                // The needle defaults to the scale minimum when no band matches.
                pieValue = 20;
                // Math.max(lo, s) equals Math.min(s, hi) exactly when lo <= s <= hi. Example: s =
                // 55 gives 55 on both sides, so FAIR with the needle at 55. s = 63 gives
                // SATISFACTORY with the needle at the band centre 65, not at 63. The bands cover
                // whole numbers, so a value like 49.5 matches none and keeps Not Rated with the
                // needle at 20.
                if (Math.max(20.0, clampedScore) == Math.min(clampedScore, 49)) {
                    mRating = "POOR";
                    pieValue = 35;
                }
                if (Math.max(50.0, clampedScore) == Math.min(clampedScore, 59)) {
                    mRating = "FAIR";
                    pieValue = 55;
                }
                if (Math.max(60.0, clampedScore) == Math.min(clampedScore, 69)) {
                    mRating = "SATISFACTORY";
                    pieValue = 65;
                }
                if (Math.max(70.0, clampedScore) == Math.min(clampedScore, 79)) {
                    mRating = "GOOD";
                    pieValue = 75;
                }
                // The top band runs up to 90 inclusive, so a clamped 90 rates EXCELLENT.
                if (Math.max(80.0, clampedScore) == Math.min(clampedScore, 90)) {
                    mRating = "EXCELLENT";
                    pieValue = 85;
                }
                // Band edges are kept as text for splicing into the range definitions below; the
                // fifth band ends at pieMax.
                band_1_Start_rang = "20";
                band_1_End_rang = "49";

                band_2_Start_rang = "50";
                band_2_End_rang = "59";

                band_3_Start_rang = "60";
                band_3_End_rang = "69";

                band_4_Start_rang = "70";
                band_4_End_rang = "79";

                band_5_Start_rang = "80";

                // The needle takes the band centre, turned into a Double through its text form.
                value = Double.parseDouble("" + pieValue);

            } else {
                band_1_Start_rang = "20";
                band_1_End_rang = "49";

                band_2_Start_rang = "50";
                band_2_End_rang = "59";

                band_3_Start_rang = "60";
                band_3_End_rang = "69";

                band_4_Start_rang = "70";
                band_4_End_rang = "79";

                band_5_Start_rang = "80";

                // Without a score, the needle rests at the scale minimum.
                value = 20d;
            }

            // Company scale ends, used both for the axis and as the end of the fifth band.
            pieMax = "90";
            pieMin = "20";
        } else {
            if (hasScore) {
                if (Double.parseDouble(mScoreValue) < 200) {
                    mScoreValue = "200";
                }
                if (Double.parseDouble(mScoreValue) > 900) {
                    mScoreValue = "900";
                }
                Double clampedScore = Double.parseDouble(mScoreValue);
                pieValue = 200;
                // Same interval test on the personal scale. Example: 612 lies in 600–699, so it
                // rates SATISFACTORY with the needle at 650.
                if (Math.max(200.0, clampedScore) == Math.min(clampedScore, 499)) {
                    mRating = "POOR";
                    pieValue = 350;
                }
                if (Math.max(500.0, clampedScore) == Math.min(clampedScore, 599)) {
                    mRating = "FAIR";
                    pieValue = 550;
                }
                if (Math.max(600.0, clampedScore) == Math.min(clampedScore, 699)) {
                    mRating = "SATISFACTORY";
                    pieValue = 650;
                }
                if (Math.max(700.0, clampedScore) == Math.min(clampedScore, 799)) {
                    mRating = "GOOD";
                    pieValue = 750;
                }
                if (Math.max(800.0, clampedScore) == Math.min(clampedScore, 900)) {
                    mRating = "EXCELLENT";
                    pieValue = 850;
                }
                band_1_Start_rang = "200";
                band_1_End_rang = "499";

                band_2_Start_rang = "500";
                band_2_End_rang = "599";

                band_3_Start_rang = "600";
                band_3_End_rang = "699";

                band_4_Start_rang = "700";
                band_4_End_rang = "799";

                band_5_Start_rang = "800";

                value = Double.parseDouble("" + pieValue);

            } else {
                band_1_Start_rang = "200";
                band_1_End_rang = "499";

                band_2_Start_rang = "500";
                band_2_End_rang = "599";

                band_3_Start_rang = "600";
                band_3_End_rang = "699";

                band_4_Start_rang = "700";
                band_4_End_rang = "799";

                band_5_Start_rang = "800";

                value = 200d;
            }

            // Personal scale ends, used both for the axis and as the end of the fifth band.
            pieMax = "900";
            pieMin = "200";
        }

        // The gauge is configured through the chart library's JavaScript bridge; the constructor
        // argument is the script expression that creates a circular gauge.
        CircularGauge circularGauge = new CircularGauge("anychart.gauges.circular()");

        circularGauge.fill("#fff")
                .stroke((String) null)
                .padding(pieCenter, pieCenter, pieCenter, pieCenter)
                .margin(30, 30, 30, 30);

        // These are whole-gauge angles. The axis below uses its own half circle starting at -90
        // with a 180-degree sweep.
        circularGauge.startAngle(pieCenter).sweepAngle(300);

        // The single data value is the needle position: the band centre or the scale minimum,
        // never the raw score.
        circularGauge.data(new SingleValueDataSet(new Double[]{value}));

        circularGauge.axis(pieCenter)
                .startAngle(-90)
                .sweepAngle(180)
                .radius(180)
                .width(pieCenter)
                .ticks("{ type: 'line', length: 0, position: 'outside' }");

        // Axis labels sit outside the arc, clear of the coloured bands drawn inside it.
        circularGauge.axis(pieCenter).labels().position("outside");

        // The scale ends come from the same values used for clamping: 20 and 90 for a company, 200
        // and 900 otherwise.
        circularGauge.axis(pieCenter).scale()
                .minimum(Integer.valueOf(pieMin))
                .maximum(Integer.valueOf(pieMax));

        // The major tick interval of 1000 exceeds the span of either scale, and minor ticks fall
        // every 10 units.
        circularGauge.axis(pieCenter).scale()
                .ticks("{interval: 1000}")
                .minorTicks("{interval: 10}");

        // Needle 0 draws the data value from 10% to 89% of the radius, narrowing from 5% to zero
        // width.
        circularGauge.needle(pieCenter)
                .stroke(null)
                .startRadius("10%")
                .endRadius("89%")
                .startWidth("5%")
                .endWidth(pieCenter);

        circularGauge.cap()
                .radius("10%")
                .enabled(true)
                .stroke(null);

        // Label 1 shows the rating as HTML, such as GOOD or Not Rated. The next call anchors it at
        // its top centre, offset -30 vertically and 80 horizontally.
        circularGauge.label(Integer.valueOf(1))
                .text("<span style=\"font-size: 10\"> " + mRating + " </span>")
                .useHtml(true)
                .hAlign(HAlign.CENTER);

        circularGauge.label(Integer.valueOf(1))
                .anchor(String.valueOf(Anchor.CENTER_TOP))
                .offsetY(Integer.valueOf(-30))
                .offsetX(Integer.valueOf(80))
                .padding(3, 3, 3, 3)
                .background("{fill: 'none', stroke: '#c1c1c1', corners: 3, cornerType: 'ROUND'}");

        // Each band is a range definition written as a JavaScript object literal with the edges
        // spliced in. Example: personal band 1 runs from 200 to 499 in half-transparent orange,
        // drawn inside at radius 180.
        String band1 = "{\n" +
                "    from: " + band_1_Start_rang + ",\n" +
                "    to: " + band_1_End_rang + ",\n" +
                "    position: 'inside',\n" +
                "    fill: 'orange 0.5',\n" +
                "    stroke: '1 #000',\n" +
                "    startSize: 50,\n" +
                "    endSize: 50,\n" +
                "    radius: 180,\n" +
                "    zIndex: 1\n" +
                "  }";

        circularGauge.range(pieCenter, band1);

        String band2 = "{\n" +
                "    from: " + band_2_Start_rang + ",\n" +
                "    to: " + band_2_End_rang + ",\n" +
                "    position: 'inside',\n" +
                "    fill: 'orange 1',\n" +
                "    stroke: '1 #000',\n" +
                "    startSize: 50,\n" +
                "    endSize: 50,\n" +
                "    radius: 180,\n" +
                "    zIndex: 1\n" +
                "  }";

        // Bands are registered under indices 0 to 4, one per rating. The fill moves from pale
        // orange through solid orange to deepening green as scores rise.
        circularGauge.range(1, band2);

        String band3 = "{\n" +
                "    from: " + band_3_Start_rang + ",\n" +
                "    to: " + band_3_End_rang + ",\n" +
                "    position: 'inside',\n" +
                "    fill: 'green 0.4',\n" +
                "    stroke: '1 #000',\n" +
                "    startSize: 50,\n" +
                "    endSize: 50,\n" +
                "    radius: 180,\n" +
                "    zIndex: 1\n" +
                "  }";

        circularGauge.range(2, band3);

        String band4 = "{\n" +
                "    from: " + band_4_Start_rang + ",\n" +
                "    to: " + band_4_End_rang + ",\n" +
                "    position: 'inside',\n" +
                "    fill: 'green 0.7',\n" +
                "    stroke: '1 #000',\n" +
                "    startSize: 50,\n" +
                "    endSize: 50,\n" +
                "    radius: 180,\n" +
                "    zIndex: 1\n" +
                "  }";

        circularGauge.range(3, band4);

        String band5 = "{\n" +
                "    from: " + band_5_Start_rang + ",\n" +
                "    to: " + pieMax + ",\n" +
                "    position: 'inside',\n" +
                "    fill: 'green 1',\n" +
                "    stroke: '1 #000',\n" +
                "    startSize: 50,\n" +
                "    endSize: 50,\n" +
                "    radius: 180,\n" +
                "    zIndex: 1\n" +
                "  }";

        circularGauge.range(4, band5);

        // Nothing is drawn until the chart is handed to the view here, after all settings are in
        // place.
        anyChartView.setChart(circularGauge);

    }

    /**
     * Submits a service request for the given id and code and routes the reply by api_code. 1010
     * shows a received notice, 1026 opens PaymentActivity with the fee from the reply, and 1024
     * shows the server's description. On the success path, 1037 also shows the description. The
     * loader is shown first and dismissed at the start of each callback.
     */
    public void requestServiceWithCode(String serviceId, String serviceCode) {

        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            MyLoader.loadingPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

        requestService.createServiceRequest(this, serviceId, serviceCode, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                // Only 402 and 409 bodies are parsed. Any other status with a body goes to the
                // shared API error display, and errors without a response show nothing.
                if (error.networkResponse != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response.data != null) {
                        String errorString = new String(response.data);
                        if (response.statusCode == 402 || response.statusCode == 409) {
                            try {
                                JSONObject jsonObject = new JSONObject(errorString);
                                String apiCode = jsonObject.getString("api_code");
                                // api_code_description is read before any branch, so a body
                                // without it throws JSONException, which is printed, and none of
                                // the branches run.
                                String apiDescription = jsonObject.getString("api_code_description");
                                if (apiCode.equals("1010")) {
                                    dialogShow("Request has been received. \nPlease wait as we process the request, we will notify you once done.");
                                }


                                // 1026 means payment is needed; the reply's data names the fee,
                                // the payment type, the channel and the paybill number.
                                if (apiCode.equals("1026")) {
                                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                                    String amount = jsonObjectData.getString("amount").trim();
                                    String paymentType = jsonObjectData.getString("name").trim();
                                    String paymentChannel = jsonObjectData.getString("payment_channel").trim();
                                    String paybillNo = jsonObjectData.getString("paybill_no").trim();
                                    // The amount is truncated to a whole number only for the
                                    // session. Example: 150.75 is stored as a registration amount
                                    // of 150, while PaymentActivity gets the original 150.75.
                                    // Later activation prompts read that same session value.
                                    int amountInt = (int) Double.parseDouble(amount);
                                    session.setPaybillNo(paybillNo);
                                    session.setRegistrationAmount(String.valueOf(amountInt));
                                    Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                    intent.putExtra("title", paymentType.toUpperCase() + " Fee KES. " + amount);
                                    intent.putExtra("body", "To get the service " + paymentType.toUpperCase() + " , please make a payment of KES. " + amount.toUpperCase());
                                    intent.putExtra("payment_type", paymentType.toUpperCase());
                                    intent.putExtra("phone", session.getMobileNumber());
                                    intent.putExtra("id_no", session.getIdentityNumber());
                                    // The caller's service id travels to payment with the fee for
                                    // that service.
                                    intent.putExtra("service_id", serviceId);
                                    intent.putExtra("amount", amount);
                                    intent.putExtra("payment_channel", paymentChannel);
                                    startActivity(intent);
                                }
                                if (apiCode.equals("1024")) {
                                    dialogShow("" + apiDescription);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            LoginVolleyValidation.showApiError(MainActivity.this, error);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String response) {

                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                AuthHeaderHelper.log("", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String apiCode = jsonObject.getString("api_code");
                    String apiDescription = jsonObject.getString("api_code_description");
                    // 1010 and 1037 exclude each other; 1026 and 1024 are tested separately
                    // afterwards.
                    if (apiCode.equals("1010")) {
                        dialogShow("Request has been received. \nPlease wait as we process the request, we will notify you once done.");
                    } else if (apiCode.equals("1037")) {
                        dialogShow("" + apiDescription);
                    }

                    if (apiCode.equals("1026")) {
                        JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                        String amount = jsonObjectData.getString("amount").trim();
                        String paymentType = jsonObjectData.getString("name").trim();
                        String paymentChannel = jsonObjectData.getString("payment_channel").trim();
                        String paybillNo = jsonObjectData.getString("paybill_no").trim();
                        int amountInt = (int) Double.parseDouble(amount);
                        session.setPaybillNo(paybillNo);
                        session.setRegistrationAmount(String.valueOf(amountInt));
                        Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                        intent.putExtra("title", paymentType.toUpperCase() + " Fee KES. " + amount);
                        intent.putExtra("body", "To get the service " + paymentType.toUpperCase() + " , please make a payment of KES. " + amount.toUpperCase());
                        intent.putExtra("payment_type", paymentType.toUpperCase());
                        intent.putExtra("phone", session.getMobileNumber());
                        intent.putExtra("id_no", session.getIdentityNumber());
                        intent.putExtra("service_id", serviceId);
                        intent.putExtra("amount", amount);
                        intent.putExtra("payment_channel", paymentChannel);
                        startActivity(intent);
                    }

                    if (apiCode.equals("1024")) {
                        dialogShow("" + apiDescription);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * After a 401, authenticates again, keeps the returned access_token in the session and
     * repeats the score request with it once. A further 401 is only traced.
     */
    public void getAccessToken() {

        // The loader covers only authentication. Both callbacks dismiss it, and the repeated score
        // request runs without it.
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            MyLoader.loadingPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }

        requestService.authenticate(this, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                // An authentication failure goes to the login error display, and no score request
                // is made.
                LoginVolleyValidation.showLoginError(MainActivity.this, error);
            }

            @Override
            public void onSuccess(final String response) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    // The token from this response is kept and goes to the score request below.
                    String accessToken = jsonObject.getString("access_token");
                    session.setJwt(accessToken);

                    // The fresh token is passed directly rather than read back from the session.
                    requestService.getScore(MainActivity.this, accessToken, new VolleyCallBack() {
                        @Override
                        public void onError(VolleyError error) {
                            if (error.networkResponse != null) {
                                NetworkResponse response = error.networkResponse;
                                if (response.data != null) {
                                    String errorString = new String(response.data);
                                    AuthHeaderHelper.log("", errorString);
                                }
                            }
                        }

                        @Override
                        public void onSuccess(String response) {
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                String apiCode = jsonObject.getString("api_code");
                                // The repeated request draws the gauge the same way as the first
                                // one.
                                if (apiCode.equals("1010")) {
                                    JSONObject jsonObjectData = jsonObject.getJSONObject("data");
                                    String score = jsonObjectData.getString("score");
                                    boolean hasScore = jsonObjectData.getBoolean("has_score");
                                    showScoreGauge(score, hasScore);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Maps the device's current hour (0–23) to a greeting: 0–11 morning, 12–15 afternoon, 16–20
     * evening and 21–23 night. Example: 15:59 gives Good Afternoon and 16:00 gives Good Evening.
     */
    private String checkGreeting() {
        String greeting = "";

        int time = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

        if (time >= 0 && time < 12) {
            greeting = "Good Morning";
        } else if (time >= 12 && time < 16) {
            greeting = "Good Afternoon";
        } else if (time >= 16 && time < 21) {
            greeting = "Good Evening";
        } else if (time >= 21 && time < 24) {
            greeting = "Good Night";
        }
        return greeting;
    }

    /**
     * Returns the activity published by onCreate; the activation dialogs use it to finish that
     * instance before restarting.
     */
    public static MainActivity getInstance() {
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }

    /**
     * The boolean result tells the bottom bar whether to mark the tapped item as selected. It is
     * true for services, the personal account panel, top-up and more. It is false when the account
     * item opens the company account screen, or when top-up or more is refused for an unpaid
     * account.
     */
    public BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_service:
                    servicesHome.setVisibility(View.VISIBLE);
                    profileHome.setVisibility(View.GONE);
                    accountSelected = false;
                    return true;
                case R.id.navigation_account:
                    // In company mode, the account item opens the gated account screen and leaves
                    // the previous tab selected, and accountSelected keeps its value.
                    if (session.isSwitchedToCompany()) {
                        openMyAccount(MainActivity.this);
                        return false;
                    } else {
                        servicesHome.setVisibility(View.GONE);
                        profileHome.setVisibility(View.VISIBLE);
                        profileScroll.fullScroll(ScrollView.FOCUS_UP);
                    }
                    accountSelected = true;
                    return true;
                // Top-up needs an active account; otherwise the activation dialog appears and the
                // selection does not move.
                case R.id.navigation_top_up:
                    if (!isActive(MainActivity.this)) {
                        showInactiveDialog(MainActivity.this);
                        return false;
                    }
                    openTopUp(MainActivity.this);
                    return true;
                case R.id.navigation_more:
                    if (!isActive(MainActivity.this)) {
                        showInactiveDialog(MainActivity.this);
                        return false;
                    }
                    showViewMore();
                    return true;
            }
            return false;
        }

    };

    /**
     * Builds the full-screen more popup on each call and attaches every row and icon listener
     * before showing it. talkToUsLayout is kept in a field, while the other rows are locals; the
     * local borrowLayout here hides the field of the same name.
     */
    public void showViewMore() {

        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_view_more, null, false);

        talkToUsLayout = (LinearLayout) popupView.findViewById(R.id.talk_to_us);
        LinearLayout appInfoLayout = (LinearLayout) popupView.findViewById(R.id.app_info);
        LinearLayout exploreMoreLayout = (LinearLayout) popupView.findViewById(R.id.explore_more_service);
        LinearLayout shareThisAppLayout = (LinearLayout) popupView.findViewById(R.id.share_app);
        LinearLayout rateThisAppLayout = (LinearLayout) popupView.findViewById(R.id.rate_app);
        LinearLayout termsLayout = (LinearLayout) popupView.findViewById(R.id.term_condition);
        LinearLayout faqsLayout = (LinearLayout) popupView.findViewById(R.id.faqs);
        LinearLayout agentLayout = (LinearLayout) popupView.findViewById(R.id.metro_agents);

        LinearLayout profileViewLayout = (LinearLayout) popupView.findViewById(R.id.profile);
        LinearLayout pinViewLayout = (LinearLayout) popupView.findViewById(R.id.manage_pin);
        LinearLayout disputeViewLayout = (LinearLayout) popupView.findViewById(R.id.disputes);
        LinearLayout borrowLayout = (LinearLayout) popupView.findViewById(R.id.borrow_money);


        ImageView faceBookImage = (ImageView) popupView.findViewById(R.id.face_book);
        ImageView twitterImage = (ImageView) popupView.findViewById(R.id.twitter);
        ImageView viewMoreCloseImage = (ImageView) popupView.findViewById(R.id.view_more_close);

        // Explore closes this popup first, then clicks the home more-services tile, which opens
        // the bottom sheet.
        exploreMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                moreServicesLayout.performClick();
            }
        });


        talkToUsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent = new Intent(MainActivity.this, SupportActivity.class);
                intent.putExtra("msg", "Please contact customer support.");
                intent.putExtra("error", "customer_support");
                startActivity(intent);

            }
        });

        appInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AppInfoActivity.class);
                startActivity(intent);
            }
        });

        profileViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openMyAccount(MainActivity.this);
            }
        });

        // Changing the PIN needs an active account.
        pinViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isActive(MainActivity.this)) {
                    showInactiveDialog(MainActivity.this);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, ChangePinActivity.class);
                startActivity(intent);
            }
        });

        // Shares a plain-text message, made of the app link resource and the store listing
        // address, through a chooser; any failure is swallowed.
        shareThisAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Crystobol");
                    String shareText = "\n" + getString(R.string.app_link) + "\n";
                    shareText = shareText + "https://play.google.com/store/apps/details?id=com.lorlavo.crystobol\n\n";
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                    startActivity(Intent.createChooser(shareIntent, "choose one"));
                } catch (Exception e) {
                }
            }
        });

        rateThisAppLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the app's store page through the market scheme.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.lorlavo.crystobol")));
            }
        });

        termsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/terms-and-conditions/"));
                startActivity(intent);
            }
        });

        faqsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("https://www.company.example/faq"));
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });

        agentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, AgentActivity.class);
                startActivity(intent);
            }
        });

        disputeViewLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The disputes row only shows a centred coming-soon toast.
                Toast toast = Toast.makeText(mContext, "coming soon...", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        // This borrow row checks activation only and opens BorrowMoneyActivity directly.
        borrowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isActive(MainActivity.this)) {
                    showInactiveDialog(MainActivity.this);
                    return;
                }
                Intent intent = new Intent(MainActivity.this, BorrowMoneyActivity.class);
                startActivity(intent);
            }
        });

        faceBookImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                try {
                    // getPackageInfo throws when the Facebook app is absent, and the catch then
                    // opens the web page instead. Any failure starting the app-scheme intent falls
                    // back to the web page too.
                    getPackageManager().getPackageInfo("com.facebook.katana", 0);
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/000000000000000"));
                    startActivity(intent);
                } catch (Exception e) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleCompany"));
                    startActivity(intent);
                }

            }
        });

        twitterImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                final Intent intent = new Intent();
                intent.setType("text/plain");
                intent.setAction(Intent.ACTION_SEND);
                final PackageManager pm = getPackageManager();
                // Lists the activities that accept a text/plain send and looks for the Twitter
                // app's package among them. A successful start returns at once, and an exception
                // from an attempt is ignored, so the loop continues and the web fallback below can
                // run.
                final List<ResolveInfo> activityList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                String appName;
                for (final ResolveInfo app : activityList) {
                    appName = app.activityInfo.packageName;
                    if (appName != null && appName.equals("com.twitter.android")) {
                        try {
                            // If we have the Twitter on the device just open it in the app.
                            final Intent twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user/"));
                            twitterIntent.putExtra("user_id", Long.parseLong("ExampleCompany"));
                            startActivity(twitterIntent);
                            return;
                        } catch (Exception e) {
                        }

                    }
                }

                try {
                    // ..otherwise we just send the user browsing the web
                    final String url = "http://twitter.com/" + "ExampleCompany";
                    final Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                } catch (Exception e) {
                }

            }
        });

        // Closing re-clicks the tab that was open before, so the bottom bar stops showing the more
        // item as selected.
        viewMoreCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
                if (accountSelected) {
                    accountNavItem.performClick();
                } else {
                    serviceNavItem.performClick();
                }
            }
        });

        // Focusable, so the back key dismisses this popup instead of reaching onBackPressed.
        popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }
        popup.isFocusable();
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(containerLayout, Gravity.CENTER, 0, 0);

    }

    /**
     * Static wrappers let any caller holding a MainActivity reach the private flows. isActive
     * carries checkStatus's snackbar side effect.
     */
    public static boolean isActive(MainActivity activity) {
        return activity.checkStatus();
    }

    public static void showInactiveDialog(MainActivity activity) {
        activity.Dialog();
    }

    public static void openMyAccount(MainActivity activity) {
        activity.myAccount();
    }

    public static void openCreditScore(MainActivity activity) {
        activity.creditScore();
    }

    public static void openLoanBalanceReport(MainActivity activity) {
        activity.loanBalanceReport();
    }

    public static void openListingStatus(MainActivity activity) {
        activity.listingStatus();
    }

    public static void openCreditReport(MainActivity activity) {
        activity.creditReport();
    }

    public static void openCoc(MainActivity activity) {
        activity.coc();
    }

    /**
     * The top-up popup has no activation check of its own; the navigation listener checks before
     * calling this.
     */
    public static void openTopUp(MainActivity activity) {
        activity.topUpPopUp();
    }

    public static void openMyCompany(MainActivity activity) {
        activity.myCompany();
    }

    /**
     * Gates activation, then opens the validation screen with the account ids or
     * MyAccountActivity; there is no confirmation step.
     */
    private void myAccount() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        Intent intent;
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {
            intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_account));
            intent.putExtra("service_code", getString(R.string.service_code_account));
        } else {
            intent = new Intent(MainActivity.this, MyAccountActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Works like creditReport, with separate company and personal id/code pairs for the loan
     * balance report.
     */
    private void loanBalanceReport() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            if (session.isSwitchedToCompany()) {
                Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                intent.putExtra("service_id", getString(R.string.service_id_loan_balance_company_report));
                intent.putExtra("service_code", getString(R.string.service_code_loan_balance_company_report));
                startActivity(intent);
            } else {
                Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                intent.putExtra("service_id", getString(R.string.service_id_loan_balance_report));
                intent.putExtra("service_code", getString(R.string.service_code_loan_balance_report));
                startActivity(intent);
            }
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("Request your loan balance report?");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    if (session.isSwitchedToCompany()) {
                        requestServiceWithCode(MainActivity.this.getString(R.string.service_id_loan_balance_company_report),
                                MainActivity.this.getString(R.string.service_code_loan_balance_company_report));
                    } else {
                        requestServiceWithCode(MainActivity.this.getString(R.string.service_id_loan_balance_report),
                                MainActivity.this.getString(R.string.service_code_loan_balance_report));
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Gates activation, then opens ValidationActivity with the company ids or CompanyActivity.
     * Callers set businessMode before calling.
     */
    private void myCompany() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        Intent intent;
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {
            intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_company_reg));
            intent.putExtra("service_code", getString(R.string.service_code_company_reg));

        } else {
            intent = new Intent(MainActivity.this, CompanyActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Modal counterpart of the snackbar in checkStatus. Activate Now runs the same checks, request
     * and reply handling, but error bodies are not logged here; Cancel only closes the dialog.
     */
    private void Dialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setTitle("Inactive account!");
        builder.setMessage("Please activate you account to continue.");
        builder.setPositiveButton("Activate Now", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                // Same precondition as the snackbar action: an empty amount, phone or identity
                // number closes this activity.
                if (session.getRegistrationAmount().equals("")) {
                    Toast.makeText(mContext, "invalid account!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else if (session.getMobileNumber().equals("")) {
                    Toast.makeText(mContext, "invalid account!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                } else if (session.getIdentityNumber().equals("")) {
                    Toast.makeText(mContext, "invalid account!", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                final String serviceCode = getString(R.string.service_code_register);
                Map<String, String> params = new HashMap<>();
                params.put("service_id", "1");
                params.put("source_id", "2");
                params.put("service_code", serviceCode);
                params.put("mobile_number", session.getMobileNumber());
                params.put("identity_number", session.getIdentityNumber());

                HashMap<String, String> headers = new HashMap<>();
                headers.put("Authorization", "");

                final String URL_REGISTER = "https://api.service.example:51511/api/v1/" + "services/check_progress";

                VolleyRequest volleyRequest = new VolleyRequest();
                View snackbarView = container;
                if (!isFinishing()) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View popupView = inflater.inflate(R.layout.layout_progress_popup, null, false);

                    MyLoader.loadingPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    if (Build.VERSION.SDK_INT >= 21) {
                        MyLoader.loadingPopup.setElevation(5.0f);
                    }
                    MyLoader.loadingPopup.setFocusable(false);
                    MyLoader.loadingPopup.setOutsideTouchable(false);
                    MyLoader.loadingPopup.showAtLocation(snackbarView, Gravity.CENTER, 0, 0);
                }
                volleyRequest.sendPostJsonRequest(MainActivity.this, params, headers, URL_REGISTER, new VolleyCallBack() {
                    @Override
                    public void onError(VolleyError error) {
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        if (error.networkResponse != null) {
                            NetworkResponse response = error.networkResponse;
                            if (response.data != null) {
                                String errorString = new String(response.data);
                                // 402 and 409 bodies are read like success bodies: 1010 marks the
                                // account paid, and anything else opens the activation payment.
                                if (response.statusCode == 402 || response.statusCode == 409) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(new String(response.data));
                                        String apiCode = jsonObject.getString("api_code");
                                        if (apiCode.equals("1010")) {
                                            session.setHasPaidRegistration(true);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                                            builder.setTitle("Successfully processed");
                                            builder.setMessage("A notification will be send shortly, please open notifications to view the transaction.");
                                            builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    if (finishOnSuccess) {
                                                        getInstance().finish();
                                                        finishOnSuccess = false;
                                                    }
                                                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                                    startActivity(intent);
                                                }
                                            });
                                            builder.setCancelable(false);
                                            builder.show();
                                        } else {
                                            Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                            intent.putExtra("title", "Activation Fee KES. " + session.getRegistrationAmount());
                                            intent.putExtra("body", "To activate your account please make a payment of KES. " + session.getRegistrationAmount());
                                            intent.putExtra("payment_type", "activation");
                                            intent.putExtra("phone", session.getMobileNumber());
                                            intent.putExtra("id_no", session.getIdentityNumber());
                                            intent.putExtra("service_id", getString(R.string.service_id_register));
                                            intent.putExtra("amount", session.getRegistrationAmount());
                                            intent.putExtra("payment_channel", session.getPaymentChannel());
                                            startActivity(intent);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    LoginVolleyValidation.showApiError(MainActivity.this, error);
                                }
                            }
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        if (!isFinishing()) {
                            MyLoader.loadingPopup.dismiss();
                        }
                        try {
                            String apiCode;
                            JSONObject jsonObject = new JSONObject(response);
                            apiCode = jsonObject.getString("api_code");
                            if (apiCode.equals("1010")) {
                                session.setHasPaidRegistration(true);
                                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AppCompatAlertDialogStyle);
                                builder.setTitle("Successfully processed");
                                builder.setMessage("A notification will be send shortly, please open notifications to view the transaction.");
                                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Only the first confirmation finishes the stored
                                        // instance; the new MainActivity resets the flag.
                                        if (finishOnSuccess) {
                                            getInstance().finish();
                                            finishOnSuccess = false;
                                        }
                                        Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                });
                                builder.setCancelable(false);
                                builder.show();
                            } else {
                                Intent intent = new Intent(MainActivity.this, PaymentActivity.class);
                                intent.putExtra("title", "Activation Fee KES. " + session.getRegistrationAmount());
                                intent.putExtra("body", "To activate your account please make a payment of KES. " + session.getRegistrationAmount());
                                intent.putExtra("payment_type", "activation");
                                intent.putExtra("phone", session.getMobileNumber());
                                intent.putExtra("id_no", session.getIdentityNumber());
                                intent.putExtra("service_id", getString(R.string.service_id_register));
                                intent.putExtra("amount", session.getRegistrationAmount());
                                intent.putExtra("payment_channel", session.getPaymentChannel());
                                startActivity(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Decodes the session photo from Base64 into the avatar. BitmapFactory returns null for bytes
     * that are not an image, and setImageBitmap with null leaves no picture, so only a background,
     * if set, shows.
     */
    public void setProfileImage(String imageBase64) {
        if (imageBase64.equals("")) {
            profileImage.setBackgroundResource(R.mipmap.ic_launcher_icon);
        }
        byte[] decodedBytes = Base64.decode(imageBase64, Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
        profileImage.setImageBitmap(bitmap);
    }

    /**
     * Shows the description text with Request Service and Close buttons. Request Service maps
     * positions 1–9 back to the home tile they came from and clicks it, so that tile's own gates
     * and confirmation run next; any other position does nothing.
     */
    public void confirmService(final String title, final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(title + "");
        builder.setPositiveButton("Request Service", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                LinearLayout mLayout;
                if (position == 1) {
                    mLayout = listedStatusLayout;
                } else if (position == 2) {
                    mLayout = listedByLayout;

                } else if (position == 3) {
                    mLayout = cocLayout;
                } else if (position == 4) {
                    mLayout = creditReportLayout;
                } else if (position == 5) {
                    mLayout = creditScoreLayout;
                } else if (position == 6) {
                    mLayout = borrowLayout;
                } else if (position == 7) {
                    mLayout = loanBalanceLayout;
                } else if (position == 8) {
                    mLayout = giveConsentLayout;
                } else if (position == 9) {
                    mLayout = subscriptionLayout;
                } else {
                    return;
                }
                mLayout.performClick();
            }
        });
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Explains a permission before asking for it. Accept requests it from the system under
     * PERMISSION_REQUEST_CODE, and cancel hands back to the storage permission check.
     */
    public void requestPermission(String title, final String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(title + "");
        builder.setPositiveButton("accept", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ActivityCompat.requestPermissions(MainActivity.this, new String[]{permission},
                        PERMISSION_REQUEST_CODE);
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                permissionChecker.checkStoragePermission("home");
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Non-cancelable notice with a single Ok button; concatenating with an empty string turns a
     * null text into the word null.
     */
    public void dialogShow(String text) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(text + "");
        builder.setPositiveButton("Ok", new MainCancelListener(this));
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Same gates as the other reports; the confirmation asks whether to see who has listed the
     * user.
     */
    public void openListedBy() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_listed_by));
            intent.putExtra("service_code", getString(R.string.service_code_listed_by));
            startActivity(intent);

        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
            builder.setMessage("See who has listed you?");
            builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                    requestServiceWithCode(MainActivity.this.getString(R.string.service_id_listed_by),
                            MainActivity.this.getString(R.string.service_code_listed_by));
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * Asks for a code, keeps the trimmed entry in the static cugCode and closes. An expired
     * session or pending password change then goes to ValidationActivity with the code service
     * ids; otherwise the request is sent at once with no further confirmation.
     */
    private void cugCodePopup() {
        LayoutInflater layoutInflater
                = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.layout_cug, null, false);

        final TextInputEditText cugCodeInput = popupView.findViewById(R.id.cug_code);
        ImageView cugCloseButton = popupView.findViewById(R.id.cug_close);
        ImageView cugOkButton = popupView.findViewById(R.id.cug_code_send);

        cugCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        cugOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only emptiness is checked, so any non-blank text is accepted as the code.
                if (!Validation.isNotEmpty(cugCodeInput.getText().toString().trim())) {
                    cugCodeInput.requestFocus();

                    Toast toast = Toast.makeText(mContext, "Invalid Code", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    return;
                }
                cugCode = cugCodeInput.getText().toString().trim();
                popup.dismiss();
                if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {
                    Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
                    intent.putExtra("service_id", getString(R.string.service_id_cug));
                    intent.putExtra("service_code", getString(R.string.service_code_CUG));
                    startActivity(intent);

                } else {

                    requestServiceWithCode(MainActivity.this.getString(R.string.service_id_cug),
                            MainActivity.this.getString(R.string.service_code_CUG));
                }

            }
        });

        popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            popup.setElevation(5.0f);
        }
        popup.isFocusable();
        popup.setFocusable(true);
        popup.setOutsideTouchable(false);
        popup.showAtLocation(containerLayout, Gravity.CENTER, 0, 0);
    }

    public void openCugCode() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        cugCodePopup();
    }

    /**
     * Gated like myAccount; the history screen opens at page 0.
     */
    public void openHistory() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        Intent intent;
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_history));
            intent.putExtra("service_code", getString(R.string.service_code_history));

        } else {

            intent = new Intent(MainActivity.this, HistoryActivity.class);
            intent.putExtra("page", 0);
        }
        startActivity(intent);
    }

    public void openSubscribe() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        Intent intent;
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_subscribe));
            intent.putExtra("service_code", getString(R.string.service_code_subscribe));

        } else {

            intent = new Intent(MainActivity.this, SubscribeActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Gates activation and the session, then fetches the restructure types; only a non-empty list
     * opens LoanRestructureActivity.
     */
    public void openLoanRestructure() {
        if (!checkStatus()) {
            Dialog();
            return;
        }
        if (session.isLocalSessionExpired() || session.isPasswordChangeRequired()) {

            Intent intent = new Intent(MainActivity.this, ValidationActivity.class);
            intent.putExtra("service_id", getString(R.string.service_id_loan_restructure_activity));
            intent.putExtra("service_code", getString(R.string.service_code_loan_restructure_activity));
            startActivity(intent);

        } else {

            requestRestructureTypes();
        }
    }

    /**
     * Unlike the switch button, this sets businessMode to match the current company switch before
     * opening the company flow.
     */
    public void openBusinessCompany() {
        businessMode = session.isSwitchedToCompany();
        myCompany();
    }

    /**
     * Fetches restructure types with a GET that carries the session JWT as a Bearer token and no
     * parameters. A 1010 reply with a non-empty data array is saved in the session as JSON text
     * before LoanRestructureActivity opens.
     */
    public void requestRestructureTypes() {

        HashMap<String, String> params = new HashMap<>();

        HashMap<String, String> headers = new HashMap<>();
        String accessToken = "Bearer " + session.getJwt();
        headers.put("Authorization", accessToken);
        headers.put("Content-Type", "application/json");


        final String URL_RESTRUCTURE_TYPES = "https://api.service.example:51511/api/v1/" + "loan/restructure/type";

        VolleyRequest volleyRequest = new VolleyRequest();
        if (!isFinishing()) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.layout_progress_popup, null, false);

            MyLoader.loadingPopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                MyLoader.loadingPopup.setElevation(5.0f);
            }
            MyLoader.loadingPopup.setFocusable(false);
            MyLoader.loadingPopup.setOutsideTouchable(false);
            MyLoader.loadingPopup.showAtLocation(container, Gravity.CENTER, 0, 0);
        }
        volleyRequest.sendGetRequest(this, params, headers, URL_RESTRUCTURE_TYPES, new VolleyCallBack() {
            @Override
            public void onError(VolleyError error) {
                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                if (error.networkResponse != null) {
                    NetworkResponse response = error.networkResponse;
                    if (response.data != null) {
                        // 402 and 409 carry a normal reply body; other statuses go to the shared
                        // API error display. Unlike the score request, a 401 here triggers no new
                        // authentication.
                        if (response.statusCode == 402 || response.statusCode == 409) {
                            try {
                                JSONObject jsonObject = new JSONObject(new String(response.data));
                                String apiCode = jsonObject.getString("api_code");
                                if (apiCode.equals("1010")) {
                                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                                    if (jsonArray.length() > 0) {
                                        session.setRestructureLoanConfig(jsonArray.toString());
                                        Intent intent = new Intent(MainActivity.this, LoanRestructureActivity.class);
                                        startActivity(intent);
                                    } else {
                                        // The two toasts differ only in the final period. With it,
                                        // the reply was 1010 but the list was empty; without it,
                                        // api_code was something else.
                                        Toast.makeText(MainActivity.this, "error updating structure types.", Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, "error updating structure types", Toast.LENGTH_LONG).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            LoginVolleyValidation.showApiError(MainActivity.this, error);
                        }
                    }
                }
            }

            @Override
            public void onSuccess(String response) {

                if (!isFinishing()) {
                    MyLoader.loadingPopup.dismiss();
                }
                try {
                    String apiCode;
                    JSONObject jsonObject = new JSONObject(response);
                    apiCode = jsonObject.getString("api_code");
                    if (apiCode.equals("1010")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("data");
                        if (jsonArray.length() > 0) {
                            session.setRestructureLoanConfig(jsonArray.toString());
                            Intent intent = new Intent(MainActivity.this, LoanRestructureActivity.class);
                            startActivity(intent);
                        } else {
                            Toast.makeText(MainActivity.this, "error updating structure types.", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(MainActivity.this, "error updating structure types", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }
        });
    }

    /**
     * Logs an app event named after the user's first name. eventsLogger must already exist, which
     * is why onCreate calls this last.
     */
    public void logUserName() {
        eventsLogger.logEvent("" + session.getFirstName());
    }

}
