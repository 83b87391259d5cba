/*
 * Drives the borrow screen, its products and offers fragments, the borrow-now popup and the two
 * loan history screens under Robolectric, checking what they show against what Loans recorded.
 * signedIn logs a member in through Screens and stamps the local session as valid for a number of
 * minutes; located adds a stored county and constituency so the borrow screen skips its location
 * prompt. borrowScreen opens the screen and advances the main looper 100 ms so its delayed
 * location check runs. offers and search walk the products form into the offers fragment, and row
 * and column lay a RecyclerView out at a fixed size so its rows can be read.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;
import backend.Loans;

import com.lorlavo.crystobol.activites.BorrowMoneyActivity;
import com.lorlavo.crystobol.activites.BorrowMoneyHistoryMyApplicationActivity;
import com.lorlavo.crystobol.activites.BorrowMoneyHistoryMyLoanActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.fragment.BorrowMoneyInstitutionsFragment;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Location, loan products and offers, borrow now, and the two loan history screens, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class BorrowJobsTest {
    /**
     * The same member ID for every test; signedIn creates the member under it and the
     * Loans.request calls file loans for it.
     */
    static final String ID = "31234567";
    /**
     * The exact dialog text that a sent loan request produces; several tests wait on it.
     */
    private static final String RECEIVED = "Loan Request received successfully. Please wait for lender to respond.";
    private BackEnd backEnd;
    /**
     * Used for intents and string resources, which need no particular activity.
     */
    private final Context app = ApplicationProvider.getApplicationContext();

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
    }

    /** A member logs in with phone and PIN; the local session is then fresh, as the PIN gate leaves it. */
    static Session signedIn(BackEnd backEnd, int minutes) {
        // Creates the member with phone 254711222333 and PIN 2468, then logs in with the local
        // form of that phone.
        Screens.member(backEnd, ID, "254711222333", "2468");
        Session session = new Session(Screens.logIn("0711222333", "2468"));
        freshFor(session, minutes);
        return session;
    }

    static void freshFor(Session session, int minutes) {
        // Formats now plus the given minutes as dd/MMM/yyyy hh:mm a, e.g. 60 gives a time one hour
        // ahead; a negative count gives a past time, which the expired-session test uses. The long
        // literal keeps the product out of int arithmetic.
        session.setLocalSession(new SimpleDateFormat("dd/MMM/yyyy hh:mm a").format(new Date(System.currentTimeMillis() + minutes * 60000L)));
    }

    /** Signed in, with the location the borrow screen stored earlier. */
    private Session located() {
        Session session = signedIn(backEnd, 60);
        // IDs and names are stored in pairs; borrow-now later sends county ID 47 and product
        // requests send the location name Langata.
        session.setCountyId("47");
        session.setCountyName("Nairobi");
        session.setLocationId("275");
        session.setLocation("Langata");
        return session;
    }

    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    static String error(View root, int id) {
        // String.valueOf turns a missing error into the text "null", so comparisons never meet a
        // null.
        return String.valueOf(((EditText) root.findViewById(id)).getError());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View popupView() {
        // Callers use this right after an action that opens a popup, so a popup must exist.
        return Screens.popup().getContentView();
    }

    /** Opens the borrow screen and lets its 100 ms location check run. */
    private BorrowMoneyActivity borrowScreen() {
        BorrowMoneyActivity screen = Screens.open(BorrowMoneyActivity.class, new Intent(app, BorrowMoneyActivity.class));
        // Advances the main looper clock 100 ms so the screen's delayed location check runs before
        // the test clicks anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static void select(Spinner spinner, String item) {
        // An item not in the spinner gives index -1 from indexOf, and the wait below can then
        // never succeed.
        spinner.setSelection(items(spinner).indexOf(item));
        // Waits until the spinner reports the item as selected, so selection listeners have run
        // before the test goes on.
        await(item, () -> item.equals(spinner.getSelectedItem()));
    }

    private static List<Object> items(Spinner spinner) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) items.add(spinner.getItemAtPosition(i));
        return items;
    }

    static View row(RecyclerView list, int position) {
        // Lays the list out at 1080 by 8000 px so every row of a test-sized list is bound; without
        // a layout, findViewHolderForAdapterPosition finds no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 8000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static List<String> column(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        // Reads one text per adapter position, in adapter order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) texts.add(text(row(list, i), id));
        return texts;
    }

    private static Fragment fragment(BorrowMoneyActivity screen, String tag) {
        return screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static View shown(BorrowMoneyActivity screen, String tag) {
        // Waits for both the fragment and its view, since a fragment can be found before its view
        // exists.
        await(tag, () -> fragment(screen, tag) != null && fragment(screen, tag).getView() != null);
        return fragment(screen, tag).getView();
    }

    /** Fills the products form and searches; gives back the offers list. */
    private static RecyclerView search(BorrowMoneyActivity screen, View form, String category, String amount, String months) {
        select(form.findViewById(R.id.loan_category), category);
        type(form, R.id.loan_amount, amount);
        type(form, R.id.loan_duration, months);
        form.findViewById(R.id.loan_send).performClick();
        return shown(screen, "BorrowMoneyInstitutionsFragment").findViewById(R.id.recycler_money_institution);
    }

    private static RecyclerView offers(BorrowMoneyActivity screen) {
        screen.findViewById(R.id.borrow_products).performClick();
        // Personal, 10000 over 6 months is the search whose three offers the product tests expect.
        return search(screen, shown(screen, "borrowCategory"), "Personal", "10000", "6");
    }

    @Test
    public void aBorrowCardAsksForTheLocationFirstAndTheActiveCountyAndConstituencyAreStored() {
        Session session = signedIn(backEnd, 60);
        // No county or constituency is stored yet, so the first card click asks for a location.
        BorrowMoneyActivity screen = Screens.open(BorrowMoneyActivity.class, new Intent(app, BorrowMoneyActivity.class));
        screen.findViewById(R.id.borrow_products).performClick();
        assertEquals("To continue, You need to update your location.", Screens.dialogMessage());
        Screens.confirm();
        await("location popup", () -> Screens.popup() != null && popupView().findViewById(R.id.borrow_location_county) != null);
        Spinner county = popupView().findViewById(R.id.borrow_location_county);
        Spinner constituency = popupView().findViewById(R.id.borrow_location);
        // Each spinner starts with a prompt entry; choosing a county fills the constituencies for
        // it.
        assertEquals(Arrays.asList("Select My County", "Nairobi", "Kisumu"), items(county));
        select(county, "Kisumu");
        assertEquals(Arrays.asList("Select My constituency", "Kisumu East", "Nyando"), items(constituency));
        // Saving while the constituency spinner still shows its prompt entry is refused with a
        // toast.
        popupView().findViewById(R.id.borrow_settings_button).performClick();
        assertEquals("select constituency", Screens.toast());
        select(constituency, "Nyando");
        popupView().findViewById(R.id.borrow_settings_button).performClick();
        assertEquals("Your location has been successfully updated.", Screens.dialogMessage());
        Screens.confirm();
        assertFalse(Screens.popup().isShowing());
        // The session keeps the county ID 42 given for Kisumu, the county name and the
        // constituency name.
        assertEquals(Arrays.asList("42", "Kisumu", "Nyando"), Arrays.asList(session.getCountyId(), session.getCountyName(), session.getLocation()));
    }

    @Test
    public void loanProductsListOffersSortedByAprAndCostOfCreditAndApplyForOne() {
        located();
        BorrowMoneyActivity screen = borrowScreen();
        RecyclerView list = offers(screen);
        // Before any filter tab is used, the offers come in this order.
        assertEquals(Arrays.asList("Amani sacco", "Baraka bank", "Chuma credit"), column(list, R.id.institution_name));
        View tabs = fragment(screen, "BorrowMoneyInstitutionsFragment").getView();
        // The APR tab re-sorts the same list and toasts "Updated...".
        tabs.findViewById(R.id.filter_with_APR).performClick();
        assertEquals("Updated...", Screens.toast());
        assertEquals(Arrays.asList("Baraka bank", "Chuma credit", "Amani sacco"), column(list, R.id.institution_name));
        tabs.findViewById(R.id.filter_with_cc).performClick();
        assertEquals(Arrays.asList("Chuma credit", "Baraka bank", "Amani sacco"), column(list, R.id.institution_name));
        // After the cost-of-credit tab the rows run by ascending cost: 532, 750, 800.
        assertEquals(Arrays.asList("532", "750", "800"), column(list, R.id.loan_COC));

        // Opens the terms of the cheapest offer; next_to_2 must be clicked before apply_one.
        row(list, 0).findViewById(R.id.loan_view_more).performClick();
        View terms = popupView();
        assertEquals("Quick Loan", text(terms, R.id.loan_title));
        assertEquals(": 18.0%", text(terms, R.id.loan_apr));
        terms.findViewById(R.id.next_to_2).performClick();
        terms.findViewById(R.id.apply_one).performClick();
        assertEquals("Please confirm to request a loan. ", Screens.dialogMessage());
        Screens.confirm();
        await("received", () -> RECEIVED.equals(Screens.dialogMessage()));
        Loans.LoanRequest sent = Loans.requests.get(0);
        // The 10000 typed in the form is sent as 10000.00, and the location is the constituency
        // name that located stored.
        assertEquals(Arrays.asList("P301", "13", "10000.00", "6", "Langata"),
                Arrays.asList(sent.productCode, sent.targetLenderId, sent.amount, sent.duration, sent.location));
        Screens.confirm();
        assertFalse(Screens.popup().isShowing());
        // Accepting the last dialog closes the terms popup and shows the borrow screen's main
        // layout again.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.borrow_money_main).getVisibility());
    }

    @Test
    public void anOfferWithoutAmountOrTotalInterestShowsItsTermsWithoutThoseRows() {
        located();
        BorrowMoneyActivity screen = borrowScreen();
        RecyclerView list = offers(screen);
        // A null in the answer reaches the offer as the text "null".
        BorrowMoneyInstitutionsFragment.models.get(0).setLoanAmount("null");
        BorrowMoneyInstitutionsFragment.models.get(0).setTotalInterest("null");
        row(list, 0).findViewById(R.id.loan_view_more).performClick();
        View terms = popupView();
        // The literal "null" hides both rows instead of showing the text.
        assertEquals(View.GONE, terms.findViewById(R.id.layout_loan_applied).getVisibility());
        assertEquals(View.GONE, terms.findViewById(R.id.layout_t_interest).getVisibility());
        terms.findViewById(R.id.apply_loan).performClick();
        Screens.confirm();
        // Applying anyway is refused and records no request.
        await("refused", () -> "Invalid amount, duration or product".equals(Screens.dialogMessage()));
        assertTrue(Loans.requests.isEmpty());
    }

    @Test
    public void productSearchChecksItsInputsAndSaysWhenNoLenderOffersTheLoan() {
        located();
        BorrowMoneyActivity screen = borrowScreen();
        screen.findViewById(R.id.borrow_products).performClick();
        View form = shown(screen, "borrowCategory");
        select(form.findViewById(R.id.loan_category), "Business");
        form.findViewById(R.id.loan_send).performClick();
        // Business needs a sub-category, and that is checked before the amount.
        assertEquals("Ensure you have selected sub category", Screens.toast());
        select(form.findViewById(R.id.loan_sub_category), "Asset Finance");
        // 99.5 is under the 100 minimum.
        type(form, R.id.loan_amount, "99.5");
        form.findViewById(R.id.loan_send).performClick();
        assertEquals("invalid amount (min KES 100)", error(form, R.id.loan_amount));
        type(form, R.id.loan_amount, "900000");
        // Once the amount passes, zero months fails the duration check.
        type(form, R.id.loan_duration, "0");
        form.findViewById(R.id.loan_send).performClick();
        assertEquals("invalid duration", error(form, R.id.loan_duration));

        type(form, R.id.loan_duration, "12");
        form.findViewById(R.id.loan_send).performClick();
        // 900000 over 12 months finds no lender; the dialog is matched by its opening words only.
        await("no lender", () -> Screens.dialogMessage() != null && Screens.dialogMessage().startsWith("Oops! it seems no lender"));
        Screens.confirm();
        type(form, R.id.loan_amount, "200000");
        form.findViewById(R.id.loan_send).performClick();
        RecyclerView list = shown(screen, "BorrowMoneyInstitutionsFragment").findViewById(R.id.recycler_money_institution);
        // At 200000 over 12 months exactly one lender offers the loan.
        assertEquals(Arrays.asList("Amani sacco"), column(list, R.id.institution_name));
    }

    @Test
    public void applyingWithAnExpiredSessionGoesThroughThePinGateAndIsSentAfterIt() {
        Session session = located();
        BorrowMoneyActivity screen = borrowScreen();
        // The second offer in the unfiltered order, whose product code P201 is checked after the
        // gate.
        row(offers(screen), 1).findViewById(R.id.loan_view_more).performClick();
        // Moving the session one minute into the past expires it before the apply click.
        freshFor(session, -1);
        popupView().findViewById(R.id.apply_loan).performClick();
        Screens.confirm();
        // With an expired session, the apply opens the PIN screen with the borrow-request service
        // ID and sends nothing yet.
        Intent gate = shadowOf(screen).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), gate.getComponent().getClassName());
        assertEquals(app.getString(R.string.service_id_borrow_request), gate.getStringExtra("service_id"));
        assertTrue(Loans.requests.isEmpty());
        // The PIN entered, the gate has the offers screen send the request it kept.
        BorrowMoneyInstitutionsFragment.getInstance().submitStoredLoanRequest();
        await("received", () -> RECEIVED.equals(Screens.dialogMessage()));
        assertEquals("P201", Loans.requests.get(0).productCode);
    }

    @Test
    public void borrowNowChecksAmountAndDurationThenSendsTheRequest() {
        located();
        borrowScreen().findViewById(R.id.borrow_now).performClick();
        View popup = popupView();
        type(popup, R.id.borrow_amount, "50");
        popup.findViewById(R.id.borrow_button).performClick();
        // An amount under 100 and the unparseable "." give the same toast.
        assertEquals("Invalid Amount! (minimum KES. 100)", Screens.toast());
        type(popup, R.id.borrow_amount, ".");
        popup.findViewById(R.id.borrow_button).performClick();
        assertEquals("Invalid Amount! (minimum KES. 100)", Screens.toast());
        type(popup, R.id.borrow_amount, "5000");
        popup.findViewById(R.id.borrow_button).performClick();
        // A blank duration is refused.
        assertEquals("Invalid Duration!", Screens.toast());
        // 99999999999 is beyond int range and gets the same refusal.
        type(popup, R.id.borrow_duration, "99999999999");
        popup.findViewById(R.id.borrow_button).performClick();
        assertEquals("Invalid Duration!", Screens.toast());
        assertTrue(Loans.requests.isEmpty());
        type(popup, R.id.borrow_duration, "3");
        popup.findViewById(R.id.borrow_button).performClick();
        await("received", () -> RECEIVED.equals(Screens.dialogMessage()));
        Screens.confirm();
        assertFalse(Screens.popup().isShowing());
        Loans.LoanRequest sent = Loans.requests.get(0);
        // Borrow-now sends amount and duration as typed, an empty product code and the stored
        // county ID.
        assertEquals(Arrays.asList("5000", "3", "", "47"), Arrays.asList(sent.amount, sent.duration, sent.productCode, sent.countyId));
    }

    /** The borrow screen as borrowScreen opens it, with its controller, so that a test can leave it. */
    private ActivityController<BorrowMoneyActivity> borrowController() {
        // Opens the screen as borrowScreen does, but keeps the controller so the test can pause,
        // stop and destroy it.
        ActivityController<BorrowMoneyActivity> controller = Robolectric.buildActivity(BorrowMoneyActivity.class, new Intent(app, BorrowMoneyActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    @Test
    public void leavingTheScreenBeforeASearchOrALoanRequestIsAnsweredClosesTheLoader() {
        located();
        ActivityController<BorrowMoneyActivity> searching = borrowController();
        searching.get().findViewById(R.id.borrow_products).performClick();
        View form = shown(searching.get(), "borrowCategory");
        select(form.findViewById(R.id.loan_category), "Personal");
        type(form, R.id.loan_amount, "10000");
        type(form, R.id.loan_duration, "6");
        // The back end holds its answer until the screen is left and destroyed.
        synchronized (backEnd) {
            // The test relies on the back end's calls taking the same monitor, so the search
            // answer is held until destroy has run.
            form.findViewById(R.id.loan_send).performClick();
            searching.pause().stop().destroy();
        }
        // The loader must close when the screen is destroyed, without waiting for the held answer.
        await("loader closed", () -> !Screens.popup().isShowing());

        ActivityController<BorrowMoneyActivity> applying = borrowController();
        row(offers(applying.get()), 0).findViewById(R.id.loan_view_more).performClick();
        popupView().findViewById(R.id.apply_loan).performClick();
        synchronized (backEnd) {
            Screens.confirm();
            applying.pause().stop().destroy();
        }
        await("loader closed", () -> !Screens.popup().isShowing());
        // The request held during destroy still reaches Loans once the lock is released, and it is
        // the only one recorded.
        assertEquals(1, Loans.requests.size());
    }

    @Test
    public void backTakesOffersThenProductsOffAndIsIgnoredWhileLoading() {
        located();
        BorrowMoneyActivity screen = borrowScreen();
        screen.findViewById(R.id.borrow_products).performClick();
        // Back pressed right after the card click, while its loader is up, is ignored: the screen
        // stays and the products form still appears.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        search(screen, shown(screen, "borrowCategory"), "Personal", "10000", "6");
        screen.onBackPressed();
        // Idling lets the fragment pop finish before the tags are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(screen, "BorrowMoneyInstitutionsFragment"));
        assertNotNull(fragment(screen, "borrowCategory"));
        screen.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(fragment(screen, "borrowCategory"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.borrow_money_main).getVisibility());
        screen.onBackPressed();
        // With no fragment left, back finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void myApplicationsArePagedTenAtATimeAndRefresh() {
        located();
        // Eleven product-less requests of 1000 to 11000, then one for P201: twelve applications,
        // so two pages of ten.
        for (int i = 1; i <= 11; i++) Loans.request(ID, String.valueOf(1000 * i), "3", "");
        Loans.request(ID, "7000", "6", "P201");
        BorrowMoneyActivity borrow = borrowScreen();
        borrow.findViewById(R.id.my_application).performClick();
        BorrowMoneyHistoryMyApplicationActivity screen = Screens.open(BorrowMoneyHistoryMyApplicationActivity.class,
                shadowOf(borrow).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View root = screen.getWindow().getDecorView();
        RecyclerView list = screen.findViewById(R.id.loan_history_recycler);
        await("page 1", () -> text(root, R.id.pageOutOf).equals("Showing page 1 out of 2"));
        // The first row is the newest application, the twelfth request.
        assertEquals("BARAKA BANK LR1012", text(row(list, 0), R.id.loan_name) + " " + text(row(list, 0), R.id.loan_tid));
        // Row 1 is a product-less request and hides the institution name.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.loan_name).getVisibility());
        // A view that had hidden the name must show it again when bound to a loan that has one.
        assertEquals(View.VISIBLE, Screens.rebound(list, 1, 0).findViewById(R.id.loan_name).getVisibility());

        screen.findViewById(R.id.pageNext).performClick();
        await("page 2", () -> text(root, R.id.pageOutOf).equals("Showing page 2 out of 2"));
        // Page 2 holds the two oldest, formatted with "KES. " and two decimals.
        assertEquals(Arrays.asList("KES. 2000.00", "KES. 1000.00"), column(list, R.id.loan_amount));
        screen.findViewById(R.id.pageNext).performClick();
        // Next on the last page only toasts.
        assertEquals("Nothing to load...", Screens.toast());

        Loans.request(ID, "500", "1", "");
        // Refresh reloads the current page: with thirteen applications, page 2 now holds three.
        screen.onRefresh();
        await("refreshed", () -> list.getAdapter().getItemCount() == 3);
        screen.findViewById(R.id.pageBefore).performClick();
        await("page 1 again", () -> text(root, R.id.pageOutOf).equals("Showing page 1 out of 2"));
        // The new 500 request is the newest, so it heads page 1.
        assertEquals("KES. 500.00", text(row(list, 0), R.id.loan_amount));
    }

    @Test
    public void myLoansNextBeforeTheFirstPageHasLoadedHasNothingToLoad() {
        signedIn(backEnd, 60);
        BorrowMoneyHistoryMyLoanActivity screen = Screens.open(BorrowMoneyHistoryMyLoanActivity.class, new Intent(app, BorrowMoneyHistoryMyLoanActivity.class));
        // Next before the first page has loaded has nothing to load; that page comes only after
        // the looper advances 100 ms.
        screen.findViewById(R.id.pageNext).performClick();
        assertEquals("Nothing to load...", Screens.toast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("page 1", () -> text(screen.getWindow().getDecorView(), R.id.pageOutOf).equals("Showing page 1 out of 1"));
    }

    @Test
    public void myLoansListsThePaidOutLoans() {
        signedIn(backEnd, 60);
        // Only disbursed loans are listed, so the 3000 request that was never disbursed is left
        // out.
        Loans.disburse(Loans.request(ID, "7000", "6", "P201"), "BARAKA BANK");
        Loans.request(ID, "3000", "2", "");
        BorrowMoneyActivity borrow = borrowScreen();
        borrow.findViewById(R.id.my_loans).performClick();
        Intent myLoans = shadowOf(borrow).getNextStartedActivity();
        assertEquals(BorrowMoneyHistoryMyLoanActivity.class.getName(), myLoans.getComponent().getClassName());
        BorrowMoneyHistoryMyLoanActivity screen = Screens.open(BorrowMoneyHistoryMyLoanActivity.class, myLoans);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("page 1", () -> text(screen.getWindow().getDecorView(), R.id.pageOutOf).equals("Showing page 1 out of 1"));
        RecyclerView list = screen.findViewById(R.id.loan_history_recycler);
        assertEquals(Arrays.asList("Loan Disbursed by BARAKA BANK"), column(list, R.id.loan_status));
        assertEquals("KES. 7000.00", text(row(list, 0), R.id.loan_amount));
        row(list, 0).findViewById(R.id.loan_help).performClick();
        // The help button starts a screen with the error extra customer_support.
        assertEquals("customer_support", shadowOf(screen).getNextStartedActivity().getStringExtra("error"));
    }

    @Test
    public void aMyLoansRowReusedFromALoanWithoutInstitutionShowsTheInstitutionOfItsNewLoan() {
        signedIn(backEnd, 60);
        Loans.disburse(Loans.request(ID, "7000", "6", "P201"), "BARAKA BANK");
        Loans.disburse(Loans.request(ID, "3000", "2", ""), "BARAKA BANK");
        BorrowMoneyHistoryMyLoanActivity screen = Screens.open(BorrowMoneyHistoryMyLoanActivity.class, new Intent(app, BorrowMoneyHistoryMyLoanActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await("page 1", () -> text(screen.getWindow().getDecorView(), R.id.pageOutOf).equals("Showing page 1 out of 1"));
        RecyclerView list = screen.findViewById(R.id.loan_history_recycler);
        // Row 0 is the newer, product-less loan, so its institution is hidden.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.institution_name).getVisibility());
        // The view of that row is bound to the other loan, which names an institution, and must
        // show name and initials again.
        View reused = Screens.rebound(list, 0, 1);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.institution_name).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.institution_initials).getVisibility());
    }
}
