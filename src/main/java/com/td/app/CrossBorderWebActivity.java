package com.td.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;

import com.td.R;
import com.td.utils.InternetChecker;
import com.td.utils.LaunchWebBrowser;
import com.td.utils.ResManager;
import com.td.webkit.TDWebChromeClient;
import com.td.webkit.TDWebView;
import com.td.webkit.TDWebViewClient;
import com.td.webkit.callback.TDWebChromeClientCallback;
import com.td.webkit.callback.TDWebViewClientCallback;

import java.util.Locale;

/**
 * Activity class for the cross border banking
 * 
 * A webview is displayed within the application. It starts on the marketing page and stays
 * inside the app for the marketing page and for the host of the login page; other sites are
 * opened in the web browser.
 * 
 * Back key handling:
 *     - back from the marketing page finishes the activity
 *     - back from the login page navigates to the marketing page
 *     - otherwise back navigates within the web view history
 */
public class CrossBorderWebActivity extends TDActivity implements TDWebChromeClientCallback, TDWebViewClientCallback {
	
	/**
	 * The state below decides two things: what the back key does, and which URLs stay in the web
	 * view. mHost is the host of the last URL seen whose path holds the login path. Until such a
	 * URL is seen it is empty, and only marketing URLs stay in the app.
	 */
	private TDWebView mWebView;
	
    //Message Dialog Box
    private Dialog mProgressDialog;
    
    //For control of web page we need to compare pages
    private String mStartUrl;
    private String mEndUrl;
    private String mHost;
    private boolean mAtLoginPage;
    private boolean mAtMarketingPage;
    private boolean mAtSecureSite;
	
