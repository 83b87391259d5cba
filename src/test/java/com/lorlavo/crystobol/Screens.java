/*
 * Helpers the job tests share for driving Robolectric screens. open builds an activity through
 * resume, and await runs the main looper while back end work finishes on other threads. The
 * dialog, toast and popup readers return whatever the app showed last, so callers read them right
 * after the action that shows them and before the next one. member puts a verified member into the
 * back end and logIn signs in through the real log-in screen; next peeks at the started-screen
 * queue that logIn clears.
 */
package com.lorlavo.crystobol;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackEnd;

import com.lorlavo.crystobol.activites.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Drives screens as a person would: waits for the back end's answers, reads and clicks dialogs. */
public final class Screens {
    private Screens() {
    }

    /** Runs the main looper until the condition holds (the back end answers on other threads). */
    public static void await(String what, BooleanSupplier condition) {
        // A 15000 ms deadline with 20 ms sleeps gives roughly 750 checks. The looper is idled
        // before each check so callbacks posted from back end threads have run.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the loop still runs until the condition holds or
                // the deadline passes.
                Thread.currentThread().interrupt();
            }
        }
        // fail throws an AssertionError naming what was awaited.
        fail("Timed out waiting for " + what);
    }

    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Each test has a storage folder of its own, while FileProvider keeps the first one's roots
        // for the whole process.
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(androidx.core.content.FileProvider.class, "sCache")).clear();
        // setup takes the activity through create, start and resume; the idle then runs work it
        // posted.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static AlertDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when the latest dialog is not an AlertDialog or has been dismissed, so
        // dialogMessage gives null instead of stale text.
        return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
    }

    public static String dialogMessage() {
        AlertDialog d = dialog();
        return d == null ? null : String.valueOf(((android.widget.TextView) d.findViewById(android.R.id.message)).getText());
    }

    public static void press(int which) {
        // Needs a showing alert dialog; the idle runs what the click posted before the caller goes
        // on.
        dialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void confirm() {
        press(DialogInterface.BUTTON_POSITIVE);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** One row view of the list bound to row from and then to row to, as a scroll that reuses it binds it. */
    @SuppressWarnings("unchecked")
    public static View rebound(RecyclerView list, int from, int to) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        // One holder is created for the view type of from and bound twice, as recycling would do;
        // for example, from 0 to 1 should leave only row 1's data showing.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(from));
        adapter.bindViewHolder(holder, from);
        adapter.bindViewHolder(holder, to);
        return holder.itemView;
    }

    /** A verified member with that PIN (null: none yet, paying the activation sends one), put into the back end. */
    public static BackEnd.Member member(BackEnd backEnd, String id, String mobile, String pin) {
        BackEnd.Member m = new BackEnd.Member();
        // memberId is the member count plus one, so with two members stored the new one gets "3";
        // the map is keyed by identity number.
        m.memberId = String.valueOf(backEnd.members.size() + 1);
        m.identityNumber = id;
        m.mobile = mobile;
        m.pin = pin;
        m.verified = true;
        backEnd.members.put(id, m);
        return m;
    }

    /** Logs in through the log-in screen with phone and PIN, waits for it to close and drops the screens it started. */
    public static LoginActivity logIn(String phone, String pin) {
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        ((EditText) login.findViewById(R.id.sign_in_phone)).setText(phone);
        ((EditText) login.findViewById(R.id.sign_in_password)).setText(pin);
        login.findViewById(R.id.sign_in_button).performClick();
        await("log in", login::isFinishing);
        // Clears the queue, so later next or getNextStartedActivity calls only see screens started
        // after the log-in.
        shadowOf(login).clearNextStartedActivities();
        return login;
    }

    /** The activity this one started last, left in the queue; null when none is waiting. */
    public static Intent next(Activity activity) {
        // Peeks without removing, unlike getNextStartedActivity, so the intent is still there for
        // a caller to take after waiting on it.
        return shadowOf(activity).peekNextStartedActivity();
    }
}
