package com.lorlavo.crystobol;

import static com.lorlavo.crystobol.Screens.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;
import backend.Companies;

import com.lorlavo.crystobol.activites.CompanyActivity;
import com.lorlavo.crystobol.activites.LoginActivity;
import com.lorlavo.crystobol.activites.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Business registration through the Business screen against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class CompanyJobsTest {
    private BackEnd backEnd;

    @Before
    public void setUp() throws Exception {
        backEnd = BackEnd.start();
        MainActivity.businessMode = false;
    }

    /** A member with a paid activation and PIN 1234, logged in through the log-in screen. */
    private void logIn(String phone, String id, String first) {
        BackEnd.Member m = new BackEnd.Member();
        m.memberId = String.valueOf(500 + backEnd.members.size());
        m.identityNumber = id;
        m.mobile = com.lorlavo.crystobol.utils.Validation.toInternationalNumber(phone);
        m.firstName = first;
        m.lastName = "Doe";
        m.pin = "1234";
        m.verified = true;
        backEnd.members.put(id, m);
        backEnd.markPaid(id, "1");
        LoginActivity login = Screens.open(LoginActivity.class, new Intent(ApplicationProvider.getApplicationContext(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.sign_in_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.sign_in_password)).setText("1234");
        login.findViewById(R.id.sign_in_button).performClick();
        await("logged in", login::isFinishing);
    }

    private CompanyActivity businessScreen() {
        CompanyActivity screen = Screens.open(CompanyActivity.class, new Intent(ApplicationProvider.getApplicationContext(), CompanyActivity.class));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return screen;
    }

    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static String text(CompanyActivity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    private static View row(CompanyActivity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler_company);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void tabsListEachStateAndPageThroughApprovedCompanies() {
        logIn("0711000001", "11000001", "Jane");
        for (int i = 1; i <= 101; i++) {
            Companies.received("11000001", "Firm " + i, "PVT-" + i, "2020-01-02", "firm" + i + "@example.com");
            Companies.approve("PVT-" + i);
        }
        Companies.received("11000001", "Waiting Ltd", "PVT-W", "2021-03-05", "w@example.com");
        Companies.received("11000001", "Refused Ltd", "PVT-R", "2021-03-05", "r@example.com");
        Companies.reject("PVT-R", "Blurred certificate", "certificate");

        CompanyActivity screen = businessScreen();
        await("approved page 1", () -> text(screen, R.id.pageOutOf).equals("Showing page 1 out of 2"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pagenation).getVisibility());
        assertEquals("Firm 1", text(row(screen, 0), R.id.company_name));
        screen.findViewById(R.id.pageBefore).performClick();
        assertEquals("Nothing to load...", Screens.toast());
        screen.findViewById(R.id.pageNext).performClick();
        await("approved page 2", () -> text(screen, R.id.pageOutOf).equals("Showing page 2 out of 2"));
        assertEquals("Firm 101", text(row(screen, 0), R.id.company_name));
        screen.findViewById(R.id.pageNext).performClick();
        assertEquals("Nothing to load...", Screens.toast());

        screen.findViewById(R.id.approved_false).performClick();
        await("pending", () -> screen.companyModels.size() == 1);
        assertEquals("Waiting Ltd", text(row(screen, 0), R.id.company_name));
        assertEquals(View.GONE, screen.findViewById(R.id.pagenation).getVisibility());

        screen.findViewById(R.id.rejected).performClick();
        await("rejected", () -> screen.companyModels.size() == 1);
        assertEquals("Refused Ltd", text(row(screen, 0), R.id.company_name));
        assertEquals(View.VISIBLE, row(screen, 0).findViewById(R.id.check_invalid_cert).getVisibility());
    }
}
