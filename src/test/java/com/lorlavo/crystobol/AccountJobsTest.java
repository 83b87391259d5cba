/*
 * Each test starts a fresh back end holding one member with a known phone, PIN, email and names.
 * It logs in through the log-in screen and opens MyAccountActivity. It then clicks views, fills
 * popups and answers dialogs. Results are checked in three places: the screen's text, the Session
 * the screen writes, and the back end's account record. Work that finishes in the background is
 * waited for with await rather than asserted at once.
 */
package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.Accounts;
import backend.BackEnd;

import com.lorlavo.crystobol.activites.ChangePinActivity;
import com.lorlavo.crystobol.activites.MyAccountActivity;
import com.lorlavo.crystobol.activites.ValidationActivity;
import com.lorlavo.crystobol.utils.Session;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** The member's account screen: profile, photo, balance, phones, emails and PIN, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String PIN = "2468"; // keys pin_2, pin_4, pin_6, pin_8
    private BackEnd backEnd;
    private BackEnd.Member member;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        // The member is created with this identity number and this international phone; logIn uses
        // the local form of the same phone.
        member = Screens.member(backEnd, "34567890", "254733444555", PIN);
        member.email = "amina@mail.example";
        member.firstName = "Amina";
        member.lastName = "Otieno";
        member.otherName = "Wanjiru";
    }

    /** Logs in through the log-in screen, which fills the session from the back end's token. */
    private Session logIn() {
        return new Session(Screens.logIn("0733444555", PIN));
    }

    /** The PIN was given a moment ago, as the PIN gate records it. */
    private static void freshPin(Session session) {
        // The stored time is two minutes past now, written to the minute on a 12-hour clock, so
        // the balance click treats the PIN as just given.
        session.setLocalSession(new SimpleDateFormat("dd/MMM/yyyy hh:mm a").format(new Date(System.currentTimeMillis() + 120000)));
    }

    private MyAccountActivity account() {
        // Opens the account screen through Screens.open and returns the running Activity.
        return Screens.open(MyAccountActivity.class, new Intent(ApplicationProvider.getApplicationContext(), MyAccountActivity.class));
    }

    private static String text(Activity screen, int id) {
        return String.valueOf(((TextView) screen.findViewById(id)).getText());
    }

    @Test
    public void openFillsTheProfileFromTheMemberRecordAndPhoto() {
        // The account record is edited before log-in so that the screen loads these values when it
        // opens.
        Accounts.Account acc = Accounts.of(member);
        acc.dob = "1990-04-12";
        acc.gender = "F";
        acc.photo = "cGhvdG8=";
        logIn();
        MyAccountActivity screen = account();
        assertEquals("Amina", text(screen, R.id.acc_my_name));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.personal_account).getVisibility());
        // The photo and date of birth arrive from a background load, so the session is polled
        // until they are stored.
        await("photo", () -> "cGhvdG8=".equals(new Session(screen).getPhoto()));
        await("dob", () -> "1990-04-12".equals(new Session(screen).getDob()));
        screen.findViewById(R.id.account_profile).performClick();
        // The full name is shown as first, other, last. Gender "F" is shown as "Female", and the
        // phone appears in its international form.
        assertEquals("Amina Wanjiru Otieno", text(screen, R.id.profile_name));
        assertEquals("1990-04-12", text(screen, R.id.profile_dob));
        assertEquals("Female", text(screen, R.id.profile_gender));
        assertEquals("amina@mail.example", text(screen, R.id.profile_email));
        assertEquals("254733444555", text(screen, R.id.profile_phone));
    }

    @Test
    public void companyAccountShowsTheCompanyCard() {
        Accounts.Account company = Accounts.company("PVT-123", "Acme Ltd", member);
        company.emails.put("info@acme.example", true);
        company.files.add("certificate.pdf");
        Session session = logIn();
        // Switched as the company list does it.
        session.setFirstName("Acme Ltd");
        session.setIdentityNumber("PVT-123");
        // The company's member id replaces the personal one, so the screen loads the company
        // record.
        session.setMemberId(company.memberId);
        session.setSwitchedToCompany(true);
        MyAccountActivity screen = account();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.company_account).getVisibility());
        // A switched session shows only the company card.
        assertEquals(View.GONE, screen.findViewById(R.id.personal_account).getVisibility());
        // Each company field is shown after ": ".
        await("company", () -> ": Acme Ltd".equals(text(screen, R.id.company_view_name)));
        assertEquals(": PVT-123", text(screen, R.id.company_view_reg));
        assertEquals(": info@acme.example", text(screen, R.id.company_view_email));
        // The first child of each container holds the first file and the first member, shown by
        // first and last name.
        assertEquals("certificate.pdf", String.valueOf(((TextView) ((android.view.ViewGroup) screen.findViewById(R.id.company_file_name_house)).getChildAt(0)).getText()));
        assertEquals("Amina Otieno", String.valueOf(((TextView) ((android.view.ViewGroup) screen.findViewById(R.id.company_member_name_house)).getChildAt(0)).getText()));
    }

    /** Picks a gallery picture whose data column holds path (null: the system gives no file path). */
    private static void pickFromGallery(MyAccountActivity screen, String path) {
        // Clicking the image opens a chooser dialog, where item 0 is the gallery.
        screen.findViewById(R.id.my_image).performClick();
        Screens.dialog().getListView().performItemClick(null, 0, 0);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        android.net.Uri picture = android.net.Uri.parse("content://gallery.example/images/7");
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        // A real 40x30 JPEG is served as the picked content, so the screen has real image bytes to
        // decode and upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(screen.getContentResolver()).registerInputStream(picture, new java.io.ByteArrayInputStream(jpeg.toByteArray()));
        // The cursor always has one row and maps every column to index 0, so whatever column the
        // screen asks for, it gets path.
        shadowOf(screen.getContentResolver()).setCursor(picture, new org.robolectric.fakes.BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return path; }
            @Override public void close() { }
        });
        // Delivers the pick result as if the user had chosen the picture.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
    }

    @Test
    public void galleryOrCameraPhotoIsUploadedAndShown() throws Exception {
        Session session = logIn();
        MyAccountActivity screen = account();
        pickFromGallery(screen, "/sdcard/DCIM/7.jpg");
        // The upload is done once the account has a photo and the loading popup has closed.
        await("photo saved", () -> Accounts.of(member).photo != null && Screens.popup() != null && !Screens.popup().isShowing());
        assertEquals(Accounts.of(member).photo, session.getPhoto());
        assertNotNull(((android.widget.ImageView) screen.findViewById(R.id.my_image)).getDrawable());

        screen.findViewById(R.id.profile_edit_image).performClick();
        // Item 1 of the same chooser starts the camera.
        Screens.dialog().getListView().performItemClick(null, 1, 1);
        Intent capture = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        String before = session.getPhoto();
        // The camera result carries a 20x20 bitmap in the "data" extra rather than a file.
        shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888)));
        // Waiting for the session photo to differ from the gallery one shows that the camera
        // upload replaced it.
        await("camera photo saved", () -> !before.equals(session.getPhoto()));
        assertEquals(Accounts.of(member).photo, session.getPhoto());
    }

    @Test
    public void galleryPhotoIsUploadedWhenTheSystemGivesNoFilePathForIt() {
        logIn();
        pickFromGallery(account(), null);
        // Even with a null path, the upload still reaches the account.
        await("photo saved", () -> Accounts.of(member).photo != null);
    }

    @Test
    public void balanceShowsSnackbarAndDialogWhenThePinIsFresh() {
        // The trailing space does not appear in the shown message.
        Accounts.of(member).balance = "150.00 ";
        freshPin(logIn());
        MyAccountActivity screen = account();
        screen.findViewById(R.id.my_balance).performClick();
        await("balance", () -> "My Balance : KES. 150.00".equals(Screens.dialogMessage()));
        // The same text appears in the snackbar.
        assertEquals("My Balance : KES. 150.00", text(screen, com.google.android.material.R.id.snackbar_text));
        // No Activity was started, so the PIN gate was skipped.
        assertEquals(null, Screens.next(screen));
    }

    @Test
    public void balanceGoesThroughThePinGateWhenTheSessionHasExpired() {
        // There is no freshPin here, so the session counts as expired.
        Accounts.of(member).balance = "75.50";
        logIn();
        MyAccountActivity screen = account();
        screen.findViewById(R.id.my_balance).performClick();
        Intent gate = shadowOf(screen).getNextStartedActivity();
        assertEquals(ValidationActivity.class.getName(), gate.getComponent().getClassName());
        // The gate is told which service to run once the PIN is right.
        assertEquals(screen.getString(R.string.service_id_balance), gate.getStringExtra("service_id"));
        ValidationActivity pin = Screens.open(ValidationActivity.class, gate);
        // Presses the keys for the digits of PIN, in order.
        for (int key : new int[]{R.id.pin_2, R.id.pin_4, R.id.pin_6, R.id.pin_8}) pin.findViewById(key).performClick();
        await("balance", () -> "My Balance : KES. 75.50".equals(Screens.dialogMessage()));
        // The PIN screen closes itself after the balance is shown.
        assertTrue(pin.isFinishing());
    }

    private View popup() {
        View content = Screens.popup().getContentView();
        // The popup content is measured at 1080 wide and laid out, so that its views exist and can
        // be clicked; this includes the RecyclerView rows.
        content.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        content.layout(0, 0, 1080, content.getMeasuredHeight());
        return content;
    }

    @Test
    public void addPhoneNumberRefusesAnInvalidOneAndAddsAValidOne() {
        logIn();
        MyAccountActivity screen = account();
        screen.findViewById(R.id.add_phone).performClick();
        View popup = popup();
        ((EditText) popup.findViewById(R.id.add_phone_number)).setText("12345");
        popup.findViewById(R.id.add_phone_send).performClick();
        // The check fails on the device: a toast is shown and the popup stays open for another
        // try.
        assertEquals("Invalid mobile number.", Screens.toast());
        assertTrue(Screens.popup().isShowing());
        ((EditText) popup.findViewById(R.id.add_phone_number)).setText("0722111222");
        popup.findViewById(R.id.add_phone_send).performClick();
        await("added", () -> "Phone number 254722111222 was successfully added.".equals(Screens.toast()));
        // The new number is stored in international form, after the existing one.
        assertEquals(java.util.Arrays.asList("254733444555", "254722111222"), Accounts.mobiles(member));

        // A fresh popup opens for the second attempt, so popup() is called again rather than
        // reusing the old view.
        screen.findViewById(R.id.add_phone).performClick();
        ((EditText) popup().findViewById(R.id.add_phone_number)).setText("0722111222");
        popup().findViewById(R.id.add_phone_send).performClick();
        // The back end refuses the same number a second time.
        await("duplicate", () -> "Phone number already exists.".equals(Screens.toast()));
    }

    @Test
    public void addEmailRefusesAnInvalidOneAndSendsAVerificationLink() {
        logIn();
        MyAccountActivity screen = account();
        screen.findViewById(R.id.add_email).performClick();
        View popup = popup();
        ((EditText) popup.findViewById(R.id.add_email_address)).setText("amina@");
        popup.findViewById(R.id.add_email_send).performClick();
        assertEquals("Invalid email address.", Screens.toast());
        ((EditText) popup.findViewById(R.id.add_email_address)).setText(" work@mail.example ");
        // The address was typed with spaces around it; the messages and the record use it trimmed.
        popup.findViewById(R.id.add_email_send).performClick();
        await("link", () -> "Please find a link in your email address work@mail.example for verification.".equals(Screens.dialogMessage()));
        assertEquals("Email address work@mail.example was successfully received.", Screens.toast());
        // The address is stored as inactive until the link is followed.
        assertEquals(Boolean.FALSE, Accounts.of(member).emails.get("work@mail.example"));
        assertNotNull(Accounts.lastMail("work@mail.example"));
    }

    private RecyclerView list() {
        // Rows exist only once the popup is showing with its RecyclerView in place.
        await("list", () -> Screens.popup() != null && Screens.popup().isShowing()
                && Screens.popup().getContentView().findViewById(R.id.recycler_view_phone) != null);
        return popup().findViewById(R.id.recycler_view_phone);
    }

    @Test
    public void viewAllPhonesAndUseOne() {
        Accounts.of(member).mobiles.add("254722111222");
        Session session = logIn();
        MyAccountActivity screen = account();
        screen.findViewById(R.id.phone_view_all).performClick();
        RecyclerView list = list();
        assertEquals(2, list.getAdapter().getItemCount());
        View second = list.getChildAt(1);
        // Row 1 is the added number; row 0 is the number used to log in.
        assertEquals("254722111222", String.valueOf(((TextView) second.findViewById(R.id.phone_number)).getText()));
        second.findViewById(R.id.use_phone).performClick();
        // Using a number writes it to the session and to both phone fields, and closes the popup.
        assertEquals("254722111222", session.getMobileNumber());
        assertEquals("254722111222", text(screen, R.id.acc_my_phone));
        assertEquals("254722111222", text(screen, R.id.profile_phone));
        assertFalse(Screens.popup().isShowing());

        // A stale token: the screen gets a client token and asks again.
        session.setJwt("stale");
        // The list comes back with the same two numbers despite the stale token.
        screen.findViewById(R.id.phone_view_all).performClick();
        assertEquals(2, list().getAdapter().getItemCount());
    }

    @Test
    public void viewAllEmailsAndReactivateAnInactiveOne() {
        Accounts.of(member).emails.put("old@mail.example", false);
        logIn();
        MyAccountActivity screen = account();
        screen.findViewById(R.id.email_view_all).performClick();
        RecyclerView list = list();
        // The first row, the member's main email, has no activation label.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.email_active).getVisibility());
        TextView activate = list.getChildAt(1).findViewById(R.id.email_active);
        assertEquals("Inactive! Activate Now", String.valueOf(activate.getText()));
        activate.performClick();
        await("link", () -> "Please find a link in your email address old@mail.example for verification.".equals(Screens.dialogMessage()));
        assertNotNull(Accounts.lastMail("old@mail.example"));
    }

    @Test
    public void viewAllEmailsWithAStaleTokenAsksAgainForTheEmails() {
        logIn().setJwt("stale");
        MyAccountActivity screen = account();
        screen.findViewById(R.id.email_view_all).performClick();
        // Email rows reuse the phone_number view id for the address.
        assertEquals("amina@mail.example", String.valueOf(((TextView) list().getChildAt(0).findViewById(R.id.phone_number)).getText()));
    }

    @Test
    public void backWaitsForTheLoaderAndChangePinOpensItsScreen() {
        logIn();
        MyAccountActivity screen = account();
        screen.findViewById(R.id.add_email).performClick();
        ((EditText) popup().findViewById(R.id.add_email_address)).setText("work@mail.example");
        popup().findViewById(R.id.add_email_send).performClick();
        // Back is ignored while the add-email request is still running.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        await("link", () -> Screens.dialogMessage() != null);

        screen.findViewById(R.id.change_pin).performClick();
        assertEquals(ChangePinActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        screen.onBackPressed();
        assertFalse(screen.isFinishing()); // the first back after change PIN is taken by that screen
        screen.onBackPressed();
        // The second back closes the screen.
        assertTrue(screen.isFinishing());
    }
}
