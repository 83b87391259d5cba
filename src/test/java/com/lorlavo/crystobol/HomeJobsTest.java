/*
 * Robolectric tests for the home screen and the screens it opens: profile and score gauge, service
 * tiles and their view-more descriptions, top and bottom menus, consent, activation, support, app
 * info and agents. setUp registers a member with a PIN but does not log in; signIn marks
 * activation paid and logs in, while the activation test instead writes an unpaid sign-up session.
 * The first tile press after log-in goes through the PIN gate; once the gate opens the session,
 * later presses on the same home ask for confirmation, then send the request or start payment.
 * Results are checked on views, on started intents and on the back end's requests, with the
 * private gauge fields read by reflection.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;
import backend.Services;

import com.lorlavo.crystobol.activites.AgentActivity;
import com.lorlavo.crystobol.activites.AppInfoActivity;
import com.lorlavo.crystobol.activites.CompanyActivity;
import com.lorlavo.crystobol.activites.HistoryActivity;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.NotifyActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.SupportActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.fragment.BottomSheetFragment;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The home screen: profile and score gauge, service tiles, menus, consent, activation, support and agents. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Same member data as the gate tests, so log-in uses the local 07 form of PHONE.
     */
    private static final String ID = "12345678", PHONE = "254712345678", PIN = "2468";
    /**
     * Shown whenever a request that was paid ahead is accepted.
     */
    private static final String RECEIVED = "Request has been received. \nPlease wait as we process the request, we will notify you once done.";
    private BackEnd backEnd;
    private BackEnd.Member member;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        member = Screens.member(backEnd, ID, PHONE, PIN);
        // The first name is stored in lower case: the header capitalises it while the full-name
        // line keeps it as stored.
        member.firstName = "amina";
        member.otherName = "Wanjiru";
        member.email = "amina@mail.example";
    }

    /** The member's activation is paid and the member logs in, as LoginActivity does it. */
    private void signIn() {
        // Registration is service "1", and paying it keeps home from asking for activation.
        backEnd.markPaid(ID, "1");
        Screens.logIn("0712345678", PIN);
    }

    private static MainActivity home() {
        return Screens.open(MainActivity.class, new Intent());
    }

    /**
     * Takes the next started intent off the queue and checks its target class.
     */
    private static Intent next(Activity screen, Class<?> type) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so the field must be declared
        // there and not inherited.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** The rating label the gauge stand-in was given. */
    private static String rating(MainActivity home) throws Exception {
        // Null when the chart field was never set; otherwise the text of the labels entry with key
        // 1.
        Object chart = field(home.findViewById(R.id.any_chart_view), "chart");
        return chart == null ? null : (String) field(((Map<?, ?>) field(chart, "labels")).get(1), "text");
    }

    private static String title() {
        // The title is read from the AppCompat alert title view, giving null when no dialog or no
        // title shows.
        TextView title = Screens.dialog() == null ? null : Screens.dialog().findViewById(androidx.appcompat.R.id.alertTitle);
        return title == null ? null : title.getText().toString();
    }

    private static void pin(Activity gate) {
        for (char c : PIN.toCharArray()) {
            gate.findViewById(gate.getResources().getIdentifier("pin_" + c, "id", gate.getPackageName())).performClick();
        }
    }

    private static void tile(MainActivity home, int id) {
        home.findViewById(id).performClick();
        // Confirms the dialog a tile raises once the session is open; on a gate-bound tile it only
        // dismisses what is showing.
        Screens.confirm();
    }

    @Test
    public void homeShowsTheProfileAndTheScoreAndLogsTheVisit() throws Exception {
        // Two positive listings, which the gauge rates as SATISFACTORY.
        member.listings.add(new BackEnd.Listing("Bank A", true));
        member.listings.add(new BackEnd.Listing("Bank B", true));
        signIn();
        MainActivity home = home();
        assertEquals(" Amina", text(home, R.id.profile_name));
        // The phone shows in local form with the middle digits replaced by xxxx.
        assertEquals("07xxxx5678", text(home, R.id.profile_phone));
        // The email keeps the last two characters of its local part, then xxxx and the domain: a
        // local part ending in na becomes naxxxx.
        assertEquals("naxxxx@mail.example", text(home, R.id.profile_email));
        assertEquals("amina Wanjiru", text(home, R.id.profile_name_info));
        await("gauge", () -> home.findViewById(R.id.my_score_chart).getVisibility() == View.VISIBLE);
        assertEquals("<span style=\"font-size: 10\"> SATISFACTORY </span>", rating(home));
        // The visit is logged under the AppEventsLogger tag with the first name as stored.
        assertEquals("amina", ShadowLog.getLogsForTag("AppEventsLogger").get(0).msg);
    }

    @Test
    public void anEmailWithNothingAfterTheAtSignIsStillMasked() {
        signIn();
        new Session(ApplicationProvider.getApplicationContext()).setEmail("amina@");
        // An email with nothing after the @ is masked the same way and keeps the bare @.
        assertEquals("naxxxx@", text(home(), R.id.profile_email));
    }

    @Test
    public void anExpiredTokenIsRenewedOnceAndAnEmptyFileIsNotRated() throws Exception {
        signIn();
        // A rejected token is renewed once and the score load still finishes, and with no listings
        // the gauge reads Not Rated.
        new Session(ApplicationProvider.getApplicationContext()).setJwt("expired.token.x");
        MainActivity home = home();
        await("gauge", () -> home.findViewById(R.id.my_score_chart).getVisibility() == View.VISIBLE);
        assertEquals("<span style=\"font-size: 10\"> Not Rated </span>", rating(home));
    }

    @Test
    public void tilesAskTheGateThenConfirmAndShowEachAnswer() {
        signIn();
        MainActivity home = home();
        // The first tile after log-in goes to the gate, so this press does not use tile().
        home.findViewById(R.id.credit_report).performClick();
        ValidationActivity gate = Screens.open(ValidationActivity.class, next(home, ValidationActivity.class));
        pin(gate);
        await("fee", gate::isFinishing);
        PaymentActivity payment = Screens.open(PaymentActivity.class, next(gate, PaymentActivity.class));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        await("client token", () -> !payment.accessToken.isEmpty());
        payment.findViewById(R.id.pay_mpesa).performClick();
        // The credit report request, index 0, starts paying through the STK push.
        await("STK push", () -> backEnd.requests.get(0).paying);

        // The gate opened the session: the tiles now ask for confirmation and send the request.
        tile(home, R.id.credit_report);
        // Asking for the same service while its payment is still waiting is refused as a similar
        // request.
        await("pending", () -> "You have similar request waiting for payment.".equals(Screens.dialogMessage()));
        Screens.confirm();
        // Paying service "3" ahead makes the credit score tile answer with RECEIVED and no fee.
        backEnd.markPaid(ID, "3");
        tile(home, R.id.credit_score);
        await("received", () -> RECEIVED.equals(Screens.dialogMessage()));
        Screens.confirm();
        // Clears the queue so the wait below sees only the certificate's payment screen.
        shadowOf(home).clearNextStartedActivities();
        tile(home, R.id.coc);
        await("fee", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals("CRB CERTIFICATE Fee KES. 500", pay.getStringExtra("title"));
        // The certificate tile is service "5" with a fee of 500.
        assertEquals("5", pay.getStringExtra("service_id"));

        // With the session switched to company, the loan balance tile records its request under
        // service id "17".
        new Session(home).setSwitchedToCompany(true);
        tile(home, R.id.home_loan_balance);
        await("company fee", () -> shadowOf(home).peekNextStartedActivity() != null);
        assertEquals("17", backEnd.requests.get(backEnd.requests.size() - 1).serviceId);
    }

    @Test
    public void viewMoreExplainsEachTileAndRequestsItsService() {
        signIn();
        MainActivity home = home();
        // Each row holds the view-more button, the description string its dialog shows and the
        // service id string the gate receives.
        int[][] tiles = {{R.id.listed_status_view_more, R.string.listing_status, R.string.service_id_listing_status},
                {R.id.listed_by_view_more, R.string.credit_listed_by, R.string.service_id_listed_by},
                {R.id.coc_view_more, R.string.credit_coc, R.string.service_id_coc},
                {R.id.credit_report_view_more, R.string.credit_report, R.string.service_id_credit_report},
                {R.id.credit_score_view_more, R.string.credit_score, R.string.service_id_credit_score},
                {R.id.home_borrow_view_more, R.string.credit_borrow_money, R.string.service_id_borrow_activity},
                {R.id.home_loan_balance_view_more, R.string.loan_balance_report_describe, R.string.service_id_loan_balance_report},
                {R.id.make_subscription_view_more, R.string.subscribe, R.string.service_id_subscribe}};
        for (int[] t : tiles) {
            home.findViewById(t[0]).performClick();
            assertEquals(home.getString(t[1]), Screens.dialogMessage());
            Screens.confirm();
            // Confirming a description sends its service to the gate, not straight to payment.
            assertEquals(home.getString(t[2]), next(home, ValidationActivity.class).getStringExtra("service_id"));
        }
        // The consent description leads to the code popup instead of the gate.
        home.findViewById(R.id.give_consent_view_more).performClick();
        assertEquals(home.getString(R.string.give_consent), Screens.dialogMessage());
        Screens.confirm();
        assertNotNull(Screens.popup().getContentView().findViewById(R.id.cug_code));
    }

    @Test
    public void topMenuNotificationsAndBottomNavigation() {
        signIn();
        MainActivity home = home();
        // Menu items 0 to 2 open the gate, support and a web page; the page's intent has no
        // component, so its data string is compared instead.
        String[] opens = {ValidationActivity.class.getName(), SupportActivity.class.getName(), "https://www.company.example/faq"};
        // Balance, Help, FAQs.
        for (int i = 0; i < 3; i++) {
            home.findViewById(R.id.view_more_top).performClick();
            PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(i));
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(opens[i], next.getComponent() != null ? next.getComponent().getClassName() : next.getDataString());
        }
        home.findViewById(R.id.notification_top).performClick();
        // -1 is only the default when the extra is missing, so the check proves the notifications
        // screen opens on page 0.
        assertEquals(0, next(home, NotifyActivity.class).getIntExtra("page", -1));

        home.findViewById(R.id.navigation_account).performClick();
        // Account and services swap which section is shown.
        assertTrue(home.findViewById(R.id.home_profile).isShown() && !home.findViewById(R.id.home_services).isShown());
        home.findViewById(R.id.navigation_service).performClick();
        assertTrue(home.findViewById(R.id.home_services).isShown());
        home.findViewById(R.id.navigation_top_up).performClick();
        View popup = Screens.popup().getContentView();
        ((EditText) popup.findViewById(R.id.top_up_amount)).setText("40");
        // 40 is below the minimum of 50 and is refused with a toast.
        popup.findViewById(R.id.top_up_send).performClick();
        assertEquals("Minimum top up amount is KES 50", Screens.toast());
        ((EditText) popup.findViewById(R.id.top_up_amount)).setText("10000000000");
        // An eleven-digit amount is refused as invalid rather than being paid.
        popup.findViewById(R.id.top_up_send).performClick();
        assertEquals("Invalid Amount", Screens.toast());
        ((EditText) popup.findViewById(R.id.top_up_amount)).setText("100");
        popup.findViewById(R.id.top_up_send).performClick();
        Intent pay = next(home, PaymentActivity.class);
        // A valid amount starts a payment of type topup carrying the typed amount.
        assertEquals("topup", pay.getStringExtra("payment_type"));
        assertEquals("100", pay.getStringExtra("amount"));
    }

    @Test
    public void giveConsentSendsTheCodeAsInstitutionCode() {
        signIn();
        MainActivity home = home();
        home.findViewById(R.id.home_Give_consent).performClick();
        View popup = Screens.popup().getContentView();
        // Sending with an empty code is refused before the gate.
        popup.findViewById(R.id.cug_code_send).performClick();
        assertEquals("Invalid Code", Screens.toast());
        ((EditText) popup.findViewById(R.id.cug_code)).setText("INST01");
        popup.findViewById(R.id.cug_code_send).performClick();
        ValidationActivity gate = Screens.open(ValidationActivity.class, next(home, ValidationActivity.class));
        pin(gate);
        await("fee", gate::isFinishing);
        assertEquals("GIVE CONSENT Fee KES. 50", shadowOf(gate).getNextStartedActivity().getStringExtra("title"));
        // The typed code is recorded on the request as its institution code, and the consent fee
        // is 50.
        assertEquals("INST01", backEnd.requests.get(0).institutionCode);
    }

    @Test
    public void activationIsAskedForUntilBillingHasItPaid() {
        // As sign-up leaves the session once the phone is verified.
        Session session = new Session(ApplicationProvider.getApplicationContext());
        // Verified but with registration unpaid, as sign-up leaves the session, and with no
        // log-in.
        session.setIdentityNumber(ID);
        session.setMobileNumber(PHONE);
        session.setVerified(true);
        session.setRegistrationAmount(BackEnd.ACTIVATION_FEE);
        session.setPaymentChannel("1");
        session.setHasPaidRegistration(false);
        MainActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.credit_report).performClick();
        Screens.confirm();
        // The tile starts the activation payment for the activation fee instead of the service.
        await("fee", () -> shadowOf(home).peekNextStartedActivity() != null);
        Intent pay = shadowOf(home).getNextStartedActivity();
        assertEquals("activation", pay.getStringExtra("payment_type"));
        assertEquals(BackEnd.ACTIVATION_FEE, pay.getStringExtra("amount"));

        // Once billing has the registration paid, the same tile reports success instead of asking
        // for the fee.
        backEnd.markPaid(ID, "1");
        home.findViewById(R.id.credit_report).performClick();
        Screens.confirm();
        await("activated", () -> "Successfully processed".equals(title()));
        Screens.confirm();
        // Confirming the success closes home and opens it again, with the session now marked paid.
        assertTrue(home.isFinishing());
        next(home, MainActivity.class);
        assertTrue(session.isHasPaidRegistration());
    }

    @Test
    public void moreServicesOpensBusinessAndHistoryThroughTheGate() {
        signIn();
        int[][] items = {{0, R.string.service_id_company_reg}, {1, R.string.service_id_history}};
        Class<?>[] opens = {CompanyActivity.class, HistoryActivity.class};
        for (int[] item : items) {
            // A new home each round, so the second item is again sent to the gate.
            MainActivity home = home();
            home.findViewById(R.id.more_services).performClick();
            ShadowLooper.idleMainLooper();
            // The bottom sheet is found among the fragments after the looper idles, so its layouts
            // can be tapped directly.
            BottomSheetFragment sheet = (BottomSheetFragment) home.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof BottomSheetFragment).findFirst().get();
            (item[0] == 0 ? sheet.homeCompanyLayout : sheet.homeReportsLayout).performClick();
            Intent gateIntent = next(home, ValidationActivity.class);
            assertEquals(home.getString(item[1]), gateIntent.getStringExtra("service_id"));
            ValidationActivity gate = Screens.open(ValidationActivity.class, gateIntent);
            pin(gate);
            await("opened", gate::isFinishing);
            // After the PIN the gate opens the business or history screen, depending on the item.
            next(gate, opens[item[0]]);
        }
    }

    @Test
    public void supportBuildsEachContactAndAppInfoShowsItsTexts() {
        // The phone number saved in Session goes into the support email's subject.
        new Session(ApplicationProvider.getApplicationContext()).setMobileNumber(PHONE);
        // The message passed in the msg extra is shown on the support screen.
        SupportActivity support = Screens.open(SupportActivity.class, new Intent().putExtra("msg", "Please contact customer support.").putExtra("error", "customer_support"));
        assertEquals("Please contact customer support.", text(support, R.id.support_error));
        support.findViewById(R.id.call).performClick();
        assertEquals("tel:+254700000000", shadowOf(support).getNextStartedActivity().getDataString());
        support.findViewById(R.id.email).performClick();
        // The email intent is wrapped in a chooser, so the inner intent is read from EXTRA_INTENT.
        Intent mail = shadowOf(support).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());
        assertEquals("Crystobol Mobile App Assistance " + PHONE, mail.getStringExtra(Intent.EXTRA_SUBJECT));
        support.findViewById(R.id.facebook).performClick();
        assertEquals("https://www.facebook.com/ExamplePage", shadowOf(support).getNextStartedActivity().getDataString());

        AppInfoActivity info = Screens.open(AppInfoActivity.class, new Intent());
        assertEquals("Version 1.0.28.29", text(info, R.id.app_version));
        assertEquals("2019 - " + Calendar.getInstance().get(Calendar.YEAR) + " Example Credit Bureau", text(info, R.id.app_right));
    }

    @Test
    public void agentsArePagedAndCalled() {
        // Twelve agents, so paging shows 10 and then 2; agent i gets "07000000" plus 10 + i, so
        // agent 12 has 0700000022.
        for (int i = 1; i <= 12; i++) Services.addAgent("Agent " + i, "Town " + i, "07000000" + (10 + i), "agent" + i + "@mail.example");
        AgentActivity agents = Screens.open(AgentActivity.class, new Intent());
        await("page 1", () -> "Showing page 1 out of 2".equals(text(agents, R.id.pageOutOf)));
        RecyclerView list = agents.findViewById(R.id.recycler_agents);
        assertEquals(10, list.getAdapter().getItemCount());
        agents.findViewById(R.id.pageBefore).performClick();
        assertEquals("Nothing to load...", Screens.toast());
        agents.findViewById(R.id.pageNext).performClick();
        await("page 2", () -> "Showing page 2 out of 2".equals(text(agents, R.id.pageOutOf)));
        agents.findViewById(R.id.pageNext).performClick();
        assertEquals("Nothing to load...", Screens.toast());

        // Laid out by hand so the RecyclerView creates its rows; page 2 lists agent 11 and then
        // agent 12.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        View row = list.getChildAt(1);
        assertEquals("Agent 12", ((TextView) row.findViewById(R.id.agent_name)).getText().toString());
        assertEquals("Phone Number: 0700000022", ((TextView) row.findViewById(R.id.agent_phone)).getText().toString());
        row.findViewById(R.id.agent_call).performClick();
        // Call dials the agent's number exactly as stored, without a country prefix.
        assertEquals("tel:0700000022", shadowOf(agents).getNextStartedActivity().getDataString());
    }
}
