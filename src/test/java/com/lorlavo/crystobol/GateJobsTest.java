/*
 * Robolectric tests for the PIN gate (ValidationActivity) and the screens around it, run against
 * the in-process BackEnd started in setUp. Each test begins logged in, with activation paid and no
 * PIN entered since log-in, so service tiles and PIN changes are routed through the gate first.
 * The helpers find views by id and tap the keypad by resource name. Screens.await polls until
 * asynchronous back-end replies reach the UI. Assertions check both what the screens show and what
 * the back end recorded: requests, the member's PIN and the SMS it sent.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Accounts;
import backend.BackEnd;

import com.lorlavo.crystobol.activites.ChangePinActivity;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The PIN gate in front of the services, changing the PIN, forgot PIN and switching the phone. */
@RunWith(RobolectricTestRunner.class)
public class GateJobsTest {
    /**
     * PHONE is the 254-prefixed form the back end stores and the screens display; log-in types the
     * same number in its local 07 form.
     */
    private static final String ID = "12345678", PHONE = "254712345678", PIN = "2468";
    /**
     * Both are re-assigned in setUp before every test, and tests read the member record back after
     * screens change it.
     */
    private BackEnd backEnd;
    private BackEnd.Member member;

    @Before
    public void setUp() throws Exception {
        // The tests assert that the requests list starts empty, so this start must leave no
        // requests from earlier tests.
        backEnd = BackEnd.start();
        member = Screens.member(backEnd, ID, PHONE, PIN);
        member.firstName = "Amina";
        member.lastName = "Otieno";
        // Service "1" is the registration, as the history tests show, so marking it paid keeps the
        // home screen from asking for the activation fee.
        backEnd.markPaid(ID, "1");
        // Log-in leaves no local PIN session, which is why the first tile or PIN change in each
        // test goes to the gate.
        Screens.logIn("0712345678", PIN);
    }

    /**
     * Sets the text directly without key events, so only code that reads the field at click time
     * sees it.
     */
    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Each digit is tapped in order, so a four-character string fills the four PIN dots.
     */
    private static void pin(Activity gate, String digits) {
        for (char c : digits.toCharArray()) {
            // Keypad ids are looked up by the name "pin_" plus the digit at run time, since an R
            // id cannot be built from a char.
            gate.findViewById(gate.getResources().getIdentifier("pin_" + c, "id", gate.getPackageName())).performClick();
        }
    }

