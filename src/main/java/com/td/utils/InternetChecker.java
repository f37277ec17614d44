/*
 * Reports whether the active network is connected. Whenever the answer is false for a non-null
 * context, it also shows a long toast with the offline message.
 */
package com.td.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.td.R;

/**
 * Tells whether the device has a connected network. When it has none, the user is told so.
 */
public class InternetChecker {
    public static boolean isOnline(Context context) {
        boolean online = false;
        
        if (context != null) {
            // A null context returns false without a toast.
            Object managerObject = context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the service is missing or of another type, online stays false and the offline
            // toast still shows.
            if (managerObject instanceof ConnectivityManager) {
                NetworkInfo networkInfo = ((ConnectivityManager) managerObject).getActiveNetworkInfo();
                // No active network gives null here, which counts as offline.
                online = networkInfo != null && networkInfo.isConnected();
            }
            
            if (!online) {
                Toast.makeText(context, ResManager.getString(R.string.INTERNET_CHECKER_OFFLINE_MESSAGE), Toast.LENGTH_LONG).show();
            }
        }
        
        return online;
    }
}
