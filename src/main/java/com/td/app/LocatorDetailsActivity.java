/*
 * Shows the details of one location handed in through intent extras and lets the user call it or
 * get directions to it. onCreate inflates the layout and binds the table and both buttons. It then
 * reads a TDLocations and an OurLocation from the intent, and finishes if either extra is missing
 * or has the wrong type. setupHeader picks a title by location type, and addDataToScreen appends
 * label/value rows through addTableRow, choosing rows by type and by whether the country code
 * matches the US resource string. addDataToScreen also stores the number that onClick dials, and
 * the directions button builds a URL from the user's position and the location's coordinates.
 */
package com.td.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.td.R;
import com.td.data.OurLocation;
import com.td.data.TDLocations;
import com.td.utils.CallPhoneNumber;
import com.td.utils.InternetChecker;
import com.td.utils.LaunchWebBrowser;
import com.td.utils.ResManager;
import com.td.view.PrivacySecurityLegalCompaniesViewManager;

import java.util.Locale;

/**
 * The Locator Details screen activity.
 */
public class LocatorDetailsActivity extends TDActivity implements View.OnClickListener {

	/**
	 * Both extra keys are read from string resources when the class is initialized, so ResManager
	 * must already be able to resolve strings by then. Whoever builds the intent must use these
	 * same keys.
	 */
	public static final String		BUNDLE_KEY_LOCATION			= ResManager.getString(R.string.LOCATOR_DETAILS_LOCATION_BUNDLE_KEY);
	public static final String		BUNDLE_KEY_TD_LOCATION		= ResManager.getString(R.string.LOCATOR_DETAILS_TD_LOCATION_BUNDLE_KEY);

