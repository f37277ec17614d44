/*
 * Gives the banking screens a shared options menu, inflated from one menu resource, whose
 * selections go to the main menu, the accounts screen or the locator. The accounts and locator
 * items start their screens only when InternetChecker reports the device online, yet the selection
 * counts as handled either way. Items this class does not know fall through to TDActivity.
 */
package com.td.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.td.R;
import com.td.utils.InternetChecker;

/**
 * Abstract base activity for the banking (TD Canada Trust) activities
 */
public abstract class BankingBaseActivity extends TDActivity {
	
	/**
	 * The Banking Base activity options menu offers Home, Locations and My Accounts items.
	 * 
	 * The options menu is defined in res/menu/banking_base_activity_menu.xml.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.banking_base_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item != null) {
			Intent intent = null;
			switch(item.getItemId()) {
			case R.id.BankingBaseHomeMenuItem:
			// The action bar's app icon is handled the same as the Home item.
			case android.R.id.home:
				intent = new Intent(this, MainMenuActivity.class);
				
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// A missing activity is only logged, and the item still returns true.
					Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
					e.printStackTrace();
				}				
				
				return true;
			case R.id.BankingBaseMyAccountsMenuItem:
				
				if (InternetChecker.isOnline(this)) {
					intent = new Intent(this, AccountActivity.class);
					// CLEAR_TOP reuses an AccountActivity already on the back stack and closes the
					// screens above it, rather than stacking a second copy.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
						e.printStackTrace();
					}
				}				
				
				return true;
			case R.id.BankingBaseLocationsMenuItem:
				
				if (InternetChecker.isOnline(this)) {
					intent = new Intent(this, LocatorActivity.class);
					
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
						e.printStackTrace();
					}					
				}								
				
				return true;
			default:
				break;
			}			
		}
		
		// Reached for a null item or an unlisted id, so the parent can handle it.
		return super.onOptionsItemSelected(item);
	}	

}
