/*
 * Shows the account web site in a web view inside an activity and keeps native menus in step with
 * what the site reports. The web view client and chrome client call back into this activity. Those
 * callbacks read each URL and the site cookies to record the login state, the URL prefix,
 * account-type bit flags, the broker-section flag and the MFA flag. Each setter that changes
 * menu-relevant state calls invalidateOptionsMenuWrapper, so the options menu is rebuilt from
 * these fields. Menu items, dialog buttons and the back key build URLs from the captured prefix
 * plus resource strings and load them into the same web view. resetWebView clears the view and the
 * session fields and goes back to the login page; onResume loads that page on first resume or when
 * add-on data came in through the intent.
 */
package com.td.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.td.R;
import com.td.utils.InternetChecker;
import com.td.utils.LaunchWebBrowser;
import com.td.utils.ResManager;
import com.td.webkit.TDWebChromeClient;
import com.td.webkit.TDWebView;
import com.td.webkit.TDWebViewClient;
import com.td.webkit.callback.TDWebChromeClientCallback;
import com.td.webkit.callback.TDWebViewClientCallback;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Acts as both the chrome-client and web-view-client callback target, so every page, resource and
 * progress event for mWebView ends in one of the overridden callback methods near the end of this
 * class.
 */
public class AccountActivity extends TDActivity implements TDWebChromeClientCallback, TDWebViewClientCallback {

    /**
     * The account flags are bits held together in mAccountType. Banking plus broker is 1 | 2 = 3,
     * and setting the trade bit on top gives 3 | 4 = 7. NO_ACCOUNT (0) means no bit is set.
     */
    private static final int NO_ACCOUNT = 0x00000000;
    private static final int BANKING_ACCOUNT = 0x00000001;
    private static final int BROKER_ACCOUNT = 0x00000002;
    private static final int TRADE_ACCOUNT = 0x00000004;
    
    // Bundle key identifier
    public static final String BUNDLE_KEY_URL_ADDON = ResManager.getString(R.string.ACCOUNT_DATA_BUNDLE_KEY);
    
    // A method object representing the compatible implementation of the invalidateOptionsMenu() method.
    private static Method mInvalidateOptionsMenuMethod;
    
    /*****************************************************************************************************************************/
    /*                                                     Instance Variables                                                    */
    /*****************************************************************************************************************************/
    private RelativeLayout mRelativeLayout;
    /**
     * Created in onCreate before any other method touches it; onResume, the menu handlers and the
     * callbacks all assume it is non-null.
     */
    protected TDWebView mWebView;
    /**
     * Non-null only from the first progress update between 1 and 99 percent until an update of 0,
     * 100 or more clears it.
     */
    private Dialog mProgressDialog;
    /**
     * Bit set of the flags above. setAccountType replaces the banking and broker bits, and
     * setIsTradeAccount toggles the trade bit alone.
     */
    private int mAccountType = NO_ACCOUNT;
    /**
     * Set from afterLoadResource when a resource URL is inside the broker servlet. It decides the
     * order of the investing and banking menu groups.
     */
    private boolean mIsInBrokerAccount = false;
    /**
     * Everything before the authentication servlet name in the last authentication URL seen. While
     * it is empty every goTo...Page helper except goToLoginPage does nothing.
     */
    private String mUrlPrefix = "";
    /**
     * True once a page under the banking servlet starts loading, and false again when the
     * authentication page starts or resetWebView runs.
     */
    private boolean mIsLoggedIn = false;
    /**
     * Combined with the web view's own history in canGoBack(); set by beforePageStarted for every
     * page start.
     */
    private boolean mCanGoBack = false;
    /**
     * Set by goToLoginPage and not cleared by resetWebView, so after the first login load onResume
     * reloads the login page only when add-on data is pending.
     */
    private boolean mHasHitLoginPage = false;
    /**
     * Keeps the login toast to one showing per activity instance, even across logouts.
     */
    private boolean mDisplayedToast = false;
    /**
     * Read from a cookie in afterPageFinished. Changing it does not by itself trigger a menu
     * rebuild.
     */
    private boolean mIsMFAOn = false;
    
    // Add-on data for the URL passed to the Activity.
    private ArrayList<?> mParameters;
    
    /**
     * Attempt to load the native API for any methods of interest once, when the class is loaded.
     **/
    static {
        // Runs once per class load, so the reflective lookup below is not repeated for each
        // activity instance.
        initializeCompatibility();
    }

    /**
     * Initialize the compatibility wrapper.
     **/
    private static void initializeCompatibility() {
        // getMethod finds public methods that are inherited as well as declared. On API level 11
        // and later it therefore resolves the framework's invalidateOptionsMenu through
        // TDActivity. On earlier levels the exception leaves the field null.
        try {
            /*
             * Find any methods that we wish to use and initialize a Method object for each.
             */
            mInvalidateOptionsMenuMethod = TDActivity.class.getMethod("invalidateOptionsMenu");
        } catch (NoSuchMethodException e) {
            /*
             * The method is not present in this API version; the wrapper then does nothing.
             */
        }
    }