	private TableLayout	 			mTableLayout;
	private Button		 			mCallLocationButton;
	private Button		 			mGetDirectionsButton;
	/**
	 * The user's position, used as the starting point when directions are requested.
	 */
	private OurLocation	 			mLocation;
	/**
	 * The location being displayed; its type decides which header and which rows appear.
	 */
	private TDLocations	 			mTDLocation;
	/**
	 * The number the call button dials. addDataToScreen sets it to the main phone number, or to
	 * the alternate one when the main is empty, and leaves it null when neither exists.
	 */
	private String		 			mPhoneNumber;



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.locator_details);

		// Cleared before the data is read, so the call button ends up hidden unless
		// addDataToScreen finds a number.
		mPhoneNumber = null;

		// find all non fragment widgets
		findAllElements();

		Intent myIntent = this.getIntent();

		// Both extras are required. A missing key, or a parcelable of another class under either
		// key, ends the activity before anything is shown.
		if(!myIntent.hasExtra(BUNDLE_KEY_TD_LOCATION)) {
			finish();
		} else {
			Parcelable obj = myIntent.getParcelableExtra(BUNDLE_KEY_TD_LOCATION);
			if(obj instanceof TDLocations) {
				mTDLocation = (TDLocations)obj;

				if(!myIntent.hasExtra(BUNDLE_KEY_LOCATION)) {
					finish();
				} else {
					Parcelable locationObj = myIntent.getParcelableExtra(BUNDLE_KEY_LOCATION);
					if(locationObj instanceof OurLocation) {
						mLocation = (OurLocation)locationObj;

						// setup the header
						setupHeader();

						// add all of the data to the screen
						addDataToScreen();

						new PrivacySecurityLegalCompaniesViewManager(this).setupLinks(false);
					} else {
						finish();
					}
				}
			} else {
				finish();
			}
		}
	}

	/**
	 * Looks the views up in nested order, so the first missing or mistyped view stops the lookup
	 * and finishes the activity. Both buttons report their clicks to this activity's onClick.
	 */
	private void findAllElements() {
		
		final int		TABLE_LAYOUT			= R.id.LocatorDetailsScrollViewTableLayout;
		final int		CALL_LOCATION_BUTTON	= R.id.LocatorDetailsCallLocationsButton;
		final int		GET_DIRECTIONS_BUTTON	= R.id.LocatorDetailsGetDirectionsButton;

		View temp;

		temp = findViewById(TABLE_LAYOUT);
		if(temp instanceof TableLayout) {
			mTableLayout = (TableLayout) temp;

			temp = findViewById(CALL_LOCATION_BUTTON);
			if(temp instanceof Button) {
				mCallLocationButton = (Button) temp;
				mCallLocationButton.setOnClickListener(this);

				temp = findViewById(GET_DIRECTIONS_BUTTON);
				if(temp instanceof Button) {
					mGetDirectionsButton = (Button) temp;
					mGetDirectionsButton.setOnClickListener(this);
				} else {
					// if there isn't a button to get directions to a location then this activity is useless
					finish();
				}
			} else {
				// if there isn't a button to call a location then this activity is useless
				finish();
			}
		} else {
			// if there isn't a tablelayout to add the information to then this activity is useless
			finish();
		}
	}

	private void addDataToScreen() {

		if(mTDLocation != null) {
			// location type values
			final int		ACCT_ATM	= TDLocations.TYPE_ATM;
			final int		ACCT_BRANCH	= TDLocations.TYPE_BRANCH;
			final int		ACCT_INVEST	= TDLocations.TYPE_TDW;
			
			int locationType = mTDLocation.getType();
			
			// Stays false when the country code is null, so such locations are treated as non-US.
			// This flag chooses between the drive-up and penny arcade rows and the wheelchair row,
			// and it decides whether the ATM feature rows appear.
			boolean isUSLocation = false;
			
			String countryCode = mTDLocation.getCountry();
			
			if(countryCode != null) {
				isUSLocation = countryCode.equalsIgnoreCase(ResManager.getString(R.string.LOCATOR_DETAILS_US));
			}
			
			// Address Table Row
			addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_ADDRESS), mTDLocation.getAddress());
			
			// Branch Number Table Row
			if(locationType == ACCT_BRANCH) {
				// Example: id 7 becomes "0007" and id 123 becomes "0123". Ids that already have
				// four or more characters are left unchanged.
				StringBuffer buffer = new StringBuffer();
				
				buffer.append(mTDLocation.getId());
				
				// pad the branch number with leading zeros to four digits
				while(buffer.length() < 4) {
					buffer.insert(0, '0');
				}
				
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_BRANCH_NUMBER), buffer.toString());
			}
			
			// Phone Number Table Row
			if(locationType == ACCT_BRANCH || locationType == ACCT_INVEST) {
				// The main number becomes the dial target as soon as it is non-empty, which the
				// alternate-number step below relies on.
				String phoneNumber = mTDLocation.getPhoneNumber();
				if(phoneNumber != null && phoneNumber.length() > 0) {
					mPhoneNumber = phoneNumber;
					addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_PHONE_NUMBER), phoneNumber);
				}
			}

			// Alternate Phone Number Table Row
			if(locationType == ACCT_BRANCH || locationType == ACCT_INVEST) {
				String phoneNumber = mTDLocation.getAlternatePhoneNumber();
				if(phoneNumber != null && phoneNumber.length() > 0) {
					// If the main number was missing, the alternate number is shown under the
					// ordinary phone label and becomes the dial target. Otherwise it gets the
					// alternate label. Example: main "" with alternate "555" gives a single phone
					// row reading 555.
					if(mPhoneNumber == null || mPhoneNumber.length() == 0) {
						mPhoneNumber = phoneNumber;
						addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_PHONE_NUMBER), phoneNumber);
					} else {
						addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_ALTERNATE_PHONE_NUMBER), phoneNumber);
					}
				}
			}
			
			// Runs after both phone steps so it sees the final choice. ATMs never reach the phone
			// steps, so their call button is always hidden.
			if(mPhoneNumber == null || mPhoneNumber.length() == 0) {
				if(mCallLocationButton != null) {
					mCallLocationButton.setVisibility(View.GONE);	// Can't call if there is no phone number.
				}
			}
			
			// Hours of Operation Table Row
			if(locationType == ACCT_BRANCH || locationType == ACCT_INVEST) {
				String hours = mTDLocation.getHours();
				
				if(hours != null && hours.length() > 0) {
					addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_HOURS_OF_OPERATION), hours);
				}
			}
			
			// Drive Up Hours Table Row
			if((locationType == ACCT_BRANCH || locationType == ACCT_INVEST) && isUSLocation) {
				String hours = mTDLocation.getDriveupHours();
				
				if(hours != null && hours.length() > 0) {
					addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_DRIVE_UP_HOURS), hours);
				}
			}
			
			// Penny Arcade Available
			if((locationType == ACCT_BRANCH || locationType == ACCT_INVEST) && isUSLocation) {
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_PENNY_ARCADE), processAvailableBoolean(mTDLocation.getPennyArcade()));
			}
			
			// Wheelchair Access
			if((locationType == ACCT_BRANCH || locationType == ACCT_INVEST) && !isUSLocation) {
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_WHEELCHAIR_ACCESS), processAvailableBoolean(mTDLocation.getWheelchairAccess()));
			}
			
			// Machine Status
			if(locationType == ACCT_ATM && isUSLocation) {
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_ACCEPTS_DEPOSITS), processAvailableBoolean(mTDLocation.getAcceptDepositATM()));
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_VOICE_ENABLED), processAvailableBoolean(mTDLocation.getVoiceEnabledATM()));
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_ENVELOPE_FREE), processAvailableBoolean(mTDLocation.getEnvelopeFreeATM()));
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_WALK_UP_ACCEPTS_DEPOSITS), processAvailableBoolean(mTDLocation.getWalkupAcceptDepositATM()));
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_WALK_UP_VOICE_ENABLED), processAvailableBoolean(mTDLocation.getWalkupVoiceEnabledATM()));
				addTableRow(ResManager.getString(R.string.LOCATOR_DETAILS_WALK_UP_ENVELOPE_FREE), processAvailableBoolean(mTDLocation.getWalkupEnvelopeFreeATM()));
			}
		}
	}

	/**
	 * Inflates one row layout per call with no parent and appends it to mTableLayout, which
	 * findAllElements must have set. A null or empty header or body hides that text view instead
	 * of dropping the row. The row is added only when both text views are found.
	 */
	private void addTableRow(String header, String body) {
		LayoutInflater inflator = this.getLayoutInflater();
		
		if(inflator != null) {
			TableRow row = null;
			
			View temp = inflator.inflate(R.layout.locator_details_table_row, null, false);
			
			if(temp instanceof TableRow) {
				row = (TableRow) temp;
			}
			
			if(row != null) {
				temp = row.findViewById(R.id.LocatorDetailsTableRowHeaderTextView);
				
				if(temp instanceof TextView) {
					TextView text = (TextView) temp;
					
					if(header != null && header.length() != 0) {
						text.setText(header);
					} else {
						text.setVisibility(View.GONE);
					}
					
					temp = row.findViewById(R.id.LocatorDetailsTableRowBodyTextView);
					if(temp instanceof TextView) {
						text = (TextView) temp;
						if(body != null && body.length() != 0) {
							text.setText(body);
						} else {
							text.setVisibility(View.GONE);
						}
						
						mTableLayout.addView(row);
					}
				}
			}
		}
	}

	/**
	 * The title is chosen by location type. Any other type, or a missing location, leaves the
	 * layout's default text in place.
	 */
	private void setupHeader() {
		View temp = findViewById(R.id.LocatorDetailsHeaderTextView);
		
		if(temp instanceof TextView) {
			TextView text = (TextView) temp;
			
			// location type values
			final int		ACCT_ATM	= TDLocations.TYPE_ATM;
			final int		ACCT_BRANCH	= TDLocations.TYPE_BRANCH;
			final int		ACCT_INVEST	= TDLocations.TYPE_TDW;
			
			if(mTDLocation != null) {
				int type = mTDLocation.getType();

				switch(type) {
				case ACCT_BRANCH: 
					text.setText(ResManager.getString(R.string.LOCATOR_DETAILS_BRANCH_DETAILS));
					break;
				case ACCT_ATM: 
					text.setText(ResManager.getString(R.string.LOCATOR_DETAILS_ATM_DETAILS));
					break;
				case ACCT_INVEST: 
					text.setText(ResManager.getString(R.string.LOCATOR_DETAILS_INVESTOR_CENTRE_DETAILS));
					break;
				}
			}
		}
	}

	/**
	 * Processes a boolean to determine what String resource should be used. 
	 * @param boolVal Boolean value being tested by the function.
	 * @return Returns the String resource "Available" if boolVal is true otherwise returns the String resource "Not Available".
	 */
	private String processAvailableBoolean(boolean boolVal) {
		if(boolVal) {
			return ResManager.getString(R.string.LOCATOR_DETAILS_AVAILABLE);
		} else {
			return ResManager.getString(R.string.LOCATOR_DETAILS_NOT_AVAILABLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present. 
		getMenuInflater().inflate(R.menu.locator_details_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home and the up button both open the main menu. Locations and accounts open only when
		// InternetChecker reports the device as online. Launch failures are logged rather than
		// rethrown.
		if(item != null) {
			switch(item.getItemId()) {
			case R.id.LocatorDetailsHomeMenuItem:
			case android.R.id.home:
				Intent intent = new Intent(this, MainMenuActivity.class);
				try {
					startActivity(intent);
				} catch(ActivityNotFoundException exception) {
					Log.e(AccountActivity.class.getName(), exception.getLocalizedMessage());
					exception.printStackTrace();
				}
				break;
			case R.id.LocatorDetailsLocationsMenuItem:
				if(InternetChecker.isOnline(this)) {
					intent = new Intent(this, LocatorActivity.class);
					try {
						startActivity(intent);
					} catch(ActivityNotFoundException exception) {
						Log.e(AccountActivity.class.getName(), exception.getLocalizedMessage());
						exception.printStackTrace();
					}
				}
				break;
			case R.id.LocatorDetailsMyAccountsMenuItem:
				if(InternetChecker.isOnline(this)) {
					intent = new Intent(this, AccountActivity.class);
					// FLAG_ACTIVITY_CLEAR_TOP brings an existing account activity forward and
					// removes the activities above it, rather than stacking a new one.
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
			// Handled items return true even when nothing was launched because the device was
			// offline.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View clickedView) {
		// A missing location or user position falls back to 0,0. Coordinates are formatted with
		// Locale.US and six decimals so the separator is always a dot; for example 43.6532 becomes
		// "43.653200". They fill the URL resource in the order from-latitude, from-longitude,
		// to-latitude, to-longitude.
		if(clickedView == mGetDirectionsButton) {
			Float tdLatitude;
			Float tdLongitude;
			
			if(mTDLocation == null) {
				tdLatitude = 0.0f;
				tdLongitude = 0.0f;
			} else {
				tdLatitude = mTDLocation.getLatitude();
				tdLongitude = mTDLocation.getLongitude();
			}
			
			Float fromLat;
			Float fromLng;
			
			if(mLocation == null) {
				fromLat = 0.0f;
				fromLng = 0.0f;
			} else {
				fromLat = (float) mLocation.getLocation().getLatitude();
				fromLng = (float) mLocation.getLocation().getLongitude();
			}
			
			String url = ResManager.getString(R.string.LOCATOR_DETAILS_GET_DIRECTIONS_URL, String.format(Locale.US, "%.6f", fromLat), String.format(Locale.US, "%.6f", fromLng),
					String.format(Locale.US, "%.6f", tdLatitude), String.format(Locale.US, "%.6f", tdLongitude));
			new LaunchWebBrowser(this, url).launchSite();
		} else if(clickedView == mCallLocationButton) {
			// Dials mPhoneNumber. The button is hidden whenever addDataToScreen left that value
			// null or empty.
			new CallPhoneNumber(mPhoneNumber, this).callNumber();
		}
	}

}
