/*
 * Exercises the main menu: its launcher registration and footer, the button targets, the
 * connectivity check on online buttons, the promo graphic and its click URL, and the deep link
 * into online banking. setUp starts the stub server and installs the browser and dialer before
 * each test. The promo graphic and its settings arrive after the screen starts, so those tests
 * poll with Support.waitFor until the image or the "MainMenuSettings" preference keys appear.
 * Those preferences outlive the activity, which lets a second start show the cached graphic at
 * once. Each click is checked by draining one intent with nextStarted.
 */
package com.td.app;

import static com.td.Support.alertMessage;
import static com.td.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.R;
import com.td.Support;
import com.td.stubs.StubServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        Support.installBrowserAndDialer();
    }

    private MainMenuActivity start() {
        return Robolectric.buildActivity(MainMenuActivity.class).setup().get();
    }

    @Test
    public void launcherOpensTheMainMenuWithItsVersionAndLinks() {
        Context app = RuntimeEnvironment.getApplication();
        // Restricting the launcher query to this package checks the manifest's own entry, not some
        // other home app.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo home = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainMenuActivity.class.getName(), home.activityInfo.name);

        MainMenuActivity activity = start();
        // Matches the appVersion=1.0 that the deep link test expects the account screen to append.
        assertEquals("1.0", ((TextView) activity.findViewById(R.id.MainMenuVersionTextView)).getText().toString());
        assertTrue(activity.findViewById(R.id.PrivacySecurityLegalCompaniesLegalTextView).isShown());
        // Only the legal link shows in the footer; the companies link and the divider before it
        // are hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.PrivacySecurityLegalCompaniesCompaniesTextView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.PrivacySecurityLegalCompaniesDivider2TextView).getVisibility());
    }

    @Test
    public void eachButtonOpensItsScreen() {
        MainMenuActivity activity = start();
        // Parallel arrays whose index i pairs each button with the screen it must open, so both
        // arrays need the same length and order.
        int[] buttons = { R.id.MainMenuAccountLoginButton, R.id.MainMenuLocatorButton, R.id.MainMenuTDCanadaTrustButton,
                R.id.MainMenuTDWaterhouseButton, R.id.MainMenuTDCrossBorderBankingButton };
        Class<?>[] screens = { AccountActivity.class, LocatorActivity.class, BankingMenuActivity.class,
                InvestingMenuActivity.class, CrossBorderWebActivity.class };
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // nextStarted consumes one intent per click, so each assertion sees only the intent
            // from its own click.
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void offlineTheOnlineButtonsStartNothingAndSaySo() {
        MainMenuActivity activity = start();
        // Going offline after the menu is built shows that connectivity is checked at click time,
        // not when the screen is created.
        Support.goOffline();
        activity.findViewById(R.id.MainMenuAccountLoginButton).performClick();
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.INTERNET_CHECKER_OFFLINE_MESSAGE), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.MainMenuLocatorButton).performClick();
        activity.findViewById(R.id.MainMenuTDCrossBorderBankingButton).performClick();
        // A null result here means neither the locator click nor the cross-border click started
        // anything.
        assertNull(nextStarted());
        // The banking menu works offline.
        activity.findViewById(R.id.MainMenuTDCanadaTrustButton).performClick();
        assertEquals(BankingMenuActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void crossBorderButtonOfAMenuOpenedOfflineWorksOnceOnline() {
        // Saves the active network before going offline so the same network can be restored later
        // through the shadow.
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        Support.goOffline();
        MainMenuActivity activity = start();
        // Opening the menu offline shows no toast by itself; the offline message only comes from a
        // click.
        assertNull(ShadowToast.getLatestToast());
        activity.findViewById(R.id.MainMenuTDCrossBorderBankingButton).performClick();
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.INTERNET_CHECKER_OFFLINE_MESSAGE), ShadowToast.getTextOfLatestToast());

        // Restoring the network without rebuilding the activity lets the same button work, so no
        // offline state is cached from creation.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.MainMenuTDCrossBorderBankingButton).performClick();
        assertEquals(CrossBorderWebActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void promoGraphicShowsAtScreenWidthAndItsTapOpensTheSettingsUrl() throws Exception {
        MainMenuActivity activity = start();
        ImageView graphic = activity.findViewById(R.id.MainMenuGraphicImageView);
        // The graphic is fetched after the screen starts, so this polls until a drawable is set.
        Support.waitFor(() -> graphic.getDrawable() != null);
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, graphic.getLayoutParams().width);
        // 320 x 100 at the screen's width keeps its ratio.
        assertEquals(Math.round(graphic.getLayoutParams().width * 100 / 320.0), graphic.getLayoutParams().height);
        // Once the click URL is stored, a fresh start shows the graphic immediately with no
        // waiting, which the next lines check without waitFor.
        Support.waitFor(() -> activity.getSharedPreferences("MainMenuSettings", Context.MODE_PRIVATE).contains("EnglishClickUrl"));
        // The next start shows the cached copy at once.
        ImageView cached = start().findViewById(R.id.MainMenuGraphicImageView);
        assertTrue(cached.getDrawable() != null);

        // Tapping the graphic asks the standard browser question first, and only the positive
        // answer opens the English URL.
        graphic.performClick();
        assertEquals(activity.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE), alertMessage());
        Support.pressAlert(AlertDialog.BUTTON_POSITIVE);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.bankgroup.example/promo/en", browser.getDataString());
    }

    @Test
    @Config(qualifiers = "fr")
    public void inFrenchThePromoGraphicOpensTheFrenchUrl() throws Exception {
        MainMenuActivity activity = start();
        Support.waitFor(() -> activity.getSharedPreferences("MainMenuSettings", Context.MODE_PRIVATE).contains("FrenchClickUrl"));
        activity.findViewById(R.id.MainMenuGraphicImageView).performClick();
        Support.pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://www.bankgroup.example/promo/fr", nextStarted().getDataString());
    }

    @Test
    public void promoGraphicTapWithNoSettingsDoesNothing() throws Exception {
        MainMenuActivity activity = start();
        // The French URL is the settings document's last value.
        Support.waitFor(() -> activity.getSharedPreferences("MainMenuSettings", Context.MODE_PRIVATE).contains("FrenchClickUrl"));
        // Clearing the preferences after they were saved shows that the URL is read at tap time;
        // with none stored, no alert is shown.
        activity.getSharedPreferences("MainMenuSettings", Context.MODE_PRIVATE).edit().clear().commit();
        activity.findViewById(R.id.MainMenuGraphicImageView).performClick();
        assertNull(alertMessage());
    }

    @Test
    public void deepLinkOpensOnlineBankingWithItsParameters() {
        Context app = RuntimeEnvironment.getApplication();
        // Only renn, rcid and rid are forwarded, in their query order and still percent-encoded
        // (B%202); x is dropped.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("bankgroupapp://login?renn=A1&x=2&rcid=B%202&rid=C3"));
        // Resolving the link through the package manager checks that the manifest routes this
        // scheme to the main menu.
        assertEquals(MainMenuActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        Robolectric.buildActivity(MainMenuActivity.class, link).setup();
        Intent account = nextStarted();
        assertEquals(AccountActivity.class.getName(), account.getComponent().getClassName());
        // The parameters travel as an ArrayList of "key=value" strings under BUNDLE_KEY_URL_ADDON.
        assertEquals(new ArrayList<String>(Arrays.asList("renn=A1", "rcid=B%202", "rid=C3")),
                account.getSerializableExtra(AccountActivity.BUNDLE_KEY_URL_ADDON));

        // The account screen joins the forwarded pairs with & after the login URL and then appends
        // appVersion, embedded and osVersion. Only a prefix is compared because the OS version
        // value varies; the loaded URL doubles as the failure message.
        AccountActivity accountActivity = Robolectric.buildActivity(AccountActivity.class, account).setup().get();
        String loaded = shadowOf(accountActivity.mWebView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith(app.getString(R.string.ACCOUNT_LOGIN_URL) + "?renn=A1&rcid=B%202&rid=C3&appVersion=1.0&embedded=true&osVersion="));
    }

    @Test
    public void deepLinkWithoutParametersOpensNothing() {
        // renn has an empty value and x is never forwarded, so no parameters remain and no screen
        // is started.
        Robolectric.buildActivity(MainMenuActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("bankgroupapp://login?x=1&renn="))).setup();
        assertNull(nextStarted());
    }
}
