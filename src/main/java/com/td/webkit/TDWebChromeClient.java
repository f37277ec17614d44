/*
 * Chrome client that keeps the base progress handling and then passes each new progress value,
 * exactly as the WebView reports it, to the callback given at construction.
 */
package com.td.webkit;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.td.webkit.callback.TDWebChromeClientCallback;

/**
 * Forwards page load progress to an optional callback, as TDWebViewClient does for page events.
 */
public class TDWebChromeClient extends WebChromeClient {

    private TDWebChromeClientCallback mCallback = null;

    public TDWebChromeClient(TDWebChromeClientCallback callback) {
        super();
        mCallback = callback;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // A null callback is allowed; progress then only reaches the base class.
        if (mCallback != null) {
            mCallback.onProgressChanged(newProgress);
        }
    }

}
