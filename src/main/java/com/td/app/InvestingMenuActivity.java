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
 * Investing menu screen. It inherits the Home, Locations and My Accounts options menu from
 * InvestingBaseActivity.
 */
public class InvestingMenuActivity extends InvestingBaseActivity {
	
	/**
	 * The custom view for this screen has the TD Waterhouse logo in the branding banner at the top of the screen
	 * and buttons in the body of the screen.
	 * 
	 * The custom view is defined in res/layout/investing_menu.xml.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		// set the content view - the buttons are wired up with their click listeners in setupButtons
		setContentView(R.layout.investing_menu);
	
		setupButtons();
		
        new PrivacySecurityLegalCompaniesViewManager(this).setupLinks(false);
	}	
	
	/**
	 * Configure the Account Login, Open A TD Waterhouse Account, Call and Go to TD Waterhouse buttons 
	 */
	private void setupButtons() {
		View view = findViewById(R.id.InvestingMenuAccountLoginButton);
		// The instanceof check is also false when findViewById returns null. A button missing from
		// the layout is skipped instead of crashing. The same applies to each lookup below.
		if(view instanceof Button){
			Button button = (Button)view;
			button.setOnClickListener(new View.OnClickListener() {				
				
				@Override
				public void onClick(View view) {
					// When offline, a tap starts nothing.
					if (InternetChecker.isOnline(InvestingMenuActivity.this)) {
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

		view = findViewById(R.id.InvestingMenuOpenAccountButton);
		if(view instanceof Button){
			Button button = (Button)view;
			// Each call button reads its own string resource, so the three buttons can dial
			// different numbers. Each number is read once, when the listener is set up, not on
			// each click.
			String phoneNumber = ResManager.getString(R.string.INVESTING_MENU_OPEN_A_TD_WATERHOUSE_ACCOUNT_PHONE_NUMBER);
			button.setOnClickListener(new CallButtonOnClickListener(phoneNumber));
		}		
		
		view = findViewById(R.id.InvestingMenuCallButton);
		if(view instanceof Button){
			Button button = (Button)view;
			String phoneNumber = ResManager.getString(R.string.INVESTING_MENU_CALL_PHONE_NUMBER);
			button.setOnClickListener(new CallButtonOnClickListener(phoneNumber));
		}			
		
		view = findViewById(R.id.InvestingMenuCantoneseMandarinCallButton);
		if(view instanceof Button){
			Button button = (Button)view;
			String phoneNumber = ResManager.getString(R.string.INVESTING_MENU_CANTONESE_MANDARING_CALL_PHONE_NUMBER);
			button.setOnClickListener(new CallButtonOnClickListener(phoneNumber));
		}			

		view = findViewById(R.id.InvestingMenuGoToTDWaterhouseButton);
		if(view instanceof Button){
			Button button = (Button)view;
			// The URL is read once, when the listener is set up, not on each click.
			String url = ResManager.getString(R.string.INVESTING_MENU_GO_TO_TD_WATERHOUSE_URL);
			button.setOnClickListener(new LaunchWebButtonOnClickListener(url));
		}			
	}
}
