/*
 * Smoke run of the app start. It starts the back end, resolves the launcher intent from the
 * package manager and builds that activity, then lets three seconds of main-looper time pass. It
 * follows at most one started screen, walks the visible view tree and prints every non-empty text.
 * The test fails only if the screen it reaches shows no text.
 */
package com.lorlavo.crystobol;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import backend.BackEnd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The start: with the stand-in back end up, Robolectric launches the launcher activity that the
 * manifest names, passes the splash delay, and prints the texts of the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackEnd.start();
        android.content.Context app = ApplicationProvider.getApplicationContext();
        // The launcher comes from the manifest's entry, so whatever activity it names is the one
        // exercised.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = launch(launch);
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(screen).getNextStartedActivity();
        // Only one hop is followed; if the launcher started nothing, the texts are the launcher's
        // own.
        if (next != null) screen = launch(next);
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("Screen " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        assertFalse(texts.isEmpty());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component name; asSubclass throws ClassCastException
        // if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static void collect(View view, List<String> texts) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees are
        // skipped entirely.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            // Depth-first, children in layout order, so the printed texts follow the screen's view
            // order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
