/*
 * Static helpers for the Robolectric tests. They register browser and dialer activities with the
 * shadow package manager, drop the active network, read and press the newest alert dialog, and
 * build an options menu. They also drive the main looper, polling it while background work
 * finishes. No state is kept between calls; each helper acts on the shared Robolectric
 * application.
 */
package com.td;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.function.BooleanSupplier;

/** What the tests share: a phone's browser and dialer, going offline, dialogs and waiting. */
public final class Support {
    private Support() {
    }

    /** Registers a browser and a dialer, as a phone has them. */
    public static void installBrowserAndDialer() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Browser");
        packageManager.addActivityIfNotPresent(browser);
        // Both http and https are listed, so ACTION_VIEW intents for web URLs resolve to the
        // browser and any intent availability check finds a handler.
        IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
        view.addCategory(Intent.CATEGORY_DEFAULT);
        view.addDataScheme("http");
        view.addDataScheme("https");
        packageManager.addIntentFilterForActivity(browser, view);
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dialer");
        packageManager.addActivityIfNotPresent(dialer);
        IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
        dial.addCategory(Intent.CATEGORY_DEFAULT);
        packageManager.addIntentFilterForActivity(dialer, dial);
    }

    public static void goOffline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, a connectivity check sees the device as offline.
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    public static Intent nextStarted() {
        // Each call takes the next started activity intent off the shadow's queue, or gives null
        // when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The message of the newest alert dialog, or null when none is showing. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a CharSequence; it is turned into a String so tests can compare it with
        // assertEquals.
        return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Presses a button (AlertDialog.BUTTON_POSITIVE or _NEGATIVE) of the newest alert dialog. */
    public static void pressAlert(int which) {
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(which);
        button.performClick();
        // Idling afterwards runs whatever the click posted to the main looper.
        idle();
    }

    /** The options menu as the activity builds it now. */
    public static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        // The activity fills the fake menu itself, so its current state decides which items
        // appear.
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    public static void idle() {
        // Runs the tasks already due on the main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background work posts its results. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 1000 rounds of 25 ms, about 25 seconds, before giving up; the
        // sleep gives background threads time to post their results.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle();
            Thread.sleep(25);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
