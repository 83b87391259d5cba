/*
 * Drives the loan restructure flow end to end through Robolectric screens, against a BackEnd and
 * Loans data started fresh before each test. restructureScreen saves the types from Loans.types
 * into the session before opening the screen. page and sheet wait for the apply page and for the
 * bottom sheet fragment, and restructure chains the steps every request needs. Loans.restructures
 * records each request the back end accepts, so tests check both the dialog text the app shows and
 * what was actually sent. Fragment positions 0 and 1 hold the apply and Restructured pages, and an
 * open sheet is an extra fragment after them.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.BorrowJobsTest.ID;
import static com.lorlavo.crystobol.BorrowJobsTest.column;
import static com.lorlavo.crystobol.BorrowJobsTest.error;
import static com.lorlavo.crystobol.BorrowJobsTest.row;
import static com.lorlavo.crystobol.BorrowJobsTest.signedIn;
import static com.lorlavo.crystobol.BorrowJobsTest.text;
import static com.lorlavo.crystobol.BorrowJobsTest.type;
import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;
import backend.Loans;

import com.google.android.material.tabs.TabLayout;
import com.lorlavo.crystobol.activites.LoanRestructureActivity;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.fragment.BottomSheetApplyLoanReFragment;
import com.lorlavo.crystobol.utils.Session;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

/** Loan restructure from home: the types, the member's loan accounts, the restructure request and the member's restructure requests, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class RestructureJobsTest {
    /**
     * Reply text for an accepted request; restructure waits for it, and the caller must confirm
     * that dialog before starting the next request.
     */
    private static final String RECEIVED = "Loan restructure request received Successfully.";
    private BackEnd backEnd;
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        // A new back end for every test, so members, loans and recorded restructures from one test
        // never reach the next.
        backEnd = BackEnd.start();
    }

    /** Signed in with the restructure types home stored, and the restructure screen open. */
    private LoanRestructureActivity restructureScreen() throws Exception {
        JSONArray types = new JSONArray();
        // Each Loans.types entry is read as id, name and description at indexes 0 to 2 and becomes
        // a JSON object with those three keys.
        for (String[] t : Loans.types) types.put(new JSONObject().put("id", t[0]).put("name", t[1]).put("description", t[2]));
        // Saved before the screen opens, so it starts as if home had just fetched and stored the
        // types.
        new Session(app).setRestructureLoanConfig(types.toString());
        return Screens.open(LoanRestructureActivity.class, new Intent(app, LoanRestructureActivity.class));
    }

    private static View page(LoanRestructureActivity screen) {
        // Waits until the first fragment has been added and also inflated; reading getView before
        // that would give null.
        await("apply page", () -> !screen.getSupportFragmentManager().getFragments().isEmpty()
                && screen.getSupportFragmentManager().getFragments().get(0).getView() != null);
        return screen.getSupportFragmentManager().getFragments().get(0).getView();
    }

    private static View sheet(LoanRestructureActivity screen) {
        // Scans every fragment because the sheet is added after the pages and has no fixed index.
        await("bottom sheet", () -> {
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof BottomSheetApplyLoanReFragment && f.getView() != null) return true;
            }
            return false;
        });
        for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof BottomSheetApplyLoanReFragment) return f.getView();
        }
        // Only reached if the sheet was removed between the wait above and this loop.
        return null;
    }

    /** Applies on the loan of that row the restructure of that box with that value, accepts, and waits for the answer's message. */
    private static void restructure(LoanRestructureActivity screen, RecyclerView loans, int row, int box, int input, String value, String message) {
        row(loans, row).findViewById(R.id.loan_restructure_apply).performClick();
        View sheet = sheet(screen);
        // The steps must run in this order: next_to_apply reveals the form, and only then do the
        // kind box and its input exist to be clicked and filled.
        sheet.findViewById(R.id.next_to_apply).performClick();
        sheet.findViewById(box).performClick();
        type(sheet, input, value);
        sheet.findViewById(R.id.apply_re_loan_apply_now).performClick();
        Screens.confirm();
        // The reply dialog replaces the confirmation dialog; it is left showing for the caller to
        // confirm.
        await(message, () -> message.equals(Screens.dialogMessage()));
    }

    /** Selects the Restructured tab and returns its page once it has a view. */
    private static View restructuredPage(LoanRestructureActivity screen) {
        ((TabLayout) screen.findViewById(R.id.tabs)).getTabAt(1).select();
        // Index 1 is the Restructured page; its view exists only after the tab selection has let
        // the pager create it.
        await("restructured page", () -> screen.getSupportFragmentManager().getFragments().get(1).getView() != null);
        return screen.getSupportFragmentManager().getFragments().get(1).getView();
    }

    /** Whether the restructure screen is among the screens home started since the last look. */
    private static boolean started(MainActivity home) {
        // getNextStartedActivity removes each intent it returns, so this drains the queue. A later
        // call only sees screens started after this one: after the types are cleared, the second
        // check finds nothing left over from the first click.
        for (Intent i; (i = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(LoanRestructureActivity.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void fromHomeTheTypesAreStoredAndTheRestructureScreenOpensOrTheMissingTypesAreSaid() {
        Session session = signedIn(backEnd, 60);
        MainActivity home = Screens.open(MainActivity.class, new Intent(app, MainActivity.class));
        // Home starts with the local session a minute old; the PIN gate renews it.
        BorrowJobsTest.freshFor(session, 60);
        // First tap on the restructure entry: home fetches the types, stores them in the session
        // and starts the screen, which the next two lines check.
        home.findViewById(R.id.covid_19).performClick();
        await("restructure screen", () -> started(home));
        assertTrue(session.getRestructureLoanConfig().contains("Interest holiday"));

        // With the type list empty, the same tap must toast the error and start no screen.
        Loans.types.clear();
        home.findViewById(R.id.covid_19).performClick();
        await("no types", () -> "error updating structure types.".equals(Screens.toast()));
        assertFalse(started(home));
    }

    @Test
    public void noLoanAccountsShowTheNoLoanLayoutAndClosedOnesTheRetry() throws Exception {
        signedIn(backEnd, 60);
        View none = page(restructureScreen());
        // No accounts at all shows the no-loan layout.
        await("no loans", () -> none.findViewById(R.id.no_loan_restructure_found).getVisibility() == View.VISIBLE);

        Loans.Account account = Loans.disburse(Loans.request(ID, "7000", "6", "P201"), "BARAKA BANK");
        // A loan whose only account is closed gives the retry layout instead of the list.
        account.status = "Closed";
        View page = page(restructureScreen());
        await("retry", () -> page.findViewById(R.id.retry_apply_loan_restructure_house).getVisibility() == View.VISIBLE);
        // Set back to Active before the retry, so the reload finds exactly one account to list.
        account.status = "Active";
        page.findViewById(R.id.retry_apply_loan_restructure).performClick();
        RecyclerView list = page.findViewById(R.id.recycler_view_applying);
        await("loan listed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(Arrays.asList("BARAKA BANK"), column(list, R.id.loan_restructure_institution_title));
        assertEquals(" : Personal Loan", text(row(list, 0), R.id.loan_restructure_product_type_name));
    }

    @Test
    public void aLoanIsRestructuredOnceWithTheChosenKindAndItsValue() throws Exception {
        signedIn(backEnd, 60);
        Loans.Account account = Loans.disburse(Loans.request(ID, "7000", "6", "P201"), "BARAKA BANK");
        LoanRestructureActivity screen = restructureScreen();
        RecyclerView list = page(screen).findViewById(R.id.recycler_view_applying);
        await("loan listed", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.loan_restructure_view_more).performClick();
        View sheet = sheet(screen);
        assertEquals("BARAKA BANK", text(sheet, R.id.display_institution_name));
        assertEquals(" : " + account.accountNumber, text(sheet, R.id.display_account_number));
        assertEquals(" : 1254.17", text(sheet, R.id.display_instalment_amount));
        sheet.findViewById(R.id.next_to_apply).performClick();
        // After next_to_apply the apply form is shown inside the same sheet.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.load_re_apply_house).getVisibility());
        // Validation runs in steps: no kind chosen gives a toast, a kind with an empty value gives
        // a required error, and only a filled value reaches the confirmation.
        sheet.findViewById(R.id.apply_re_loan_apply_now).performClick();
        assertEquals("Specify preferred terms", Screens.toast());
        sheet.findViewById(R.id.terms_installment_amount).performClick();
        sheet.findViewById(R.id.apply_re_loan_apply_now).performClick();
        assertEquals("required", error(sheet, R.id.new_installment_amount));
        type(sheet, R.id.new_installment_amount, "900");
        sheet.findViewById(R.id.apply_re_loan_apply_now).performClick();
        assertEquals("Please confirm your request to restructure your loan as follows: \ninstallment amount of 900", Screens.dialogMessage());
        Screens.confirm();
        await("received", () -> "Loan restructure request received Successfully.".equals(Screens.dialogMessage()));
        JSONObject sent = Loans.restructures.get(0);
        // payment_period is empty because only the installment-amount kind was chosen.
        // current_balance is the 7000 principal written with two decimals. restructure_type_id "1"
        // is what goes with the installment-amount box.
        assertEquals(Arrays.asList("1", "900", "", account.accountNumber, "7000.00", "false", "254711222333"),
                Arrays.asList(sent.get("restructure_type_id"), sent.get("new_installment_amount"), sent.get("payment_period"),
                        sent.get("account_number"), sent.get("current_balance"), sent.get("pre_covid_default"), sent.get("phone_number")));
        Screens.confirm();
        // Confirming the reply closes the sheet, leaving only the two page fragments.
        await("sheet closed", () -> screen.getSupportFragmentManager().getFragments().size() == 2);

        // A second request on the same loan, even with another kind, is refused and nothing more
        // is recorded, so each loan is restructured once.
        restructure(screen, list, 0, R.id.terms_moratorium, R.id.new_payment_period, "3", "Loan restructure request already exists.");
        assertEquals(1, Loans.restructures.size());
    }

    /** Signed in with one loan and the restructure screen open, asks on it for an installment amount of 900, up to the confirmation. */
    private LoanRestructureActivity askingFor900() throws Exception {
        // Stops with the confirmation dialog showing, so each caller decides when the request goes
        // out.
        signedIn(backEnd, 60);
        Loans.disburse(Loans.request(ID, "7000", "6", "P201"), "BARAKA BANK");
        LoanRestructureActivity screen = restructureScreen();
        RecyclerView list = page(screen).findViewById(R.id.recycler_view_applying);
        await("loan listed", () -> list.getAdapter().getItemCount() == 1);
        row(list, 0).findViewById(R.id.loan_restructure_apply).performClick();
        View sheet = sheet(screen);
        sheet.findViewById(R.id.next_to_apply).performClick();
        sheet.findViewById(R.id.terms_installment_amount).performClick();
        type(sheet, R.id.new_installment_amount, "900");
        sheet.findViewById(R.id.apply_re_loan_apply_now).performClick();
        return screen;
    }

    @Test
    public void aRestructureLeftUnansweredIsSaidToHaveFailed() throws Exception {
        askingFor900();
        // The back end holds its answer past the app's time-out.
        synchronized (backEnd) {
            // While the test holds the back end's lock its reply is held back, and the wait runs
            // inside the lock, so the toast can only come from the app's own time-out.
            Screens.confirm();
            await("no connection", () -> "Unable to connect! please check your internet connection and try again.".equals(Screens.toast()));
        }
        // The loading popup must also be gone after the failure.
        assertFalse(Screens.popup().isShowing());
    }

    @Test
    public void closingTheSheetOrLeavingTheScreenBeforeTheAnswerClosesTheLoader() throws Exception {
        LoanRestructureActivity screen = askingFor900();
        // The back end holds its answer until back has closed the sheet.
        synchronized (backEnd) {
            // The request goes out, then back is pressed on the sheet's dialog while the reply is
            // still held; the idle lets the dismissal run before the lock is released.
            Screens.confirm();
            for (Fragment f : screen.getSupportFragmentManager().getFragments()) {
                if (f instanceof BottomSheetApplyLoanReFragment) ((BottomSheetApplyLoanReFragment) f).getDialog().onBackPressed();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        await("loader closed", () -> !Screens.popup().isShowing());
        // The request still reached the back end; closing the sheet only closes the loader and
        // does not withdraw it.
        assertEquals(1, Loans.restructures.size());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());

        // The screen is left, and destroyed, while it loads the loan accounts.
        ActivityController<LoanRestructureActivity> left = Robolectric.buildActivity(LoanRestructureActivity.class, new Intent(app, LoanRestructureActivity.class));
        synchronized (backEnd) {
            // setup starts loading the accounts and shows the loader. Destroying the screen while
            // the lock is held means the reply arrives after the screen is gone, and the loader
            // must still close.
            left.setup();
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(Screens.popup().isShowing());
            left.pause().stop().destroy();
        }
        await("loader closed", () -> !Screens.popup().isShowing());
    }

    @Test
    public void theRestructuredPageListsTheMembersOwnRequestsNewestFirstWithTheirDetailOrSaysThereAreNone() throws Exception {
        signedIn(backEnd, 60);
        // Names are set so the Restructured rows can be checked for the member's full name.
        backEnd.members.get(ID).firstName = "Achieng";
        backEnd.members.get(ID).lastName = "Otieno";
        Loans.Account first = Loans.disburse(Loans.request(ID, "7000", "6", "P201"), "BARAKA BANK");
        Loans.Account second = Loans.disburse(Loans.request(ID, "12000", "12", "P101"), "AMANI SACCO");
        LoanRestructureActivity screen = restructureScreen();
        RecyclerView loans = page(screen).findViewById(R.id.recycler_view_applying);
        await("loans listed", () -> loans.getAdapter().getItemCount() == 2);
        // Each reply dialog is confirmed before the next request, so restructure always waits on a
        // fresh reply.
        restructure(screen, loans, 0, R.id.terms_installment_amount, R.id.new_installment_amount, "900", RECEIVED);
        Screens.confirm();
        restructure(screen, loans, 1, R.id.terms_payment_period, R.id.new_payment_period, "12", RECEIVED);
        Screens.confirm();
        RecyclerView list = restructuredPage(screen).findViewById(R.id.recycler_view_restructured);
        await("restructures listed", () -> list.getAdapter().getItemCount() == 2);
        // The later request is listed first, and each row shows the kind chosen with its value.
        assertEquals(Arrays.asList(second.accountNumber, first.accountNumber), column(list, R.id.restructured_account_number));
        assertEquals(Arrays.asList("Payment period : 12", "Installment amount : 900"), column(list, R.id.restructured_data));
        assertEquals(Arrays.asList("Achieng Otieno", "Achieng Otieno"), column(list, R.id.restructured_account_name));

        // A second member with no requests signs in; their page shows the empty layout, so the
        // list holds only the signed-in member's own requests.
        Screens.member(backEnd, "29876543", "254722333444", "1357");
        BorrowJobsTest.freshFor(new Session(Screens.logIn("0722333444", "1357")), 60);
        View none = restructuredPage(restructureScreen());
        await("none", () -> none.findViewById(R.id.no_restructure_found).getVisibility() == View.VISIBLE);
    }
}
