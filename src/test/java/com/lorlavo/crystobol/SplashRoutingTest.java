/*
 * Checks where SplashActivity sends the user for each stage the Session records. route builds the
 * splash, advances the main looper two seconds so its delayed start fires, and returns the intent
 * it started. Each test writes only the session fields for its stage before calling route. No
 * fields goes to WelcomeActivity; registered but unverified goes to SignUpActivity; verified but
 * unpaid goes to PaymentActivity with the session's values as extras; paid goes to MainActivity.
 */
package com.lorlavo.crystobol;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.activites.SignUpActivity;
import com.lorlavo.crystobol.activites.SplashActivity;
import com.lorlavo.crystobol.activites.WelcomeActivity;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The launcher's routing, through SplashActivity and the real Session. */
@RunWith(RobolectricTestRunner.class)
public class SplashRoutingTest {

    private Intent route() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Two seconds of looper time to pass the splash delay; if nothing has started by then,
        // getNextStartedActivity returns null and the caller's getComponent throws.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shadowOf(splash).getNextStartedActivity();
    }

    private Session session() {
        // A Session on the application context, the same storage the splash reads from.
        return new Session(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void freshInstallGoesToWelcome() {
        // No fields are written, and Robolectric gives each test fresh application state, so this
        // is a first run.
        assertEquals(WelcomeActivity.class.getName(), route().getComponent().getClassName());
    }

    @Test
    public void registeredUnverifiedGoesToVerify() {
        Session session = session();
        session.setIdentityNumber("12345678");
        session.setMobileNumber("254712345678");
        session.setVerified(false);
        Intent next = route();
        assertEquals(SignUpActivity.class.getName(), next.getComponent().getClassName());
        // The action extra tells SignUpActivity to open on verification.
        assertEquals("verify", next.getStringExtra("action"));
    }

    @Test
    public void verifiedUnpaidGoesToActivationPayment() {
        Session session = session();
        session.setIdentityNumber("12345678");
        session.setMobileNumber("254712345678");
        session.setVerified(true);
        session.setRegistrationAmount("100");
        // The payment channel is passed on as the service_id extra, checked below.
        session.setPaymentChannel("1");
        Intent next = route();
        assertEquals(PaymentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("activation", next.getStringExtra("payment_type"));
        assertEquals("100", next.getStringExtra("amount"));
        assertEquals("254712345678", next.getStringExtra("phone"));
        assertEquals("12345678", next.getStringExtra("id_no"));
        assertEquals("1", next.getStringExtra("service_id"));
    }

    @Test
    public void paidGoesToMain() {
        Session session = session();
        session.setIdentityNumber("12345678");
        session.setMobileNumber("254712345678");
        session.setVerified(true);
        // Being paid, on top of verified, is what routes to MainActivity.
        session.setHasPaidRegistration(true);
        assertEquals(MainActivity.class.getName(), route().getComponent().getClassName());
    }
}
