package com.td.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.td.R;
import com.td.utils.InternetChecker;
import com.td.utils.ResManager;
import com.td.utils.listener.CallButtonOnClickListener;
import com.td.utils.listener.LaunchWebButtonOnClickListener;
import com.td.view.PrivacySecurityLegalCompaniesViewManager;

/**
 * Banking menu screen. It inherits the Home, Locations and My Accounts options menu from
 * BankingBaseActivity.
 */
public class BankingMenuActivity extends BankingBaseActivity {
	
	/**
	 * The custom view for this screen has the TDCanadaTrust logo in the branding banner at the top of the screen
	 * and buttons in the body of the screen.
	 * 
	 * The custom view is defined in res/layout/banking_menu.xml.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// set the content view - the buttons are wired up with their click listeners in setupButtons
		setContentView(R.layout.banking_menu);
	
		setupButtons();
		
        new PrivacySecurityLegalCompaniesViewManager(this).setupLinks(false);
	}	
	
	/**
	 * Configure the Account Login, Call and refer to the Go to TD Canada Trust web site buttons 
	 */
	private void setupButtons() {
		View view = findViewById(R.id.BankingMenuAccountLoginButton);
		// The instanceof check is also false when findViewById returns null. A button missing from
		// the layout is skipped instead of crashing. The same applies to each lookup below.
		if(view instanceof Button){
			Button button = (Button)view;
			button.setOnClickListener(new View.OnClickListener() {				
				
				@Override
				public void onClick(View view) {
					// When offline, a tap starts nothing.
					if (InternetChecker.isOnline(BankingMenuActivity.this)) {
						Intent intent = new Intent(view.getContext(), AccountActivity.class);
						// CLEAR_TOP reuses an AccountActivity already on the back stack rather
						// than opening a second one.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						try {
							view.getContext().startActivity(intent);						
						} catch (ActivityNotFoundException e) {
							Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();
						}	
					}										
				}
			});
		}	
		
		view = findViewById(R.id.BankingMenuCallButton);
		if(view instanceof Button){
			Button button = (Button)view;
			// The number and the URL below are read once, when the listeners are set up, not on
			// each click.
			String phoneNumber = ResManager.getString(R.string.BANKING_MENU_CALL_PHONE_NUMBER);
			button.setOnClickListener(new CallButtonOnClickListener(phoneNumber));
		}		

		view = findViewById(R.id.BankingMenuGoToTDCanadaTrustButton);
		if(view instanceof Button){
			Button button = (Button)view;
			String url = ResManager.getString(R.string.BANKING_MENU_GO_TO_TD_CANADA_TRUST_URL);
			button.setOnClickListener(new LaunchWebButtonOnClickListener(url));
		}			
	}
}
