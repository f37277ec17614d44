/*
 * Holds one URL and a context. On launchSite it shows a modal confirmation dialog whose Continue
 * button starts an ACTION_VIEW activity for the URL. Nothing is shown when the context or URL is
 * missing, when the URL is empty, or when no installed activity can view the parsed URI, so the
 * user is never asked about a link that cannot open.
 */
package com.td.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

import com.td.R;

/**
 * Used to open a web site in the browser. Will first ask for confirmation, since the user is
 * leaving the app, and then launch the browser with the URL.
 */
public class LaunchWebBrowser {
    // URL to open.
    private String mUrl;
    // This is needed in order to create dialogs, launch activities, etc.
    protected Context mContext;
    
    public LaunchWebBrowser(Context context, String url) {
        this.mContext = context;
        this.mUrl = url;
    }
    
    /**
     * Launches an AlertDialog box asking for confirmation. If user continues, will launch the
     * browser on the URL.
     */
    public void launchSite() {
        // If data is invalid,
        if (this.mContext == null || this.mUrl == null || this.mUrl.length() == 0) {
            // Don't do anything.
            return;
        }
        // The URI is parsed once and kept final, so the availability check and the Continue
        // listener use the same value.
        final Uri uri = Uri.parse(this.mUrl);
        // Or nothing can view the URL, don't do anything.
        if (!IntentChecker.isIntentAvailable(mContext, Intent.ACTION_VIEW, uri)) {
            return;
        }
        
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.mContext);
        // Disallow cancelling by clicking outside.
        dialog.setCancelable(false);
        dialog.setMessage(ResManager.getString(R.string.LAUNCH_WEB_BROWSER_MESSAGE));
        dialog.setNegativeButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only closes the dialog; no activity starts.
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.CONTINUE, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the browser starts, so it is closed by the time
                // the new activity is launched.
                dialog.dismiss();
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });
        // setCancelable(false) also blocks the back key, so this listener dismisses the dialog.
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                    // Returning true consumes the back key; every other key is passed on by
                    // returning false.
                    return true;
                }
                return false;
            }
        });
        // show returns at once; the browser only starts later, from the Continue listener.
        dialog.create().show();
    }
}
