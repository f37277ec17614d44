/*
 * Click handler that opens the URL given at construction through LaunchWebBrowser, but only when
 * InternetChecker.isOnline reports a connection for the clicked view's context.
 */
package com.td.utils.listener;

import android.content.Context;
import android.view.View;

import com.td.utils.InternetChecker;
import com.td.utils.LaunchWebBrowser;

public class LaunchWebButtonOnClickListener implements View.OnClickListener{

    private String mUrl;
    public LaunchWebButtonOnClickListener(String url){
        mUrl = url;
    }

    @Override
    public void onClick(View v) {
        if(v != null){
            Context context = v.getContext();
            if(context != null){
                //Check for connection
                if(InternetChecker.isOnline(context)){
                    // A new LaunchWebBrowser is built on each click, and mUrl is passed on
                    // unchecked.
                    LaunchWebBrowser browser = new LaunchWebBrowser(context, mUrl);
                    browser.launchSite();
                }

            }
        }
    }

}
