/*
 * Drives the business screen end to end under Robolectric: each test seeds companies through
 * Companies, logs a member in, opens CompanyActivity, taps its views and then checks rows, toasts,
 * dialogs and what the back end recorded. The helpers share the BackEnd started before every test
 * and the static MainActivity.businessMode flag that is reset there. Uploads go through a small
 * ContentProvider that serves files written to the cache directory, so a picked document reaches
 * the screen as a content URI with a name and a size. Loads that finish later are waited out with
 * await, which polls a condition, and the main looper is idled where dialogs or delayed work must
 * run.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import backend.Accounts;
import backend.BackEnd;
import backend.Companies;

import com.lorlavo.crystobol.activites.CompanyActivity;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.MyAccountActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/** Business registration through the Business screen against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {
    /**
     * Exact message of the dialog that both the add flow and the edit flow wait for after a save
     * is accepted.
     */
    private static final String RECEIVED = "Company received please wait as we validate. This can take a few hours.";
    /**
     * Assigned in setUp before each test; logIn and the assertions on recorded requests and
     * members read it.
     */
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        // Started before every test so that members, companies and requests seeded by one test are
        // set up again for the next.
        backEnd = BackEnd.start();
        // The flag is static, so it outlives a test; the company-mode test sets it to true, and
        // without this reset later tests would open the Business screen in company mode.
        MainActivity.businessMode = false;
    }

    /** A member with a paid activation and PIN 1234, logged in through the log-in screen. */
    private void logIn(String id, String first) {
        // Numbered from 500, apart from the ids (1, 2, ...) the companies get.
        String memberId = String.valueOf(500 + backEnd.members.size());
        // The mobile is "2547" followed by the id, which is why the add-company test expects
        // 254711000003 for id 11000003; the PIN stays 1234 to match what pin() keys.
        BackEnd.Member m = Screens.member(backEnd, id, "2547" + id, "1234");
        m.memberId = memberId;
        m.firstName = first;
        m.lastName = "Doe";
        // Marks the activation as paid so the log-in reaches the home screen instead of stopping
        // at a payment step.
        backEnd.markPaid(id, "1");
        // Logs in with "07" plus the same id, and the PIN set on the member above.
        Screens.logIn("07" + id, "1234");
    }

    private CompanyActivity businessScreen() {
        CompanyActivity screen = Screens.open(CompanyActivity.class, new Intent(ApplicationProvider.getApplicationContext(), CompanyActivity.class));
        // Idles the looper for 100 ms so the work the screen posts on creation runs before the
        // test looks at its views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static String text(View root, int id) {
        // String.valueOf turns the CharSequence into a String and gives "null" rather than failing
        // if the text is null.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static String first(View root, int list) {
        // Reads the first child of a list container, which must be a TextView; a ViewGroup with no
        // children returns null here and the cast then fails.
        return String.valueOf(((TextView) ((ViewGroup) root.findViewById(list)).getChildAt(0)).getText());
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    private static View row(CompanyActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_company);
        // A RecyclerView binds its rows during layout, so the holder for a position can be missing
        // right after data arrives; waiting until it exists keeps the lookup below from throwing a
        // NullPointerException.
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A document provider backed by files, as the system's are: its streams close a file descriptor. */
    public static class Docs extends ContentProvider {
        private File file(Uri uri) { return new File(getContext().getCacheDir(), uri.getLastPathSegment()); }
        @Override public boolean onCreate() { return true; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Always opens read-only, whatever mode is asked for; a missing file ends in
            // FileNotFoundException, which reaches the caller.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /** The name and size a picker reports. */
        @Override public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The cursor has one row and ignores the column index: every long is the file length
            // and every string is the file name, so whichever column the screen asks for size or
            // display name, it gets a real value.
            return new BaseCursor() {
                @Override public boolean moveToFirst() { return true; }
                @Override public boolean isNull(int column) { return false; }
                @Override public long getLong(int column) { return file(uri).length(); }
                @Override public String getString(int column) { return file(uri).getName(); }
                // A no-op close keeps the anonymous cursor usable however often the screen closes
                // it.
                @Override public void close() { }
            };
        }
        /**
         * Every URI reports the PDF type, so the screen sees each picked file as a PDF.
         */
        @Override public String getType(Uri uri) { return "application/pdf"; }
        /**
         * Insert, delete and update are not used by these tests; they return null or zero.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** A picked document: a file the document provider serves. */
    private static Uri pdf(String name, int size) throws Exception {
        // The file starts with a PDF header and the name, then is padded with zero bytes to the
        // size asked for; Math.max keeps at least 20 bytes, and a header longer than the size is
        // cut off by copyOf. For example, pdf("cr12.pdf", 300) makes 300 bytes that begin
        // "%PDF-1.4 cr12.pdf".
        byte[] bytes = Arrays.copyOf(("%PDF-1.4 " + name).getBytes(), Math.max(size, 20));
        Files.write(new File(ApplicationProvider.getApplicationContext().getCacheDir(), name).toPath(), bytes);
        // Registers the provider under docs.example on every call, so any URI this method returns
        // can be resolved by the screen's content resolver.
        Robolectric.setupContentProvider(Docs.class, "docs.example");
        return Uri.parse("content://docs.example/" + name);
    }

    /** Taps an upload and answers the document picker it opens with the file. */
    private static void pick(CompanyActivity screen, View root, int upload, Uri file) {
        root.findViewById(upload).performClick();
        // The tap must have started an activity for result; the result is sent back to that same
        // request below.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        // The screen asks through a chooser, so a plain ACTION_GET_CONTENT start would fail this
        // check.
        assertEquals(Intent.ACTION_CHOOSER, asked.intent.getAction());
        // Sends RESULT_OK with the content URI as data, as a picker would, so the screen reads the
        // file through Docs.
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** Opens the PIN gate and keys the PIN 1234. */
    private static ValidationActivity pin(Intent gate) {
        ValidationActivity pin = Screens.open(ValidationActivity.class, gate);
        // Taps the keys 1, 2, 3 and 4 in that order, which is the PIN that logIn sets.
        for (int id : new int[]{R.id.pin_1, R.id.pin_2, R.id.pin_3, R.id.pin_4}) pin.findViewById(id).performClick();
        return pin;
    }

    private static void pickDate(View root, int year, int month, int day) {
        root.findViewById(R.id.company_reg_date_layout).performClick();
        // Tapping the date field must show a DatePickerDialog; the cast fails if the latest dialog
        // is of another kind.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month is zero-based, as with DatePicker, so (2021, 2, 5) selects 5 March 2021 and
        // later reads back as "2021-03-05".
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the date-set callback, which is posted to the main looper, before the caller saves.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void save(View popup, String toast) {
        popup.findViewById(R.id.save_data).performClick();
        // Save and check the toast together, so each step in the validation order is tied to the
        // exact message it shows.
        assertEquals(toast, Screens.toast());
    }

    @Test
    public void tabsPageThroughEachStateAndPendingRowsExplainTheirState() {
        logIn("11000001", "Jane");
        // Firm 1 to Firm 101 are each received and then approved, with registration numbers PVT-1
        // to PVT-101.
        for (int i = 1; i <= 101; i++) {
            Companies.received("11000001", "Firm " + i, "PVT-" + i, "2020-01-02", "firm" + i + "@example.com");
            Companies.approve("PVT-" + i);
        }
        // Files are keyed by type; "1" is the certificate, shown later as PVT-W_certificate.pdf.
        Companies.received("11000001", "Waiting Ltd", "PVT-W", "2021-03-05", "w@example.com").files.put("1", new byte[]{1});
        // Deactivating PVT-101 moves it from the approved tab to pending, which leaves Firm 1 to
        // 100 and Firm 102 approved.
        Companies.deactivate("PVT-101");
        Companies.received("11000001", "Refused Ltd", "PVT-R", "2021-03-05", "r@example.com");
        Companies.reject("PVT-R", "Blurred certificate", "certificate");
        // Received last, so Firm 102 is the 101st approved company and the test expects it to open
        // page 2.
        Companies.received("11000001", "Firm 102", "PVT-102", "2020-01-02", "firm102@example.com");
        Companies.approve("PVT-102");

        CompanyActivity screen = businessScreen();
        View top = screen.getWindow().getDecorView();
        await("approved page 1", () -> text(top, R.id.pageOutOf).equals("Showing page 1 out of 2"));
        assertEquals("Firm 1", text(row(screen, 0), R.id.company_name));
        screen.findViewById(R.id.pageBefore).performClick();
        // Paging back from page 1 loads nothing and only shows this toast.
        assertEquals("Nothing to load...", Screens.toast());
        screen.findViewById(R.id.pageNext).performClick();
        await("approved page 2", () -> text(top, R.id.pageOutOf).equals("Showing page 2 out of 2"));
        assertEquals("Firm 102", text(row(screen, 0), R.id.company_name));
        screen.findViewById(R.id.pageNext).performClick();
        // Paging past the last page gives the same toast and keeps page 2.
        assertEquals("Nothing to load...", Screens.toast());

        screen.findViewById(R.id.rejected).performClick();
        await("rejected", () -> screen.companyModels.size() == 1);
        // A single rejected company needs no paging, so the pagination bar is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pagenation).getVisibility());
        // PVT-R was rejected only for its certificate, so the invalid-certificate mark shows on
        // its row.
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.check_invalid_cert).getVisibility());

        screen.findViewById(R.id.approved_false).performClick();
        // Pending holds the deactivated PVT-101 in row 0 and the waiting PVT-W in row 1.
        await("pending", () -> screen.companyModels.size() == 2);
        row(screen, 0).findViewById(R.id.company_error).performClick();
        assertEquals("Company account (PVT-101) is inactive! please contact customer service", Screens.dialogMessage());
        Screens.confirm();
        // Confirming the inactive-account dialog starts another screen with the error extra
        // "customer_support".
        assertEquals("customer_support", shadowOf(screen).getNextStartedActivity().getStringExtra("error"));
        View waiting = row(screen, 1);
        // Expanding the row shows the file names; the certificate label shows the company number
        // with "_certificate.pdf".
        waiting.findViewById(R.id.image_expend).performClick();
        assertEquals(": PVT-W_certificate.pdf", text(waiting, R.id.company_cert));
        waiting.findViewById(R.id.company_error).performClick();
        assertEquals("Company (PVT-W) is not validated yet! please wait as we finalize on validation process. This usually takes few hours.", Screens.dialogMessage());
    }

    @Test
    public void rejectedTabListsACompanyWithoutARegisteredDate() {
        logIn("11000010", "Jane");
        Companies.received("11000010", "Kilo Ltd", "PVT-K", "2020-01-02", "kilo@example.com");
        // Lima Ltd is received with a null registration date, so its row must still bind.
        Companies.received("11000010", "Lima Ltd", "PVT-L", null, "lima@example.com");
        Companies.reject("PVT-K", "Blurred certificate", "certificate");
        Companies.reject("PVT-L", "No registration date", "date");
        CompanyActivity screen = businessScreen();
        screen.findViewById(R.id.rejected).performClick();
        await("both rejected rows", () -> screen.companyModels.size() == 2);
        // Row 1 is Lima Ltd; a missing date shows as "invalid date" instead of failing the bind.
        assertEquals(": invalid date", text(row(screen, 1), R.id.company_date_reg));
    }

    @Test
    public void refreshBySwipeOrTapShowsWhatTheBackOfficeApproved() {
        logIn("11000002", "Jane");
        CompanyActivity screen = businessScreen();
        // A member with no companies sees the empty-state layout rather than the list.
        await("empty state", () -> screen.findViewById(R.id.refresh_layout_house).getVisibility() == View.VISIBLE);
        Companies.received("11000002", "Alpha Ltd", "PVT-A", "2020-01-02", "a@example.com");
        Companies.approve("PVT-A");
        // Tapping the empty-state layout reloads, which picks up PVT-A, approved after the screen
        // opened.
        screen.findViewById(R.id.refresh_layout).performClick();
        await("approved row", () -> screen.companyModels.size() == 1);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.company_list).getVisibility());

        Companies.received("11000002", "Beta Ltd", "PVT-B", "2020-01-02", "b@example.com");
        Companies.approve("PVT-B");
        SwipeRefreshLayout swipe = screen.findViewById(R.id.refresh_swipe_company);
        // setRefreshing(true) from code does not call the refresh listener, so onRefresh is called
        // directly to act like a swipe.
        swipe.setRefreshing(true);
        screen.onRefresh();
        await("second row", () -> screen.companyModels.size() == 2);
        // After one second the spinner must be stopped again once the reload has finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void addCompanyChecksEachFieldThenSendsItAndListsItUnderPending() throws Exception {
        logIn("11000003", "Jane");
        CompanyActivity screen = businessScreen();
        screen.findViewById(R.id.add_company).performClick();
        View popup = Screens.popup().getContentView();
        // The checks run in this order: name, date, email, certificate, then the later documents.
        // An empty form fails first on the name, and a filled name and number with no date fails
        // on the date.
        save(popup, "Invalid Company Name.");
        type(popup, R.id.company_name, "Gamma Traders");
        type(popup, R.id.company_reg_number, "PVT-G1");
        save(popup, "Invalid Date.");
        pickDate(popup, 2021, 2, 5);
        type(popup, R.id.company_email, "gamma@");
        save(popup, "Invalid Company Email Address.");
        type(popup, R.id.company_email, "info@gamma.example");
        // 5001 KiB is 5,121,024 bytes, over the limit; 5000 KiB (5,120,000 bytes) below is
        // accepted, so the limit lies between the two.
        pick(screen, popup, R.id.company_reg_upload, pdf("big.pdf", 5001 * 1024));
        assertEquals("File too large! maximum length is 5MB. Try another file.", Screens.dialogMessage());
        Screens.confirm();
        // The oversized file was refused, so the certificate slot is still empty.
        save(popup, "Please upload Company Certificate.");
        pick(screen, popup, R.id.company_reg_upload, pdf("cert.pdf", 5000 * 1024));
        pick(screen, popup, R.id.company_approval_doc_upload, pdf("approval.pdf", 300));
        pick(screen, popup, R.id.company_cr12, pdf("cr12.pdf", 300));
        // Closing the third file clears the CR12 pick, so the next save reports CR12 as missing
        // even though one was picked.
        popup.findViewById(R.id.file_three_close).performClick();
        save(popup, "Please upload CR12 Document.");
        pick(screen, popup, R.id.company_cr12, pdf("cr12.pdf", 300));

        popup.findViewById(R.id.save_data).performClick();
        await("received", () -> RECEIVED.equals(Screens.dialogMessage()));
        Screens.confirm();
        await("pending row", () -> screen.companyModels.size() == 1);
        // A successful save closes the popup, and the new company shows under the pending list.
        assertFalse(Screens.popup().isShowing());
        assertEquals("Gamma Traders", text(row(screen, 0), R.id.company_name));
        Companies.Company sent = Companies.byNumber("PVT-G1");
        // The picked date, the email and the member's mobile ("2547" plus the id) are what reached
        // the back end.
        assertEquals("2021-03-05 info@gamma.example 254711000003", sent.registeredDate + " " + sent.email + " " + sent.mobile);
        // File type "1" holds the certificate at its full 5,120,000 bytes, so the upload was not
        // truncated.
        assertEquals(5000 * 1024, sent.files.get("1").length);
        // File type "3" holds the CR12 document picked the second time.
        assertTrue(new String(sent.files.get("3")).startsWith("%PDF-1.4 cr12.pdf"));
    }

    @Test
    public void approvalFormDownloadsAfterTheStorageCheckAndOpens() throws Exception {
        logIn("11000004", "Jane");
        CompanyActivity screen = businessScreen();
        screen.findViewById(R.id.add_company).performClick();
        Screens.popup().getContentView().findViewById(R.id.downloadApprovalDoc).performClick();
        // The download first shows an instruction dialog; only confirming it starts the download.
        assertEquals("Please sign, stamp and upload the document for approval.", Screens.dialogMessage());
        Screens.confirm();
        assertEquals("Downloading...", Screens.toast());
        // The download goes through a permission request with code 2084 before the file is
        // written.
        assertEquals(2084, shadowOf(screen).getLastRequestedPermission().requestCode);
        await("downloaded", () -> "File Downloaded successfully. Find it from your Downloads.".equals(Screens.dialogMessage()));
        File saved = new File(Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOWNLOADS, Companies.FORM);
        // The saved file must match the form bytes from Companies byte for byte.
        assertTrue(Arrays.equals(Companies.form(), Files.readAllBytes(saved.toPath())));

        // Confirming the success dialog opens the file.
        Screens.confirm();
        Intent open = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is opened through a content URI under crystobol.provider, not through a file
        // path.
        assertEquals("content://crystobol.provider/external_files/Download/" + Companies.FORM, String.valueOf(open.getData()));
    }

    @Test
    public void switchToAnApprovedCompanyAndBackToPersonalThroughThePinGate() {
        logIn("11000005", "Jane");
        Companies.received("11000005", "Delta Ltd", "PVT-D", "2020-01-02", "delta@example.com");
        Companies.approve("PVT-D");
        // The home screen is opened first so the test can check that switching finishes it as
        // well.
        MainActivity home = Screens.open(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class));
        CompanyActivity screen = businessScreen();
        await("approved row", () -> screen.companyModels.size() == 1);
        row(screen, 0).findViewById(R.id.switch_my_account).performClick();
        // Switching finishes both the home screen and the Business screen.
        assertTrue(home.isFinishing() && screen.isFinishing());
        Session session = new Session(screen);
        assertTrue(session.isSwitchedToCompany());
        BackEnd.Member delta = Companies.byNumber("PVT-D").account;
        // After the switch the session holds the company: name Delta Ltd, the company number as
        // identity, the member id of the company's own account and the company email.
        assertEquals("Delta Ltd PVT-D " + delta.memberId + " delta@example.com", session.getFirstName() + " " + session.getIdentityNumber() + " "
                + session.getMemberId() + " " + session.getCompanyEmail());
        // In company mode the Business screen lists the person's companies, by the token's identity.
        MainActivity.businessMode = true;
        CompanyActivity inCompanyMode = businessScreen();
        await("listed for the person", () -> inCompanyMode.companyModels.size() == 1);

        // The intent the Business screen started on switching opens the home screen again, now in
        // company mode.
        MainActivity company = Screens.open(MainActivity.class, shadowOf(screen).getNextStartedActivity());
        assertEquals("Active on business account,\nSwitch to personal account?", text(company.getWindow().getDecorView(), R.id.switch_text));

        // Acting for the company: its credit report passes the gate to its fee, asked for its number.
        company.findViewById(R.id.credit_report).performClick();
        // Clicking the credit report starts the PIN gate; its intent is taken before the queue is
        // cleared.
        Intent askPin = shadowOf(company).getNextStartedActivity();
        shadowOf(company).clearNextStartedActivities(); // the home's permission requests
        ValidationActivity reportGate = pin(askPin);
        await("company fee", () -> Screens.next(reportGate) != null);
        Intent fee = Screens.next(reportGate);
        // The fee screen is for the company credit report, with the title and service id "8" that
        // the test checks.
        assertEquals("COMPANY CREDIT REPORT Fee KES. 1000 8", fee.getStringExtra("title") + " " + fee.getStringExtra("service_id"));
        // The first request the back end recorded carries the company number, not the person's id.
        assertEquals("PVT-D", backEnd.requests.get(0).identityNumber);
        // My account answers for the company: its own email and balance.
        Accounts.of(backEnd.members.get("11000005")).balance = "15.00";
        Accounts.of(delta).balance = "2500.00";
        MyAccountActivity account = Screens.open(MyAccountActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MyAccountActivity.class));
        await("company email", () -> ": delta@example.com".equals(text(account.getWindow().getDecorView(), R.id.company_view_email)));
        account.findViewById(R.id.my_balance).performClick();
        await("company balance", () -> "My Balance : KES. 2500.00".equals(Screens.dialogMessage()));

        company.findViewById(R.id.switch_button).performClick();
        Intent gate = shadowOf(company).getNextStartedActivity();
        // Switching back must go through ValidationActivity, the PIN gate.
        assertEquals(ValidationActivity.class.getName(), gate.getComponent().getClassName());
        ValidationActivity pin = pin(gate);
        await("personal again", () -> !new Session(pin).isSwitchedToCompany());
        // The session made before the switch now reads the person's first name and id again.
        assertEquals("Jane 11000005", session.getFirstName() + " " + session.getIdentityNumber());
        // Once the PIN is accepted, the gate starts the home screen.
        assertEquals(MainActivity.class.getName(), shadowOf(pin).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void detailsPopupShowsMembersAndFilesAndAddsAMember() {
        logIn("11000007", "John");
        // John logs in first so he exists as a member who can be added; Jane logs in last and
        // stays logged in as the owner.
        logIn("11000006", "Jane");
        Companies.Company c = Companies.received("11000006", "Echo Ltd", "PVT-E", "2020-01-02", "echo@example.com");
        c.files.put("1", new byte[]{1});
        Companies.approve("PVT-E");
        CompanyActivity screen = businessScreen();
        await("approved row", () -> screen.companyModels.size() == 1);
        row(screen, 0).findViewById(R.id.company_setting).performClick();
        View popup = Screens.popup().getContentView();
        assertEquals(": PVT-E : echo@example.com", text(popup, R.id.company_view_reg) + " " + text(popup, R.id.company_view_email));
        // The owner is listed first among members, and the certificate is listed first among
        // files.
        assertEquals("Jane Doe", first(popup, R.id.members_list));
        assertEquals("PVT-E_certificate.pdf", first(popup, R.id.file_list));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.make_admin).getVisibility());

        type(popup, R.id.member_id, "123");
        popup.findViewById(R.id.add_member_send).performClick();
        // A three-digit id is refused on the spot with a toast.
        assertEquals("Invalid Id Number", Screens.toast());
        type(popup, R.id.member_id, "11000007");
        popup.findViewById(R.id.add_member_send).performClick();
        await("added", () -> "Member 11000007 added successfully.".equals(Screens.dialogMessage()));
        // The added member is recorded in the company's members map with the value false.
        assertEquals(Boolean.FALSE, c.members.get("11000007"));
    }

    @Test
    public void aRecycledRowShowsOnlyTheFilesOfItsOwnCompany() {
        logIn("11000010", "Jane");
        Companies.Company filed = Companies.received("11000010", "Filed Ltd", "PVT-F", "2021-03-05", "f@example.com");
        for (String type : new String[]{"1", "2", "3"}) filed.files.put(type, new byte[]{1});
        // Bare Ltd has no files, unlike Filed Ltd, which has all three types.
        Companies.received("11000010", "Bare Ltd", "PVT-E", "2021-03-05", "e@example.com");
        CompanyActivity screen = businessScreen();
        screen.findViewById(R.id.approved_false).performClick();
        await("pending", () -> screen.companyModels.size() == 2);
        RecyclerView list = screen.findViewById(R.id.recycler_company);
        for (int id : new int[]{R.id.company_cert, R.id.company_approval, R.id.company_cr12}) {
            // Row position 1 is Bare Ltd, which has no files, so each file label must be empty;
            // none of Filed Ltd's file names may show there.
            assertEquals("", text(Screens.rebound(list, 0, 1), id));
        }

        Companies.reject("PVT-F", "Blurred certificate", "certificate");
        Companies.reject("PVT-E", "Blurred certificate", "certificate");
        screen.findViewById(R.id.rejected).performClick();
        await("rejected", () -> screen.companyModels.size() == 2);
        // The same must hold after both companies move to the rejected tab.
        for (int id : new int[]{R.id.company_cert, R.id.company_approval, R.id.company_cr12}) {
            assertEquals("", text(Screens.rebound(list, 0, 1), id));
        }
    }

    @Test
    public void rejectedCompanyShowsItsReasonAndIsEditedInItsInvalidFieldsOnly() throws Exception {
        logIn("11000009", "Jane");
        Companies.Company c = Companies.received("11000009", "Hotel Ltd", "PVT-J", "2020-01-02", "hotel@example.com");
        // All five fields are marked invalid, so the edit popup offers each of them for change.
        Companies.reject("PVT-J", "Name and documents do not match", "name", "date", "certificate", "approval", "cr12");
        CompanyActivity screen = businessScreen();
        screen.findViewById(R.id.rejected).performClick();
        await("rejected row", () -> screen.companyModels.size() == 1);
        View row = row(screen, 0);
        row.findViewById(R.id.company_error).performClick();
        assertEquals("Name and documents do not match", Screens.dialogMessage());
        Screens.confirm();
        // Closing the reason dialog leaves the row expanded.
        assertEquals(View.VISIBLE, row.findViewById(R.id.expended).getVisibility());

        row.findViewById(R.id.edit_data).performClick();
        View popup = Screens.popup().getContentView();
        // The registration number was not marked invalid, so it is hidden and cannot be edited.
        assertEquals(View.GONE, popup.findViewById(R.id.company_reg_number).getVisibility());
        assertEquals("Hotel Ltd", text(popup, R.id.company_name));
        type(popup, R.id.company_name, "Hotel Limited");
        // Zero-based month 11 is December, so the stored date becomes 2019-12-31.
        pickDate(popup, 2019, 11, 31);
        // Each entry is an upload button, the layout that shows the picked file and the button
        // that removes it.
        int[][] uploads = {{R.id.company_reg_upload, R.id.file_one_layout, R.id.file_one_close},
                {R.id.company_approval_upload, R.id.file_two_layout, R.id.file_two_close},
                {R.id.company_cr12_upload, R.id.file_three_layout, R.id.file_three_close}};
        for (int[] u : uploads) {
            pick(screen, popup, u[0], pdf("first.pdf", 100));
            assertEquals(View.VISIBLE, popup.findViewById(u[1]).getVisibility());
            popup.findViewById(u[2]).performClick();
            assertEquals(View.GONE, popup.findViewById(u[1]).getVisibility());
        }
        // With all three files removed, the certificate is checked first.
        save(popup, "Please upload Company Certificate.");
        pick(screen, popup, R.id.company_reg_upload, pdf("cert2.pdf", 100));
        pick(screen, popup, R.id.company_approval_upload, pdf("approval2.pdf", 100));
        // With the certificate and approval picked again, only the CR12 is missing.
        save(popup, "Please upload CR12 document.");
        pick(screen, popup, R.id.company_cr12_upload, pdf("cr12b.pdf", 100));

        popup.findViewById(R.id.save_data).performClick();
        await("received", () -> RECEIVED.equals(Screens.dialogMessage()));
        Screens.confirm();
        // The resubmitted company leaves the rejected tab, so the tab falls back to its empty
        // state.
        await("rejected list empty", () -> screen.findViewById(R.id.refresh_layout_house).getVisibility() == View.VISIBLE);
        // The resubmission puts the company back to pending, counts one edit and keeps the number
        // PVT-J while the name and date change.
        assertEquals("pending 1 Hotel Limited PVT-J 2019-12-31", c.state + " " + c.editCount + " " + c.name + " " + c.registrationNumber + " " + c.registeredDate);
        // File type "2" holds the approval document picked the second time.
        assertTrue(new String(c.files.get("2")).startsWith("%PDF-1.4 approval2.pdf"));
    }
}