    /**
     * Wrapper to dynamically support the invalidateOptionsMenu() method.  This isn't implemented
     * in earlier versions of the API (before level 11).
     **/
    public void invalidateOptionsMenuWrapper() {
        // A null method means the platform has no invalidateOptionsMenu. The call is then a no-op,
        // and the menu is rebuilt by onPrepareOptionsMenu each time it opens.
        if (mInvalidateOptionsMenuMethod != null) {
            try {
                // Any reflection failure is logged and swallowed, so a failed refresh leaves the
                // current menu showing.
                mInvalidateOptionsMenuMethod.invoke(this);
            } catch (Exception e) {
                // getLocalizedMessage can return null for some exceptions, and Log.e then receives
                // a null message.
                Log.e(AccountActivity.class.getCanonicalName(), e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }
    
    /*
     * Overridden methods
     */
    @Override
    /**
     * Sets up the activity.
     * @param icicle Bundle containing saved instance data.
     */
    public void onCreate(final Bundle icicle) {
        // The superclass must run first so the window exists before setContentView attaches the
        // layout.
        super.onCreate(icicle);
        
        // The layout must be inflated before findRelativeLayout can look up the container by id.
        setContentView(R.layout.account);
        // Leaves mRelativeLayout null when the id is missing or is not a RelativeLayout. The web
        // view is then created but never attached.
        findRelativeLayout();
        
        // Create a new TDWebView, set its ID based on the RelativeLayout ID, set rules, and
        // add it to the RelativeLayout
        mWebView = new TDWebView(this);
        
        // Without a container the web view is still configured and used for loading; it is just
        // not visible.
        if (mRelativeLayout != null) {
            // The web view gets an id one above the container's id, so other code can address it
            // relative to the layout.
            mWebView.setId(mRelativeLayout.getId() + 1);
            
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
                    
            // With MATCH_PARENT in both directions, pinning to the top makes the web view fill the
            // container from its top edge.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // The container adds the view here; after this it belongs to the view hierarchy.
            mRelativeLayout.addView(mWebView, layoutParams);
        }
        
        // Creates the CookieSyncManager
        CookieSyncManager.createInstance(this);
        
        // Must follow the construction of mWebView, because it reads the web view's settings and
        // installs the clients on it.
        initializeWebView();
        
        // The launching intent can carry a list of query strings to add to the first login URL.
        Intent intent = getIntent();
        
        // Without the extra, mParameters stays null and onResume loads the login page only if it
        // was never loaded.
        if (intent.hasExtra(BUNDLE_KEY_URL_ADDON) == true) {
            Serializable data = intent.getSerializableExtra(BUNDLE_KEY_URL_ADDON);
            
            // Only an ArrayList is accepted. goToLoginPage later keeps only its String elements,
            // so for example [a=1, 5, b=2] yields a=1 and b=2.
            if (data instanceof ArrayList<?>) {
                mParameters = (ArrayList<?>) data;
            }
        }
    }
    
    /**
     * Stops cookie syncing while paused. onResume restarts it, so the two overrides must stay
     * paired.
     */
    @Override
    protected void onPause() {
    	
        // Stop cookie syncing while the activity is paused.
        CookieSyncManager cookieSyncManager = null;
        
        // CookieSyncManager.getInstance throws IllegalStateException when createInstance has not
        // run; that case is only logged.
        try {
            cookieSyncManager = CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            android.util.Log.e(TDWebViewClient.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        if (cookieSyncManager != null) {
            cookieSyncManager.stopSync();
        }
        
        // Sync is stopped before the superclass pause runs.
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        // The superclass resume runs before sync restarts and before any page is loaded.
        super.onResume();
        
        // Restart the cookie syncing stopped in onPause().
        CookieSyncManager cookieSyncManager = null;
        
        // Same lookup as in onPause; a missing instance is logged and syncing is skipped.
        try {
            cookieSyncManager = CookieSyncManager.getInstance();
        } catch (IllegalStateException e) {
            android.util.Log.e(TDWebViewClient.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        if (cookieSyncManager != null) {
            cookieSyncManager.startSync();
        }
        
        // Check to see if the web view needs to be reset.
        if (TDApplication.getTDApplication().checkAndSetWebViewTimeOutFlag() == true) {
            // The application reports a web-view timeout and clears that state in one call. A
            // reset here clears the session fields and loads the login page.
            resetWebView();
        }
        
        // Load the login page the first time, or when URL add on data was passed in.
        if (hasHitLoginPageOnce() == false || mParameters != null) {
            // Loads on the first resume, or on a later resume when add-on data is waiting. After a
            // timeout reset this can load the login page a second time.
            goToLoginPage(mParameters);
            // The data is cleared after use, so a later resume does not send the same add-on
            // parameters again.
            mParameters = null;
        }
    }
    
    /**
     * A progress dialog still showing from an unfinished load is dismissed with the activity.
     */
    @Override
    protected void onDestroy() {
        // Passing 0 takes the dismiss branch of onPageLoadPercentageChanged, which closes and
        // drops any progress dialog still open.
        onPageLoadPercentageChanged(0);
        super.onDestroy();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is treated as handled unless a branch below hands it to the superclass.
        boolean consumed = true;
        
        // Override the on Keydown to handle the back key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While logged in, back opens the accounts page and is consumed, even when an empty
            // URL prefix makes goToAccountsPage do nothing.
            if (isLoggedIn() == true) {
                goToAccountsPage();
            } else {
            	// Back moves through the web history only when the site allowed it and history
            	// exists. Otherwise the superclass handles it, which normally finishes the
            	// activity.
            	if (canGoBack() == true) {
            		mWebView.goBack();
            	} else {
                    consumed = super.onKeyDown(keyCode, event);
            	}
            }
        } else {
            // All keys other than back go unchanged to the superclass.
            consumed = super.onKeyDown(keyCode, event);
        }
        
        return consumed;
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        
        // On API level 11 and later the menu is built here. invalidateOptionsMenuWrapper makes the
        // framework call this again after each state change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            
            // The menu is cleared first, so a rebuild does not duplicate the groups already
            // inflated.
            menu.clear();
        
            MenuInflater inflater = getMenuInflater();
            
            // Group order is base, then prefix, then the account groups, then MFA, then postfix.
            // For example, logged in with mAccountType 7 in the broker section and MFA on, the
            // order is base, prefix, trade, investing, banking, MFA, postfix.
            inflater.inflate(R.menu.account_activity_base_menu, menu);
            
            if (isLoggedIn() == true) {
                inflater.inflate(R.menu.account_activity_prefix_menu, menu);
                
                // Inside the broker section the investing groups come before banking. Outside it,
                // banking comes first. A trade group appears only when the broker bit is also set.
                if (isInBrokerAccount() == true) {
                    if (isBrokerAccount() == true) {
                        // If the discretionary menu is for a trade account, then add the trades menu as well.
                        if (isTradeAccount() == true) {
                            inflater.inflate(R.menu.account_activity_trade_menu, menu);
                        }
                        
                        inflater.inflate(R.menu.account_activity_investing_menu, menu);
                    }
                    
                    if (isBankingAccount() == true) {
                        inflater.inflate(R.menu.account_activity_banking_menu, menu);
                    }
                } else {
                    if (isBankingAccount() == true) {
                        inflater.inflate(R.menu.account_activity_banking_menu, menu);
                    }
                    
                    if (isBrokerAccount() == true) {
                        if (isTradeAccount() == true) {
                            inflater.inflate(R.menu.account_activity_trade_menu, menu);
                        }
                        
                        inflater.inflate(R.menu.account_activity_investing_menu, menu);
                    }
                }
                
                if (isMFAEnabled()) {
                    inflater.inflate(R.menu.account_activity_mfa_menu, menu);
                }
                
                inflater.inflate(R.menu.account_activity_postfix_menu, menu);
            } else {
                // Logged-out users get the base group plus the logged-off group only.
                inflater.inflate(R.menu.account_activity_logged_off_menu, menu);
            }
        }
                
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        
        // Before API level 11 the menu is rebuilt here each time it is shown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
        
            // Below API level 11 there is no invalidation. The menu is rebuilt with the same group
            // logic each time it is about to be shown, so the current state is used.
            menu.clear();
            
            MenuInflater inflater = getMenuInflater();
            
            inflater.inflate(R.menu.account_activity_base_menu, menu);
            
            if (isLoggedIn() == true) {
                inflater.inflate(R.menu.account_activity_prefix_menu, menu);
                
                if (isInBrokerAccount() == true) {
                    if (isBrokerAccount() == true) {
                        // If the discretionary menu is for a trade account, then add the trades menu as well.
                        if (isTradeAccount() == true) {
                            inflater.inflate(R.menu.account_activity_trade_menu, menu);
                        }
                        
                        inflater.inflate(R.menu.account_activity_investing_menu, menu);
                    }
                    
                    if (isBankingAccount() == true) {
                        inflater.inflate(R.menu.account_activity_banking_menu, menu);
                    }
                } else {
                    if (isBankingAccount() == true) {
                        inflater.inflate(R.menu.account_activity_banking_menu, menu);
                    }
                    
                    if (isBrokerAccount() == true) {
                        if (isTradeAccount() == true) {
                            inflater.inflate(R.menu.account_activity_trade_menu, menu);
                        }
                        
                        inflater.inflate(R.menu.account_activity_investing_menu, menu);
                    }
                }
                
                // Reads the field directly; the result is the same as isMFAEnabled() in the API 11
                // path.
                if (mIsMFAOn == true) {
                    inflater.inflate(R.menu.account_activity_mfa_menu, menu);
                }
                
                inflater.inflate(R.menu.account_activity_postfix_menu, menu);
            } else {
                inflater.inflate(R.menu.account_activity_logged_off_menu, menu);
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean consumed = true;
        
        // Every branch except default reports the item as handled, including branches that end up
        // doing nothing.
        switch(item.getItemId()) {
            case R.id.AccountHomeMenuItem:
            // The action-bar home item shares this branch, so both return to the main menu
            // activity.
            case android.R.id.home: {
                Intent intent = new Intent(this, MainMenuActivity.class);
                
                try {
                    // A missing target activity is logged, and the item still counts as handled.
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    android.util.Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
                
                break;
            }
            // Opens a dialog whose buttons lead to bill payment, to pending payments, or cancel.
            case R.id.AccountBillPayMenuItem: {
                // Dynamically create a new dialog using the Dialog class and set the base content view of the
                // dialog to layout xml.
                final Dialog dialog = new Dialog(this);
                // getWindow may return null, and then the centring and title removal are skipped.
                Window dialogWindow = dialog.getWindow();
                
                if (dialogWindow != null) {
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.gravity = Gravity.CENTER;
                    // Window features must be requested before content is set, so this has to stay
                    // ahead of setContentView.
                    dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
                }
                
                // The dialog buttons are looked up in this layout; ids that are missing or not
                // Buttons are skipped by the instanceof checks.
                dialog.setContentView(R.layout.account_paybills_dialog);
                
                // Dynamically find the PayBills button in the Dialog view, attach a click listener for it, and attach a call back to it.
                View view = dialog.findViewById(R.id.AccountPayBillsDialogPayBillsButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Each navigating button dismisses the dialog before loading, so the
                            // dialog does not stay over the new page.
                            dialog.dismiss();
                            
                            goToPayBillsPage();
                        }
                    });
                }
                
                // Dynamically find the ViewCancelPendingPayments button in the Dialog view, attach a click listener for it, and attach a call back to it.
                view = dialog.findViewById(R.id.AccountPayBillsDialogViewCancelPendingPaymentsButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                                    
                            goToViewCancelPendingPaymentsPage();
                        }
                    });
                }
                
                // Dynamically find the Cancel button in the Dialog view, attach a click listener for it, and attach a callback to it.
                view = dialog.findViewById(R.id.AccountPayBillsDialogCancelButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                
                // Dialogs are created fresh each time the item is chosen and are not kept in a
                // field.
                dialog.show();
            
                break;
            }
            // Same construction as the bill-pay dialog, with one transfer button, two
            // money-transfer view buttons and a cancel button.
            case R.id.AccountTransferMenuItem: {
                // Dynamically create a new dialog using the Dialog class and set the base content view of the
                // dialog to layout xml.
                final Dialog dialog = new Dialog(this);
                Window dialogWindow = dialog.getWindow();
                
                if (dialogWindow != null) {
                    WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                    lp.gravity = Gravity.CENTER;
                    // As above, the feature request must come before setContentView.
                    dialogWindow.requestFeature(Window.FEATURE_NO_TITLE);
                }
                
                dialog.setContentView(R.layout.account_transfer_dialog);
                
                // Dynamically find the Transfer button in the Dialog view, attach a click listener for it, and attach a call back to it.
                View view = dialog.findViewById(R.id.AccountTransferDialogTransferButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                                    
                            goToTransferPage();
                        }
                    });
                }
                
                // Dynamically find the View Interac Email Money Transfers button in the Dialog view, attach a click listener for it, and attach a call back to it.
                view = dialog.findViewById(R.id.AccountTransferDialogInteracEmailMoneyTransferButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                                    
                            goToViewInteracEmailMoneyTransferPage();
                        }
                    });
                }
                
                // Dynamically find the Pendind View Interac Email Money Transfers button in the Dialog view, attach a click listener for it, and attach a call back to it.
                view = dialog.findViewById(R.id.AccountTransferDialogPendindInteracEmailMoneyTransfersButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                                    
                            goToViewPendingInteracEmailMoneyTransfersPage();
                        }
                    });
                }
                
                // Dynamically find the Cancel button in the Dialog view, attach a click listener for it, and attach a call back to it.
                view = dialog.findViewById(R.id.AccountTransferDialogCancelButton);
                
                if (view instanceof Button) {
                    Button button = (Button) view;
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                
                // The dialog shows at once; navigation happens only from its button callbacks.
                dialog.show();
            
                break;
            }
            case R.id.AccountQuotesMenuItem: {
                // Quotes, markets and watchlist all load pages under the broker servlet and need a
                // known URL prefix.
                goToQuotesPage();
                break;
            }
            case R.id.AccountMarketsMenuItem: {
                goToMarketsPage();
                break;
            }
            case R.id.AccountWatchlistMenuItem: {
                goToWatchlistPage();
                break;
            }
            case R.id.AccountLocationsMenuItem: {
                // When the device is offline nothing happens and the item still counts as handled.
                if (InternetChecker.isOnline(this) == true) {
                    Intent intent = new Intent(this, LocatorActivity.class);
                    
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        android.util.Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
                
                break;
            }
            case R.id.AccountMyAccountsMenuItem: {
                // Reloads the login page with no add-on data. Because the login URL's host differs
                // from the site, this also passes through beforePageStarted.
                goToLoginPage(null);
                
                break;
            }
            case R.id.AccountMSOMenuItem: {
                // The remaining items map one to one onto the navigation helpers below; each is a
                // no-op until a URL prefix is known.
                goToMaintainSecurityOptionsPage();
                
                break;
            }
            case R.id.AccountContactMenuItem: {
                goToContactUsPage();
                
                break;
            }
            case R.id.AccountAccountsMenuItem: {
                goToAccountsPage();
                
                break;
            }
            case R.id.AccountTradeMenuItem: {
                goToTradePage();
                
                break;
            }
            default: {
                // Unknown ids go to the superclass, whose result is returned.
                consumed = super.onOptionsItemSelected(item);
                
                break;
            }
        }
        
        return consumed;
    }
    
    /*
     * Private methods
     */
    private void findRelativeLayout() {
        // Looks up the container that onCreate attaches the web view to.
        View view = findViewById(R.id.AccountRelativeLayout);
        
        // The instanceof check also rejects null, so mRelativeLayout stays null when the id is
        // missing.
        if (view instanceof RelativeLayout) {
            mRelativeLayout = (RelativeLayout) view;
        }
    }
    
    /**
     * JavaScript is enabled on purpose for the site's pages; the annotation only silences the lint
     * warning for that call.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void initializeWebView() {
        
        // Called to remove bad cookies.
        clearBadCookies();
        
        // Set web view settings
        WebSettings webSettings = mWebView.getSettings();
        
        // Zoom is turned off through both controls and gesture support.
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        // Pop-ups and multiple windows are disabled, so every navigation stays in this single web
        // view, where shouldOverrideUrlLoading sees it.
        webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
        webSettings.setSupportMultipleWindows(false);
        webSettings.setSupportZoom(false);
        
        // Set WebView Client info
        mWebView.setWebChromeClient(new TDWebChromeClient(this));
        // Both clients are built with this activity as callback, which is how page events reach
        // the overridden methods below.
        mWebView.setWebViewClient(new TDWebViewClient(this));
        
    }
    
    /**
     * Called on timeout and when a logoff URL is seen. It drops the page, forms and history,
     * clears cookies and loads the login page.
     */
    public void resetWebView() {
        // clearHistory together with the mCanGoBack reset means back cannot return to pages from
        // the old session.
        mWebView.clearView();
        mWebView.clearFormData();
        mWebView.clearHistory();
        
        // The fields are reset before the login load, so the menu rebuilt at the end reflects a
        // logged-out user with no prefix. The MFA flag, toast flag and login-hit flag are not
        // reset here.
        mAccountType = NO_ACCOUNT;
        mUrlPrefix = "";
        mIsInBrokerAccount = false;
        mIsLoggedIn = false;
        mCanGoBack = false;
        
        // Called to remove bad cookies.
        clearBadCookies();
        
        // Loads the plain login URL without add-on data.
        goToLoginPage(null);
        
        // If this is post Gingerbread, invalidate the options menu to redraw the menu items.
        invalidateOptionsMenuWrapper();
    }

    /**
     * Builds the login URL by adding query parameters in a fixed order: the caller's String
     * entries, the app version, the embedded-browser flag and the OS release. The URL is then
     * loaded.
     */
    private void goToLoginPage(final ArrayList<?> parameters) {
        // Recorded before loading, so onResume will not treat the next resume as a first visit.
        mHasHitLoginPage = true;
        
        String url = ResManager.getString(R.string.ACCOUNT_LOGIN_URL);
        
        ArrayList<String> strings = new ArrayList<String>();
        
        if (parameters != null) {
            // Non-String entries are dropped silently; a null list adds nothing.
            for (Object parameter : parameters) {
                if (parameter instanceof String) {
                    strings.add((String) parameter);
                }
            }
        }
        
        // Identify the native app version in the request.
        String nativeAppVersionParameter = ResManager.getString(R.string.ACCOUNT_NATIVE_APP_VER_PARAMETER);
        
        // The package name comes from a ComponentName for this class, so the version reported is
        // this app's own versionName.
        Context context = mWebView.getContext();
        
        if (context != null) {
            ComponentName componentName = new ComponentName(context, AccountActivity.class);
            PackageManager packageManager = context.getPackageManager();
            
            if (packageManager != null) {
                try {
                    PackageInfo packageInfo = packageManager.getPackageInfo(componentName.getPackageName(), 0);
                    // On lookup failure the version parameter is sent without a value, as the bare
                    // resource string.
                    nativeAppVersionParameter += packageInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    android.util.Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
                    e.printStackTrace();
                }
            }
        }
        
        strings.add(nativeAppVersionParameter);
        
        // Was an embedded browser used to view the site.
        String embeddedBrowserParameter = ResManager.getString(R.string.ACCOUNT_IS_EMBEDDED_BROWSER_PARAMETER);
        strings.add(embeddedBrowserParameter);
        
        // Add the operating system version.
        String osVersionString = ResManager.getString(R.string.ACCOUNT_OS_VER_PARAMETER) + Build.VERSION.RELEASE;
        strings.add(osVersionString);
        
        // Decides whether the first added parameter starts with '?' or '&'. A malformed login URL
        // is treated as having no query, and it is still loaded.
        boolean alreadyHasUrlParameter = false;
        URL urlObject = null;
        
        try {
            urlObject = new URL(url);
        } catch (MalformedURLException e) {
            android.util.Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        if (urlObject != null) {
            if (urlObject.getQuery() != null && urlObject.getQuery().length() > 0) {
                alreadyHasUrlParameter = true;
            }
        }
        
        StringBuilder stringBuilder = new StringBuilder();
        
        for (String string : strings) {
            // Null or empty strings are skipped, so they never produce a doubled '&'.
            if (string != null && string.length() > 0) {
                // For example, with no query and parameters a=1 and b=2 the suffix is ?a=1&b=2. If
                // the login URL already had a query, the suffix is &a=1&b=2.
                if (stringBuilder.length() == 0 && alreadyHasUrlParameter == false) {
                    stringBuilder.append('?');
                } else {
                    stringBuilder.append('&');
                }
                
                stringBuilder.append(string);
            }
        }
        
        // In practice the version, embedded and OS entries make the suffix non-empty unless all
        // three resources are empty.
        if (stringBuilder.length() > 0) {
            url += stringBuilder.toString();
        }
        
        // Loading goes through the web view client, so beforePageStarted and the other callbacks
        // run for this URL.
        mWebView.loadUrl(url);
        
        // If this is post Gingerbread, invalidate the options menu to redraw the menu items.
        invalidateOptionsMenuWrapper();
    }

    /**
     * Lets onResume tell a first resume apart from later ones.
     */
    private boolean hasHitLoginPageOnce() {
        return mHasHitLoginPage;
    }
    
    /**
     * Called from afterLoadResource for each matching resource, so the menu may be invalidated
     * several times during one page load.
     */
    public void setIsInBrokerAccount(boolean isInBrokerAccount) {
        mIsInBrokerAccount = isInBrokerAccount;
        
        // If this is post Gingerbread, invalidate the options menu to redraw the menu items.
        invalidateOptionsMenuWrapper();
    }

    private boolean isInBrokerAccount() {
        return mIsInBrokerAccount;
    }
    
    /**
     * Maps a cookie value, compared case-insensitively, to the banking and broker bits. This
     * replaces the whole bit set, so a trade bit set earlier is cleared.
     */
    public void setAccountType(String accountType) {
        if (accountType != null && accountType.length() != 0) {
            // Recognised values give 2 (broker only), 1 (banking only) or 3 (both). Any other
            // non-empty value gives 0 and still refreshes the menu.
            if (accountType.equalsIgnoreCase(ResManager.getString(R.string.ACCOUNT_BROKER_ONLY_KEY))) {
                mAccountType = BROKER_ACCOUNT;
            } else if (accountType.equalsIgnoreCase(ResManager.getString(R.string.ACCOUNT_BANKING_ONLY_KEY))) {
                mAccountType = BANKING_ACCOUNT;
            } else if (accountType.equalsIgnoreCase(ResManager.getString(R.string.ACCOUNT_BOTH_KEY))) {
                mAccountType = BANKING_ACCOUNT | BROKER_ACCOUNT;
            } else {
                mAccountType = NO_ACCOUNT;
            }
            
            // If this is post Gingerbread, invalidate the options menu to redraw the menu items.
            invalidateOptionsMenuWrapper();
        } else {
            // A null or empty type clears the flags without invalidating the menu, so the menu
            // changes only at its next rebuild.
            mAccountType = NO_ACCOUNT;
        }
    }
    
    /**
     * Sets or clears only the trade bit. For example 3 | 4 = 7, and 7 & ~4 = 3. afterPageFinished
     * calls this after setAccountType, so the trade bit survives that call's full replacement.
     */
    public void setIsTradeAccount(boolean isTradeAccount) {
        if (isTradeAccount == true) {
            mAccountType |= TRADE_ACCOUNT;
        } else {
            mAccountType &= ~TRADE_ACCOUNT;
        }
        
        // If this is post Gingerbread, invalidate the options menu to redraw the menu items.
        invalidateOptionsMenuWrapper();
    }
    
    /**
     * Only stores the flag. The MFA menu group follows it the next time the menu is rebuilt.
     */
    public void setHasMFAEnabled(boolean isMFAEnabled) {
        mIsMFAOn = isMFAEnabled;
    }
    
    private boolean isBankingAccount() {
        // Each test masks out one bit, so 7 reports banking, broker and trade all true, while 3
        // reports trade false.
        return ((mAccountType & BANKING_ACCOUNT) == BANKING_ACCOUNT);
    }

    private boolean isBrokerAccount() {
        return ((mAccountType & BROKER_ACCOUNT) == BROKER_ACCOUNT);
    }

    private boolean isTradeAccount() {
        return ((mAccountType & TRADE_ACCOUNT) == TRADE_ACCOUNT);
    }

    private boolean isMFAEnabled() {
        return mIsMFAOn;
    }
    
    /**
     * A null or empty value is ignored, so the previous prefix stays in use.
     */
    public void setUrlPrefix(final String urlPrefix) {
        if (urlPrefix != null && urlPrefix.length() > 0) {
            mUrlPrefix = urlPrefix;
        }
    }
    
    /**
     * Entering the logged-in state shows the toast at most once. Leaving it asks the application
     * to force its web-view timeout via forceUSWebViewTimeout.
     */
    public void setIsLoggedIn(boolean isLoggedIn) {
        mIsLoggedIn = isLoggedIn;
        
        if (isLoggedIn == true) {
            onLoggedIn();
        } else {
            TDApplication.getTDApplication().forceUSWebViewTimeout();
        }
        
        // If this is post Gingerbread, invalidate the options menu to redraw the menu items.
        invalidateOptionsMenuWrapper();
    }

    private boolean isLoggedIn() {
        return mIsLoggedIn;
    }
    
    public void setCanGoBack(boolean canGoBack) {
        mCanGoBack = canGoBack;
    }

    private boolean canGoBack() {
        // Both the site-controlled flag and real web history are required. After resetWebView both
        // are false until a new page starts.
        return mCanGoBack && mWebView.canGoBack();
    }
    
    /**
     * Progress of 1 to 99 shows one non-cancelable dialog, created on the first such update; later
     * updates in that range do nothing. 0, 100 or anything outside the range dismisses it and
     * drops the reference. For example, 35 shows it, 60 keeps it and 100 closes it.
     */
    private void onPageLoadPercentageChanged(int pageLoadPercentage) {
        if (pageLoadPercentage > 0 && pageLoadPercentage < 100) {
            if (mProgressDialog == null) {
                mProgressDialog = new Dialog(this);
                    
                mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Touches outside the dialog cannot close it; only the back key handled below
                // does.
                mProgressDialog.setCancelable(false);
                mProgressDialog.setContentView(R.layout.progress_dialog);
                
                mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean consumed = false;
                        
                        // Back stops the current load and closes the dialog. Other keys are
                        // returned as not consumed.
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            if (mWebView != null) {
                                mWebView.stopLoading();
                            }
                            
                            dialog.dismiss();
                            
                            consumed = true;
                        }
                        
                        return consumed;
                    }
                });            
                mProgressDialog.show();
            }
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                // Nulling the field lets the next 1 to 99 update create a new dialog.
                mProgressDialog = null;
            }
        }
    }
        
    private void onLoggedIn() {
        // mDisplayedToast is never reset, so the toast appears only at the first login in this
        // activity's life.
        if (mDisplayedToast == false) {
            Toast toast = Toast.makeText(this, ResManager.getString(R.string.ACCOUNT_TOAST_MESSAGE), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
            toast.show();
            mDisplayedToast = true;
        }
    }
    
    // Clears expired and session cookies in case the web view cookie cache has become corrupt.
    private void clearBadCookies() {
        // Removes expired and session cookies, so a reset or a new web view starts without the old
        // session's cookies.
        CookieManager cookieManager = null;
        
        try {
            // Like the sync manager, the lookup failure is only logged and the removal is skipped.
            cookieManager = CookieManager.getInstance();
        } catch (IllegalStateException e) {
            android.util.Log.e(TDWebViewClient.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        if (cookieManager != null) {
            cookieManager.removeExpiredCookie();
            cookieManager.removeSessionCookie();
        }
    }
    
    /*
     * Methods for navigating to other locations on the web site.
     */
    private void goToAccountsPage() {
        // Builds prefix, banking servlet, '?', accounts parameter, then the logon-to, markup and
        // source parameters joined with '&'. With no prefix nothing loads.
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_BANKING_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_ACCOUNTS_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Same URL shape as goToAccountsPage, but under the broker servlet with the trade parameter.
     */
    private void goToTradePage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_WEB_BROKER_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_TRADE_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Protected because the bill-pay dialog button calls it. Uses the payment servlet with the
     * pay-bills parameter, and needs a prefix.
     */
    protected void goToPayBillsPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
           
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_PAYMENT_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_PAY_BILLS_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Payment servlet with the pending-payments parameter; reached from the bill-pay dialog.
     */
    protected void goToViewCancelPendingPaymentsPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_PAYMENT_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_VIEW_CANCEL_PENDING_PAYMENTS_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Banking servlet with the transfer parameter. Loading it passes through beforePageStarted,
     * which marks the user logged in.
     */
    protected void goToTransferPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_BANKING_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_TRANSFER_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Payment servlet with the money-transfer view parameter; called from the transfer dialog.
     */
    protected void goToViewInteracEmailMoneyTransferPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_PAYMENT_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_INTERAC_EMAIL_MONEY_TRANSFER_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Payment servlet with the pending money-transfers parameter; called from the transfer dialog.
     */
    protected void goToViewPendingInteracEmailMoneyTransfersPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_PAYMENT_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_PENDING_INTERAC_EMAIL_MONEY_TRANSFERS_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Broker servlet with the quotes parameter. afterLoadResource will then mark the broker
     * section as entered.
     */
    private void goToQuotesPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_WEB_BROKER_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_QUOTES_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Broker servlet with the markets parameter.
     */
    private void goToMarketsPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_WEB_BROKER_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARKETS_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Broker servlet with the watchlist parameter.
     */
    private void goToWatchlistPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_WEB_BROKER_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_WATCHLIST_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Banking servlet with the contact parameter.
     */
    private void goToContactUsPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_BANKING_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_CONTACT_US_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /**
     * Banking servlet with the security-options parameter.
     */
    private void goToMaintainSecurityOptionsPage() {
        if (mUrlPrefix != null && mUrlPrefix.length() != 0) {
            StringBuilder urlStringBuilder = new StringBuilder();
            
            urlStringBuilder.append(mUrlPrefix);
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_BANKING_SERVLET));
            urlStringBuilder.append(Character.valueOf('?').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MAINTAIN_SECURITY_OPTIONS_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_LOGON_TO_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_MARK_UP_PARAMETER));
            urlStringBuilder.append(Character.valueOf('&').toString());
            urlStringBuilder.append(ResManager.getString(R.string.ACCOUNT_SOURCE_PARAMETER));
            
            mWebView.loadUrl(urlStringBuilder.toString());
        }
    }
    
    /*
     * Overridden methods
     */
    @Override
    public void onProgressChanged(int newProgress) {
        // Chrome-client progress goes straight to the progress dialog logic, so a page reaching
        // 100 closes the dialog.
        onPageLoadPercentageChanged(newProgress);
    }
	/**
	 * Runs before each resource load. Returns RESULT_RETURN after resetting the web view when the
	 * URL contains any logoff entry, compared case-insensitively, and RESULT_OK otherwise. url must
	 * not be null.
	 */
	@Override
	public int beforeLoadResource(String url) {
        // The logoff list is read from resources on every call.
        String []logoffUrlStrings = ResManager.getStringArray(R.array.ACCOUNT_LOGOFF_URLS);
        
        if (logoffUrlStrings != null && logoffUrlStrings.length > 0) {
            for (String urlString : logoffUrlStrings) {
                // Skip empty entries.
                if (urlString != null && urlString.length() != 0) {
                    // Both sides are lower-cased, so the match is a case-insensitive substring
                    // test anywhere in the URL, including its query.
                    if (url.toLowerCase().contains(urlString.toLowerCase())) {
                        resetWebView();
                        // Stops at the first matching entry, so resetWebView runs once per
                        // resource.
                        return TDWebViewClientCallback.RESULT_RETURN;
                    }
                }
            }
        }
        
		return TDWebViewClientCallback.RESULT_OK;
	}
	@Override
	public int afterLoadResource(String url) {
        // Only resource URLs that contain the account servlet name update the broker flag; all
        // other resources leave it unchanged.
        String accountServlets = ResManager.getString(R.string.ACCOUNT_SERVLET);
        
        if (accountServlets != null && accountServlets.length() > 0) {
            if (url.toLowerCase().contains(accountServlets.toLowerCase())) {
                String brokerServlet = ResManager.getString(R.string.ACCOUNT_WEB_BROKER_SERVLET);
                
                if (brokerServlet != null && brokerServlet.length() > 0) {
                    // Inside the account area, a broker-servlet URL marks the broker section, and
                    // any other account URL clears it.
                    if (url.toLowerCase().contains(brokerServlet.toLowerCase())) {
                        setIsInBrokerAccount(true);
                    } else {
                        setIsInBrokerAccount(false);
                    }
                }
            }
        }
        
		return TDWebViewClientCallback.RESULT_OK;
	}
	@Override
	public int beforePageFinished(String url) {
		// No per-page work is done before finishing.
		return TDWebViewClientCallback.RESULT_OK;
	}
	/**
	 * After each page finishes, reads three cookies for the URL: session type, trade button and
	 * MFA button. From them it sets the account flags.
	 */
	@Override
	public int afterPageFinished(String url) {
        CookieManager cookieManager = null;
        
        try {
            cookieManager = CookieManager.getInstance();
        } catch (IllegalStateException e) {
            android.util.Log.e(TDWebViewClient.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
        
        if (cookieManager != null) {
            String cookies = cookieManager.getCookie(url);
            
            if (cookies != null && cookies.length() > 0) {
                String sessionType = ResManager.getString(R.string.ACCOUNT_SESSION_TYPE);
                
                if (sessionType != null && sessionType.length() > 0) {
                    // Found by case-insensitive substring search. The text from the match up to
                    // the next ';' is split on '='. For example "A=1; S=V; B=2" with name S
                    // becomes "S=V; B=2", then "S=V", then ["S","V"], and V is passed on.
                    int index = cookies.toLowerCase().indexOf(sessionType.toLowerCase());
                    
                    if (index >= 0) {
                        sessionType = cookies.substring(index);
                        
                        if (sessionType != null && sessionType.length() > 0) {
                            index = sessionType.indexOf(';');
                            
                            // If the cookie is the last one there is no ';', and the rest of the
                            // string is used as is.
                            if (index > 0) {
                                sessionType = sessionType.substring(0, index);
                            }
                            
                            String []nameValueStrings = sessionType.split(Character.valueOf('=').toString());
                            
                            // A cookie with no value gives only one piece and is skipped. A value
                            // that itself contains '=' keeps only its part before the second '='.
                            if (nameValueStrings != null && nameValueStrings.length > 1) {
                                sessionType = nameValueStrings[1];
                                
                                if (sessionType != null && sessionType.length() > 0) {
                                    // Runs before the trade-button check below, because
                                    // setAccountType clears the trade bit.
                                    setAccountType(sessionType);
                                }
                            }
                        }
                    }
                }
                
                String tradeButtonString = ResManager.getString(R.string.ACCOUNT_TRADE_BUTTON);
                
                // The MFA check is nested inside this block, so the MFA cookie is read only when
                // the trade-button resource string is non-empty.
                if (tradeButtonString != null && tradeButtonString.length() > 0) {
                    int index = cookies.toLowerCase().indexOf(tradeButtonString.toLowerCase());
                    
                    if (index >= 0) {
                        tradeButtonString = cookies.substring(index);
                        
                        if (tradeButtonString != null && tradeButtonString.length() > 0) {
                            index = tradeButtonString.indexOf(';');
                            
                            if (index > 0) {
                                tradeButtonString = tradeButtonString.substring(0, index);
                            }
                            
                            String []nameValueStrings = tradeButtonString.split(Character.valueOf('=').toString());
                            
                            if (nameValueStrings != null && nameValueStrings.length > 1) {
                                tradeButtonString = nameValueStrings[1];
                                
                                if (tradeButtonString != null && tradeButtonString.length() > 0) {
                                    // Only "true" in any case sets the trade bit; any other
                                    // non-empty value clears it.
                                    if (tradeButtonString.equalsIgnoreCase(Boolean.TRUE.toString()) == true) {
                                        setIsTradeAccount(true);
                                    } else {
                                        setIsTradeAccount(false);
                                    }
                                }
                            }
                        }
                    }
                    
                    // The local index is reused from the trade search; it is overwritten before
                    // being read.
                    String mfaButtonString = ResManager.getString(R.string.ACCOUNT_MFA_BUTTON);
                    
                    if (mfaButtonString != null && mfaButtonString.length() > 0) {
                        index = cookies.toLowerCase().indexOf(mfaButtonString.toLowerCase());
                        
                        if (index >= 0) {
                            mfaButtonString = cookies.substring(index);
                            
                            if (mfaButtonString != null && mfaButtonString.length() > 0) {
                                index = mfaButtonString.indexOf(';');
                                
                                if (index > 0) {
                                    mfaButtonString = mfaButtonString.substring(0, index);
                                }
                                
                                String []nameValueStrings = mfaButtonString.split(Character.valueOf('=').toString());
                                
                                if (nameValueStrings != null && nameValueStrings.length > 1) {
                                    mfaButtonString = nameValueStrings[1];
                                    
                                    if (mfaButtonString != null && mfaButtonString.length() > 0) {
                                        // Only "ON" in any case enables MFA; any other non-empty
                                        // value disables it.
                                        if (mfaButtonString.equalsIgnoreCase("ON") == true) {
                                            setHasMFAEnabled(true);
                                        } else {
                                            setHasMFAEnabled(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
		// Cookie parsing never blocks the page; the result is RESULT_OK in every case.
		return TDWebViewClientCallback.RESULT_OK;
	}
	@Override
	public int beforePageStarted(String url) {
        // The checks run in order: the authentication servlet first, then the banking servlet,
        // then the default.
        String authenticationServlet = ResManager.getString(R.string.ACCOUNT_AUTHENTICATE_SERVLET);
        
        if (authenticationServlet != null && authenticationServlet.length() > 0) {
            // index > 0 requires at least one character before the servlet name, so the captured
            // prefix is never empty. A URL that begins with the name is not treated as
            // authentication.
            int index = url.toLowerCase().indexOf(authenticationServlet.toLowerCase());

            if (index > 0) {
                String urlPrefixString = url.substring(0, index);
                
                if (urlPrefixString != null && urlPrefixString.length() > 0) {
                    // setUrlPrefix ignores empty input, and the check here guards the same case.
                    setUrlPrefix(urlPrefixString);
                }
                
                // The authentication page means logged out. setIsLoggedIn(false) also triggers the
                // application's web-view timeout and a menu refresh.
                setIsLoggedIn(false);
                setCanGoBack(false);
                
                return TDWebViewClientCallback.RESULT_OK;
            }
        }
        
        String bankingServlet = ResManager.getString(R.string.ACCOUNT_BANKING_SERVLET);
        
        if (bankingServlet != null && bankingServlet.length() > 0) {
            int index = url.toLowerCase().indexOf(bankingServlet.toLowerCase());
            
            if (index > 0) {
                // Any page under the banking servlet marks the user logged in. The first time,
                // this shows the login toast.
                setIsLoggedIn(true);
                setCanGoBack(true);
                
                return TDWebViewClientCallback.RESULT_OK;
            }
        }
        
        // Any other page leaves the login state alone and allows web-history back navigation.
        setCanGoBack(true);
        
		return TDWebViewClientCallback.RESULT_OK;
	}
	@Override
	public int afterPageStarted(String url) {
		// Nothing is done after a page starts.
		return TDWebViewClientCallback.RESULT_OK;
	}
    /**
     * Returns true when the web view must not load the URL itself. That happens when the URL
     * leaves the site and goes to an external browser, or when it is a logoff URL that triggers
     * resetWebView.
     */
    @Override
    public boolean shouldOverrideUrlLoading(String url) {
        final boolean didLeave;
            
        if (url != null) {
            // A site URL that is not a logoff URL falls through with false, and the web view loads
            // it normally.
            if (isSiteUrl(url) == true) {
                didLeave = false;
                
                String []logoffUrlStrings = ResManager.getStringArray(R.array.ACCOUNT_LOGOFF_URLS);
                    
                if (logoffUrlStrings != null && logoffUrlStrings.length > 0) {
                    for (String urlString : logoffUrlStrings) {
                        // Skip empty entries.
                        if (urlString != null && urlString.length() != 0) {
                            if (url.toLowerCase().contains(urlString.toLowerCase())) {
                                resetWebView();
                                // Cancels the logoff navigation; the reset loads the login page
                                // instead.
                                return true;
                            }
                        }
                    }
                }
            } else {
                didLeave = true;
                
                // Non-site URLs, including malformed ones whose host cannot be read, open outside
                // the app.
                LaunchWebBrowser launchWebBrowser = new LaunchWebBrowser(AccountActivity.this, url);
                
                launchWebBrowser.launchSite();
            }
        } else {
            // A null URL is left to the web view.
            didLeave = false;
        }
        
        return didLeave;
    }
    @Override
    public void onPostReSubmit() {
        // After a re-submit the accounts page is loaded; nothing happens if no prefix has been
        // captured yet.
        goToAccountsPage();
    }
    
    // Returns true when the URL's host belongs to the site domain or matches the host of the current URL prefix.
    private boolean isSiteUrl(final String url) {
        // An unreadable URL or one with an empty host counts as off-site.
        String host = getHost(url);
        
        if (host == null || host.length() == 0) {
            return false;
        }
        
        host = host.toLowerCase();
        
        // Accepts the fixed domain itself or any subdomain of it. A host that only ends with the
        // same letters without the dot, such as one with a word glued before the domain, does not
        // match.
        if (host.equals("bankgroup.example") || host.endsWith(".bankgroup.example")) {
            return true;
        }
        
        // Otherwise the host must equal, ignoring case, the host of the captured login prefix.
        // Before a prefix exists every other host is off-site.
        if (mUrlPrefix != null && mUrlPrefix.length() > 0) {
            String prefixHost = getHost(mUrlPrefix);
            
            return prefixHost != null && prefixHost.length() > 0 && prefixHost.equalsIgnoreCase(host);
        }
        
        return false;
    }
    
    /**
     * Returns null for a malformed URL. A URL without an authority, such as a mailto link, yields
     * an empty host, which isSiteUrl also rejects.
     */
    private static String getHost(final String url) {
        try {
            return new URL(url).getHost();
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
