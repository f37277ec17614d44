/*
 * Stand-in for the maps library a device provides (no registry serves it): the activity that
 * hosts a MapView.
 */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
