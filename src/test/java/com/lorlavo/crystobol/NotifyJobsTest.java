/*
 * Drives the push-message service, the notifications screen and its tab lists under Robolectric
 * against BackEnd, checking what each push stores, what it posts and where each row's buttons
 * lead. Each test delivers pushes through push, which hands a data map to a newly created
 * messaging service. The screen is then opened by notifyScreen or by the posted notification's own
 * intent, and tab selects a page, waits for its fragment and lays its list out so row can reach
 * view holders. loggedIn and paidReportLink run sign-up, activation and a paid request through the
 * real screens, so the back end holds a request whose link a report row can fetch.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;

import com.android.volley.VolleyError;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.lorlavo.crystobol.activites.BorrowMoneyHistoryMyApplicationActivity;
import com.lorlavo.crystobol.activites.NotifyActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.SignUpActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Session;
import com.lorlavo.crystobol.utils.database.DBHelper;
import com.lorlavo.crystobol.utils.firebase.MyFirebaseMessagingService;
import com.lorlavo.crystobol.utils.v2_classes.RequestService;
import com.lorlavo.crystobol.utils.volley.v2_volley.VolleyCallBack;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Push messages stored and posted, and the rows of the notifications screen, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class NotifyJobsTest {
    /**
     * Started anew in setUp for every test; loggedIn and paidReportLink read its SMS log and
     * request list and mark fees paid through it.
     */
    private BackEnd backEnd;
    /**
     * Application context shared by the system-service lookups and by the DBHelper reads that
     * check what the pushes stored.
     */
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
    }

    /** Delivers one data message to the service as the push host does. */
    private void push(String type, String apiCode, String body, String amount, String channel) {
        // Every key the service reads goes into the map even when blank; passing null for the
        // channel, as one test does, stores a null value rather than an empty string.
        Map<String, String> data = new HashMap<>();
        data.put("title", "Crystobol");
        data.put("type", type);
        data.put("api_code", apiCode);
        data.put("body", body);
        data.put("amount_to_pay", amount);
        data.put("payment_channel", channel);
        // A new service instance per push, built through its lifecycle so it has a context; posted
        // notifications and stored rows therefore pile up in the shared notification manager and
        // database, not in the service.
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // The message is built from the map alone with null as the second argument, so only the
        // data payload reaches onMessageReceived.
        service.onMessageReceived(new RemoteMessage(data, null));
    }

    /**
     * The page extra picks the tab the screen opens on; it is the same extra the posted
     * notification's intent carries.
     */
    private static NotifyActivity notifyScreen(int page) {
        return Screens.open(NotifyActivity.class, new Intent(ApplicationProvider.getApplicationContext(), NotifyActivity.class).putExtra("page", page));
    }

    /** Selects a tab as a person would and gives back its list. */
    private static RecyclerView tab(NotifyActivity screen, int page) {
        ((TabLayout) screen.findViewById(R.id.tab_layout)).getTabAt(page).select();
        // The pager tags its fragments "android:switcher:<container id>:<page>"; the lookup is
        // polled until the selected page's fragment exists before its view is read.
        Screens.await("tab " + page, () -> screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + page) != null);
        RecyclerView list = screen.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + page).getView().findViewById(R.id.notify_recycler);
        // Robolectric does not lay views out on its own, so the list is measured and laid out at a
        // fixed 1080 by 4000; without this no view holders are bound and row would throw. The tall
        // height keeps every row these tests use bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    private static View row(RecyclerView list, int position) {
        // Only positions bound by the layout in tab have holders; a position with no bound holder
        // gives null and this line throws a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // Reads the title of every adapter position in order, so assertions compare the whole list
        // and catch extra, missing or reordered rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) titles.add(text(row(list, i), R.id.notification_title));
        return titles;
    }

    /**
     * Pops the next start request from Robolectric's queue, so each call consumes one intent and a
     * call with nothing new started returns null.
     */
    private static Intent started(android.app.Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    @Test
    public void pushIsStoredAndPostedToOpenItsTabAndA1010DropsThePendingFees() {
        // Two fee pushes that carry an amount and a channel, then a 1010 push that carries a
        // report link for the same type as the first fee.
        push("4", "1026", "Credit Report fee is due", "250", "1");
        push("3", "1026", "Credit Score fee is due", "50", "1");
        push("4", "1010", "https://api.example:51511/api/v1/reports/1.pdf", "", "");

        // The notification under id 0 carries the text of the report push, the last of the three.
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals("https://api.example:51511/api/v1/reports/1.pdf", String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // The tap target is the intent saved in the content PendingIntent; page 3 is the tab that
        // lists type 4 rows, as the next test also shows.
        Intent tap = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(NotifyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(3, tap.getIntExtra("page", -1));

        // Opening the screen with that exact intent shows that the page extra moves both the pager
        // and the tab strip.
        NotifyActivity screen = Screens.open(NotifyActivity.class, tap);
        assertEquals(3, screen.mViewPager.getCurrentItem());
        assertEquals(3, ((TabLayout) screen.findViewById(R.id.tab_layout)).getSelectedTabPosition());
        RecyclerView reports = tab(screen, 3);
        // The report tab holds only the 1010 row with its download button; the earlier type 4 fee
        // row is no longer listed there.
        assertEquals(Arrays.asList("credit report"), titles(reports));
        assertEquals(View.VISIBLE, row(reports, 0).findViewById(R.id.buttonDownload).getVisibility());
        // The lookup filtered by "3" still returns one stored row after the type 4 link push.
        assertEquals(1, new DBHelper(app).getServices("3").size());
    }

    @Test
    public void eachTabListsTheRowsOfItsService() {
        // Each pair is a push type and the title the screen gives its row; tab 0 lists them in
        // this insertion order.
        String[][] pushes = {{"2", "Listing Status"}, {"6", "Listed By"}, {"4", "credit report"},
                {"3", "credit score"}, {"5", "CRB Certificate"}, {"9", "Borrow Money"}};
        for (String[] p : pushes) push(p[0], "1024", "Request received", "", "");
        NotifyActivity screen = notifyScreen(0);
        assertEquals(Arrays.asList("Listing Status", "Listed By", "credit report", "credit score", "CRB Certificate", "Borrow Money"),
                titles(tab(screen, 0)));
        // Indexed by tab page: pages 1 to 5 each hold exactly one title, and the type 9 row
        // appears only under page 0, whose slot is left null because it is never read.
        String[] tabs = {null, "Listing Status", "Listed By", "credit report", "credit score", "CRB Certificate"};
        // After page 0 the pages are walked from 5 down to 1, and each must list only its own
        // title.
        for (int page = 5; page >= 1; page--) assertEquals(Arrays.asList(tabs[page]), titles(tab(screen, page)));
    }

    /** A member signed up, activated (the test pays the fee) and logged in through the screens. */
    private void loggedIn(String phone, String intl, String id) {
        // The register lookup for this ID must hold names before sign-up; the first name later
        // appears in the report row's body.
        backEnd.register.put(id, new String[]{"Amina", "Otieno", "Wanjiru"});
        SignUpActivity signUp = Screens.open(SignUpActivity.class, new Intent(app, SignUpActivity.class).putExtra("action", "signup"));
        // Sign-up fetches a client token behind a popup; the form is filled only once no popup is
        // showing.
        await("client token", () -> Screens.popup() == null || !Screens.popup().isShowing());
        ((EditText) signUp.findViewById(R.id.sign_up_phone)).setText(phone);
        ((EditText) signUp.findViewById(R.id.sign_up_id)).setText(id);
        ((CheckBox) signUp.findViewById(R.id.terms)).setChecked(true);
        signUp.findViewById(R.id.sign_up_button).performClick();
        // Accepts the confirmation dialog raised by the sign-up click, which must happen before
        // the code pane appears.
        Screens.confirm();
        await("code pane", () -> signUp.findViewById(R.id.validation_layout).getVisibility() == View.VISIBLE);
        // The verification code is taken from the last SMS sent to the international form of the
        // number, not the local form typed in.
        Matcher code = Pattern.compile("MCRB-\\d+").matcher(backEnd.lastSms(intl));
        assertTrue(code.find());
        ((EditText) signUp.findViewById(R.id.verify_code)).setText(code.group());
        signUp.findViewById(R.id.verify_button).performClick();
        // Verification ends by starting the next screen for the activation fee; the test pays that
        // fee on the back end as service "1" instead of going through the payment screen.
        await("activation fee", () -> Screens.next(signUp) != null);
        backEnd.markPaid(id, "1");
        // Paying the activation fee sends an SMS with a four-digit PIN, which is read here and
        // used to log in.
        Matcher pin = Pattern.compile("PIN is (\\d{4})").matcher(backEnd.lastSms(intl));
        assertTrue(pin.find());
        Screens.logIn(phone, pin.group(1));
    }

    /** The member asks for a credit report, the test pays its fee, and the back end pushes the link. */
    private String paidReportLink() {
        // Its ID is the one whose fee is marked paid below, and its international number receives
        // the codes.
        loggedIn("0733444555", "254733444555", "34567890");
        AtomicBoolean answered = new AtomicBoolean();
        // Requests service "4" with code "CRP"; success and error both only set the flag, because
        // the test needs the request recorded on the back end whatever the answer.
        new RequestService(app).createServiceRequest(app, "4", "CRP", new VolleyCallBack() {
            public void onSuccess(String response) {
                answered.set(true);
            }

            public void onError(VolleyError error) {
                answered.set(true);
            }
        });
        await("fee due", answered::get);
        backEnd.markPaid("34567890", "4");
        // The link is built from the first recorded request, which relies on this being the only
        // request in the freshly started back end.
        return BackEnd.reportUrl(backEnd.requests.get(0));
    }

    @Test
    public void reportRowViewsAndDownloadsThePdfAfterTheRationaleAndOpensIt() throws Exception {
        String link = paidReportLink();
        push("4", "1010", link, "", "");
        push("5", "1010", "Your certificate is ready", "", "");
        NotifyActivity screen = notifyScreen(3);
        // With the rationale flag set, the screen's write-permission check raises its explanation
        // dialog, which is found and answered near the end of the test.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        View report = row(tab(screen, 3), 0);
        // The body is rebuilt from the logged-in member's first name rather than taken from the
        // pushed link text.
        assertEquals("Dear Amina your credit Report is ready to download.", text(report, R.id.notification_body));

        // First click: the positive button of the choice dialog opens the link itself in a viewer.
        report.findViewById(R.id.buttonDownload).performClick();
        Screens.confirm();
        Intent view = started(screen);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(link, view.getDataString());

        // Second click: the negative button downloads the file, with a toast first and a success
        // dialog when done.
        report.findViewById(R.id.buttonDownload).performClick();
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Downloading...", Screens.toast());
        await("download", () -> "File Downloaded successfully.".equals(Screens.dialogMessage()));
        // The file name is the last path segment of the report link; the bytes are read as
        // ISO-8859-1 so the PDF signature check cannot fail on decoding.
        File pdf = new File(Environment.getExternalStorageDirectory(), "PDF DOWNLOAD/1.pdf");
        assertTrue(new String(Files.readAllBytes(pdf.toPath()), "ISO-8859-1").startsWith("%PDF"));
        // Confirming the success dialog opens the stored file through the content provider, with
        // the space in the folder name percent-encoded.
        Screens.confirm();
        Intent open = started(screen);
        assertEquals("application/pdf", open.getType());
        assertEquals("content://crystobol.provider/external_files/PDF%20DOWNLOAD/1.pdf", open.getDataString());

        // The rationale dialog raised during the clicks is still open; it is picked out by its
        // message text, and the click below throws a NullPointerException if none matched.
        AlertDialog rationale = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d instanceof AlertDialog && "Please allow Crystobol to store your credit report and COC when downloaded."
                    .equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText()))) rationale = (AlertDialog) d;
        }
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the permission request posted by the button reaches the shadow
        // activity.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NotifyActivity.MY_PERMISSIONS_REQUEST_WRITE, shadowOf(screen).getLastRequestedPermission().requestCode);

        // Earlier starts are cleared so the null check below reflects only the certificate click.
        shadowOf(screen).clearNextStartedActivities();
        View coc = row(tab(screen, 5), 0);
        coc.findViewById(R.id.buttonDownload).performClick();
        // The certificate push carried plain text and no link, so the download is refused with a
        // toast and nothing is started.
        assertEquals("Invalid pdf link...", Screens.toast());
        assertNull(started(screen));
    }

    @Test
    public void listingStatusRowLeadsToListedByAndBorrowRowToTheLoansThroughTheGate() {
        // Tab 0 lists the two rows in push order, so the borrow row sits at position 1.
        push("2", "1010", "Your listing status is Positive", "", "");
        push("9", "1010", "Your loan request was received", "", "");
        NotifyActivity screen = notifyScreen(1);
        row(tab(screen, 1), 0).findViewById(R.id.buttonListedBy).performClick();
        Intent listedBy = started(screen);
        assertEquals(ValidationActivity.class.getName(), listedBy.getComponent().getClassName());
        assertEquals("6", listedBy.getStringExtra("service_id"));
        assertEquals("LBY", listedBy.getStringExtra("service_code"));
        // The listed-by button finishes the notifications screen after starting the next one.
        assertTrue(screen.isFinishing());

        screen = notifyScreen(0);
        View borrow = row(tab(screen, 0), 1);
        borrow.findViewById(R.id.buttonViewLoanRequest).performClick();
        Intent gate = started(screen);
        assertEquals(ValidationActivity.class.getName(), gate.getComponent().getClassName());
        // Without a recent local session the loan button is routed through ValidationActivity for
        // service 25.
        assertEquals("25", gate.getStringExtra("service_id"));
        assertEquals("BHI", gate.getStringExtra("service_code"));

        // A session stamp two minutes after now, in the screen's date pattern, lets the loan
        // button skip that screen and open the loan history directly.
        new Session(app).setLocalSession(new SimpleDateFormat("dd/MMM/yyyy hh:mm a").format(new Date(System.currentTimeMillis() + 120000)));
        screen = notifyScreen(0);
        row(tab(screen, 0), 1).findViewById(R.id.buttonViewLoanRequest).performClick();
        assertEquals(BorrowMoneyHistoryMyApplicationActivity.class.getName(), started(screen).getComponent().getClassName());
    }

    @Test
    public void feeRowPaysAndARowWithoutAmountOrChannelIsDeleted() {
        // The pay intent copies the ID and number from this session as id_no and phone.
        Session session = new Session(app);
        session.setIdentityNumber("34567890");
        session.setMobileNumber("254733444555");
        push("4", "1026", "Credit Report fee is due", "250", "1");
        // Row 1 lacks an amount and row 2 lacks a channel; both must be refused.
        push("3", "1026", "Credit Score fee is due", "", "1");
        push("5", "1026", "CRB Certificate fee is due", "500", null); // a push without the channel
        NotifyActivity screen = notifyScreen(0);
        RecyclerView all = tab(screen, 0);
        // Each refused tap shows the error toast, starts nothing and deletes its row; going from
        // the last row back keeps the positions still to be tapped unchanged.
        for (int i = 2; i >= 1; i--) {
            row(all, i).findViewById(R.id.buttonPay).performClick();
            assertEquals("System error try again later", Screens.toast());
            assertNull(started(screen));
        }
        // Only the complete fee row is left in storage.
        assertEquals(1, new DBHelper(app).getServices("all").size());

        row(all, 0).findViewById(R.id.buttonPay).performClick();
        Intent pay = started(screen);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        // The title joins the row title, " Fee KES. " and the amount: "credit report" and 250 give
        // "credit report Fee KES. 250".
        assertEquals("credit report Fee KES. 250", pay.getStringExtra("title"));
        assertEquals("250", pay.getStringExtra("amount"));
        assertEquals("1", pay.getStringExtra("payment_channel"));
        assertEquals("4", pay.getStringExtra("service_id"));
        assertEquals("34567890", pay.getStringExtra("id_no"));
        assertEquals("254733444555", pay.getStringExtra("phone"));
        assertTrue(screen.isFinishing());
    }
}
