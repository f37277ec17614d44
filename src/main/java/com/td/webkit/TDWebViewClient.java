package com.td.webkit;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.td.R;
import com.td.utils.CallPhoneNumber;
import com.td.utils.ResManager;
import com.td.webkit.callback.TDWebViewClientCallback;

import java.util.Locale;

/**
 * Forwards WebView events to an optional callback. For resource loads, page start and page finish,
 * RESULT_RETURN from the before-hook skips both the default handling and the after-hook. Any other
 * value lets processing continue. Events with a null view or a null or empty URL are ignored
 * entirely, and no hook runs.
 */
public class TDWebViewClient extends WebViewClient {

    private TDWebViewClientCallback mCallback = null;

    /**
     * The callback may be null; every hook then behaves like the plain WebViewClient.
     */
    public TDWebViewClient(TDWebViewClientCallback callback) {
        super();
        mCallback = callback;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#doUpdateVisitedHistory(android.webkit.WebView , java.lang.String, boolean)
     */
    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onFormResubmission(android.webkit.WebView , android.os.Message, android.os.Message)
     */
    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // The default handling runs first, and only then is the callback notified.
        super.onFormResubmission(view, dontResend, resend);
        if (mCallback != null) {
            mCallback.onPostReSubmit();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onLoadResource(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onLoadResource(WebView view, String url) {
        if (view != null && url != null && url.length() != 0) {
            // Now that we know the view and url are valid
            // if there is a callback then check with it
            if (mCallback != null) {
                int result = mCallback.beforeLoadResource(url);
                if (result == TDWebViewClientCallback.RESULT_RETURN) {
                    // Return without doing anything since the callback returned RESULT_RETURN
                    return;
                }
            }
            // Use the parent to load the resource for us
            super.onLoadResource(view, url);
            // Now that we have possibly done stuff, if there is a callback let it know we
            // have finished with whatever stuff it wanted us to do
            if (mCallback != null) {
                // The value returned by the after-hook is not used.
                mCallback.afterLoadResource(url);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        if (view != null && url != null && url.length() != 0) {
            // Now that we know the view and url are valid
            // if there is a callback then check with it
            if (mCallback != null) {
                int result = mCallback.beforePageFinished(url);
                if (result == TDWebViewClientCallback.RESULT_RETURN) {
                    // Return without doing anything since the callback returned RESULT_RETURN
                    return;
                }
            }
            // Let the parent handle the event
            super.onPageFinished(view, url);

            // getInstance throws if the CookieSyncManager has not been created yet
            CookieSyncManager cookieSyncManager = null;
            try {
                cookieSyncManager = CookieSyncManager.getInstance();
            } catch (IllegalStateException ise) {
                Log.e(TDWebViewClient.class.getName(), ise.getLocalizedMessage());
                ise.printStackTrace();
            }
            // When no manager exists, only the sync is skipped; the after-hook below still runs.
            if (cookieSyncManager != null) {
                // Sync cookies between webviews within this application
                cookieSyncManager.sync();
            }

            // Now that we have possibly done stuff, if there is a callback let it know we
            // have finished with whatever stuff it wanted us to do
            if (mCallback != null) {
                // Runs after the cookie sync, so the callback sees cookies already synced.
                mCallback.afterPageFinished(url);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView, java.lang.String, android.graphics.Bitmap)
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (view != null && url != null && url.length() != 0) {
            // Now that we know the view and url are valid
            // if there is a callback then check with it
            if (mCallback != null) {
                int result = mCallback.beforePageStarted(url);
                if (result == TDWebViewClientCallback.RESULT_RETURN) {
                    // Return without doing anything since the callback returned RESULT_RETURN
                    return;
                }
            }
            // Let the parent handle the event
            super.onPageStarted(view, url, favicon);

            // Now that we have possibly done stuff, if there is a callback let it know we have
            // finished with whatever stuff it wanted us to do
            if (mCallback != null) {
                mCallback.afterPageStarted(url);
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onReceivedError(android.webkit.WebView, int, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onReceivedHttpAuthRequest(android.webkit.WebView, android.webkit.HttpAuthHandler, java.lang.String, java.lang.String)
     */
    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        super.onReceivedHttpAuthRequest(view, handler, host, realm);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onReceivedSslError(android.webkit.WebView, android.webkit.SslErrorHandler, android.net.http.SslError)
     */
    @Override
    @TargetApi(8)
    public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        // Refuse the certificate so the load does not stay pending.
        handler.cancel();
        // We need a valid WebView and that has a Context in order to display anything
        if (view != null) {
            Context context = view.getContext();
            if (context != null) {
                // Only the primary error is reported. A certificate with several problems shows
                // just that one message.
                int certificateError = error.getPrimaryError();
                String certificateErrorString = null;

                switch (certificateError) {
                    case SslError.SSL_NOTYETVALID:
                        certificateErrorString = "The Certificate is Not Yet Valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        certificateErrorString = "The Certificate has Expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        certificateErrorString = "Hostname Mismatch.";
                        break;
                    case SslError.SSL_UNTRUSTED:
                        certificateErrorString = "The Certificate Authority is Not Trusted.";
                        break;
                    default:
                        // Any error code not listed above gets this generic message.
                        certificateErrorString = "There was a problem with the Certificate.";
                        break;
                }

                // Create an alert box that will show the Certificate error when this happens
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("There was a SSL Certificate Error.");
                builder.setMessage(certificateErrorString);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Dismiss the alert box.
                        dialog.dismiss();
                    }
                });
                // The dialog only informs the user. The load was already cancelled above, so
                // pressing OK does not resume it.
                builder.show();
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onScaleChanged(android.webkit.WebView, float, float)
     */
    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#onUnhandledKeyEvent(android.webkit.WebView, android.view.KeyEvent)
     */
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        super.onUnhandledKeyEvent(view, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#shouldOverrideKeyEvent(android.webkit.WebView, android.view.KeyEvent)
     */
    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        return super.shouldOverrideKeyEvent(view, event);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.webkit.WebViewClient#shouldOverrideUrlLoading (android.webkit.WebView, java.lang.String)
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
        // Returning true tells WebView not to load the URL itself. Phone links always return true,
        // even when there is no Context to dial from. Other valid URLs are loaded here with
        // loadUrl and also return true. Invalid input returns false, which leaves loading to
        // WebView.
        boolean shouldReturn = true;

        if (view != null && urlString != null && urlString.length() != 0) {
            // Special case for any tel: link open up the telephone dialer
            String prefix = ResManager.getString(R.string.TD_WEB_VIEW_CLIENT_TELEPHONE_URL);
            // The prefix match ignores case. The URL must be longer than the prefix, so the
            // extracted number is never empty. For example, with prefix "tel:", the URL
            // "TEL:5551234" yields "5551234".
            if (prefix != null && prefix.length() > 0
                    && urlString.toLowerCase(Locale.US).startsWith(prefix.toLowerCase()) && urlString.length() > prefix.length()) {
                // Everything after the prefix is passed on unchanged, in its original case.
                String phoneNumber = urlString.substring(prefix.length());
                // If we don't have a Context we can't do anything from here
                Context context = view.getContext();
                if (context != null) {
                    // Set up the phone object and call the number it is passed
                    CallPhoneNumber callPhoneNumber = new CallPhoneNumber(phoneNumber, context);
                    callPhoneNumber.callNumber();
                }
            } else {
                // The url is not of the form tel:
                // try another check for a wtai: value
                prefix = ResManager.getString(R.string.TD_WEB_VIEW_CLIENT_WTAI_URL);
                if (prefix != null && prefix.length() > 0
                        && urlString.toLowerCase(Locale.US).startsWith(prefix.toLowerCase()) && urlString.length() > prefix.length()) {
                    String phoneNumber = urlString.substring(prefix.length());
                    // If we don't have a Context we can't do anything from here
                    Context context = view.getContext();
                    if (context != null) {
                        // Set up the phone object and call the number it is passed
                        CallPhoneNumber callPhoneNumber = new CallPhoneNumber(phoneNumber, context);
                        callPhoneNumber.callNumber();
                    }
                } else {
                    // not wtai: so we can load it

                    if (mCallback != null) {
                        // True means the callback has handled the URL and nothing more is done.
                        // False falls through to loadUrl below.
                        shouldReturn = mCallback.shouldOverrideUrlLoading(urlString);
                        if (shouldReturn) {
                            // If there is a callback and it told us to return then return
                            return shouldReturn;
                        }
                    }
                    // Load the URL
                    view.loadUrl(urlString);
                    // True because the URL was just loaded explicitly; returning false would let
                    // WebView load it as well.
                    shouldReturn = true;
                }
            }
        } else {
            // Invalid parameters return false
            shouldReturn = false;
        }

        return shouldReturn;
    }

}
