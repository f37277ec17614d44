/*
 * Counts each resumed activity with the shared TDApplication. addVisibleActivity runs after the
 * base onResume, and removeVisibleActivity runs before the base onPause, so every resume is paired
 * with one pause.
 */
package com.td.app;

import android.app.Activity;

/**
 * Base of the app's activities without a map. Like TDMapActivity, it marks the activity visible
 * from onResume until onPause so the application can time out web views.
 */
public abstract class TDActivity extends Activity {
	private TDApplication mApplication = TDApplication.getTDApplication();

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
