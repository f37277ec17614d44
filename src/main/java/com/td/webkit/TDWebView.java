/*
 * WebView subclass whose three constructors pass straight to WebView, adding only a guard around
 * window focus changes.
 */
package com.td.webkit;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

public class TDWebView extends WebView {


    public TDWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TDWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TDWebView(Context context) {
        super(context);
    }

    /**
     * A NullPointerException thrown by the parent while handling a focus change is logged and
     * swallowed rather than propagated. No other exception type is caught.
     */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        try {
            super.onWindowFocusChanged(hasWindowFocus);
        } catch (NullPointerException npe) {
            Log.e(TDWebView.class.getName(), npe.getLocalizedMessage());
            npe.printStackTrace();
        }
    }


}