    /**
     * Only VISIBLE counts as shown, so both INVISIBLE and GONE read as hidden.
     */
    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A fresh home screen (its session expired), then a tile: the request waits behind the gate. */
    private static ValidationActivity gate(int tile) {
        // A newly opened home screen, even after an earlier gate opened the session, still sends
        // the tile to the gate, as the assertion below checks.
        MainActivity home = Screens.open(MainActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MainActivity.class));
        home.findViewById(tile).performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so later calls see
        // only activities started after this.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), next.getComponent().getClassName());
        // The gate is opened with the intent the tile built, so the pending request travels in its
        // extras.
        return Screens.open(ValidationActivity.class, next);
    }

    @Test
    public void gateSubmitsTheServiceRequestOnlyForTheRightPin() {
        ValidationActivity gate = gate(R.id.credit_report);
        // The name field shows only the first name followed by a space; the last name set in setUp
        // does not appear.
        assertEquals("Amina ", ((TextView) gate.findViewById(R.id.my_name)).getText().toString());

        // Three digits tick three dots and leave the fourth unticked, so nothing is sent before
        // the fourth digit.
        pin(gate, "135");
        assertTrue(shown(gate, R.id.checked_3) && !shown(gate, R.id.checked_4));
        // The fourth digit completes a wrong PIN; the back end refuses it, the dots reset to
        // unticked and no request is recorded.
        pin(gate, "7");
        await("refusal", () -> "Invalid credentials".equals(Screens.dialogMessage()));
        assertTrue(shown(gate, R.id.unchecked_1) && !shown(gate, R.id.checked_1));
        assertTrue(backEnd.requests.isEmpty());
        // The refusal is dismissed first so the next dialog check cannot match this one.
        Screens.confirm();

        // The right PIN finishes the gate and starts PaymentActivity, with a title naming the
        // service and its fee.
        pin(gate, PIN);
        await("payment screen", gate::isFinishing);
        Intent pay = shadowOf(gate).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("CREDIT REPORT Fee KES. 250", pay.getStringExtra("title"));
        // The credit report tile records its request under service id "4".
        assertEquals("4", backEnd.requests.get(0).serviceId);
        // A successful PIN opens the local session, which the change-PIN test relies on to skip
        // the gate.
        assertFalse(new Session(gate).isLocalSessionExpired());

        // Paid ahead: the next request through the gate is received at once.
        backEnd.markPaid(ID, "3");
        // Service "3" was paid ahead, so after the PIN the credit score request skips the payment
        // screen.
        ValidationActivity again = gate(R.id.credit_score);
        pin(again, PIN);
        await("received", again::isFinishing);
        assertEquals("Request has been received. \nPlease wait as we process the request, we will notify you once done.", Screens.dialogMessage());
        // The second request, at index 1, is recorded as already paid.
        assertTrue(backEnd.requests.get(1).paid);
    }

    /**
     * Opens the change screen with an empty intent, fills both fields and taps change, then
     * returns the screen so the caller can check whether it finished.
     */
    private ChangePinActivity changePin(String pin, String confirm) {
        ChangePinActivity screen = Screens.open(ChangePinActivity.class, new Intent());
        type(screen, R.id.new_password, pin);
        type(screen, R.id.confirm_password, confirm);
        screen.findViewById(R.id.change_button).performClick();
        return screen;
    }

    @Test
    public void changePinGoesThroughTheGateWhenTheSessionAsksAndRefusesAPinUsedBefore() {
        // Fields that differ are refused on the confirm field, and the screen stays open.
        ChangePinActivity mismatch = changePin("1357", "1358");
        assertEquals("Invalid pin", String.valueOf(((EditText) mismatch.findViewById(R.id.confirm_password)).getError()));
        assertFalse(mismatch.isFinishing());

        // No PIN entered since log-in: the new PIN waits behind the gate.
        ChangePinActivity screen = changePin("1357", "1357");
        // With no PIN since log-in, matching fields close the screen and hand the new PIN to the
        // gate; the change is sent only after the current PIN is entered there.
        assertTrue(screen.isFinishing());
        ValidationActivity gate = Screens.open(ValidationActivity.class, shadowOf(screen).getNextStartedActivity());
        pin(gate, PIN);
        await("updated", () -> "Pin has been updated successfully.".equals(Screens.toast()));
        // The back end stores the new PIN on the same member record setUp returned.
        assertEquals("1357", member.pin);

        // The gate opened the session: the change goes straight to the back end.
        ChangePinActivity used = changePin(PIN, PIN);
        // By now PIN has been replaced, so sending it back as new is refused as used before, and
        // the screen stays open.
        await("refused", () -> String.valueOf(Screens.toast()).startsWith("Error! pin has been used before"));
        assertFalse(used.isFinishing());
        // A PIN not used before goes straight to the back end without the gate, because the gate
        // opened the session.
        ChangePinActivity fresh = changePin("8642", "8642");
        await("updated again", fresh::isFinishing);
        assertEquals("8642", member.pin);
    }

    @Test
    public void forgotPinOnTheGateSendsATemporaryPinThatMustBeChanged() {
        ValidationActivity gate = gate(R.id.credit_report);
        // One digit is entered first, so the check below shows that forgot clears the partly
        // entered PIN.
        pin(gate, "1");
        gate.findViewById(R.id.forgot_password).performClick();
        assertTrue(shown(gate, R.id.unchecked_1));
        // The wait requires the nation_id field, so a different popup that is still showing cannot
        // satisfy it.
        await("forgot popup", () -> Screens.popup() != null && Screens.popup().getContentView().findViewById(R.id.nation_id) != null);
        View popup = Screens.popup().getContentView();
        ((EditText) popup.findViewById(R.id.phone_number)).setText("0712345678");
        ((EditText) popup.findViewById(R.id.nation_id)).setText(ID);
        popup.findViewById(R.id.nation_id_send).performClick();
        await("reset", () -> "Pin will be sent shorty.".equals(Screens.toast()));
        // The temporary PIN is read from the last SMS sent to the stored 254 form of the number,
        // not from the back end's member record.
        Matcher sms = Pattern.compile("PIN is (\\d{4})").matcher(backEnd.lastSms(PHONE));
        assertTrue(sms.find());

        // Entering the temporary PIN warns that it is temporary, and the credit report request
        // behind the gate is never sent.
        pin(gate, sms.group(1));
        await("temporary pin", () -> Screens.dialogMessage() != null && Screens.dialogMessage().startsWith("You are using temporary pin!"));
        assertTrue(backEnd.requests.isEmpty());
        // Confirming the warning leads to ChangePinActivity instead of the service.
        Screens.confirm();
        Intent next = shadowOf(gate).getNextStartedActivity();
        assertEquals(ChangePinActivity.class.getName(), next.getComponent().getClassName());

        ChangePinActivity change = Screens.open(ChangePinActivity.class, next);
        type(change, R.id.new_password, "9753");
        type(change, R.id.confirm_password, "9753");
        change.findViewById(R.id.change_button).performClick();
        // The change again waits behind a new gate, and the temporary PIN entered there authorises
        // it.
        ValidationActivity again = Screens.open(ValidationActivity.class, shadowOf(change).getNextStartedActivity());
        pin(again, sms.group(1));
        await("updated", () -> "Pin has been updated successfully.".equals(Screens.toast()));
        assertEquals("9753", member.pin);
        // A successful change clears the member's pinChangeRequired flag.
        assertFalse(member.pinChangeRequired);
    }

    @Test
    public void switchAccountListsTheMembersNumbersAndUsesTheChosenOne() {
        // The extra number is added in local 07 form, and the list below shows it in 254 form.
        Accounts.addMobile(member, "0722000111");
        ValidationActivity gate = gate(R.id.credit_report);
        // The switch popup opens over the gate while the credit report request is still waiting.
        gate.findViewById(R.id.switch_account).performClick();
        await("numbers", () -> Screens.popup() != null && Screens.popup().getContentView().findViewById(R.id.recycler_view_phone) != null);
        RecyclerView list = Screens.popup().getContentView().findViewById(R.id.recycler_view_phone);
        // A RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand; without this getChildCount would be 0.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Two rows, one for the registered number and one for the added number, with the added one
        // second.
        assertEquals(2, list.getChildCount());
        View second = list.getChildAt(1);
        assertEquals("254722000111", ((TextView) second.findViewById(R.id.phone_number)).getText().toString());

        // Choosing a number closes the popup, saves it in Session and updates the gate's phone
        // label.
        second.findViewById(R.id.use_phone).performClick();
        assertFalse(Screens.popup().isShowing());
        assertEquals("254722000111", new Session(gate).getMobileNumber());
        assertEquals("254722000111", ((TextView) gate.findViewById(R.id.my_phone)).getText().toString());
    }
}