	/**
	 * Creates a full screen web view and loads the marketing page.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);

		mWebView = new TDWebView(this);		
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT
				);
		
		mWebView.setId(0);
		setContentView(mWebView, layoutParams);
		
		//For control of page we need to compare pages
		mHost = "";
		mAtLoginPage = false;
		mAtMarketingPage = false;
		mAtSecureSite = false;
		
        // Create the CookieSyncManager singleton used in onPause and onResume below.
        CookieSyncManager.createInstance(this); 
        
        // This must run before loadMarketingPage so the clients are installed before the first
        // load. Otherwise the first page's callbacks would be missed.
        initializeWebView();	
        
        loadMarketingPage();
	}

	/**
	 * The actions for this activity are defined in res/menu/cross_border_web_activity_menu.xml.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.cross_border_web_activity_menu, menu);
		return true;
	}
	
    /**
     *  Captures the back key and controls the back key flow.
     * @param keyCode - key code which consumer re-defines control
     * @param event - key event for redefined function when back button is clicked
     */    
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Order matters. The marketing page exits, the login page returns to marketing rather than
		// walking history, and otherwise history is used. With no history, back goes to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mAtMarketingPage) {
				finish();
				return true;
			} else if (mAtLoginPage &&
					mWebView != null) {
				mWebView.loadUrl(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL));
				return true;				
			} else if (mWebView != null &&
					mWebView.canGoBack()) {
				mWebView.goBack();
				return true;				
			}
		}
		
		return super.onKeyDown(keyCode,event);
	}	

	/**
	 * The Web activity standard menu options are:
	 *  
	 *   - Home menu item navigates to the Main menu activity.
	 *   - Locations menu item navigates to the Locator activity.  
	 *   - My Accounts menu item navigates to the Account activity.
	 * 
	 * The menu options for this activity are defined in res/menu/cross_border_web_activity_menu.xml.
	 */	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			Intent intent = null;
			switch(item.getItemId()) {
			case R.id.CrossBorderBankingHomeMenuItem:
			case android.R.id.home:
				intent = new Intent(this, MainMenuActivity.class);
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// Unlike the base activities, a failed start is dropped silently. The item is
					// still consumed.
					return true;
				}				
				return true;
			case R.id.CrossBorderBankingLocationsMenuItem:
				
				if (InternetChecker.isOnline(this)) {
					intent = new Intent(this, LocatorActivity.class);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						return true;
					}					
				}
				return true;
			case R.id.CrossBorderBankingMyAccountsMenuItem:
				if (InternetChecker.isOnline(this)) {
					intent = new Intent(this, AccountActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						return true;
					}					
				}
				return true;				
			default:
				break;
			}			
		}
		
		return super.onOptionsItemSelected(item);
	}	    

    /**
     * onPause
     * Stops the cookie sync while paused
     */
	@Override
    protected void onPause() {
    	// getInstance throws IllegalStateException if createInstance was never called. That case
    	// is caught so pausing cannot crash.
    	CookieSyncManager cookieSyncManager = null;
    	try {
    		cookieSyncManager = CookieSyncManager.getInstance();   		
    	} catch (IllegalStateException e){
    		// no CookieSyncManager instance was created
    	}
        if(cookieSyncManager != null) {
        	cookieSyncManager.stopSync();
        }
        super.onPause();
    }
    
    /**
     * onResume
     * Restarts the cookie sync and reloads the login page after a time out on the secure site
     */
    @Override
    protected void onResume() {
    	
    	super.onResume();
    	
    	// Same guard as onPause.
    	CookieSyncManager cookieSyncManager = null;
    	try {
    		cookieSyncManager = CookieSyncManager.getInstance();   		
    	} catch (IllegalStateException e){
    		// no CookieSyncManager instance was created
    	}
        if(cookieSyncManager != null) {
        	cookieSyncManager.startSync();
        }
    	
        // Application wide time out flag: on time out go back to the login page of the secure site
        if (TDApplication.getTDApplication().checkAndSetUSWebViewTimeOutFlag() &&
        		mAtSecureSite &&
        		mWebView != null &&
				mHost != null) {
        	String url = "https://" + mHost + "/" + ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_LOGIN_PATH);
			mWebView.loadUrl(url);   	
        }         
    }        
    
    /**
     * A progress dialog still showing from an unfinished load is dismissed with the activity.
     */
    @Override
    protected void onDestroy() {
    	onProgressChanged(0);
    	super.onDestroy();
    }
    
    /**
     * Initializes the webview
     */
	@SuppressLint("SetJavaScriptEnabled")
	private void initializeWebView() {
		WebSettings webSettings = null;
        
    	if (mWebView != null) {
    		webSettings = mWebView.getSettings();
        	
        	// JavaScript is on, but pop-ups and extra windows are off. Links therefore load in
        	// this view, where shouldOverrideUrlLoading can route them.
        	webSettings.setBuiltInZoomControls(false); 
        	webSettings.setJavaScriptEnabled(true); 
        	webSettings.setJavaScriptCanOpenWindowsAutomatically(false);  
        	webSettings.setSupportMultipleWindows(false);
        	webSettings.setSupportZoom(false);        	
    		
    		mWebView.setWebChromeClient(new TDWebChromeClient(this));
    		mWebView.setWebViewClient(new TDWebViewClient(this));
    	}
	}	    
	
	@Override
	public void onPostReSubmit() {
	}
	
    private void loadMarketingPage() {    	
    	if (mWebView != null) {
    		mWebView.loadUrl(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL));
    	}
    }		

	/**
	 * Updates the activity progress meter with a dialog
	 */
	@Override
	public void onProgressChanged(int progress) {		
		// The dialog exists only while progress is strictly between 0 and 100. At 0 or 100 it is
		// dismissed and the field cleared, so the next load builds a new one.
		if (progress > 0 && progress < 100) {
			if (mProgressDialog == null) {
				mProgressDialog = new Dialog(this);

				// no title for the dialog
				mProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The dialog is not cancelable, so back is handled only by the listener below.
				// That listener stops the load and dismisses the dialog.
				mProgressDialog.setCancelable(false);
				mProgressDialog.setContentView(R.layout.progress_dialog);
				mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    		
		    		@Override
		    		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		    			
						// If the back key was pressed
						if (keyCode == KeyEvent.KEYCODE_BACK) {	
							// if webView is null nothing is loading
				    		if (mWebView != null) {
				    			mWebView.stopLoading();
				    		}				    	    
							dialog.dismiss();
							return true;
						} else {
							return false;
						}
		    		}
		    	});
				mProgressDialog.show();				
			}
		} else if (mProgressDialog != null) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
	}
	
	@Override
	public int beforeLoadResource(String url) {
		// These hooks need no action. RESULT_OK lets the default handling proceed.
		return TDWebViewClientCallback.RESULT_OK;
	}	

	@Override
	public int afterLoadResource(String url) {
		
		return TDWebViewClientCallback.RESULT_OK;
	}		
	
	@Override
	public int beforePageFinished(String url) {
		return TDWebViewClientCallback.RESULT_OK;
	}

	@Override
	public int afterPageFinished(String url) {
		
		// Flags change only when both URLs are non-empty. They are set only when the finished URL
		// equals the started one; a redirect in between clears all three.
		mEndUrl = url;
		
		if (mEndUrl != null &&
				mEndUrl.length() != 0 && 					
				mStartUrl != null &&
				mStartUrl.length() != 0 ) {
			if (mEndUrl.equals(mStartUrl)) {
				String lowercaseUrl = url.toLowerCase(Locale.US);
				mAtSecureSite = false;
				// Only a URL on exactly the recorded host counts as the secure site.
				if (mHost != null &&
						mHost.length() > 0 &&
						mHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
					// then we are on the secure site
					mAtSecureSite = true;
				}
				// The login path is tested before the marketing URL, so a URL matching both counts
				// as the login page.
				if (lowercaseUrl.contains(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_LOGIN_PATH).toLowerCase(Locale.US)) ) {
					mAtLoginPage = true;
					mAtMarketingPage = false;
				} else if (lowercaseUrl.contains(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL).toLowerCase(Locale.US)) ) {
					mAtMarketingPage = true;
					mAtLoginPage = false;
				} else {				
					mAtMarketingPage = false;
					mAtLoginPage = false;				
				}																
			} else  {
				mAtMarketingPage = false;
				mAtLoginPage = false;
				mAtSecureSite = false;
			}
		}
		
		return TDWebViewClientCallback.RESULT_OK;
	}

	/**
	 * Returns RESULT_RETURN when the load is taken over here and RESULT_OK to let it continue. The
	 * two back URLs go to marketing or close the activity. An exact marketing URL stays. Any other
	 * URL stays only if it is on the recorded host; otherwise it opens in the browser.
	 */
	@Override
	public int beforePageStarted(String url) {

		if (url != null  &&
				url.length() != 0 ) {
			
			if (url.equalsIgnoreCase(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_LOGIN_BACK_URL))) {
				// If there is no web view, the login back URL falls through to the checks below.
				if ( mWebView != null) {
					mWebView.stopLoading();
					mWebView.loadUrl(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL));
					return TDWebViewClientCallback.RESULT_RETURN;
				} 
			} else if (url.equalsIgnoreCase(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_BACK_URL))) {
				finish();
				return TDWebViewClientCallback.RESULT_RETURN;
			}
			
			if (url.equalsIgnoreCase(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL)) ) {
				return TDWebViewClientCallback.RESULT_OK;
			} else {
				
				Uri uri = Uri.parse(url);
				String path = uri.getPath();
				
				// The host is taken from any URL whose path holds the login path, so later pages on
				// that host stay in the app. mHost becomes null if the URL has no host.
				if (path != null && path.toLowerCase(Locale.US).contains(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_LOGIN_PATH).toLowerCase()) ) {					
					mHost = uri.getHost();
				} 
				
				if (mHost != null &&
						mHost.length() > 0 &&
						mHost.equalsIgnoreCase(uri.getHost())) {
					return TDWebViewClientCallback.RESULT_OK;
				} else {
					LaunchWebBrowser launchWebBrowser = new LaunchWebBrowser (this, url);
					launchWebBrowser.launchSite();
					return TDWebViewClientCallback.RESULT_RETURN;
				}				
			}
					
		} 	
		
		return TDWebViewClientCallback.RESULT_OK;
	} 

	@Override
	public int afterPageStarted(String url) {
		// The started URL is kept so afterPageFinished can tell whether the load ended where it
		// began.
		mStartUrl = url;
		
		return TDWebViewClientCallback.RESULT_OK;
	}

	/**
	 * Uses the same routing as beforePageStarted, except the marketing URL is matched by
	 * prefix rather than equality. True means the URL was handled here and the web view must
	 * not load it.
	 */
	@Override
	public boolean shouldOverrideUrlLoading(String url) {		
		
		if (url != null  &&
				url.length() != 0 ) {
				
			String lowercaseUrl = url.toLowerCase(Locale.US);
			
			if (url.equalsIgnoreCase(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_LOGIN_BACK_URL))) {
				if ( mWebView != null) {
					mWebView.stopLoading();
					mWebView.loadUrl(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL));
					return true;
				} 
			} else if (url.equalsIgnoreCase(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_BACK_URL))) {
				finish();
				return true;
			} 
			
			if (lowercaseUrl.startsWith(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_MARKETING_URL).toLowerCase(Locale.US))) {
				return false;
			} else {
				Uri uri = Uri.parse(url);
				String path = uri.getPath();
				if (path != null && path.toLowerCase(Locale.US).contains(ResManager.getString(R.string.CROSS_BORDER_WEB_ACTIVITY_LOGIN_PATH).toLowerCase(Locale.US)) ) {
					mHost = uri.getHost();
				} 
				
				if (mHost != null &&
						mHost.length() > 0 &&
						mHost.equalsIgnoreCase(uri.getHost())) {
					return false;
				} else {
					LaunchWebBrowser launchWebBrowser = new LaunchWebBrowser (this, url);
					launchWebBrowser.launchSite();
					return true;
				}	
			}
			
		} 
		
		return false;
	}	
}
