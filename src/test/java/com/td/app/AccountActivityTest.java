/*
 * Tests AccountActivity without a network. They feed its WebViewClient the page-start,
 * page-finish, resource and override calls a real session would cause, and set the cookies that
 * decide the signed-in menu. setUp registers a browser and dialer, starts the activity through
 * resume and keeps its client. page and signIn replay visits, menu lists the option item ids in
 * order, and loaded reads the web view's last loadUrl. The tests then assert on loaded URLs,
 * menus, toasts, dialogs and the idle timeout.
 */
package com.td.app;

import static com.td.Support.alertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebViewClient;

import com.td.R;
import com.td.Support;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Online banking, driven by the page events the bank's site would cause. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    private static final String PREFIX = "https://online.bankgroup.example/servlet/";
    /**
     * The expected first load carries the running release string, so it matches whichever Android
     * release the test runs under.
     */
    private static final String LOGIN = PREFIX + "SignInServlet?appVersion=1.0&embedded=true&osVersion=" + Build.VERSION.RELEASE;
    /**
     * Every page that a menu item or dialog button loads ends with this suffix after its page
     * parameter.
     */
    private static final String PAGE_SUFFIX = "&logonTo=app&markup=mobile&source=android";

    private ActivityController<AccountActivity> mController;
    private AccountActivity mActivity;
    private WebViewClient mClient;

    @Before
    public void setUp() {
        // The browser must be registered before the activity starts, since off-site links only
        // prompt when something can view them.
        Support.installBrowserAndDialer();
        mController = Robolectric.buildActivity(AccountActivity.class).setup();
        mActivity = mController.get();
        // Tests call this client directly instead of loading real pages.
        mClient = shadowOf(mActivity.mWebView).getWebViewClient();
    }

    private void page(String url) {
        mClient.onPageStarted(mActivity.mWebView, url, null);
        // A visit is replayed as a start and then a finish, with no favicon.
        mClient.onPageFinished(mActivity.mWebView, url);
    }

    /** The sign-in page, then the banking servlet's accounts page with the site's cookies. */
    private void signIn(String... cookies) {
        page(LOGIN);
        for (String cookie : cookies) {
            // Cookies are set after the sign-in page and before the accounts page, so they are
            // present when the accounts page's events are handled.
            CookieManager.getInstance().setCookie(PREFIX, cookie);
        }
        page(PREFIX + "BankingServlet?page=accounts");
    }

    private List<Integer> menu() {
        Menu menu = Support.optionsMenu(mActivity);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < menu.size(); i++) {
            // Ids are kept in menu order, so tests check both which items show and in what order.
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    private String loaded() {
        // Only loadUrl calls are recorded here; page events fed straight to the client leave this
        // value unchanged.
        return shadowOf(mActivity.mWebView).getLastLoadedUrl();
    }

    @Test
    public void loginPageLoadsWithTheAppsParametersAndTheLoggedOffMenu() {
        assertEquals(LOGIN, loaded());
        // Before sign-in, only Home, Locations and My Accounts show.
        assertEquals(Arrays.asList(R.id.AccountHomeMenuItem, R.id.AccountLocationsMenuItem, R.id.AccountMyAccountsMenuItem), menu());
    }

    @Test
    public void signingInWithBothKindsTradeAndMfaGivesTheFullMenuWhoseItemsLoadTheirPages() {
        // A BOTH session with the trade and MFA cookies turns on every signed-in item.
        signIn("SessionType=BOTH", "TradeButton=true", "MFAButton=ON");
        assertEquals(mActivity.getString(R.string.ACCOUNT_TOAST_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(R.id.AccountHomeMenuItem, R.id.AccountAccountsMenuItem, R.id.AccountBillPayMenuItem,
                R.id.AccountTransferMenuItem, R.id.AccountTradeMenuItem, R.id.AccountQuotesMenuItem, R.id.AccountMarketsMenuItem,
                R.id.AccountWatchlistMenuItem, R.id.AccountMSOMenuItem, R.id.AccountContactMenuItem, R.id.AccountLocationsMenuItem), menu());

        int[] items = { R.id.AccountAccountsMenuItem, R.id.AccountTradeMenuItem, R.id.AccountQuotesMenuItem, R.id.AccountMarketsMenuItem,
                R.id.AccountWatchlistMenuItem, R.id.AccountMSOMenuItem, R.id.AccountContactMenuItem };
        String[] pages = { "BankingServlet?page=accounts", "BrokerServlet?page=trade", "BrokerServlet?page=quotes", "BrokerServlet?page=markets",
                "BrokerServlet?page=watchlist", "BankingServlet?page=securityOptions", "BankingServlet?page=contactUs" };
        // Each item is clicked on the signed-in menu and must load its servlet page with the
        // suffix appended.
        for (int i = 0; i < items.length; i++) {
            shadowOf(mActivity).clickMenuItem(items[i]);
            assertEquals(PREFIX + pages[i] + PAGE_SUFFIX, loaded());
        }
        // The toast shows once.
        page(PREFIX + "BankingServlet?page=accounts");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void payBillsAndTransferDialogsLoadTheirChoices() {
        signIn("SessionType=BANKING");
        // Each row is a menu item followed by its dialog's buttons. pages[d][b - 1] is the page
        // for button b, because column 0 holds the menu item.
        int[][] dialogs = { { R.id.AccountBillPayMenuItem, R.id.AccountPayBillsDialogPayBillsButton, R.id.AccountPayBillsDialogViewCancelPendingPaymentsButton },
                { R.id.AccountTransferMenuItem, R.id.AccountTransferDialogTransferButton, R.id.AccountTransferDialogInteracEmailMoneyTransferButton,
                        R.id.AccountTransferDialogPendindInteracEmailMoneyTransfersButton } };
        String[][] pages = { { "PaymentServlet?page=payBills", "PaymentServlet?page=pendingPayments" },
                { "BankingServlet?page=transfer", "PaymentServlet?page=emailTransfer", "PaymentServlet?page=pendingEmailTransfers" } };
        for (int d = 0; d < dialogs.length; d++) {
            for (int b = 1; b < dialogs[d].length; b++) {
                // The menu item is clicked again for every button, because each button press
                // closes the dialog.
                shadowOf(mActivity).clickMenuItem(dialogs[d][0]);
                Dialog dialog = ShadowDialog.getLatestDialog();
                dialog.findViewById(dialogs[d][b]).performClick();
                assertFalse(dialog.isShowing());
                assertEquals(PREFIX + pages[d][b - 1] + PAGE_SUFFIX, loaded());
            }
        }
        shadowOf(mActivity).clickMenuItem(R.id.AccountBillPayMenuItem);
        // Cancel must close the dialog and leave the last loaded URL as it was.
        String before = loaded();
        ShadowDialog.getLatestDialog().findViewById(R.id.AccountPayBillsDialogCancelButton).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(before, loaded());
    }

    @Test
    public void backGoesToAccountsWhenLoggedInElseBackInHistory() {
        page(LOGIN);
        // History is pushed by hand so the web view has somewhere to go back to; client page
        // events add none.
        shadowOf(mActivity.mWebView).pushEntryToHistory(LOGIN);
        page("https://www.bankgroup.example/help");
        shadowOf(mActivity.mWebView).pushEntryToHistory("https://www.bankgroup.example/help");
        // When signed out with history, back calls goBack once and the key is consumed.
        assertTrue(mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadowOf(mActivity.mWebView).getGoBackInvocations());

        signIn("SessionType=BANKING");
        // When signed in, back loads the accounts page instead, and the goBack count stays at 1.
        mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(PREFIX + "BankingServlet?page=accounts" + PAGE_SUFFIX, loaded());
        assertEquals(1, shadowOf(mActivity.mWebView).getGoBackInvocations());
    }

    @Test
    public void logoffUrlsResetToTheLoginPage() {
        signIn("SessionType=BANKING");
        // The sign-off URL is taken over: the login page loads and the menu drops back to the
        // three signed-out items.
        assertTrue(mClient.shouldOverrideUrlLoading(mActivity.mWebView, PREFIX + "SignOffServlet"));
        assertEquals(LOGIN, loaded());
        assertEquals(3, menu().size());

        signIn("SessionType=BANKING");
        // Loading another page first means the assertion below proves a fresh reset, since LOGIN
        // would otherwise still be the last load from the sign-off above.
        mActivity.mWebView.loadUrl(PREFIX + "BankingServlet?page=accounts");
        // A logoff resource fetched while signed in also resets to the login page.
        mClient.onLoadResource(mActivity.mWebView, "https://www.bankgroup.example/logoff.html");
        assertEquals(LOGIN, loaded());
    }

    @Test
    public void linksOffTheSiteAskToOpenTheBrowserAndSiteLinksLoadHere() {
        // An off-site link is taken over and only raises the browser prompt; the web view loads
        // nothing.
        assertTrue(mClient.shouldOverrideUrlLoading(mActivity.mWebView, "https://elsewhere.example/page"));
        assertEquals(mActivity.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE), alertMessage());
        assertEquals(LOGIN, loaded());
        // A link to the site's www host is also taken over, but it is loaded in the web view.
        assertTrue(mClient.shouldOverrideUrlLoading(mActivity.mWebView, "https://www.bankgroup.example/help"));
        assertEquals("https://www.bankgroup.example/help", loaded());
    }

    @Test
    public void telAndWtaiLinksAskToCall() {
        // A tel: link is taken over, and the dialog shows the number grouped as area code,
        // exchange and line.
        assertTrue(mClient.shouldOverrideUrlLoading(mActivity.mWebView, "tel:416-555-0199"));
        assertEquals("Call (416) 555-0199?", alertMessage());
        // The upper-case WTAI scheme with the wp/mc; form is accepted and handled the same way as
        // tel:.
        assertTrue(mClient.shouldOverrideUrlLoading(mActivity.mWebView, "WTAI://wp/mc;4165550198"));
        assertEquals("Call (416) 555-0198?", alertMessage());
        // Neither call link loads anything in the web view.
        assertEquals(LOGIN, loaded());
    }

    @Test
    public void progressDialogShowsWhileAPageLoads() {
        // Progress below 100 shows the custom progress dialog; progress of 100 closes it.
        shadowOf(mActivity.mWebView).getWebChromeClient().onProgressChanged(mActivity.mWebView, 40);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertTrue(progress.findViewById(R.id.ProgressDialogProgressBar) != null);
        shadowOf(mActivity.mWebView).getWebChromeClient().onProgressChanged(mActivity.mWebView, 100);
        assertFalse(progress.isShowing());
    }

    @Test
    public void sslErrorIsRefusedAndExplained() {
        // A one-element array lets the anonymous handler record the cancel call.
        boolean[] cancelled = { false };
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        // An expired certificate gets the handler cancelled and an alert with the matching
        // message.
        mClient.onReceivedSslError(mActivity.mWebView, handler, new SslError(SslError.SSL_EXPIRED, (SslCertificate) null, LOGIN));
        assertTrue(cancelled[0]);
        assertEquals("The Certificate has Expired.", alertMessage());
    }

    @Test
    public void menuFollowsTheAccountKindAndSection() {
        signIn("SessionType=BANKING");
        // A BANKING session has no broker items and no MSO item.
        assertEquals(Arrays.asList(R.id.AccountHomeMenuItem, R.id.AccountAccountsMenuItem, R.id.AccountBillPayMenuItem,
                R.id.AccountTransferMenuItem, R.id.AccountContactMenuItem, R.id.AccountLocationsMenuItem), menu());

        // The trade cookie counts even when it comes before the session type.
        CookieManager.getInstance().removeAllCookie();
        signIn("TradeButton=true", "SessionType=BOTH");
        // A broker resource puts Trade, Quotes, Markets and Watchlist right after Accounts and
        // before Bill Pay.
        mClient.onLoadResource(mActivity.mWebView, PREFIX + "BrokerServlet?page=quotes");
        assertEquals(Arrays.asList(R.id.AccountHomeMenuItem, R.id.AccountAccountsMenuItem, R.id.AccountTradeMenuItem,
                R.id.AccountQuotesMenuItem, R.id.AccountMarketsMenuItem, R.id.AccountWatchlistMenuItem, R.id.AccountBillPayMenuItem,
                R.id.AccountTransferMenuItem, R.id.AccountContactMenuItem, R.id.AccountLocationsMenuItem), menu());

        // Cookies are cleared between sessions so earlier ones do not leak into the next menu.
        CookieManager.getInstance().removeAllCookie();
        // BROKER with TradeButton=false has no Trade, Bill Pay or Transfer items, while
        // MFAButton=ON adds the MSO item.
        signIn("SessionType=BROKER", "TradeButton=false", "MFAButton=ON");
        assertEquals(Arrays.asList(R.id.AccountHomeMenuItem, R.id.AccountAccountsMenuItem, R.id.AccountQuotesMenuItem,
                R.id.AccountMarketsMenuItem, R.id.AccountWatchlistMenuItem, R.id.AccountMSOMenuItem, R.id.AccountContactMenuItem,
                R.id.AccountLocationsMenuItem), menu());
    }

    @Test
    public void aUrlHoldingBothServletNamesMeansLoggedOut() {
        signIn("SessionType=BANKING");
        // A sign-in URL whose query names the banking servlet still counts as signed out.
        page(PREFIX + "SignInServlet?next=BankingServlet");
        assertEquals(3, menu().size());
    }

    @Test
    public void afterTenSecondsWithNoScreenVisibleResumingResetsToTheLoginPage() {
        signIn("SessionType=BANKING");
        // Contact loads a page first, so a later reset shows up as a change back to LOGIN.
        shadowOf(mActivity).clickMenuItem(R.id.AccountContactMenuItem);
        mController.pause();
        // Nine seconds paused is under the timeout, so the contact page stays.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        mController.resume();
        assertEquals(PREFIX + "BankingServlet?page=contactUs" + PAGE_SUFFIX, loaded());

        mController.pause();
        // Ten seconds paused resets to the login page and the signed-out menu.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mController.resume();
        assertEquals(LOGIN, loaded());
        assertEquals(3, menu().size());
    }

    @Test
    public void afterTheScreenGoesOffTheTimeoutIsTenMinutes() {
        signIn("SessionType=BANKING");
        shadowOf(mActivity).clickMenuItem(R.id.AccountAccountsMenuItem);
        mController.pause();
        // A screen-off broadcast while paused lengthens the timeout, so ten seconds no longer
        // resets.
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mController.resume();
        assertEquals(PREFIX + "BankingServlet?page=accounts" + PAGE_SUFFIX, loaded());

        mController.pause();
        mActivity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Ten minutes after the screen goes off does reset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        mController.resume();
        assertEquals(LOGIN, loaded());
    }
}
