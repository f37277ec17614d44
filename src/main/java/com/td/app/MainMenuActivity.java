/*
 * Builds the main menu screen and routes deep links. onCreate runs SettingsFromWeb, wires the menu
 * buttons, fills the version label, sets up the graphic and footer links, and last calls
 * processData. processData inspects the launch URI and may forward extracted parameters to
 * AccountActivity. The account and cross-border buttons check connectivity at click time, while
 * the other buttons hand their launch to LaunchActivityButtonOnClickListener. The graphic's click
 * target is read from shared preferences on every tap rather than at setup.
 */
package com.td.app;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.td.R;
import com.td.utils.ImageFromWeb;
import com.td.utils.InternetChecker;
import com.td.utils.LaunchWebBrowser;
import com.td.utils.ResManager;
import com.td.utils.SettingsFromWeb;
import com.td.utils.listener.LaunchActivityButtonOnClickListener;
import com.td.view.PrivacySecurityLegalCompaniesViewManager;

import java.util.ArrayList;

/**
 * The Main Menu screen activity.
 */
public class MainMenuActivity extends TDActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_menu);

		SettingsFromWeb settings = new SettingsFromWeb(this);
		settings.process();

		setupButtons();
		setupLabels();
		setupImage();

		// setup the Privacy, Security and Legal Links as well as the Companies Link
		new PrivacySecurityLegalCompaniesViewManager(this).setupLinks(false);

		// Called after the screen is built. When the URI carries parameters, it may immediately
		// start AccountActivity on top of this menu.
		processData();
	}
	
	private void setupButtons() {

		// Setup the actions for all Main Menu Buttons.
		final int		ACCOUNT_LOGIN_BUTTON	= R.id.MainMenuAccountLoginButton;
		final int		LOCATOR_BUTTON			= R.id.MainMenuLocatorButton;
		final int		TDCT_BUTTON				= R.id.MainMenuTDCanadaTrustButton;
		final int		TDW_BUTTON				= R.id.MainMenuTDWaterhouseButton;
		final int		TD_CROSS_BORDER_BUTTON	= R.id.MainMenuTDCrossBorderBankingButton;

		View temp;
		Button mainMenuButton;

		temp = findViewById(ACCOUNT_LOGIN_BUTTON);
		if(temp instanceof Button) {
			mainMenuButton = (Button) temp;
			mainMenuButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Connectivity is checked on each click. When offline the click does nothing,
					// and a failed launch is logged.
					if(InternetChecker.isOnline(MainMenuActivity.this)) {
						Intent intent = new Intent(v.getContext(), AccountActivity.class);
						// CLEAR_TOP brings an existing account activity forward and removes the
						// activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						
						try {
							Context context = v.getContext();
	
							if(context != null) {
								context.startActivity(intent);
							}
						} catch(ActivityNotFoundException exception) {
							Log.e(AccountActivity.class.getName(), exception.getLocalizedMessage());
							exception.printStackTrace();
						}
					}
				}
			});
		}

		temp = findViewById(LOCATOR_BUTTON);
		if(temp instanceof Button) {
			mainMenuButton = (Button) temp;
			mainMenuButton.setOnClickListener(new LaunchActivityButtonOnClickListener(LocatorActivity.class));
		}

		temp = findViewById(TDCT_BUTTON);
		if(temp instanceof Button) {
			mainMenuButton = (Button) temp;
			mainMenuButton.setOnClickListener(new LaunchActivityButtonOnClickListener(BankingMenuActivity.class));
		}

		temp = findViewById(TDW_BUTTON);
		if(temp instanceof Button) {
			mainMenuButton = (Button) temp;
			mainMenuButton.setOnClickListener(new LaunchActivityButtonOnClickListener(InvestingMenuActivity.class));
		}

		temp = findViewById(TD_CROSS_BORDER_BUTTON);
		
		if(temp instanceof Button) {

			mainMenuButton = (Button) temp;

			mainMenuButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Connectivity is checked on each click because it may have changed since
					// setup.
					if(InternetChecker.isOnline(MainMenuActivity.this)) {

						Intent intent = new Intent(v.getContext(), CrossBorderWebActivity.class);
							
						try {
							// Unlike the account button, a failed launch here is dropped without
							// logging.
							v.getContext().startActivity(intent);
						} catch(ActivityNotFoundException exception) {
							// ignored
						}
					}
				}
			});
		}
	}


	/**
	 * The label is cleared first, then filled with this package's versionName. If the package
	 * manager is null or the lookup throws, the label stays empty.
	 */
	public void setupLabels() {
		// version label
		View temp = findViewById(R.id.MainMenuVersionTextView);

		if(temp instanceof TextView) {
			TextView versionText = (TextView)temp;
			PackageInfo info = null;

			versionText.setText("");

			// The ComponentName is used only to get this app's package name for the lookup.
			ComponentName cn=new ComponentName(this, MainMenuActivity.class);
			PackageManager pm=getPackageManager();
			
			if(pm!=null){
				try {
					info = pm.getPackageInfo(cn.getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(MainMenuActivity.class.getName(), e.getLocalizedMessage());
					e.printStackTrace();
				}
			}

			if(info != null) {
				versionText.setText(info.versionName);
			}
		}
	}


	private void setupImage() {
		View temp = findViewById(R.id.MainMenuGraphicImageView);

		if(temp instanceof ImageView) {

			ImageView image = (ImageView) temp;

			String fileName = ResManager.getString(R.string.MAIN_MENU_GRAPHIC_FILENAME);

			String urlString = ResManager.getString(R.string.MAIN_MENU_GRAPHIC_URL);

			// The remote image is fetched only when both the file name and URL resources are
			// non-empty. The click handler below is attached either way.
			if(fileName != null && fileName.length() > 0 && urlString != null && urlString.length() > 0) {
				new ImageFromWeb(image, urlString, fileName).process();
			}

			image.setClickable(true);
			image.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Preferences are read on every tap, so a URL stored after setup is still
					// picked up. An absent or empty value makes the tap do nothing.
					SharedPreferences preferences = getSharedPreferences(ResManager.getString(R.string.MAIN_MENU_SETTINGS_KEY),MODE_PRIVATE);

					if(preferences != null) {

						String urlString = preferences.getString(ResManager.getString(R.string.MAIN_MENU_IMAGE_URL_KEY), "");

						if(urlString != null && urlString.length() > 0) {

			        		// set up launch web browser class and start it up
			        		new LaunchWebBrowser(MainMenuActivity.this, urlString).launchSite();
						}
					}
				}

			});
		}
	}

	/**
	 * This function will process the incoming URI to determine which activity the user is to be directed to.
	 */
	private void processData() {
		// Only URIs whose scheme starts with the configured scheme are parsed. Each of the three
		// parameter names is found with indexOf in the raw encoded query, and its value runs to
		// the next '&' or to the end. Each non-empty value is stored together with its name, in
		// the order renn, rcid, rid. Example: with a name "x=" and the query "x=5&y=2", the stored
		// entry is "x=5".
		ArrayList<String> strings = new ArrayList<String>();
		StringBuilder buffer = new StringBuilder();

		Intent myIntent = getIntent();

		if(myIntent != null) {

			Uri data = myIntent.getData();

			if(data != null) {
				String scheme = data.getScheme();

				String tdctScheme;

				tdctScheme = ResManager.getString(R.string.MAIN_MENU_TDCT_SCHEME);

				if(scheme != null && scheme.length() != 0) {
					if(tdctScheme != null && tdctScheme.length() != 0) {
						if(scheme.startsWith(tdctScheme)) {
							String encodedQuery = data.getEncodedQuery();

							String rennString = ResManager.getString(R.string.MAIN_MENU_RENN_PARAMETER);
							String ridString = ResManager.getString(R.string.MAIN_MENU_RID_PARAMETER);
							String rcidString = ResManager.getString(R.string.MAIN_MENU_RCID_PARAMETER);

							if(rennString != null && rennString.length() != 0) {
								if(ridString != null && ridString.length() != 0) {
									if(rcidString != null && rcidString.length() != 0) {
										
										// All three parameter names must resolve to non-empty
										// resources, and the query must be non-empty, before any
										// parameter is read.
										if(encodedQuery != null && encodedQuery.length() > 0) {
											int index = encodedQuery.indexOf(rennString);

											if(index >= 0) {
												// The value starts right after the matched name. An
												// empty value, such as a name at the end of the
												// query, adds nothing.
												String temp = encodedQuery.substring(index + rennString.length());
												int ampIndex = temp.indexOf(Character.valueOf('&').toString());

												if(ampIndex >= 0) {
													temp = temp.substring(0, ampIndex);
												}

												if(temp.length() > 0) {
													buffer.append(rennString).append(temp);
													strings.add(buffer.toString());
													// The buffer is reset so the next parameter's entry
													// starts empty.
													buffer.setLength(0);
												}
											}

											index = encodedQuery.indexOf(rcidString);

											if(index >= 0) {
												String temp = encodedQuery.substring(index + rcidString.length());
												int ampIndex = temp.indexOf(Character.valueOf('&').toString());

												if(ampIndex >= 0) {
													temp = temp.substring(0, ampIndex);
												}

												if(temp.length() > 0) {
													buffer.append(rcidString).append(temp);
													strings.add(buffer.toString());
													buffer.setLength(0);
												}
											}

											index = encodedQuery.indexOf(ridString);

											if(index >= 0) {
												String temp = encodedQuery.substring(index + ridString.length());
												int ampIndex = temp.indexOf(Character.valueOf('&').toString());

												if(ampIndex >= 0) {
													temp = temp.substring(0, ampIndex);
												}

												if(temp.length() > 0) {
													buffer.append(ridString).append(temp);
													strings.add(buffer.toString());
													buffer.setLength(0);
												}
											}
										}
									}
								}
							}
						}

						// The list goes to AccountActivity under BUNDLE_KEY_URL_ADDON only when at
						// least one value was found and the device is online. Otherwise the menu
						// simply stays shown.
						if(strings.size() > 0) {
							if(InternetChecker.isOnline(this)) {
								Intent intent = new Intent(this, AccountActivity.class);
								intent.putExtra(AccountActivity.BUNDLE_KEY_URL_ADDON, strings);
								try {
									startActivity(intent);
								} catch(ActivityNotFoundException exception) {
									Log.e(LaunchActivityButtonOnClickListener.class.getName(), exception.getLocalizedMessage());
									exception.printStackTrace();
								}
							}
						}
					}
				}
			}
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present. 
        getMenuInflater().inflate(R.menu.main_menu_activity_menu, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item != null) {
			switch(item.getItemId()) {
			// Home and the up button are consumed without action, because this screen is already
			// the main menu.
			case R.id.MainMenuHomeMenuItem:
			case android.R.id.home:
				break;
			case R.id.MainMenuLocationsMenuItem:
				// Locations opens only when online. Either way the item counts as handled.
				if(InternetChecker.isOnline(this)) {
					Intent intent = new Intent(this, LocatorActivity.class);
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException exception) {
						Log.e(AccountActivity.class.getName(), exception.getLocalizedMessage());
						exception.printStackTrace();
					}
				}
				break;
			case R.id.MainMenuMyAccountsMenuItem:
				if(InternetChecker.isOnline(this)) {
					Intent intent = new Intent(this, AccountActivity.class);
					// CLEAR_TOP brings an existing account activity forward instead of stacking a
					// second one.
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException exception) {
						Log.e(AccountActivity.class.getName(), exception.getLocalizedMessage());
						exception.printStackTrace();
					}
				}
				break;
			default:
				return super.onOptionsItemSelected(item);
			}
			// Returning true marks the item as handled, even when the device was offline and
			// nothing was launched.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
