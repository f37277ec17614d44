/*
 * Answers whether any activity on the device can handle an intent built from an action, optionally
 * with a MIME type or a data URI. Each of the three public overloads passes at most one of type or
 * URI to the private method. The private method returns false for a null context, an empty action
 * or a missing package manager.
 */
package com.td.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class IntentChecker {
    public static boolean isIntentAvailable(Context context, String action) {
        return IntentChecker.isIntentAvailable(context, action, null, null);
    }
    
    public static boolean isIntentAvailable(Context context, String action, String mimeType) {
        return IntentChecker.isIntentAvailable(context, action, mimeType, null);
    }
    
    public static boolean isIntentAvailable(Context context, String action, Uri uri) {
        return IntentChecker.isIntentAvailable(context, action, null, uri);
    }
    
    /**
     * The MIME type is lowercased before matching, and Uri.EMPTY counts as no URI. The result is
     * true only when queryIntentActivities with MATCH_DEFAULT_ONLY returns at least one activity.
     */
    private static boolean isIntentAvailable(Context context, String action, String mimeType, Uri uri) {
        boolean intentAvailable = false;
        
        if (context != null) {
            if (action != null && action.length() != 0) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    Intent intent = new Intent(action);
                    if (mimeType != null && mimeType.length() > 0) {
                        intent.setType(mimeType.toLowerCase());
                    }
                    
                    if (uri != null && uri != Uri.EMPTY) {
                        intent.setData(uri);
                    }

                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    intentAvailable = (list == null || list.size() == 0) ? false : true;
                }
            }
        }
        
        return intentAvailable;
    }
}
