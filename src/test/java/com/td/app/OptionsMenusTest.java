/*
 * Checks every screen's options menu from one table of screen classes and menu ids. Each screen is
 * built, its queued work run, and any intent it started on its own discarded, so each click is
 * then judged by the intent it alone starts. A screen's own item must start nothing. A second pass
 * offline shows that Locations and My Accounts start nothing from any screen.
 */
package com.td.app;

import static com.td.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.td.R;
import com.td.Support;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen's options menu: Home, Locations and My Accounts, and the action bar's home icon as Home. */
@RunWith(RobolectricTestRunner.class)
public class OptionsMenusTest {

    /**
     * clickMenuItem must report the item as handled; a null screen means the click must start no
     * activity.
     */
    private static void assertOpens(Activity activity, int item, Class<?> screen) {
        assertTrue(shadowOf(activity).clickMenuItem(item));
        Intent started = nextStarted();
        if (screen == null) {
            assertNull(started);
        } else {
            assertEquals(screen.getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void eachScreensMenuGoesHomeToLocationsAndToMyAccounts() {
        // Each row holds the screen class and then its Home, Locations and My Accounts ids, in the
        // order indices 1 to 3 are read below.
        Object[][] screens = {
                { MainMenuActivity.class, R.id.MainMenuHomeMenuItem, R.id.MainMenuLocationsMenuItem, R.id.MainMenuMyAccountsMenuItem },
                { BankingMenuActivity.class, R.id.BankingBaseHomeMenuItem, R.id.BankingBaseLocationsMenuItem, R.id.BankingBaseMyAccountsMenuItem },
                { InvestingMenuActivity.class, R.id.InvestingBaseHomeMenuItem, R.id.InvestingBaseLocationsMenuItem, R.id.InvestingBaseMyAccountsMenuItem },
                { CrossBorderWebActivity.class, R.id.CrossBorderBankingHomeMenuItem, R.id.CrossBorderBankingLocationsMenuItem, R.id.CrossBorderBankingMyAccountsMenuItem },
                { LocatorActivity.class, R.id.LocatorHomeMenuItem, R.id.LocatorLocationsMenuItem, R.id.LocatorMyAccountsMenuItem },
                { LocatorDetailsActivity.class, R.id.LocatorDetailsHomeMenuItem, R.id.LocatorDetailsLocationsMenuItem, R.id.LocatorDetailsMyAccountsMenuItem } };
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup().get();
            // Runs pending work, then drains any intent started during setup so it cannot be
            // mistaken for the first menu click's.
            Support.idle();
            nextStarted();
            // Exactly three items are expected, so an extra or missing entry fails here before any
            // click.
            assertEquals(3, Support.optionsMenu(activity).size());
            // A screen's own item keeps it where it is.
            Class<?> home = screen[0] == MainMenuActivity.class ? null : MainMenuActivity.class;
            Class<?> locations = screen[0] == LocatorActivity.class ? null : LocatorActivity.class;
            assertOpens(activity, (Integer) screen[1], home);
            // The action bar's home icon must act exactly like the Home item.
            assertOpens(activity, android.R.id.home, home);
            assertOpens(activity, (Integer) screen[2], locations);
            assertOpens(activity, (Integer) screen[3], AccountActivity.class);
        }
        // Home is not rechecked offline; only the two items that need the network are clicked.
        Support.goOffline();
        for (Object[] screen : screens) {
            Activity activity = Robolectric.buildActivity(((Class<?>) screen[0]).asSubclass(Activity.class)).setup().get();
            Support.idle();
            assertOpens(activity, (Integer) screen[2], null);
            assertOpens(activity, (Integer) screen[3], null);
        }
    }
}
