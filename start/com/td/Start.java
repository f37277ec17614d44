/*
 * The start command's example (see README): it does Android's part under Robolectric and no
 * more. It starts the stand-in server, resolves the launcher activity from a MAIN/LAUNCHER intent
 * through the PackageManager, as the home screen does, and starts it with the manifest's
 * application. With -Dtap="Label,Label" it taps those buttons in turn, following each screen they
 * open. It then writes a PNG of the screen under target/ and prints the texts the screen shows.
 */
package com.td;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.td.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric really draw views, so the PNG shows the screen instead of
 * a blank bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // It is started before any activity, so lookups that a screen begins during setup can
        // reach it.
        StubServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setPackage limits resolution to this app. With no launcher activity in the manifest,
        // home is null and the next line throws.
        ResolveInfo home = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
        Activity activity = open(launcher.setClassName(home.activityInfo.packageName, home.activityInfo.name));
        String taps = System.getProperty("tap", "");
        // An empty property would split into one empty label, so it is mapped to no taps.
        for (String label : taps.isEmpty() ? new String[0] : taps.split(",")) {
            // Trimming lets labels be written as "A, B"; find returns the first shown TextView,
            // depth first, whose text equals the label.
            View button = find(activity.getWindow().getDecorView(), label.trim());
            if (button == null) {
                throw new AssertionError("no button labelled " + label + " on " + activity.getClass().getSimpleName());
            }
            button.performClick();
            settle();
            // Under Robolectric a click only records the started intent, so it is opened here by
            // hand; no intent, or one without a component, keeps the current screen.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = open(next);
            }
        }
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the screen must have been laid out by
        // setup() and settle().
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getClass().getSimpleName() + " (action bar: " + activity.getTitle() + ")");
        print(screen);
        System.out.println("Screenshot: " + png.getPath());
    }

    private static Activity open(Intent intent) throws Exception {
        // asSubclass throws ClassCastException unless the named class is an Activity; setup()
        // takes it through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        settle();
        return activity;
    }

    /** Lets the web lookups that a screen starts finish and post their results. */
    private static void settle() throws InterruptedException {
        // Forty rounds of idling the main looper, each followed by a 50 ms sleep, give background
        // work about two seconds to post; slower results are missed.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static View find(View view, String label) {
        if (view.isShown() && view instanceof TextView && label.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void print(View view) {
        // Returning here skips the whole subtree, whose views are not shown either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
