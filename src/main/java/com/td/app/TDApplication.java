/*
 * Keeps one application-wide instance that counts on-screen activities and raises two one-shot
 * timeout flags once the app has stayed hidden long enough. A pause queues a check 10 seconds out,
 * and a screen-off broadcast queues one 10 minutes out; each replaces any pending check. When the
 * check fires with no visible activity, both flags are set, and callers read and clear them
 * through the checkAndSet methods.
 */
package com.td.app;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;

public class TDApplication extends Application{
	private static final int MESSAGE_TIMEOUT_EXPIRED = 0;
	protected static final long WEB_VIEW_LONG_TIMEOUT = 60 * 10 *  1000;  //10 minutes
	private static final long WEB_VIEW_SHORT_TIMEOUT = 1 * 10 * 1000;  //10 seconds


	private static TDApplication mCurrentApplication;
	private boolean mWebViewTimedOut;
	private boolean mUSWebViewTimeOut;

	private int mDisplayedActivityCount;
	protected Handler mTimeoutHandler;
	public static TDApplication getTDApplication() {
		if (mCurrentApplication == null) {
			mCurrentApplication = new TDApplication();
		}
		return mCurrentApplication;
	}
	
	public TDApplication() {
		mCurrentApplication = this;
		mWebViewTimedOut = false;
		mUSWebViewTimeOut = false;

		mDisplayedActivityCount = 0;
		mTimeoutHandler = new Handler(
				new Handler.Callback() {
					public boolean handleMessage(Message msg) {
						boolean result;

						if (msg != null) {
							switch (msg.what) {
							case MESSAGE_TIMEOUT_EXPIRED:
								processTimeoutMessage();
								result = true;
								break;
							default:
								result = false;
								break;
							}
						} else {
							result = false;
						}

						return result;
					}
				}
		);

	}

	@Override
	public void onCreate() {
		super.onCreate();
		addScreenOffBroadcastReceiver();
	}


	public void addVisibleActivity() {
		mDisplayedActivityCount++;
	}

	public void removeVisibleActivity() {
		mDisplayedActivityCount--;
		// Clearing the pending check first keeps at most one queued, so the 10-second window
		// counts from this pause.
		if (mTimeoutHandler.hasMessages(MESSAGE_TIMEOUT_EXPIRED)) {
			mTimeoutHandler.removeMessages(MESSAGE_TIMEOUT_EXPIRED);
		}
		mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT_EXPIRED, WEB_VIEW_SHORT_TIMEOUT);
	}

	protected final void processTimeoutMessage() {
		// A resume after the check was queued raises the count, so an expired check is ignored
		// rather than cancelled.
		if (mDisplayedActivityCount == 0) {
			mWebViewTimedOut = true;
			mUSWebViewTimeOut = true;

		}
	}

	public boolean checkAndSetWebViewTimeOutFlag() {
		// Reading clears the flag, so only the first caller after a timeout sees true.
		boolean result = mWebViewTimedOut;
		mWebViewTimedOut = false;

		return result;
	}
	
	public boolean checkAndSetUSWebViewTimeOutFlag() {
		boolean result = mUSWebViewTimeOut;
		mUSWebViewTimeOut = false;

		return result;
	}
	
	public void forceUSWebViewTimeout(){
		this.mUSWebViewTimeOut = true;
	}

	protected final void addScreenOffBroadcastReceiver() {
		BroadcastReceiver screenOffBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mTimeoutHandler.hasMessages(MESSAGE_TIMEOUT_EXPIRED)) {
					mTimeoutHandler.removeMessages(MESSAGE_TIMEOUT_EXPIRED);
				}
				// Replaces any pending 10-second check with a 10-minute one, so a screen-off soon
				// after a pause postpones the timeout.
				mTimeoutHandler.sendEmptyMessageDelayed(MESSAGE_TIMEOUT_EXPIRED, WEB_VIEW_LONG_TIMEOUT);
				unregisterReceiver(this);
				addScreenOffBroadcastReceiver();
			}
		};
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
		registerReceiver(screenOffBroadcastReceiver, filter);
	}
}
