package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;
import androidx.viewpager.widget.ViewPager;

import backend.BackEnd;
import backend.Subscriptions;

import com.lorlavo.crystobol.activites.LoginActivity;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.SignUpActivity;
import com.lorlavo.crystobol.activites.SubscribeActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.v2_classes.MyLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Packages, subscribe, activate/deactivate and the member's subscriptions, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeJobsTest {
    private static final String ID = "34567890";
    private static final String RECEIVED = "Subscription received \n Please wait as we process the request.";
    private static final String UPDATED = "Service updated Successfully.";
    private BackEnd backEnd;
    private String pin;
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        loggedIn();
    }

    /** A member signed up, activated (the test pays the fee) and logged in through the screens. */
    private void loggedIn() {
        backEnd.register.put(ID, new String[]{"Amina", "Otieno", "Wanjiru"});
        SignUpActivity signUp = Screens.open(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("action", "signup"));
        await("client token", () -> Screens.popup() == null || !Screens.popup().isShowing());
        ((EditText) signUp.findViewById(R.id.sign_up_phone)).setText("0733444555");
        ((EditText) signUp.findViewById(R.id.sign_up_id)).setText(ID);
        ((CheckBox) signUp.findViewById(R.id.terms)).setChecked(true);
        signUp.findViewById(R.id.sign_up_button).performClick();
        Screens.confirm();
        await("code pane", () -> signUp.findViewById(R.id.validation_layout).getVisibility() == View.VISIBLE);
        Matcher code = Pattern.compile("MCRB-\\d+").matcher(backEnd.lastSms("254733444555"));
        assertTrue(code.find());
        ((EditText) signUp.findViewById(R.id.verify_code)).setText(code.group());
        signUp.findViewById(R.id.verify_button).performClick();
        await("activation fee", () -> Screens.next(signUp) != null);
        backEnd.markPaid(ID, "1");
        Matcher pin = Pattern.compile("PIN is (\\d{4})").matcher(backEnd.lastSms("254733444555"));
        assertTrue(pin.find());
        LoginActivity login = Screens.open(LoginActivity.class, new Intent(app, LoginActivity.class));
        ((EditText) login.findViewById(R.id.sign_in_phone)).setText("0733444555");
        this.pin = pin.group(1);
        ((EditText) login.findViewById(R.id.sign_in_password)).setText(this.pin);
        login.findViewById(R.id.sign_in_button).performClick();
        await("home", login::isFinishing);
        shadowOf(login).clearNextStartedActivities();
    }

    /** The subscribe screen, once its first (alerts) list has loaded. */
    private SubscribeActivity open() {
        SubscribeActivity screen = Screens.open(SubscribeActivity.class, new Intent(app, SubscribeActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("alerts", () -> !MyLoader.loadingPopup.isShowing() && rows(screen, R.id.recycler_subscribe).size() > 0);
        return screen;
    }

    private static List<View> rows(SubscribeActivity screen, int listId) {
        RecyclerView list = screen.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The package row whose title reads "  NAME" (the provider is empty). */
    private static View pkg(SubscribeActivity screen, String name) {
        for (View row : rows(screen, R.id.recycler_subscribe)) if (text(row, R.id.alert_title).equals(" " + name)) return row;
        return null;
    }

    private static View mine(SubscribeActivity screen) {
        List<View> rows = rows(screen, R.id.recycler_view_event);
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static void waitFor(String message) {
        await(message, () -> message.equals(Screens.dialogMessage()));
    }

    /** Taps a package's button, checks the confirm dialog's text and goes on. */
    private static void tapPackage(SubscribeActivity screen, String name, String label, String confirm) {
        View button = pkg(screen, name).findViewById(R.id.subscribe_save);
        assertEquals(label, ((TextView) button).getText().toString());
        button.performClick();
        assertEquals(confirm, Screens.dialogMessage());
        Screens.confirm();
    }

    private static void subscribeTo(SubscribeActivity screen, String name) {
        tapPackage(screen, name, "Subscribe Now", "Please confirm to subscribe to  " + name + ".");
    }

    /** The fee screen the last reply opened, taken off the queue; the subscribe screen closes. */
    private static Intent payment(SubscribeActivity screen) {
        await("payment screen", () -> Screens.next(screen) != null);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("14", pay.getStringExtra("service_id"));
        assertTrue(screen.isFinishing());
        return pay;
    }

    private static void reloadTab(SubscribeActivity screen, int tab, String name, String label) {
        screen.findViewById(tab).performClick();
        await(name + " " + label, () -> !MyLoader.loadingPopup.isShowing() && pkg(screen, name) != null
                && label.equals(text(pkg(screen, name), R.id.subscribe_save)));
    }

    @Test
    public void eachTabListsItsPackagesAndDetailsShowTheEvents() {
        MainActivity home = Screens.open(MainActivity.class, new Intent(app, MainActivity.class));
        home.findViewById(R.id.home_make_subscription).performClick();
        Intent validate = shadowOf(home).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), validate.getComponent().getClassName());
        assertEquals("14", validate.getStringExtra("service_id"));
        ValidationActivity pinScreen = Screens.open(ValidationActivity.class, validate);
        shadowOf(pinScreen).clearNextStartedActivities();
        int[] keys = {R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8, R.id.pin_9};
        for (char c : pin.toCharArray()) pinScreen.findViewById(keys[c - '0']).performClick();
        await("subscribe screen", () -> Screens.next(pinScreen) != null);
        assertEquals(SubscribeActivity.class.getName(), Screens.next(pinScreen).getComponent().getClassName());
        SubscribeActivity screen = open();
        assertEquals(2, rows(screen, R.id.recycler_subscribe).size());
        View row = pkg(screen, "LISTING ALERTS");
        assertEquals("KES. 200", text(row, R.id.alert_Cost));
        assertEquals("", text(row, R.id.alert_duration));
        assertEquals(" - Contains alerts only ", text(row, R.id.sub_product_name));
        row.findViewById(R.id.view_more).performClick();
        View popup = Screens.popup().getContentView();
        ListView events = popup.findViewById(R.id.events_name);
        assertEquals(2, events.getAdapter().getCount());
        assertEquals("Listed by a lender", events.getAdapter().getItem(0));
        assertEquals("KES. 200/listing alerts", text(popup, R.id.subscribe_amount));
        assertEquals("Subscribe Now", text(popup, R.id.subscribe_save));
        popup.findViewById(R.id.subscription_close).performClick();
        assertFalse(Screens.popup().isShowing());
        pkg(screen, "SCORE ALERTS").findViewById(R.id.view_more).performClick();
        assertEquals("Data not loaded! please refresh...", Screens.toast());

        screen.findViewById(R.id.subscribe_products).performClick();
        await("products", () -> !MyLoader.loadingPopup.isShowing() && pkg(screen, "PREMIUM BUNDLE") != null);
        assertEquals(2, rows(screen, R.id.recycler_subscribe).size());
        View basic = pkg(screen, "BASIC BUNDLE");
        screen.findViewById(R.id.view_subscriptions).performClick();
        await("none of mine", () -> "No data found subscribe today.".equals(Screens.toast()));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.my_subscription).getVisibility());
        assertEquals("/yearly", text(basic, R.id.alert_duration));
        assertEquals(" - Listing Status : 2\n - Credit Score : 2\n - Credit Report : 1\n - CRB Certificate : 0\n - Who Has listed Me : 1",
                text(basic, R.id.sub_product_name));
    }

    @Test
    public void settingsSwitchesToastAndTheIntroPagerWraps() {
        SubscribeActivity screen = open();
        screen.findViewById(R.id.my_setting).performClick();
        View popup = Screens.popup().getContentView();
        int[] ids = {R.id.receive_via_sms, R.id.receive_via_email, R.id.switch_off_on};
        for (int id : ids) {
            Switch s = popup.findViewById(id);
            s.performClick();
            assertEquals(s.getTextOn().toString(), Screens.toast());
            s.performClick();
            assertEquals(s.getTextOff().toString(), Screens.toast());
        }
        popup.findViewById(R.id.setting_close).performClick();
        assertFalse(Screens.popup().isShowing());

        ViewPager pager = screen.findViewById(R.id.subscribe_view_pager);
        LinearLayout dots = screen.findViewById(R.id.subscribeLayoutDots);
        int[] pages = {1, 2, 0, 1};
        for (int page : pages) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            assertEquals(page, pager.getCurrentItem());
            assertEquals(Color.parseColor("#1B5E20"), ((TextView) dots.getChildAt(page)).getCurrentTextColor());
            assertEquals(Color.parseColor("#A5D6A7"), ((TextView) dots.getChildAt((page + 1) % 3)).getCurrentTextColor());
        }
    }

    @Test
    public void subscribePaidAheadIsReceivedThenAlreadyReceived() {
        backEnd.markPaid(ID, "14");
        SubscribeActivity screen = open();
        subscribeTo(screen, "LISTING ALERTS");
        waitFor(RECEIVED);
        Screens.confirm();
        subscribeTo(screen, "LISTING ALERTS");
        waitFor("Subscription request already received awaiting processing.");
        Screens.confirm();
        reloadTab(screen, R.id.subscribe_alerts, "LISTING ALERTS", "Deactivate");
    }

    @Test
    public void subscribeWhileUnpaidPaysAndAPendingRequestIsPaidOrCancelled() {
        SubscribeActivity screen = open();
        subscribeTo(screen, "LISTING ALERTS");
        Intent pay = payment(screen);
        assertEquals("200", pay.getStringExtra("amount"));
        assertEquals("LISTING ALERTS Fee KES. 200", pay.getStringExtra("title"));
        assertEquals("200", new Session(app).getRegistrationAmount());
        assertEquals(BackEnd.PAYBILL, new Session(app).getPaybillNo());

        screen = open();
        subscribeTo(screen, "LISTING ALERTS");
        waitFor("Subscription request already received, please wait as we process.");
        Screens.confirm();

        reloadTab(screen, R.id.subscribe_products, "BASIC BUNDLE", "Subscribe Now");
        String pending = "You have Listing alerts subscription awaiting for payment. \nPay or cancel the existing request to allow the new request. ";
        subscribeTo(screen, "BASIC BUNDLE");
        waitFor(pending);
        Screens.press(DialogInterface.BUTTON_POSITIVE);
        pay = payment(screen);
        assertEquals("200", pay.getStringExtra("amount"));
        assertEquals("LISTING ALERTS", pay.getStringExtra("payment_type"));

        screen = open();
        reloadTab(screen, R.id.subscribe_products, "BASIC BUNDLE", "Subscribe Now");
        subscribeTo(screen, "BASIC BUNDLE");
        waitFor(pending);
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        pay = payment(screen);
        assertEquals("500", pay.getStringExtra("amount"));
        assertEquals("BASIC BUNDLE", pay.getStringExtra("payment_type"));
        assertTrue(backEnd.requests.get(0).cancelled);
    }

    @Test
    public void deactivateAndActivateAPackageReloadTheList() {
        backEnd.markPaid(ID, "14");
        SubscribeActivity screen = open();
        subscribeTo(screen, "LISTING ALERTS");
        waitFor(RECEIVED);
        Screens.confirm();
        reloadTab(screen, R.id.subscribe_alerts, "LISTING ALERTS", "Deactivate");

        pkg(screen, "LISTING ALERTS").findViewById(R.id.view_more).performClick();
        View popup = Screens.popup().getContentView();
        assertEquals("Deactivate", text(popup, R.id.subscribe_save));
        popup.findViewById(R.id.subscribe_save).performClick();
        assertEquals("You have already subscribed. \nDeactivating will stop notifications.", Screens.dialogMessage());
        Screens.confirm();
        waitFor(UPDATED);
        Screens.confirm();
        await("deactivated", () -> !MyLoader.loadingPopup.isShowing() && "Activate".equals(text(pkg(screen, "LISTING ALERTS"), R.id.subscribe_save)));

        tapPackage(screen, "LISTING ALERTS", "Activate", "Subscription is deactivated. \nactivate to receive notifications.");
        waitFor(UPDATED);
        Screens.confirm();
        await("activated", () -> !MyLoader.loadingPopup.isShowing() && "Deactivate".equals(text(pkg(screen, "LISTING ALERTS"), R.id.subscribe_save)));
    }

    private SubscribeActivity mySubscriptions() {
        backEnd.markPaid(ID, "14");
        SubscribeActivity screen = open();
        subscribeTo(screen, "LISTING ALERTS");
        waitFor(RECEIVED);
        Screens.confirm();
        showMine(screen, "Expiry Date");
        assertEquals(View.GONE, screen.findViewById(R.id.recycler_subscribe).getVisibility());
        View row = mine(screen);
        assertEquals("Listing alerts", text(row, R.id.subscription_name));
        assertEquals("KES. 200", text(row, R.id.subscription_cost));
        return screen;
    }

    private static void showMine(SubscribeActivity screen, String status) {
        screen.findViewById(R.id.view_subscriptions).performClick();
        awaitMine(screen, status);
    }

    private static void awaitMine(SubscribeActivity screen, String status) {
        await("my subscription " + status, () -> !MyLoader.loadingPopup.isShowing()
                && rows(screen, R.id.recycler_view_event).size() == 1 && status.equals(text(mine(screen), R.id.subscription_status)));
    }

    @Test
    public void mySubscriptionsShowExpiryUnsubscribeActivateAndThePaymentMessageOnceExpired() {
        SubscribeActivity screen = mySubscriptions();
        View row = mine(screen);
        assertEquals(View.VISIBLE, row.findViewById(R.id.more_action_layout).getVisibility());
        row.findViewById(R.id.subscription_status).performClick();
        assertTrue(Screens.dialogMessage().matches("Listing alerts Expiry Date is on : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n\n Subscription Balance \n"
                + "  - Listing Status :0\n  - Credit Score :0\n  - Credit Report :0\n  - CRB Certificate :0\n  - Who has listed me :0"));
        Screens.confirm();

        row.findViewById(R.id.unsubscribe).performClick();
        waitFor(UPDATED);
        Screens.confirm();
        awaitMine(screen, "Inactive");
        row = mine(screen);
        assertEquals(null, row.findViewById(R.id.subscription_status).getBackground());
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscription_refresh).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.more_action_layout).getVisibility());
        row.findViewById(R.id.subscription_status).performClick();
        assertEquals("Listing alerts is inactive! \n activate today and enjoy the service.", Screens.dialogMessage());
        Screens.confirm();
        waitFor(UPDATED);
        Screens.confirm();
        awaitMine(screen, "Expiry Date");

        Subscriptions.lapse(ID, "ALR");
        showMine(screen, "Inactive");
        mine(screen).findViewById(R.id.subscription_status).performClick();
        assertEquals("Listing alerts is inactive! please ensure you have paid subscription fee of KES. 200", Screens.dialogMessage());
        Screens.confirm();
        mine(screen).findViewById(R.id.subscription_refresh).performClick();
        awaitMine(screen, "Inactive");
    }

    @Test
    public void extendAsksForTheNextYearsFee() {
        SubscribeActivity screen = mySubscriptions();
        mine(screen).findViewById(R.id.extend_subscription).performClick();
        Intent pay = payment(screen);
        assertEquals("LISTING ALERTS", pay.getStringExtra("payment_type"));
        assertEquals("200", pay.getStringExtra("amount"));
    }
}
