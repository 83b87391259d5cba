/*
 * Drives the sign-up, phone verification, log-in and forgot-PIN screens under Robolectric and
 * checks both what the screens show and what the in-process BackEnd recorded. Each test starts a
 * new BackEnd, then helpers build on one another: signUpScreen opens sign-up and waits out its
 * token loader, signUp fills and submits the form until the code pane shows, smsCode reads the
 * code last texted, and activeMember verifies and marks the activation paid to get a PIN.
 * loginScreen reaches log-in through the welcome screen's button, so that navigation is checked
 * too.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;

import com.lorlavo.crystobol.activites.LoginActivity;
import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.SignUpActivity;
import com.lorlavo.crystobol.activites.WelcomeActivity;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Sign up, phone verification, log in and forgot PIN, through the screens against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class AuthJobsTest {
    /**
     * Replaced before every test; tests read its members map and SMS log to see what the screens
     * actually sent.
     */
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        // Started per test so no member, code or SMS carries over from an earlier test.
        backEnd = BackEnd.start();
    }

    private SignUpActivity signUpScreen() {
        // Every sign-up test here opens the screen with the action extra set to "signup".
        SignUpActivity screen = Screens.open(SignUpActivity.class,
                new Intent(ApplicationProvider.getApplicationContext(), SignUpActivity.class).putExtra("action", "signup"));
        // The client token is asked for 100 ms after the screen opens, behind the loader.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        // The loader popup closing marks the token request as answered; only then is the screen
        // handed back for typing.
        await("client token", () -> !Screens.popup().isShowing());
        return screen;
    }

    /**
     * Looks the field up under the given root, so it serves both activity windows and popup
     * content views; a wrong id fails with a ClassCastException or a NullPointerException.
     */
    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /**
     * The phone is typed in local form while the back end keys it in international form:
     * 0712345678 becomes 254712345678, which is what callers pass to smsCode.
     */
    private SignUpActivity signUp(String phone, String id) {
        SignUpActivity screen = signUpScreen();
        type(screen.getWindow().getDecorView(), R.id.sign_up_phone, phone);
        type(screen.getWindow().getDecorView(), R.id.sign_up_id, id);
        ((CheckBox) screen.findViewById(R.id.terms)).setChecked(true);
        screen.findViewById(R.id.sign_up_button).performClick();
        // The sign-up click raises a confirmation that is accepted here before anything is sent.
        Screens.confirm();
        // Returning only once the code pane is visible lets callers type the code at once.
        await("code pane", () -> screen.findViewById(R.id.validation_layout).getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Takes the first code-shaped token from the newest SMS to that number, so after a resend it
     * sees only the latest code.
     */
    private String smsCode(String phone) {
        Matcher m = Pattern.compile("MCRB-\\d+").matcher(backEnd.lastSms(phone));
        // Fails the test outright when no code was texted, rather than returning null.
        assertTrue(m.find());
        return m.group();
    }

    @Test
    public void signUpCreatesUnverifiedMemberAndVerifyLeadsToActivationFee() {
        // Another member logged in on this device before: the new member must still pay.
        new Session(ApplicationProvider.getApplicationContext()).setHasPaidRegistration(true);
        // The national ID is the key in backEnd.members; right after sign-up the member exists but
        // is unverified.
        SignUpActivity screen = signUp("0712345678", "12345678");
        assertFalse(backEnd.members.get("12345678").verified);

        type(screen.getWindow().getDecorView(), R.id.verify_code, "MCRB-0000");
        screen.findViewById(R.id.verify_button).performClick();
        await("refusal", () -> "invalid code".equals(String.valueOf(((EditText) screen.findViewById(R.id.verify_code)).getError())));

        type(screen.getWindow().getDecorView(), R.id.verify_code, smsCode("254712345678"));
        screen.findViewById(R.id.verify_button).performClick();
        // Either a started activity or the screen finishing ends the wait; the asserts below then
        // require that a payment screen was started.
        await("activation fee", () -> Screens.next(screen) != null || screen.isFinishing());
        assertTrue(backEnd.members.get("12345678").verified);
        Intent pay = Screens.next(screen);
        assertEquals(PaymentActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals(BackEnd.ACTIVATION_FEE, pay.getStringExtra("amount"));
        assertEquals("activation", pay.getStringExtra("payment_type"));
        // The flag set at the start must have been cleared by sign-up, so an earlier member's
        // payment on this device does not count for the new one.
        assertFalse(new Session(screen).isHasPaidRegistration());
    }

    @Test
    public void theServerChecksTheCodeAndTheDeviceKeepsNoCopy() {
        SignUpActivity screen = signUp("0755000222", "56789012");
        String code = smsCode("254755000222");
        // Scans every value in the preferences file, so the check holds whatever key the screen
        // might use.
        assertFalse(screen.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getAll().containsValue(code));

        // Picks a wrong code that cannot equal the real one: MCRB-1001 when the real code is
        // MCRB-1000, MCRB-1000 otherwise.
        type(screen.getWindow().getDecorView(), R.id.verify_code, code.equals("MCRB-1000") ? "MCRB-1001" : "MCRB-1000");
        screen.findViewById(R.id.verify_button).performClick();
        await("refusal", () -> "invalid code".equals(String.valueOf(((EditText) screen.findViewById(R.id.verify_code)).getError())));
        assertFalse(backEnd.members.get("56789012").verified);
        // A refused code must start no next screen.
        assertEquals(null, Screens.next(screen));
    }

    @Test
    public void signUpRefusesInvalidPhoneAndUntickedTerms() {
        // The terms box is never ticked here, so once the phone is fixed the terms check is the
        // one that fails.
        SignUpActivity screen = signUpScreen();
        type(screen.getWindow().getDecorView(), R.id.sign_up_phone, "12345");
        type(screen.getWindow().getDecorView(), R.id.sign_up_id, "12345678");
        screen.findViewById(R.id.sign_up_button).performClick();
        // The phone check runs on the click itself, so the error is set at once; five digits fail
        // it.
        assertEquals("invalid phone number", String.valueOf(((EditText) screen.findViewById(R.id.sign_up_phone)).getError()));

        type(screen.getWindow().getDecorView(), R.id.sign_up_phone, "0712345678");
        screen.findViewById(R.id.sign_up_button).performClick();
        assertEquals("please read and agree term of service", Screens.toast());
        // Neither refusal reached the back end: no member was created.
        assertTrue(backEnd.members.isEmpty());
    }

    @Test
    public void resendSendsANewCodeThatVerifies() {
        SignUpActivity screen = signUp("0722000111", "23456789");
        String first = smsCode("254722000111");
        screen.findViewById(R.id.resend_sms).performClick();
        await("new code", () -> "Sms send successfully, wait for few seconds".equals(Screens.toast()));
        // Compares the code read before the resend against the latest one, which must differ.
        assertNotEquals(first, smsCode("254722000111"));
        type(screen.getWindow().getDecorView(), R.id.verify_code, smsCode("254722000111"));
        screen.findViewById(R.id.verify_button).performClick();
        await("verified", () -> backEnd.members.get("23456789").verified);
    }

    /** Signs a member up and has the test pay the activation, so the member gets a PIN by SMS. */
    private String activeMember(String phone, String id) {
        // Goes through sign-up and verification, then waits for the activation fee screen to be
        // started.
        SignUpActivity screen = signUp(phone, id);
        type(screen.getWindow().getDecorView(), R.id.verify_code, smsCode(international(phone)));
        screen.findViewById(R.id.verify_button).performClick();
        await("activation fee", () -> Screens.next(screen) != null);
        // The PIN text is read right after this call, so the test relies on markPaid both
        // recording the payment and sending the PIN.
        backEnd.markPaid(id, "1");
        // Drops the started payment screen so later checks of started activities do not see it.
        org.robolectric.Shadows.shadowOf(screen).clearNextStartedActivities();
        // Captures only the four digits after "PIN is ".
        Matcher m = Pattern.compile("PIN is (\\d{4})").matcher(backEnd.lastSms(international(phone)));
        assertTrue(m.find());
        return m.group(1);
    }

    /**
     * Uses the app's own conversion so tests and app agree on the number format.
     */
    private static String international(String phone) {
        return com.lorlavo.crystobol.utils.Validation.toInternationalNumber(phone);
    }

    private LoginActivity loginScreen() {
        WelcomeActivity welcome = Screens.open(WelcomeActivity.class, new Intent());
        welcome.findViewById(R.id.welcome_login_button).performClick();
        // Checks that the welcome button starts the log-in screen, then opens it with that same
        // intent.
        Intent next = org.robolectric.Shadows.shadowOf(welcome).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Screens.open(LoginActivity.class, next);
    }

    @Test
    public void logInWithPhoneAndPinFillsTheSessionAndOpensHome() {
        // Names registered for this ID before sign-up; the session's first name checked below
        // comes from this entry.
        backEnd.register.put("34567890", new String[]{"Amina", "Otieno", "Wanjiru"});
        String pin = activeMember("0733444555", "34567890");
        LoginActivity login = loginScreen();

        type(login.getWindow().getDecorView(), R.id.sign_in_phone, "0733444555");
        // Wrong PIN chosen to differ from the real one: 1111 when the PIN is 0000, otherwise 0000.
        type(login.getWindow().getDecorView(), R.id.sign_in_password, pin.equals("0000") ? "1111" : "0000");
        login.findViewById(R.id.sign_in_button).performClick();
        await("refusal", () -> "Invalid credentials.".equals(Screens.toast()));
        assertEquals(null, Screens.next(login));

        type(login.getWindow().getDecorView(), R.id.sign_in_password, pin);
        login.findViewById(R.id.sign_in_button).performClick();
        // A good PIN finishes the log-in screen and starts the home screen.
        await("home", () -> login.isFinishing());
        assertEquals(MainActivity.class.getName(), Screens.next(login).getComponent().getClassName());
        Session session = new Session(login);
        assertEquals("Amina", session.getFirstName());
        assertEquals("34567890", session.getIdentityNumber());
        // The session keeps the mobile number in international form.
        assertEquals("254733444555", session.getMobileNumber());
        assertNotEquals("", session.getJwt());
        assertTrue(session.isHasPaidRegistration());
    }

    @Test
    public void logInThatGetsNoAnswerSaysSo() throws Exception {
        LoginActivity login = loginScreen();
        type(login.getWindow().getDecorView(), R.id.sign_in_phone, "0733444555");
        type(login.getWindow().getDecorView(), R.id.sign_in_password, "1234");
        // The back end stays busy past the app's 2.5 s timeout, so the call gets no answer.
        CountDownLatch busy = new CountDownLatch(1);
        // Holds the back end's monitor for 4 s; the test relies on the back end's calls taking the
        // same lock, so the log-in call blocks.
        Thread slow = new Thread(() -> {
            synchronized (backEnd) {
                busy.countDown();
                try {
                    Thread.sleep(4000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        slow.start();
        // Clicks only once the thread owns the lock; otherwise the call could be answered before
        // the lock is taken.
        busy.await();
        login.findViewById(R.id.sign_in_button).performClick();
        await("message", () -> "Unable to connect! please check your internet connection and try again.".equals(Screens.toast()));
        // Joining keeps the sleeping thread from outliving the test.
        slow.join();
        // A log-in that gets no answer leaves the screen open.
        assertFalse(login.isFinishing());
    }

    @Test
    public void forgotPinResetsThePin() {
        activeMember("0744555666", "45678901");
        LoginActivity login = loginScreen();
        login.findViewById(R.id.forgot_button).performClick();
        // The popup counts as ready once the national ID field can be found in its content.
        await("forgot popup", () -> Screens.popup() != null && Screens.popup().getContentView().findViewById(R.id.nation_id) != null);
        View popup = Screens.popup().getContentView();
        type(popup, R.id.phone_number, "0744555666");
        type(popup, R.id.nation_id, "45678901");
        popup.findViewById(R.id.nation_id_send).performClick();
        await("reset", () -> "Pin will be sent shorty.".equals(Screens.toast()));
        BackEnd.Member member = backEnd.members.get("45678901");
        // The reset sets pinChangeRequired and texts the new PIN, which must equal the PIN now
        // stored for the member.
        assertTrue(member.pinChangeRequired);
        assertEquals("Your temporary Crystobol PIN is " + member.pin, backEnd.lastSms("254744555666"));
    }
}
