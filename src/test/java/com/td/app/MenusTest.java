/*
 * Covers the banking and investing menus, their call and web-site buttons, and the shared footer
 * links. assertCalls and assertBrowses each click a button, check the confirmation alert, press
 * its positive button and read the next started intent. Most tests install the browser and dialer
 * first. noBrowserOrAnEmptyUrlAsksNothing installs them only midway, to show that no alert appears
 * while nothing can handle the intent.
 */
package com.td.app;

import static com.td.Support.alertMessage;
import static com.td.Support.nextStarted;
import static com.td.Support.pressAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import com.td.R;
import com.td.Support;
import com.td.utils.LaunchWebBrowser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The banking and investing menus, their call and web-site buttons, and the privacy and legal links. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /**
     * shown is the formatted number the alert asks about, and dialed is its digits-only form, so
     * "1 (800) 555-0100" becomes tel:18005550100. ACTION_DIAL opens the dialer with the number
     * rather than placing the call.
     */
    private static void assertCalls(Activity activity, int button, String shown, String dialed) {
        activity.findViewById(button).performClick();
        assertEquals("Call " + shown + "?", alertMessage());
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        Intent dial = nextStarted();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:" + dialed, dial.getDataString());
    }

    /**
     * Every web link uses the same LAUNCH_WEB_BROWSER_MESSAGE confirmation, so only the resulting
     * URL tells the buttons apart.
     */
    private static void assertBrowses(Activity activity, int button, String url) {
        activity.findViewById(button).performClick();
        assertEquals(activity.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE), alertMessage());
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    @Test
    public void bankingMenuLogsInCallsAndOpensTheWebsite() {
        Support.installBrowserAndDialer();
        BankingMenuActivity activity = Robolectric.buildActivity(BankingMenuActivity.class).setup().get();
        // Login opens the account screen directly, with no confirmation alert.
        activity.findViewById(R.id.BankingMenuAccountLoginButton).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertCalls(activity, R.id.BankingMenuCallButton, "1 (800) 555-0100", "18005550100");
        assertBrowses(activity, R.id.BankingMenuGoToTDCanadaTrustButton, "https://www.bankgroup.example/banking");
    }

    @Test
    public void investingMenuLogsInCallsEachNumberAndOpensTheWebsite() {
        Support.installBrowserAndDialer();
        InvestingMenuActivity activity = Robolectric.buildActivity(InvestingMenuActivity.class).setup().get();
        activity.findViewById(R.id.InvestingMenuAccountLoginButton).performClick();
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Each investing number has its own button, and the helper consumes one alert and one
        // intent per call so the three checks stay independent.
        assertCalls(activity, R.id.InvestingMenuOpenAccountButton, "1 (800) 555-0101", "18005550101");
        assertCalls(activity, R.id.InvestingMenuCallButton, "1 (800) 555-0102", "18005550102");
        assertCalls(activity, R.id.InvestingMenuCantoneseMandarinCallButton, "1 (800) 555-0103", "18005550103");
        assertBrowses(activity, R.id.InvestingMenuGoToTDWaterhouseButton, "https://www.bankgroup.example/investing");
    }

    @Test
    public void privacyAndLegalLinksOpenInTheBrowserAndCompaniesStaysHidden() {
        Support.installBrowserAndDialer();
        BankingMenuActivity activity = Robolectric.buildActivity(BankingMenuActivity.class).setup().get();
        // The footer links are checked on the banking menu; as on the main menu, the companies
        // link stays hidden.
        assertBrowses(activity, R.id.PrivacySecurityLegalCompaniesPrivacySecurityTextView, "https://www.bankgroup.example/privacy");
        assertBrowses(activity, R.id.PrivacySecurityLegalCompaniesLegalTextView, "https://www.bankgroup.example/legal");
        assertEquals(View.GONE, activity.findViewById(R.id.PrivacySecurityLegalCompaniesCompaniesTextView).getVisibility());
    }

    @Test
    public void cancelLeavesTheAppAlone() {
        Support.installBrowserAndDialer();
        InvestingMenuActivity activity = Robolectric.buildActivity(InvestingMenuActivity.class).setup().get();
        activity.findViewById(R.id.InvestingMenuGoToTDWaterhouseButton).performClick();
        // The negative button dismisses the alert and starts nothing; after both cancels no alert
        // is left open and no intent was started.
        pressAlert(AlertDialog.BUTTON_NEGATIVE);
        activity.findViewById(R.id.InvestingMenuCallButton).performClick();
        pressAlert(AlertDialog.BUTTON_NEGATIVE);
        assertNull(alertMessage());
        assertNull(nextStarted());
    }

    @Test
    public void offlineTheWebsiteButtonOnlySaysSo() {
        Support.installBrowserAndDialer();
        BankingMenuActivity activity = Robolectric.buildActivity(BankingMenuActivity.class).setup().get();
        // Offline, the web-site button shows the offline toast instead of its alert, and login
        // starts nothing.
        Support.goOffline();
        activity.findViewById(R.id.BankingMenuGoToTDCanadaTrustButton).performClick();
        assertNull(alertMessage());
        assertEquals(activity.getString(R.string.INTERNET_CHECKER_OFFLINE_MESSAGE), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.BankingMenuAccountLoginButton).performClick();
        assertNull(nextStarted());
    }

    @Test
    public void noBrowserOrAnEmptyUrlAsksNothing() {
        // No browser or dialer is installed yet, so neither the web-site button nor the call
        // button shows an alert.
        Activity activity = Robolectric.buildActivity(BankingMenuActivity.class).setup().get();
        activity.findViewById(R.id.BankingMenuGoToTDCanadaTrustButton).performClick();
        activity.findViewById(R.id.BankingMenuCallButton).performClick();
        assertNull(alertMessage());
        Support.installBrowserAndDialer();
        // Even with a browser installed, an empty URL makes launchSite show nothing.
        new LaunchWebBrowser(activity, "").launchSite();
        assertNull(alertMessage());
    }
}
