/*
 * Exercises PaymentActivity under Robolectric against BackEnd: the activation fee paid by STK
 * push, the card channels with their instruction popups and the floating pay widget, the
 * overlay-permission gate, and the cancel, close and back paths. setUp starts the back end, allows
 * overlays, creates a member and fills the Session as sign-up would, so every screen sees a
 * verified but unpaid member. open sends the extras the screen's callers send and waits for the
 * client token before any click. Payments.pending and BackEnd.markPaid let the tests read the
 * recorded payment requests and flip a fee to paid between two refreshes.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;
import backend.Payments;

import com.lorlavo.crystobol.activites.MainActivity;
import com.lorlavo.crystobol.activites.PaymentActivity;
import com.lorlavo.crystobol.utils.FloatingViewPayMent;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Paying a fee on PaymentActivity by each channel, the status refresh and the floating pay widget. */
@RunWith(RobolectricTestRunner.class)
public class PaymentJobsTest {
    /**
     * Used as the session ID, the intent's id_no, the seeded request's owner and the reference the
     * instructions and widget show.
     */
    private static final String ID = "12345678";
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        // Overlay drawing is granted by default so the screen does not prompt; one test turns it
        // off again.
        ShadowSettings.setCanDrawOverlays(true);
        // Registers the member on the back end; its mobile becomes the session's number.
        BackEnd.Member m = Screens.member(backEnd, ID, "254712345678", null);
        // As SignUpActivity fills the session from the verification's activation fee answer.
        Session session = new Session(ApplicationProvider.getApplicationContext());
        session.setIdentityNumber(ID);
        session.setMobileNumber(m.mobile);
        // Verified with the registration still unpaid, so a refresh on the activation screen
        // checks the fee and can set the paid flag.
        session.setVerified(true);
        session.setPaybillNo(BackEnd.PAYBILL);
        session.setRegistrationAmount(BackEnd.ACTIVATION_FEE);
        session.setPaymentChannel("1");
        session.setHasPaidRegistration(false);
    }

    /** Opens the screen with the extras its callers send and waits for its client token. */
    private PaymentActivity open(String serviceId, String name, String amount) {
        // Title and body are built as callers build them: "Activation" with the activation fee
        // gives "Activation Fee KES. 100", which the first test reads back.
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), PaymentActivity.class)
                .putExtra("title", name + " Fee KES. " + amount).putExtra("body", "please make a payment of KES. " + amount)
                .putExtra("payment_type", name).putExtra("phone", "254712345678").putExtra("id_no", ID)
                .putExtra("service_id", serviceId).putExtra("amount", amount).putExtra("payment_channel", "1");
        PaymentActivity screen = Screens.open(PaymentActivity.class, intent);
        // A screen that finishes during creation, as without overlay permission, skips the token
        // wait, which would otherwise time out.
        if (screen.isFinishing()) return screen;
        // Idling the looper for 100 ms lets the token request go out before accessToken is polled.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        await("client token", () -> !screen.accessToken.isEmpty());
        return screen;
    }

    private PaymentActivity activation() {
        return open("1", "Activation", BackEnd.ACTIVATION_FEE);
    }

    /** An unpaid credit report request, as create_service_request leaves it before its fee. */
    private void creditReportRequested() {
        // Seeded straight into the back end; a refresh on service 4 finds it, and its paid flag
        // stays false until markPaid.
        BackEnd.ServiceRequest r = new BackEnd.ServiceRequest();
        r.id = "1";
        r.identityNumber = ID;
        r.serviceId = "4";
        r.createdAt = "2026-01-05T10:00:00";
        backEnd.requests.add(r);
    }

    private static String title() {
        // Reads the AppCompat alert's title view, since the refresh answers differ by title.
        return String.valueOf(((TextView) Screens.dialog().findViewById(androidx.appcompat.R.id.alertTitle)).getText());
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /**
     * Consumes the next started activity and returns its class name, or null when nothing was
     * started.
     */
    private static String mainOrNull(Activity screen) {
        Intent next = shadowOf(screen).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void activationByMpesaStaysUnpaidUntilBillingConfirms() {
        PaymentActivity screen = activation();
        assertEquals("Activation Fee KES. 100", text(screen.getWindow().getDecorView(), R.id.payment_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.payment_action).getVisibility());
        // Activation, service 1, shows only the single pay action and hides the channel cards.
        assertEquals(View.GONE, screen.findViewById(R.id.payment_options).getVisibility());

        screen.findViewById(R.id.pay_now).performClick();
        // The STK push is recorded as one pending payment for service 1 and amount 100.
        await("STK push", () -> String.valueOf(Screens.toast()).startsWith("A payment request has been send to mpesa"));
        List<Payments.Payment> pending = Payments.pending();
        assertEquals(1, pending.size());
        assertEquals("1", pending.get(0).serviceId);
        assertEquals("100", pending.get(0).amount);

        // Before markPaid the refresh answers "Have you paid?" and leaves the session's paid flag
        // false.
        screen.findViewById(R.id.refreshButton).performClick();
        await("unpaid", () -> Screens.dialog() != null);
        assertEquals("Have you paid?", title());
        assertEquals("Request is being Processed...", text(screen.getWindow().getDecorView(), R.id.myMessage));
        Screens.confirm();
        assertFalse(new Session(screen).isHasPaidRegistration());

        // After markPaid the same refresh succeeds; confirming sets the paid flag, starts
        // MainActivity and finishes this screen.
        backEnd.markPaid(ID, "1");
        screen.findViewById(R.id.refreshButton).performClick();
        await("paid", () -> Screens.dialog() != null);
        assertEquals("Successfully processed", title());
        Screens.confirm();
        assertTrue(new Session(screen).isHasPaidRegistration());
        assertEquals(MainActivity.class.getName(), mainOrNull(screen));
        assertTrue(screen.isFinishing());
    }

    /** Opens a channel's card, checks its popup's three lines and taps its button. */
    private void payBy(PaymentActivity screen, int card, int button, int paybill, String paybillText, int account, String accountText) {
        // The wait requires the popup to be showing and to contain this channel's button, so a
        // popup from another card cannot satisfy it.
        screen.findViewById(card).performClick();
        await("instructions", () -> Screens.popup() != null && Screens.popup().isShowing()
                && Screens.popup().getContentView().findViewById(button) != null);
        View popup = Screens.popup().getContentView();
        assertEquals(paybillText, text(popup, paybill));
        assertEquals(accountText, text(popup, account));
        popup.findViewById(button).performClick();
        // Tapping the channel button starts the floating widget as a service, not an activity.
        Intent widget = shadowOf(screen).getNextStartedService();
        assertEquals(FloatingViewPayMent.class.getName(), widget.getComponent().getClassName());
        // mpesa_close is the close button every channel popup here uses, and tapping it must hide
        // the popup.
        popup.findViewById(R.id.mpesa_close).performClick();
        assertFalse(Screens.popup().isShowing());
    }

    private static String[] widget() {
        // A fresh widget service built apart from the started intent; the assertions after each
        // call check that its texts match the channel last tapped.
        FloatingViewPayMent service = Robolectric.buildService(FloatingViewPayMent.class).create().get();
        View v = service.mFloatingView;
        String[] texts = {text(v, R.id.copy_paybill), text(v, R.id.copy_account), text(v, R.id.copy_amount)};
        // Tapping the account row copies the member ID to the clipboard; the close button then
        // dismisses the widget.
        v.findViewById(R.id.copy_layout_account).performClick();
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ID, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
        v.findViewById(R.id.buttonClose).performClick();
        return texts;
    }

    @Test
    public void eachChannelShowsItsInstructionsAndStartsThePayWidget() {
        creditReportRequested();
        PaymentActivity screen = open("4", "CREDIT REPORT", "250");
        // Service 4 shows the channel cards and hides the single pay action, the reverse of
        // activation.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.payment_options).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.payment_action).getVisibility());

        // The first channel names a business and a reference, the second a paybill and an account;
        // both put the member ID in the reference line.
        payBy(screen, R.id.pay_airtel, R.id.open_airtel, R.id.paybill_text, "5. Enter Business Name. (CRYSTOBOL).",
                R.id.account_text, "8. Enter Reference. (" + ID + ").");
        // After starting the widget, the screen asks for a second tap to open the channel's app.
        assertEquals("Click again to open...", Screens.toast());
        String[] shown = widget();
        assertEquals("Business Name. CRYSTOBOL", shown[0]);
        assertEquals("Reference. " + ID, shown[1]);
        assertEquals("Amount KES. 250", shown[2]);

        payBy(screen, R.id.pay_equitel, R.id.open_equitel, R.id.paybill_text, "4. Enter Business no. (600100).",
                R.id.account_text, "5. Enter Account no. (" + ID + ").");
        shown = widget();
        assertEquals("PayBill No. 600100", shown[0]);
        assertEquals("Account No. " + ID, shown[1]);
        assertEquals("Amount KES. 250", shown[2]);

        payBy(screen, R.id.pay_bonga_points, R.id.open_dialer, R.id.pay_bill_bonga, "3. Enter Business Number (600100).",
                R.id.account_number, "4. Enter Account Number (" + ID + ")");
        // The third channel dials a USSD string, spaces included, instead of starting the widget.
        Intent dial = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(" *126# ", dial.getData().getSchemeSpecificPart());

        screen.findViewById(R.id.pay_mpesa).performClick();
        await("STK push", () -> String.valueOf(Screens.toast()).startsWith("A payment request has been send to mpesa"));
        List<Payments.Payment> pending = Payments.pending();
        // Pending payments are recorded in tap order, one per card channel and then the STK push,
        // all for service 4.
        String[] channels = {"AIRTEL", "EQUITEL", "MPESA", "MPESA-STK"};
        for (int i = 0; i < channels.length; i++) {
            assertEquals(channels[i], pending.get(i).channel);
            assertEquals("4", pending.get(i).serviceId);
        }
        screen.findViewById(R.id.refreshButton).performClick();
        await("still unpaid", () -> Screens.dialog() != null);
        assertEquals("Have you paid?", title());
        // Recording payment requests never marks the seeded request paid by itself.
        assertFalse(backEnd.requests.get(0).paid);
    }

    @Test
    public void withoutOverlayPermissionTheScreenAsksAndTheWidgetWaits() {
        ShadowSettings.setCanDrawOverlays(false);
        PaymentActivity refused = activation();
        // Activation asks for overlay permission when it opens; refusing finishes the screen.
        assertEquals("Please allow Crystobol to show notifications.", Screens.dialogMessage());
        Screens.press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(refused.isFinishing());

        creditReportRequested();
        PaymentActivity screen = open("4", "CREDIT REPORT", "250");
        // For service 4, accepting the prompt opens the overlay settings page for this package.
        Screens.confirm();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        assertEquals("package:" + screen.getPackageName(), settings.getDataString());

        screen.findViewById(R.id.pay_airtel).performClick();
        await("instructions", () -> Screens.popup() != null && Screens.popup().getContentView().findViewById(R.id.open_airtel) != null);
        Screens.popup().getContentView().findViewById(R.id.open_airtel).performClick();
        // Without the permission the channel button shows the permission message and starts no
        // widget service.
        assertEquals("Crystobol need System Alert Window Permission for this action", Screens.dialogMessage());
        assertNull(shadowOf(screen).getNextStartedService());
    }

    @Test
    public void cancelAndCloseGoHomeAndBackWaitsForTheLoader() {
        PaymentActivity cancelled = activation();
        cancelled.findViewById(R.id.pay_cancel).performClick();
        assertEquals(MainActivity.class.getName(), mainOrNull(cancelled));
        assertTrue(cancelled.isFinishing());

        PaymentActivity closed = open("15", "Top Up", "500");
        // Service 15 hides the refresh area.
        assertEquals(View.GONE, closed.findViewById(R.id.refresh_house).getVisibility());
        closed.findViewById(R.id.pay_close).performClick();
        assertEquals(MainActivity.class.getName(), mainOrNull(closed));
        assertTrue(closed.isFinishing());

        PaymentActivity screen = activation();
        screen.findViewById(R.id.refreshButton).performClick();
        // Back is ignored while the refresh loader is up; once the answer dialog is confirmed,
        // back finishes the screen.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        await("unpaid", () -> Screens.dialog() != null);
        Screens.confirm();
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
