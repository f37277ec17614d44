/*
 * Tests CrossBorderWebActivity through its WebViewClient. follow plays a user link, letting the
 * client take it over or else loading it, and replays page events only when the link really
 * loaded. The tests check which URLs stay in the web view and which raise the browser prompt, and
 * what the back key and the two back URLs do. They also check when resuming reloads the secure
 * login, including after another activity's client sees the sign-in servlet.
 */
package com.td.app;

import static com.td.Support.alertMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.td.R;
import com.td.Support;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Cross-border banking, driven by the page events the sites would cause. */
@RunWith(RobolectricTestRunner.class)
public class CrossBorderWebActivityTest {
    private static final String MARKETING = "https://www.bankgroup.example/crossborder/index.html";
    private static final String SECURE_LOGIN = "https://us.bankgroup.example/crossborder/login";

    private ActivityController<CrossBorderWebActivity> mController;
    private CrossBorderWebActivity mActivity;
    private WebView mWebView;
    private WebViewClient mClient;

    @Before
    public void setUp() {
        Support.installBrowserAndDialer();
        mController = Robolectric.buildActivity(CrossBorderWebActivity.class).setup();
        mActivity = mController.get();
        // The activity's web view is found under id 0.
        mWebView = (WebView) mActivity.findViewById(0);
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    /** A link the user follows: the client either loads it here or takes it over. */
    private void follow(String url) {
        if (!mClient.shouldOverrideUrlLoading(mWebView, url)) {
            mWebView.loadUrl(url);
        }
        // Page events fire only when the link became the last load, so a taken-over link that
        // loads something else, or nothing, produces none.
        if (url.equals(shadowOf(mWebView).getLastLoadedUrl())) {
            mClient.onPageStarted(mWebView, url, null);
            mClient.onPageFinished(mWebView, url);
        }
    }

    private String loaded() {
        return shadowOf(mWebView).getLastLoadedUrl();
    }

    private boolean back() {
        return mActivity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void marketingPageFirstThenTheSecureSiteStaysAndOtherSitesGoToTheBrowser() {
        // Startup loads the marketing page.
        assertEquals(MARKETING, loaded());
        follow(MARKETING);
        follow(SECURE_LOGIN + "?lang=en");
        assertEquals(SECURE_LOGIN + "?lang=en", loaded());
        follow("https://us.bankgroup.example/crossborder/accounts");
        assertEquals("https://us.bankgroup.example/crossborder/accounts", loaded());
        // No browser prompt is raised while on the secure site.
        assertNull(alertMessage());

        follow("https://elsewhere.example/news");
        // An off-site link keeps the accounts page and raises the browser prompt.
        assertEquals("https://us.bankgroup.example/crossborder/accounts", loaded());
        assertEquals(mActivity.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE), alertMessage());
    }

    @Test
    public void otherSitesNamingTheSecureHostLoginPathOrMarketingUrlGoToTheBrowser() {
        follow(MARKETING);
        follow(SECURE_LOGIN);
        // These three links only mention the secure host, the login path or the marketing URL in
        // their query. Each must still go to the browser, so the secure login stays loaded.
        follow("https://elsewhere.example/news?from=us.bankgroup.example");
        assertEquals(SECURE_LOGIN, loaded());
        follow("https://elsewhere.example/news?next=/crossborder/login");
        assertEquals(SECURE_LOGIN, loaded());
        follow("https://elsewhere.example/share?u=" + MARKETING);
        assertEquals(SECURE_LOGIN, loaded());
        assertEquals(mActivity.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE), alertMessage());
    }

    @Test
    public void pageStartsOffTheSitesAreTakenToTheBrowser() {
        // Even a page start off the sites, with no link followed, raises the browser prompt.
        mClient.onPageStarted(mWebView, "https://elsewhere.example/redirected", null);
        assertEquals(mActivity.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE), alertMessage());
    }

    @Test
    public void theTwoBackUrlsGoToMarketingOrClose() {
        follow(SECURE_LOGIN);
        // login-back loads the marketing page and keeps the activity open; marketing-back finishes
        // it.
        follow("https://www.bankgroup.example/crossborder/login-back");
        assertEquals(MARKETING, loaded());
        assertFalse(mActivity.isFinishing());
        follow("https://www.bankgroup.example/crossborder/marketing-back");
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backKeyGoesFromLoginToMarketingThenCloses() {
        follow(MARKETING);
        follow(SECURE_LOGIN);
        // On the secure login, back loads the marketing page and is consumed.
        assertTrue(back());
        assertEquals(MARKETING, loaded());
        assertFalse(mActivity.isFinishing());

        follow(MARKETING);
        follow(SECURE_LOGIN);
        follow("https://us.bankgroup.example/crossborder/accounts");
        // With history pushed, back on a secure page other than the login calls goBack once.
        shadowOf(mWebView).pushEntryToHistory(SECURE_LOGIN);
        shadowOf(mWebView).pushEntryToHistory("https://us.bankgroup.example/crossborder/accounts");
        assertTrue(back());
        assertEquals(1, shadowOf(mWebView).getGoBackInvocations());

        follow(MARKETING);
        // Back on the marketing page finishes the activity.
        assertTrue(back());
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void tenSecondsUnseenOrLoggingOutOfOnlineBankingReloadsTheSecureLoginOnResume() {
        follow(SECURE_LOGIN);
        follow("https://us.bankgroup.example/crossborder/accounts");
        mController.pause();
        // An immediate pause and resume keeps the current page.
        mController.resume();
        assertEquals("https://us.bankgroup.example/crossborder/accounts", loaded());

        mController.pause();
        // Ten seconds unseen reloads the secure login, not the marketing page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        mController.resume();
        assertEquals(SECURE_LOGIN, loaded());

        follow("https://us.bankgroup.example/crossborder/accounts");
        mController.pause();
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // A sign-in servlet page start in a separate AccountActivity makes this activity reload
        // the secure login on its next resume, so this signal crosses activities.
        shadowOf(account.mWebView).getWebViewClient().onPageStarted(account.mWebView, "https://online.bankgroup.example/servlet/SignInServlet", null);
        mController.resume();
        assertEquals(SECURE_LOGIN, loaded());
    }
}
