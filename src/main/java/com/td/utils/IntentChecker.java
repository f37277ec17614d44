package com.td.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

/**
 * Tells whether any installed activity can handle an implicit intent, so callers can avoid
 * starting one that nothing resolves.
 */
public class IntentChecker {
    public static boolean isIntentAvailable(Context context, String action) {
        boolean intentAvailable = IntentChecker.isIntentAvailable(context, action, null, null);
        return intentAvailable;
    }
    
    public static boolean isIntentAvailable(Context context, String action, String mimeType) {
        boolean intentAvailable = IntentChecker.isIntentAvailable(context, action, mimeType, null);
        return intentAvailable;
    }
    
    public static boolean isIntentAvailable(Context context, String action, Uri uri) {
        boolean intentAvailable = IntentChecker.isIntentAvailable(context, action, null, uri);
        return intentAvailable;
    }
    
    /**
     * Returns false for a null context, a null or empty action, or no matching activity. The
     * public overloads pass at most one of mimeType and uri, because setData clears a type set
     * earlier.
     */
    private static boolean isIntentAvailable(Context context, String action, String mimeType, Uri uri) {
        boolean intentAvailable = false;
        
        if (context != null) {
            if (action != null && action.length() != 0) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    Intent intent = new Intent(action);
                    if (mimeType != null && mimeType.length() > 0) {
                        // Lowercased because intent type matching is case-sensitive.
                        intent.setType(mimeType.toLowerCase());
                    }
                    
                    // Uri.EMPTY is compared by identity, so only that shared instance is skipped.
                    if (uri != null && uri != Uri.EMPTY) {
                        intent.setData(uri);
                    }

                    // MATCH_DEFAULT_ONLY keeps only activities in the default category, which are
                    // the ones startActivity can launch.
                    List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                    intentAvailable = (list == null || list.size() == 0) ? false : true;
                }
            }
        }
        
        return intentAvailable;
    }
}
