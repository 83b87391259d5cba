/*
 * Robolectric tests for the service history screen. They seed BackEnd.requests directly and drive
 * paging, swipe refresh, the filter menu, answers and report downloads for processed rows, and Pay
 * Now for waiting rows. setUp logs in with the PIN from the activation SMS and writes a local
 * session ten minutes ahead, so actions skip the PIN gate unless a test clears it. The request
 * helper gives each seeded request a sequential id and a creation minute equal to its position,
 * which fixes both the newest-first order and the dates the rows show. Helpers wait for a page to
 * finish loading before reading rows, since loads run asynchronously behind a loading popup.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;

import com.lorlavo.crystobol.activites.HistoryActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Model;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The paged service history, its filter, a processed request's answer and paying a waiting one. */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * Tests in this class share the member created under this id.
     */
    private static final String ID = "23456789";
    private BackEnd backEnd;
    private BackEnd.Member member;

    @Before
    public void setUp() throws Exception {
        // Screens.member is given a null PIN here, so the back end sends a PIN by SMS, which logIn
        // reads.
        backEnd = BackEnd.start();
        // The helper also marks the member's registration paid and sets a first name.
        member = member(ID, "254722000111");
        logIn("0722000111");
    }

    private BackEnd.Member member(String id, String mobile) {
        // Marking service "1" paid settles the registration, so history shows only the requests
        // that tests seed.
        BackEnd.Member m = Screens.member(backEnd, id, mobile, null);
        m.firstName = "Juma";
        backEnd.markPaid(id, "1");
        return m;
    }

    /** Logs in through LoginActivity with the PIN the activation sent, then keeps the PIN gate open. */
    private void logIn(String phone) {
        // The four digits after "PIN is" in the last SMS to that number are taken as the PIN; the
        // assertion fails if no such text was sent.
        Matcher pin = Pattern.compile("PIN is (\\d{4})").matcher(backEnd.lastSms(phone));
        assertTrue(pin.find());
        // 600000 ms puts the local session ten minutes ahead, in the 12-hour "dd/MMM/yyyy hh:mm a"
        // form, so payments skip the PIN gate.
        new Session(Screens.logIn(phone, pin.group(1))).setLocalSession(new SimpleDateFormat("dd/MMM/yyyy hh:mm a")
                .format(new Date(System.currentTimeMillis() + 600000)));
    }

    /** A request as create_service_request records it, one minute after the previous one. */
    private BackEnd.ServiceRequest request(String id, String serviceId, boolean paid) {
        // Built directly rather than through the app, so no fee or gate is involved in seeding.
        BackEnd.ServiceRequest r = new BackEnd.ServiceRequest();
        // Ids run 1, 2, 3 in insertion order, because size is read before the add.
        r.id = String.valueOf(backEnd.requests.size() + 1);
        r.identityNumber = id;
        r.serviceId = serviceId;
        // The minute field is the list size before the add: the twelfth request, at index 11, gets
        // minute 11, which the newest row shows as 10:11.
        r.createdAt = String.format("2026-01-05T10:%02d:00", backEnd.requests.size());
        r.paid = paid;
        backEnd.requests.add(r);
        return r;
    }

    private HistoryActivity history() {
        HistoryActivity screen = Screens.open(HistoryActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HistoryActivity.class));
        // Idles the main looper for 100 ms so the first page load starts before loaded begins
        // polling.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        loaded(screen, 1);
        return screen;
    }

    private static void loaded(HistoryActivity screen, int page) {
        // Waits both for the loading popup to close and for the label to name the page, since the
        // label may still show the old page while a load runs.
        await("page " + page, () -> !Screens.popup().isShowing() && String.valueOf(text(screen, R.id.pageOutOf)).startsWith("Showing page " + page));
    }

    private static String text(HistoryActivity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    private static List<String> services(HistoryActivity screen) {
        List<String> ids = new ArrayList<>();
        // Collects the service type of each loaded model in display order, so pages and filters
        // can be compared as lists.
        for (Model m : screen.historyModels) ids.add(m.getServiceType());
        return ids;
    }

    /** The row at a position as the list shows it. */
    private static View row(HistoryActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_history);
        // Scrolls first and then idles, so the holder for a position past the visible rows is
        // bound before it is looked up.
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(View row, int id) {
        return String.valueOf(((TextView) row.findViewById(id)).getText());
    }

    private static void tapAction(HistoryActivity screen, int position) {
        row(screen, position).findViewById(R.id.transaction_action).performClick();
    }

    @Test
    public void pagesThroughTheMembersRequestsAndRefreshes() {
        // Service ids cycle 2 to 6 and even indexes are paid; the newest, index 11, is service "3"
        // and unpaid, so row 0 shows Credit Score, Awaiting for payment and Pay Now.
        for (int i = 0; i < 12; i++) request(ID, String.valueOf(2 + i % 5), i % 2 == 0);
        // A second member's request must not appear, so the twelve requests still split into pages
        // of 10 and 2.
        member("34567890", "254733000222");
        request("34567890", "4", true);
        HistoryActivity screen = history();
        assertEquals("Showing page 1 out of 2", text(screen, R.id.pageOutOf));
        assertEquals(10, screen.historyModels.size());
        View newest = row(screen, 0);
        assertEquals("Credit Score", rowText(newest, R.id.transaction_name));
        assertEquals("Awaiting for payment", rowText(newest, R.id.transaction_progress));
        assertEquals("Pay Now", rowText(newest, R.id.transaction_action));
        assertEquals("01/05/2026  10:11", rowText(newest, R.id.transaction_date));

        // On page 1 previous only shows a toast and loads nothing.
        screen.findViewById(R.id.pageBefore).performClick();
        assertEquals("Nothing to load...", Screens.toast());
        screen.findViewById(R.id.pageNext).performClick();
        loaded(screen, 2);
        // Page 2 holds the two oldest requests, index 1 (service "3") and then index 0 (service
        // "2"); index 0 is paid, so row 1 shows Processed.
        assertEquals(List.of("3", "2"), services(screen));
        assertEquals("Processed", rowText(row(screen, 1), R.id.transaction_progress));
        assertEquals("View Transaction", rowText(row(screen, 1), R.id.transaction_action));
        // Clears earlier toasts so the next assertion sees a toast raised by this tap and not the
        // earlier one with the same text.
        ShadowToast.reset();
        screen.findViewById(R.id.pageNext).performClick();
        assertEquals("Nothing to load...", Screens.toast());

        // A thirteenth request makes page 2 hold three rows after the refresh, which stays on page
        // 2.
        request(ID, "5", false);
        screen.onRefresh();
        await("swipe refresh", () -> screen.historyModels.size() == 3);
        loaded(screen, 2);

        screen.findViewById(R.id.pageBefore).performClick();
        loaded(screen, 1);
        // The newly added request is now the newest, so it heads page 1.
        assertEquals("5", screen.historyModels.get(0).getServiceType());
    }

    @Test
    public void aRefusedLoadOffersTapToRefresh() {
        request(ID, "3", true);
        Session session = new Session(ApplicationProvider.getApplicationContext());
        String token = session.getJwt();
        // A token the back end rejects makes the first load fail; the real token is kept to
        // restore later.
        session.setJwt("expired");
        HistoryActivity screen = Screens.open(HistoryActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HistoryActivity.class));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        await("refusal", () -> Screens.dialog() != null);
        assertEquals("Access token expired", Screens.dialogMessage());
        Screens.confirm();
        // After the refusal dialog the error layout stays visible and offers tap to refresh.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.loader_error_layout).getVisibility());

        session.setJwt(token);
        // Tapping the error layout reloads page 1 with the restored token and hides the layout
        // again.
        screen.findViewById(R.id.refresh_layout).performClick();
        loaded(screen, 1);
        assertEquals(View.GONE, screen.findViewById(R.id.loader_error_layout).getVisibility());
        assertEquals(List.of("3"), services(screen));
    }

    /** Picks a title of the filter menu the filter icon opens. */
    private static void filterBy(HistoryActivity screen, int item) {
        // Opens the filter popup with the icon, then calls its item listener directly on the
        // chosen item.
        screen.findViewById(R.id.filter_icon).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    @Test
    public void eachFilterTitleListsOnlyThatServicesRequests() {
        // Service "4" is seeded twice, so its filter must list two rows while the other filters
        // list one.
        for (String service : new String[]{"2", "4", "3", "4", "6", "5"}) request(ID, service, true);
        HistoryActivity screen = history();
        // The titles map in order to services 2 to 6, so index i filters service 2 + i.
        int[] items = {R.id.filter_listed_status, R.id.filter_credit_score, R.id.filter_credit_report, R.id.filter_cert, R.id.filter_who_listed_me};
        for (int i = 0; i < items.length; i++) {
            filterBy(screen, items[i]);
            String service = String.valueOf(2 + i);
            List<String> only = service.equals("4") ? List.of("4", "4") : List.of(service);
            // Each filter reloads asynchronously, so the expected list is polled for rather than
            // checked at once.
            await("filter " + only, () -> services(screen).equals(only));
        }
        // The label keeps the last filter chosen, and choosing All brings back all six rows.
        assertEquals("Filter by  :  Who listed me", text(screen, R.id.filter_by));
        filterBy(screen, R.id.filter_all);
        await("all", () -> screen.historyModels.size() == 6);
        assertEquals("Filter by  :  All transactions", text(screen, R.id.filter_by));
    }

    @Test
    public void aNewFilterStartsFromItsFirstPage() {
        for (int i = 0; i < 12; i++) request(ID, String.valueOf(2 + i % 5), true);
        HistoryActivity screen = history();
        screen.findViewById(R.id.pageNext).performClick();
        loaded(screen, 2);
        // Going back to page 1 is refused: the filter row is offered again while page 2 still shows.
        Session session = new Session(ApplicationProvider.getApplicationContext());
        String token = session.getJwt();
        session.setJwt("expired");
        // The failing load leaves page 2 on screen and shows the filter row again.
        screen.findViewById(R.id.pageBefore).performClick();
        await("refusal", () -> Screens.dialog() != null);
        Screens.confirm();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.filter_container).getVisibility());
        session.setJwt(token);
        // Choosing a filter starts again from page 1, so it shows the three service "2" requests
        // at indexes 0, 5 and 10.
        filterBy(screen, R.id.filter_listed_status);
        loaded(screen, 1);
        assertEquals(List.of("2", "2", "2"), services(screen));
    }

    private static void reportDialog(HistoryActivity screen, int position) {
        // Report rows answer with a view-or-download dialog instead of a message, and the wait
        // matches on its opening words.
        tapAction(screen, position);
        await("report", () -> String.valueOf(Screens.dialogMessage()).startsWith("View or Download your report"));
    }

    @Test
    public void aProcessedRequestShowsItsAnswerAndItsReportDownloads() throws Exception {
        // One positive and one negative listing, which the who-listed-me answer names by lender.
        member.listings.add(new BackEnd.Listing("Equity Bank", true));
        member.listings.add(new BackEnd.Listing("Kopa Loans", false));
        // Minutes 0 to 4 run 16, 4, 2, 3, 6, so newest first the rows are 6, 3, 2, 4, 16: three
        // answers, then the credit report at row 3 and the loan balance at row 4.
        request(ID, "16", true);
        BackEnd.ServiceRequest report = request(ID, "4", true);
        for (String service : new String[]{"2", "3", "6"}) request(ID, service, true);
        HistoryActivity screen = history();
        String[] expected = {
                "Who Has Listed Me \n Positive listed by [Equity Bank] \n Negative listed by [Kopa Loans].  \n asat date 01/05/2026  10:04",
                "Your Credit Score was 520.  \n asat date 01/05/2026  10:03",
                "Your Listing Status was Negative.  \n asat date 01/05/2026  10:02"};
        for (int i = 0; i < expected.length; i++) {
            // Each processed row's action shows its answer, with the request's time, as one dialog
            // message.
            tapAction(screen, i);
            String message = expected[i];
            await("answer " + i, () -> message.equals(Screens.dialogMessage()));
            Screens.confirm();
        }

        assertEquals("Download Report", rowText(row(screen, 3), R.id.transaction_action));
        // The positive button opens the report in a viewer through ACTION_VIEW with the report's
        // URL.
        reportDialog(screen, 3);
        Screens.confirm();
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(BackEnd.reportUrl(report), view.getDataString());

        reportDialog(screen, 3);
        // The negative button downloads, but without storage permission it only requests the
        // permission and writes nothing.
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf((Application) ApplicationProvider.getApplicationContext()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reportDialog(screen, 3);
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        await("download", () -> "File Downloaded successfully.".equals(Screens.dialogMessage()));
        // The download lands at PDF DOWNLOAD/<request id>.pdf in external storage and must start
        // with %PDF.
        File pdf = new File(Environment.getExternalStorageDirectory(), "PDF DOWNLOAD/" + report.id + ".pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath())).startsWith("%PDF"));
        Screens.confirm();
        // After confirming the downloaded dialog the file is opened through a content URI typed as
        // PDF.
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals("application/pdf", open.getType());
        assertEquals("content", open.getData().getScheme());

        // A loan balance report row offers its report the same way.
        reportDialog(screen, 4);
    }

    @Test
    public void payNowOnAWaitingRequest() {
        BackEnd.ServiceRequest waiting = request(ID, "16", false);
        HistoryActivity screen = history();
        // With the session still open, Pay Now asks for confirmation before any payment starts.
        tapAction(screen, 0);
        assertEquals("Confirm to complete payment?", Screens.dialogMessage());
        Screens.confirm();
        await("payment screen", () -> Screens.next(screen) != null);
        // The intent carries the service id, fee and payment channel, and the paybill number is
        // saved in Session.
        Intent pay = Screens.next(screen);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("LOAN BALANCE REPORT Fee KES. 150", pay.getStringExtra("title"));
        assertEquals("16", pay.getStringExtra("service_id"));
        assertEquals("150", pay.getStringExtra("amount"));
        assertEquals("1", pay.getStringExtra("payment_channel"));
        assertEquals(BackEnd.PAYBILL, new Session(screen).getPaybillNo());
        // Paying a waiting row reuses it, so no new request is added, and the history screen
        // closes.
        assertEquals(1, backEnd.requests.size());
        assertTrue(screen.isFinishing());

        // A payment started for the row: Pay Now now says the request waits for it, and billing settles that row.
        PaymentActivity payment = Screens.open(PaymentActivity.class, pay);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // PaymentActivity fetches a client token asynchronously, and mobile pay is tapped only
        // once it has arrived.
        await("client token", () -> !payment.accessToken.isEmpty());
        payment.findViewById(R.id.pay_mpesa).performClick();
        // The STK push marks this row as paying.
        await("STK push", () -> waiting.paying);
        HistoryActivity again = history();
        tapAction(again, 0);
        Screens.confirm();
        // A row already paying is refused as a similar request, and the history screen stays open.
        await("similar request", () -> "You have similar request waiting for payment.".equals(Screens.dialogMessage()));
        assertFalse(again.isFinishing());
        backEnd.markPaid(ID, "16");
        // Billing settles the same row and adds no request.
        assertTrue(waiting.paid);
        assertEquals(1, backEnd.requests.size());
    }

    @Test
    public void payNowOnAWaitingRegistrationAsksForTheActivationFee() {
        // A waiting service "1" row is the registration, and paying it charges the activation fee.
        request(ID, "1", false);
        HistoryActivity screen = history();
        assertEquals("Registration", rowText(row(screen, 0), R.id.transaction_name));
        tapAction(screen, 0);
        Screens.confirm();
        await("payment screen", () -> Screens.next(screen) != null);
        Intent pay = Screens.next(screen);
        assertEquals("ACTIVATION Fee KES. " + BackEnd.ACTIVATION_FEE, pay.getStringExtra("title"));
        assertEquals("1", pay.getStringExtra("service_id"));
    }

    @Test
    public void payNowGoesThroughThePinGateWhenTheSessionHasExpired() {
        request(ID, "6", false);
        // An empty local session counts as expired, so Pay Now skips the confirmation.
        new Session(ApplicationProvider.getApplicationContext()).setLocalSession("");
        HistoryActivity screen = history();
        tapAction(screen, 0);
        Intent gate = Screens.next(screen);
        // The gate receives the service id and its code, so it can pay the row after the PIN.
        assertEquals(ValidationActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals("6", gate.getStringExtra("service_id"));
        assertEquals("LBY", gate.getStringExtra("service_code"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backIsIgnoredWhileTheHistoryLoads() {
        request(ID, "2", true);
        HistoryActivity screen = history();
        // A refresh shows the loading popup again.
        screen.onRefresh();
        assertTrue(Screens.popup().isShowing());
        // Back is ignored while the loading popup shows, and takes effect only after the page has
        // loaded.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        loaded(screen, 1);
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
