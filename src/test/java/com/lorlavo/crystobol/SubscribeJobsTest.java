/*
 * Exercises the subscription screens against a fresh BackEnd. setUp registers a member through the
 * real sign-up screen, reads the code and PIN from the texts the back end records, marks the
 * activation paid and logs in. Tests open SubscribeActivity and read package rows through rows,
 * which lays the whole list out. They drive subscribe, pay, cancel, deactivate, activate,
 * unsubscribe, lapse and extend, checking each dialog text and button label. Most waits also
 * require MyLoader.loadingPopup to be closed, because a list read while loading can still hold old
 * rows.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Packages, subscribe, activate/deactivate and the member's subscriptions, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class SubscribeJobsTest {
    private static final String ID = "34567890", PHONE = "0733444555", ALERTS = "LISTING ALERTS";
    private static final String UPDATED = "Service updated Successfully.";
    private final Context app = ApplicationProvider.getApplicationContext();
    private BackEnd backEnd;
    private String pin;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        // The back end looks up this identity number during sign-up and uses these three names.
        backEnd.register.put(ID, new String[]{"Amina", "Otieno", "Wanjiru"});
        SignUpActivity signUp = Screens.open(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("action", "signup"));
        // Waits for the start-up popup to close before typing; popup is null when none has been
        // shown.
        await("client token", () -> Screens.popup() == null || !Screens.popup().isShowing());
        type(signUp, R.id.sign_up_phone, PHONE);
        type(signUp, R.id.sign_up_id, ID);
        ((CheckBox) signUp.findViewById(R.id.terms)).setChecked(true);
        signUp.findViewById(R.id.sign_up_button).performClick();
        // Accepts the sign-up confirmation dialog.
        Screens.confirm();
        await("code pane", () -> signUp.findViewById(R.id.validation_layout).getVisibility() == View.VISIBLE);
        // Group 0 takes the whole match, since the code is the full prefixed text.
        type(signUp, R.id.verify_code, sms("MCRB-\\d+", 0));
        signUp.findViewById(R.id.verify_button).performClick();
        // The activation fee screen being started shows that verification passed.
        await("activation fee", () -> Screens.next(signUp) != null);
        // Marks service "1" paid for this member, so the log-in that follows completes.
        backEnd.markPaid(ID, "1");
        // The PIN arrives in a later text; group 1 keeps only its four digits.
        pin = sms("PIN is (\\d{4})", 1);
        Screens.logIn(PHONE, pin);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private String sms(String pattern, int group) {
        // Only the last text to the member is read, so each call must come right after the step
        // that sends it.
        Matcher m = Pattern.compile(pattern).matcher(backEnd.lastSms("254733444555"));
        assertTrue(m.find());
        return m.group(group);
    }

    /** The subscribe screen, once its first (alerts) list has loaded. */
    private SubscribeActivity open() {
        SubscribeActivity screen = Screens.open(SubscribeActivity.class, new Intent(app, SubscribeActivity.class));
        // Lets 100 ms of looper time pass so the first list load is under way before the wait
        // starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("alerts", () -> !MyLoader.loadingPopup.isShowing() && rows(screen, R.id.recycler_subscribe).size() > 0);
        return screen;
    }

    private static List<View> rows(Activity screen, int listId) {
        RecyclerView list = screen.findViewById(listId);
        // Measuring and laying out at exactly 1080 by 6000 makes the RecyclerView bind a holder
        // for every item; an item outside the laid-out area would have no holder, and
        // findViewHolderForAdapterPosition would return null.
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

    /** The package row titled " NAME" (the provider part is empty). */
    private static View pkg(Activity screen, String name) {
        // Package titles start with a space; returns null when the package is not listed.
        for (View row : rows(screen, R.id.recycler_subscribe)) if (text(row, R.id.alert_title).equals(" " + name)) return row;
        return null;
    }

    private static View mine(Activity screen) {
        List<View> rows = rows(screen, R.id.recycler_view_event);
        // Fails unless the member has exactly one subscription.
        assertEquals(1, rows.size());
        return rows.get(0);
    }

    private static void waitFor(String message) {
        await(message, () -> message.equals(Screens.dialogMessage()));
    }

    /** Taps a package's button, checks its label and the confirm dialog's text, and goes on. */
    private static void tapPackage(Activity screen, String name, String label, String confirm) {
        View button = pkg(screen, name).findViewById(R.id.subscribe_save);
        // The label is checked first because it shows which action the click will take.
        assertEquals(label, ((TextView) button).getText().toString());
        button.performClick();
        assertEquals(confirm, Screens.dialogMessage());
        Screens.confirm();
    }

    private static void subscribeTo(Activity screen, String name) {
        tapPackage(screen, name, "Subscribe Now", "Please confirm to subscribe to  " + name + ".");
    }

    /** The fee screen the reply opened, taken off the queue; the subscribe screen closes. */
    private static Intent payment(Activity screen, String type, String amount) {
        // Waits with a peek, then takes the intent off the queue so a later payment call only sees
        // new starts.
        await("payment screen", () -> Screens.next(screen) != null);
        Intent pay = shadowOf(screen).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("14", pay.getStringExtra("service_id"));
        assertEquals(type, pay.getStringExtra("payment_type"));
        assertEquals(amount, pay.getStringExtra("amount"));
        // Opening the fee screen finishes the subscribe screen, so callers reopen it with open.
        assertTrue(screen.isFinishing());
        return pay;
    }

    /** The screen after a subscription to the listing alerts, paid ahead, was received. */
    private SubscribeActivity subscribed() {
        // Paid before subscribing, so the request is answered as received rather than opening
        // payment.
        backEnd.markPaid(ID, "14");
        SubscribeActivity screen = open();
        subscribeTo(screen, ALERTS);
        waitFor("Subscription received \n Please wait as we process the request.");
        Screens.confirm();
        return screen;
    }

    private static void awaitLabel(Activity screen, String name, String label) {
        // The row is looked up again on every poll because a reload replaces the rows.
        await(name + " " + label, () -> !MyLoader.loadingPopup.isShowing() && pkg(screen, name) != null
                && label.equals(text(pkg(screen, name), R.id.subscribe_save)));
    }

    private static void reloadTab(Activity screen, int tab, String name, String label) {
        screen.findViewById(tab).performClick();
        awaitLabel(screen, name, label);
    }

    private static void showMine(Activity screen, String status) {
        screen.findViewById(R.id.view_subscriptions).performClick();
        awaitMine(screen, status);
    }

    private static void awaitMine(Activity screen, String status) {
        await("my subscription " + status, () -> !MyLoader.loadingPopup.isShowing()
                && rows(screen, R.id.recycler_view_event).size() == 1 && status.equals(text(mine(screen), R.id.subscription_status)));
    }

    @Test
    public void eachTabListsItsPackagesAndDetailsShowTheEvents() {
        MainActivity home = Screens.open(MainActivity.class, new Intent(app, MainActivity.class));
        home.findViewById(R.id.home_make_subscription).performClick();
        Intent validate = shadowOf(home).getNextStartedActivity();
        assertEquals("14", validate.getStringExtra("service_id"));
        ValidationActivity pinScreen = Screens.open(ValidationActivity.class, validate);
        // Cleared so that next only sees the screen started after the PIN.
        shadowOf(pinScreen).clearNextStartedActivities();
        int[] keys = {R.id.pin_0, R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4, R.id.pin_5, R.id.pin_6, R.id.pin_7, R.id.pin_8, R.id.pin_9};
        // Each PIN digit picks its key by value, so '4' minus '0' is 4 and clicks pin_4.
        for (char c : pin.toCharArray()) pinScreen.findViewById(keys[c - '0']).performClick();
        await("subscribe screen", () -> Screens.next(pinScreen) != null);
        assertEquals(SubscribeActivity.class.getName(), Screens.next(pinScreen).getComponent().getClassName());

        SubscribeActivity screen = open();
        // The alerts tab lists two packages.
        assertEquals(2, rows(screen, R.id.recycler_subscribe).size());
        View row = pkg(screen, ALERTS);
        assertEquals("KES. 200", text(row, R.id.alert_Cost));
        assertEquals(" - Contains alerts only ", text(row, R.id.sub_product_name));
        row.findViewById(R.id.view_more).performClick();
        View popup = Screens.popup().getContentView();
        ListView events = popup.findViewById(R.id.events_name);
        assertEquals("Listed by a lender", events.getAdapter().getItem(0));
        assertEquals("KES. 200/listing alerts", text(popup, R.id.subscribe_amount));
        popup.findViewById(R.id.subscription_close).performClick();
        assertFalse(Screens.popup().isShowing());
        pkg(screen, "SCORE ALERTS").findViewById(R.id.view_more).performClick();
        // SCORE ALERTS has no event data, so view more gives a toast instead of a popup.
        assertEquals("Data not loaded! please refresh...", Screens.toast());

        reloadTab(screen, R.id.subscribe_products, "PREMIUM BUNDLE", "Subscribe Now");
        assertEquals(2, rows(screen, R.id.recycler_subscribe).size());
        View basic = pkg(screen, "BASIC BUNDLE");
        assertEquals("/yearly", text(basic, R.id.alert_duration));
        assertEquals(" - Listing Status : 2\n - Credit Score : 2\n - Credit Report : 1\n - CRB Certificate : 0\n - Who Has listed Me : 1",
                text(basic, R.id.sub_product_name));
        screen.findViewById(R.id.view_subscriptions).performClick();
        await("none of mine", () -> "No data found subscribe today.".equals(Screens.toast()));
    }

    @Test
    public void settingsSwitchesToastAndTheIntroPagerWraps() {
        SubscribeActivity screen = open();
        screen.findViewById(R.id.my_setting).performClick();
        View popup = Screens.popup().getContentView();
        // Each switch toasts its on text on the first click and its off text on the second.
        for (int id : new int[]{R.id.receive_via_sms, R.id.receive_via_email, R.id.switch_off_on}) {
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
        // The pager moves on every 4000 ms over three pages, so from page 0 it shows 1, 2, wraps
        // to 0, then 1. The current dot is dark and the next is light; at page 2 the light dot
        // checked is (2 + 1) % 3 = 0.
        for (int page : new int[]{1, 2, 0, 1}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
            assertEquals(page, pager.getCurrentItem());
            assertEquals(Color.parseColor("#1B5E20"), ((TextView) dots.getChildAt(page)).getCurrentTextColor());
            assertEquals(Color.parseColor("#A5D6A7"), ((TextView) dots.getChildAt((page + 1) % 3)).getCurrentTextColor());
        }
    }

    @Test
    public void theIntroPagerStopsWhenTheScreenIsDestroyedWithoutBack() {
        ActivityController<SubscribeActivity> screen = Robolectric.buildActivity(SubscribeActivity.class, new Intent(app, SubscribeActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("alerts", () -> !MyLoader.loadingPopup.isShowing());
        ViewPager pager = screen.get().findViewById(R.id.subscribe_view_pager);
        // Destroyed without back; if the timer kept running, 4000 ms later the pager would show
        // page 1 instead of 0.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void subscribePaidAheadIsReceivedThenAlreadyReceived() {
        SubscribeActivity screen = subscribed();
        subscribeTo(screen, ALERTS);
        // A second subscribe to the same package is answered as already received, and afterwards
        // the alerts tab offers Deactivate.
        waitFor("Subscription request already received awaiting processing.");
        Screens.confirm();
        reloadTab(screen, R.id.subscribe_alerts, ALERTS, "Deactivate");
    }

    @Test
    public void subscribeWhileUnpaidPaysAndAPendingRequestIsPaidOrCancelled() {
        SubscribeActivity screen = open();
        subscribeTo(screen, ALERTS);
        // Unpaid, the reply opens payment for 200 with that title, and the session keeps the
        // amount and paybill for the payment screen.
        assertEquals("LISTING ALERTS Fee KES. 200", payment(screen, ALERTS, "200").getStringExtra("title"));
        assertEquals("200", new Session(app).getRegistrationAmount());
        assertEquals(BackEnd.PAYBILL, new Session(app).getPaybillNo());

        // Reopened because payment finished the screen.
        screen = open();
        subscribeTo(screen, ALERTS);
        waitFor("Subscription request already received, please wait as we process.");
        Screens.confirm();

        String pending = "You have Listing alerts subscription awaiting for payment. \nPay or cancel the existing request to allow the new request. ";
        // First pass: positive pays the pending alerts request and reopens the screen. Second
        // pass: negative cancels the pending request and resends the blocked one, shown by the 500
        // payment and the first request marked cancelled.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            reloadTab(screen, R.id.subscribe_products, "BASIC BUNDLE", "Subscribe Now");
            subscribeTo(screen, "BASIC BUNDLE");
            waitFor(pending);
            Screens.press(button);
            if (button == DialogInterface.BUTTON_POSITIVE) {
                payment(screen, ALERTS, "200");
                screen = open();
            }
        }
        // Cancel Request cancelled the pending one and sent the blocked subscribe again.
        payment(screen, "BASIC BUNDLE", "500");
        assertTrue(backEnd.requests.get(0).cancelled);
    }

    @Test
    public void deactivateAndActivateAPackageReloadTheList() {
        SubscribeActivity screen = subscribed();
        reloadTab(screen, R.id.subscribe_alerts, ALERTS, "Deactivate");
        pkg(screen, ALERTS).findViewById(R.id.view_more).performClick();
        View popup = Screens.popup().getContentView();
        assertEquals("Deactivate", text(popup, R.id.subscribe_save));
        popup.findViewById(R.id.subscribe_save).performClick();
        assertEquals("You have already subscribed. \nDeactivating will stop notifications.", Screens.dialogMessage());
        Screens.confirm();
        waitFor(UPDATED);
        Screens.confirm();
        // After the update the list reloads and the label becomes Activate.
        awaitLabel(screen, ALERTS, "Activate");

        tapPackage(screen, ALERTS, "Activate", "Subscription is deactivated. \nactivate to receive notifications.");
        waitFor(UPDATED);
        Screens.confirm();
        awaitLabel(screen, ALERTS, "Deactivate");
    }

    @Test
    public void mySubscriptionsShowExpiryUnsubscribeActivateAndThePaymentMessageOnceExpired() {
        SubscribeActivity screen = subscribed();
        showMine(screen, "Expiry Date");
        View row = mine(screen);
        assertEquals("Listing alerts KES. 200", text(row, R.id.subscription_name) + " " + text(row, R.id.subscription_cost));
        row.findViewById(R.id.subscription_status).performClick();
        // (?s) lets .* cross line breaks; the date must be yyyy-MM-dd HH:mm and the balance text
        // must end with a count of 0.
        assertTrue(Screens.dialogMessage().matches("(?s)Listing alerts Expiry Date is on : \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d\n\n Subscription Balance .*Who has listed me :0"));
        Screens.confirm();

        row.findViewById(R.id.unsubscribe).performClick();
        waitFor(UPDATED);
        Screens.confirm();
        awaitMine(screen, "Inactive");
        row = mine(screen);
        // An inactive row shows the refresh button.
        assertEquals(View.VISIBLE, row.findViewById(R.id.subscription_refresh).getVisibility());
        row.findViewById(R.id.subscription_status).performClick();
        assertEquals("Listing alerts is inactive! \n activate today and enjoy the service.", Screens.dialogMessage());
        Screens.confirm();
        // Confirming the inactive dialog activates the subscription again.
        waitFor(UPDATED);
        Screens.confirm();
        awaitMine(screen, "Expiry Date");

        // Once the year has run out, only paying again brings it back.
        Subscriptions.lapse(ID, "ALR");
        showMine(screen, "Inactive");
        mine(screen).findViewById(R.id.subscription_status).performClick();
        assertEquals("Listing alerts is inactive! please ensure you have paid subscription fee of KES. 200", Screens.dialogMessage());
        Screens.confirm();
        mine(screen).findViewById(R.id.subscription_refresh).performClick();
        awaitMine(screen, "Inactive");
        reloadTab(screen, R.id.subscribe_alerts, ALERTS, "Subscribe Now");
    }

    @Test
    public void extendAsksForTheNextYearsFee() {
        SubscribeActivity screen = subscribed();
        showMine(screen, "Expiry Date");
        // Extend opens payment for another 200.
        mine(screen).findViewById(R.id.extend_subscription).performClick();
        payment(screen, ALERTS, "200");
    }
}
