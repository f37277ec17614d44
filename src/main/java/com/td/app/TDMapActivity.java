/*
 * Base map screen that reports each resume and pause to the shared application instance so it can
 * count visible activities.
 */
package com.td.app;

import com.google.android.maps.MapActivity;

public abstract class TDMapActivity extends MapActivity {
	private TDApplication mApplication = TDApplication.getTDApplication();
	protected abstract boolean isRouteDisplayed();

	@Override
	protected void onPause() {
		mApplication.removeVisibleActivity();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mApplication.addVisibleActivity();

	}

}
