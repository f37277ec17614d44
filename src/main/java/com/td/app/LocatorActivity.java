/*
 * Finds a starting position for the user and then lists nearby result locations, both as table
 * rows and as pins on a map. The position comes from a network fix requested once the UI first
 * goes idle, a GPS fix on demand, or an address the user types and picks from geocoder results. An
 * accepted fix is reverse geocoded in the background, stored in mCurrentLocation, and handed to
 * the location search task. That task calls back tdLocationSearchResults, which rebuilds the list
 * and the map. Only one background task is tracked at a time in mCurrentAsyncTask, and each new
 * start cancels the one before. Three type filters form a bitmask, and a new search runs only when
 * the drawer closes with a different sum.
 */
package com.td.app;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.td.R;
import com.td.data.OurLocation;
import com.td.data.TDLocations;
import com.td.maps.TDItemizedOverlay;
import com.td.maps.TDOverlayItem;
import com.td.utils.AddressSearchAsyncTask;
import com.td.utils.InternetChecker;
import com.td.utils.ResManager;
import com.td.utils.TDLocationSearchAsyncTask;

import java.io.IOException;
import java.util.List;

/**
 * The activity is itself the listener for its buttons, the drawer, the address field, both async
 * callbacks, the progress dialogs' Cancel button and location updates. All of these callbacks run
 * on the main thread and share the fields below without locking.
 */
public class LocatorActivity extends TDMapActivity implements View.OnClickListener, SlidingDrawer.OnDrawerCloseListener, TextWatcher, AddressSearchAsyncTask.AddressSearchCallback, TDLocationSearchAsyncTask.TDLocationSearchCallback, DialogInterface.OnClickListener, LocationListener
{
	/**
	 * The type flags are 1, 2 and 4, so any mix has a unique sum; all three on gives 7.
	 * displayTDLocationList also switches on a result's getType() against these same values to
	 * pick its icon.
	 */
	private final static int			SET_DATA_FLAG_ATM				= (1 << 0);
	private final static int			SET_DATA_FLAG_BRANCH			= (1 << 1);
	private final static int			SET_DATA_FLAG_TDW				= (1 << 2);
	protected EditText 					mAddressEditText;
	protected SlidingDrawer				mFilterSlidingDrawer;
	protected ViewFlipper				mHeaderViewFlipper;
	protected ViewFlipper				mBodyViewFlipper;
	/**
	 * True while the body flipper shows the map, its view after the list. Moving to the address
	 * screen flips the body back to the list but leaves this flag set, so cancelling or picking an
	 * address can flip the map back in.
	 */
	protected boolean					mInMapMode;
	private Button						mMapListButton;
	private LocationManager				mLocationManager;
	/**
	 * Null until a fix is accepted or an address row is picked. Its GPS and searched flags decide
	 * whether distances are shown in rows and pin titles.
	 */
	protected OurLocation 				mCurrentLocation;
	private boolean						mIsATMFilterOn;
	private boolean						mIsBranchFilterOn;
	private boolean						mIsTDWFilterOn;
	/**
	 * Each of the three dialogs is rebuilt on every search of its kind, after any copy still
	 * showing is dismissed.
	 */
	private ProgressDialog				mNetworkSearchDialog;
	private ProgressDialog				mGPSSearchDialog;
	private ProgressDialog				mTDSearchDialog;
	private ImageView					mATMFilterIsCheckedImageView;
	private ImageView					mBranchFilterIsCheckedImageView;
	private ImageView					mTDWFilterIsCheckedImageView;
	/**
	 * Holds only the most recently started task, whether a geocode, an address search or a result
	 * search. Starting another task or pressing Cancel calls cancel(true) on it.
	 */
	private AsyncTask<?, ?, ?> 			mCurrentAsyncTask;
	/**
	 * Holds the filter sum used for the last search, starting at 7. checkIfFilterChanged compares
	 * against it and replaces it.
	 */
	private int							mFilterValue;
	private TableLayout 				mListTableLayout;
	private MapView 					mMapView;
	/**
	 * Holds the latest results from tdLocationSearchResults. The list and the map are both rebuilt
	 * from it, and it may be null.
	 */
	private List<TDLocations>			mTDLocations;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the setup methods below call findViewById, or every
		// lookup returns null and every view field stays null.
		setContentView(R.layout.locator);
		Object tempObject = getSystemService(Context.LOCATION_SERVICE);
		// If the service is not a LocationManager, the field stays null. Every later use either
		// tests for null first or, as in onLocationChanged, runs only after updates were requested
		// through it.
		if (tempObject instanceof LocationManager){
			mLocationManager = (LocationManager)tempObject;
		}
		setupFilterElements();
		setupHeaderElements();
		setupBodyElements();
		// The network search is deferred until the message queue first goes idle, so the layout is
		// on screen before the progress dialog covers it. Returning false removes the handler, so
		// it runs once per onCreate.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
			public boolean queueIdle() {
				performNetworkSearch();
				return false;
			}
		});
	}
	
	/**
	 * A location search still waiting for a fix, or the lookup or search that follows it, stops
	 * with the activity.
	 */
	@Override
	protected void onDestroy() {
		if (mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
		if (mCurrentAsyncTask != null){
			mCurrentAsyncTask.cancel(true);
		}
		super.onDestroy();
	}
	
	/**
	 * Wires the three filter toggles, Done and the drawer. All three filters start on, with their
	 * check images set to selected.
	 */
	private void setupFilterElements()
	{
		View tempView = findViewById(R.id.LocatorFilterATMButton);
		if (tempView instanceof Button){
			Button tempButton = (Button)tempView;
			tempButton.setOnClickListener(this);
		}
		tempView = findViewById(R.id.LocatorFilterATMSelectedImageView);
		if (tempView instanceof ImageView){
			mATMFilterIsCheckedImageView = (ImageView)tempView;
			mATMFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_is_selected);
		}
		// The sum is assigned here before the two additions below, so it resets to 1 and ends at 1
		// + 2 + 4 = 7. That equals what checkIfFilterChanged computes until a toggle changes.
		mFilterValue = SET_DATA_FLAG_ATM;
		mIsATMFilterOn = true;
		tempView = findViewById(R.id.LocatorFilterBranchButton);
		if (tempView instanceof Button){
			Button tempButton = (Button)tempView;
			tempButton.setOnClickListener(this);
		}
		tempView = findViewById(R.id.LocatorFilterBranchSelectedImageView);
		if (tempView instanceof ImageView){
			mBranchFilterIsCheckedImageView = (ImageView)tempView;
			mBranchFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_is_selected);
		}
		mFilterValue += SET_DATA_FLAG_BRANCH;
		mIsBranchFilterOn = true;
		tempView = findViewById(R.id.LocatorFilterTDWButton);
		if (tempView instanceof Button){
			Button tempButton = (Button)tempView;
			tempButton.setOnClickListener(this);
		}
		tempView = findViewById(R.id.LocatorFilterTDWSelectedImageView);
		if (tempView instanceof ImageView){
			mTDWFilterIsCheckedImageView = (ImageView)tempView;
			mTDWFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_is_selected);
		}
		mFilterValue += SET_DATA_FLAG_TDW;
		mIsTDWFilterOn = true;
		tempView = findViewById(R.id.LocatorFilterDoneButton);
		if (tempView instanceof Button){
			Button tempButton = (Button)tempView;
			tempButton.setOnClickListener(this);
		}
		// I am watching for only the SlidingDrawer getting closed
		// so after the user leaves the filter,
		// if a new filter is set up then a new search is done
		// otherwise filter types are shown as normal
		tempView = findViewById(R.id.LocatorFilterSlidingDrawer);
		if (tempView instanceof SlidingDrawer){
			mFilterSlidingDrawer = (SlidingDrawer)tempView;
			mFilterSlidingDrawer.setOnDrawerCloseListener(this);
		}
	}
	
	/**
	 * Wires the header's two modes: a fake address field that opens the real editor, and the real
	 * editor with its Cancel. The map/list button starts labelled for the map because the list is
	 * shown first.
	 */
	private void setupHeaderElements()
	{
		View tempView = findViewById(R.id.LocatorHeaderViewFlipper);
		if (tempView instanceof ViewFlipper){
			mHeaderViewFlipper = (ViewFlipper)tempView;
		}
		tempView = findViewById(R.id.LocatorHeaderGPSButton);
		if (tempView instanceof ImageButton){
			ImageButton tempButton = (ImageButton)tempView;
			tempButton.setOnClickListener(this);
		}
		tempView = findViewById(R.id.LocatorHeaderFakeAddressEditText);
		if (tempView instanceof EditText){
			EditText tempEditText = (EditText)tempView;
			tempEditText.setOnClickListener(this);
		}
		tempView = findViewById(R.id.LocatorHeaderMapListButton);
		if (tempView instanceof Button){
			mMapListButton = (Button)tempView;
			mMapListButton.setOnClickListener(this);
			mMapListButton.setText(R.string.LOCATOR_MAP);
		}
		mInMapMode = false;
		tempView = findViewById(R.id.LocatorHeaderAddressEditText);
		if (tempView instanceof EditText){
			mAddressEditText = (EditText)tempView;
			// Each edit of this field fires afterTextChanged, which starts a new address search.
			mAddressEditText.addTextChangedListener(this);
		}
		tempView = findViewById(R.id.LocatorHeaderCancelButton);
		if (tempView instanceof Button){
			Button tempButton = (Button)tempView;
			tempButton.setOnClickListener(this);
		}
	}
	
	/**
	 * Looks up the body flipper, the list table and the map. The rest of the code treats the list
	 * as the flipper's first view and the map as the next.
	 */
	private void setupBodyElements()
	{
		View tempView = findViewById(R.id.LocatorBodyViewFlipper);
		if (tempView instanceof ViewFlipper){
			mBodyViewFlipper = (ViewFlipper)tempView;
		}
		tempView = findViewById(R.id.LocatorListTableLayout);
		if (tempView instanceof TableLayout){
			mListTableLayout = (TableLayout)tempView;
		}
		tempView = findViewById(R.id.LocatorMapView);
		if (tempView instanceof MapView){
			mMapView = (MapView)tempView;
			mMapView.setBuiltInZoomControls(true);
		}
	}
	
	/**
	 * We use this method to see if the filter has been changed via the
	 * SlidingDrawer
	 */
	private void checkIfFilterChanged()
	{
		// Rebuilds the sum from the three toggles. With ATM turned off it gives 2 + 4 = 6, which
		// differs from 7, so 6 is stored and a search runs. Turning ATM off and on again before
		// closing gives 7 again, so no search starts.
		int newFilterValue = 0;
		if (mIsATMFilterOn){
			newFilterValue += SET_DATA_FLAG_ATM;
		}
		if (mIsBranchFilterOn){
			newFilterValue += SET_DATA_FLAG_BRANCH;
		}
		if (mIsTDWFilterOn){
			newFilterValue += SET_DATA_FLAG_TDW;
		}
		if (newFilterValue != mFilterValue){
			mFilterValue = newFilterValue;
			performTDLocationSearch();
		}
	}
	
	/**
	 * Starts a new result search from mCurrentLocation. Any older dialog is dismissed, a fresh one
	 * is shown, the table is emptied and any running task is cancelled before the new task runs.
	 * Results come back through tdLocationSearchResults, which dismisses the dialog.
	 */
	protected void performTDLocationSearch()
	{
		if (mTDSearchDialog != null && mTDSearchDialog.isShowing()==true){
			mTDSearchDialog.dismiss();
		}
		// Without a current location, the old rows are kept and no task starts.
		if (mCurrentLocation != null && mListTableLayout != null){
			mTDSearchDialog = new ProgressDialog(this);
			mTDSearchDialog.setTitle(ResManager.getString(R.string.LOCATOR_FINDING_TD_LOCATIONS));
			mTDSearchDialog.setMessage(ResManager.getString(R.string.LOCATOR_PROCESSING));
			mTDSearchDialog.setIndeterminate(true);
			// The back key cannot close the dialog. Only its Cancel button can, and that routes to
			// onClick(DialogInterface, int), which also cancels the task.
			mTDSearchDialog.setCancelable(false);
			mTDSearchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResManager.getString(R.string.CANCEL), this);
			mTDSearchDialog.show();
			// The old rows are cleared before the new task starts, so the list is empty while the
			// dialog shows.
			mListTableLayout.removeAllViews();
			if (mCurrentAsyncTask != null){
				mCurrentAsyncTask.cancel(true);
			}
			TDLocationSearchAsyncTask tempTDLocationSearch = new TDLocationSearchAsyncTask(this);
			try{
				// AsyncTask.execute throws IllegalStateException only for a task already run or
				// running. A new task is built on every call, and the exception is logged.
				tempTDLocationSearch.execute(mCurrentLocation);
			}
			catch (IllegalStateException e){
				Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
				e.printStackTrace();
			}
			mCurrentAsyncTask = tempTDLocationSearch;
		}
	}
	
	/**
	 * With the network provider on, shows a dialog and waits for onLocationChanged. Otherwise it
	 * shows a toast and moves the screen to address entry.
	 */
	protected void performNetworkSearch(){
		// I now need to see if location services are turned on at all
		boolean networkAvailable = mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (networkAvailable == true){
			if (mNetworkSearchDialog != null && mNetworkSearchDialog.isShowing()==true){
				mNetworkSearchDialog.dismiss();
			}
			mNetworkSearchDialog = new ProgressDialog(this);
			mNetworkSearchDialog.setTitle(ResManager.getString(R.string.LOCATOR_FINDING_YOUR_LOCATION));
			mNetworkSearchDialog.setMessage(ResManager.getString(R.string.LOCATOR_NETWORK_SEARCH_MESSAGE));
			mNetworkSearchDialog.setIndeterminate(true);
			mNetworkSearchDialog.setCancelable(false);
			mNetworkSearchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResManager.getString(R.string.CANCEL), this);
			mNetworkSearchDialog.show();
			// Minimum time and distance of 0 ask for every update. onLocationChanged removes the
			// listener as soon as it accepts a fix.
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
		}
		else{
			Toast tempToast = Toast.makeText(this, ResManager.getString(R.string.LOCATOR_NETWORK_LOCATION_NOT_AVAILABLE), Toast.LENGTH_LONG);
			tempToast.setGravity(Gravity.CENTER, 0, 0);
			tempToast.show();
			// if the network location isn't available we go to the find by address screen
			if (mHeaderViewFlipper != null){
				// Switches the header to the real address editor. The body goes back to the list
				// because address results are drawn into the list table.
				mHeaderViewFlipper.showNext();
			}
			if (mInMapMode==true && mBodyViewFlipper != null){
				mBodyViewFlipper.showPrevious();
			}
			if (mFilterSlidingDrawer != null){
				// The filter drawer is hidden while an address is being entered. It comes back on
				// Cancel or when an address row is picked.
				mFilterSlidingDrawer.setVisibility(View.GONE);
			}
			if (mAddressEditText != null){
				mAddressEditText.requestFocus();
				Object tempObject = getSystemService(Context.INPUT_METHOD_SERVICE);
				if (tempObject instanceof InputMethodManager){
					InputMethodManager tempInputManager = (InputMethodManager)tempObject;
					// SHOW_FORCED opens the soft keyboard even though focus was set from code and
					// not by a tap.
					tempInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		}
	}
	
	/**
	 * Works like performNetworkSearch but uses the GPS provider. onLocationChanged ignores GPS
	 * fixes until their accuracy is 10 m or better.
	 */
	protected void performGPSSearch(){
		// I now need to see if location services are turned on at all
		boolean gpsAvailable = mLocationManager != null && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		if (gpsAvailable == true){
			if (mGPSSearchDialog != null && mGPSSearchDialog.isShowing()==true){
				mGPSSearchDialog.dismiss();
			}
			mGPSSearchDialog = new ProgressDialog(this);
			mGPSSearchDialog.setTitle(ResManager.getString(R.string.LOCATOR_FINDING_YOUR_LOCATION));
			mGPSSearchDialog.setMessage(ResManager.getString(R.string.LOCATOR_GPS_SEARCH_MESSAGE));
			mGPSSearchDialog.setIndeterminate(true);
			mGPSSearchDialog.setCancelable(false);
			mGPSSearchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, ResManager.getString(R.string.CANCEL), this);
			mGPSSearchDialog.show();
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
		}
		else{
			Toast tempToast = Toast.makeText(this, ResManager.getString(R.string.LOCATOR_GPS_LOCATION_NOT_AVAILABLE), Toast.LENGTH_LONG);
			tempToast.setGravity(Gravity.CENTER, 0, 0);
			tempToast.show();
			// only go to the find by address screen if we didn't search the locaiton yet
			if (mCurrentLocation == null){
				if (mHeaderViewFlipper != null){
					mHeaderViewFlipper.showNext();
				}
				if (mInMapMode==true && mBodyViewFlipper != null){
					mBodyViewFlipper.showPrevious();
				}
				if (mFilterSlidingDrawer != null){
					mFilterSlidingDrawer.setVisibility(View.GONE);
				}
				if (mAddressEditText != null){
					mAddressEditText.requestFocus();
					Object tempObject = getSystemService(Context.INPUT_METHOD_SERVICE);
					if (tempObject instanceof InputMethodManager){
						InputMethodManager tempInputManager = (InputMethodManager)tempObject;
						tempInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
					}
				}
			}
		}
	}
	
	/**
	 * Rebuilds the table from mTDLocations, one inflated row per non-null entry. A null or empty
	 * list leaves the table empty.
	 */
	private void displayTDLocationList(){
		if (mListTableLayout != null){
			mListTableLayout.removeAllViews();
			if (mTDLocations != null && mTDLocations.size() != 0){
				final LayoutInflater tableRowInflator = getLayoutInflater();
				if (tableRowInflator != null){
					for (final TDLocations tdLocation: mTDLocations){
						if (tdLocation != null){
							View tempView = null;
							try{
								// The row is inflated with no parent. If inflation fails, tempView
								// stays null, the instanceof test below fails and that entry is
								// skipped.
								tempView = tableRowInflator.inflate(R.layout.locator_list_table_row, null);
							}
							catch (InflateException e){
								Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
								e.printStackTrace();
							}
							if (tempView instanceof TableRow){
								TableRow tempTableRow = (TableRow)tempView;
								tempView = tempTableRow.findViewById(R.id.LocatorListTableRowImageView);
								if (tempView instanceof ImageView){
									ImageView tempImageView = (ImageView)tempView;
									// The switch has no default, so a type other than 1, 2 or 4
									// keeps the row layout's own image.
									switch (tdLocation.getType()){
										case SET_DATA_FLAG_ATM: tempImageView.setImageResource(R.drawable.icon_atm); break;
										case SET_DATA_FLAG_BRANCH: tempImageView.setImageResource(R.drawable.icon_branch);break;
										case SET_DATA_FLAG_TDW: tempImageView.setImageResource(R.drawable.icon_tdw); break;
									}
								}
								tempView = tempTableRow.findViewById(R.id.LocatorListTableRowAddressTextView);
								if (tempView instanceof TextView){
									TextView tempTextView = (TextView)tempView;
									tempTextView.setText(tdLocation.getAddress());
								}
								tempView = tempTableRow.findViewById(R.id.LocatorListTableRowDistanceTextView);
								if (tempView instanceof TextView){
									TextView tempTextView = (TextView)tempView;
									// if our current location is not a gps location
									// and did not come from an address search don't display anything
									if (mCurrentLocation != null && mCurrentLocation.isGPSLocation()==Boolean.FALSE && mCurrentLocation.isSearched()==Boolean.FALSE){
										tempTextView.setVisibility(View.GONE);
									}
									else{
										tempTextView.setText(tdLocation.getFormattedDistance());
									}
								}
								// We set up the row to take us to the details activity
								tempTableRow.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										viewTDLocationDetails(tdLocation);
									}
								});
								mListTableLayout.addView(tempTableRow);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the map, then adds one overlay holding the search pin and one holding a pin per
	 * result. It then zooms and centres on the box that bounds all of them. Nothing is drawn
	 * without a current location, but the overlays are kept as they were.
	 */
	private void displayTDMapOverlay()
	{
		if (mMapView != null && mCurrentLocation != null){
			Resources resources = getResources();
			if (resources != null){
				List<Overlay> tempOverlays = mMapView.getOverlays();
				if (tempOverlays != null){
					tempOverlays.clear();
					mMapView.postInvalidate();
					Location tempLocation = mCurrentLocation.getLocation();
					if (tempLocation != null){
						// GeoPoint takes integer microdegrees, so degrees are scaled by a million
						// and truncated. A latitude of 43.6532 becomes 43653200.
						int minLatitude = (int) (tempLocation.getLatitude()*1000000f);
						int minLongitude = (int) (tempLocation.getLongitude()*1000000f);
						// The bounding box starts as the single point of the current location, so
						// that point is always inside the final span.
						int maxLatitude = minLatitude;
						int maxLongitude = minLongitude;
						GeoPoint tempPoint = new GeoPoint(minLatitude, minLongitude);
						// The search pin gets an empty title, the location's description as its
						// snippet and null for both attached locations.
						TDOverlayItem tempOverlayItem = new TDOverlayItem(tempPoint, new StringBuffer().toString(), mCurrentLocation.getDescription(), null, null); 
						Drawable tempDrawable = resources.getDrawable(R.drawable.icon_pin_search);
						if (tempDrawable instanceof BitmapDrawable){
							BitmapDrawable tempBitmapDrawable = (BitmapDrawable)tempDrawable;
							DisplayMetrics tempMetrics = resources.getDisplayMetrics();
							if (tempMetrics != null){
								float density = tempMetrics.density;
								// Converts 40 dp to pixels, rounding by adding 0.5 before
								// truncating. At density 1.5 this gives (int)(60.5) = 60; at 1.33
								// it gives (int)(53.7) = 53.
								int desiredHeight = (int)(40 * density + 0.5f);
								int desiredWidth = (int)(40 * density + 0.5f);
								Bitmap tempBitmap = tempBitmapDrawable.getBitmap();
								// Passing false turns off bilinear filtering when the pin bitmap
								// is resized. If the drawable is not a BitmapDrawable, it is used
								// at its own size.
								Bitmap tempScaledBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, false);
								if (tempScaledBitmap!=null){
									tempDrawable = new BitmapDrawable(getResources(), tempScaledBitmap);
								}
							}
						}
						TDItemizedOverlay tempTDItemizedOverlay = new TDItemizedOverlay(tempDrawable, this);
						tempTDItemizedOverlay.addOverlay(tempOverlayItem);
						// These exceptions are the ones List.add may throw. Each is logged so the
						// rest of the map setup still runs.
						try{
							tempOverlays.add(tempTDItemizedOverlay);
						}
						catch (UnsupportedOperationException e){
							Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();
						}
						catch (ClassCastException e){
							Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();							
						}
						catch (IllegalArgumentException e){
							Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();							
						}
						// add td location icons
						if (mTDLocations != null){
							// All result pins share one scaled drawable and one overlay, built the
							// same way as the search pin.
							tempDrawable = resources.getDrawable(R.drawable.icon_pin_td);
							if (tempDrawable instanceof BitmapDrawable){
								BitmapDrawable tempBitmapDrawable = (BitmapDrawable)tempDrawable;
								DisplayMetrics tempMetrics = resources.getDisplayMetrics();
								if (tempMetrics != null){
									float density = tempMetrics.density;
									int desiredHeight = (int)(40 * density + 0.5f);
									int desiredWidth = (int)(40 * density + 0.5f);
									Bitmap tempBitmap = tempBitmapDrawable.getBitmap();
									Bitmap tempScaledBitmap = Bitmap.createScaledBitmap(tempBitmap, desiredWidth, desiredHeight, false);
									if (tempScaledBitmap!=null){
										tempDrawable = new BitmapDrawable(getResources(), tempScaledBitmap);
									}
								}
							}
							tempTDItemizedOverlay = new TDItemizedOverlay(tempDrawable, this);
							for (TDLocations tdLocation: mTDLocations){
								if (tdLocation != null){
									int latitude = (int)(tdLocation.getLatitude()*1000000f);
									int longitude = (int)(tdLocation.getLongitude()*1000000f);
									// An else-if is enough because min never exceeds max, so a
									// value above max cannot also be below min.
									if (latitude > maxLatitude){
										maxLatitude = latitude;
									}
									else if (latitude < minLatitude){
										minLatitude = latitude;
									}
									if (longitude > maxLongitude){
										maxLongitude = longitude;
									}
									else if (longitude < minLongitude){
										minLongitude = longitude;
									}
									tempPoint = new GeoPoint(latitude, longitude);
									StringBuffer tempStringBuffer = new StringBuffer();
									tempStringBuffer.append(tdLocation.getStringTypeName());
									// Titles add the distance in parentheses only when the
									// location came from GPS or an address pick. A network fix
									// gets just the type name.
									if (mCurrentLocation.isSearched()==Boolean.TRUE || mCurrentLocation.isGPSLocation()==Boolean.TRUE){
										tempStringBuffer.append(' ');
										tempStringBuffer.append('(');
										tempStringBuffer.append(tdLocation.getFormattedDistance());
										tempStringBuffer.append(')');
									}
									tempOverlayItem = new TDOverlayItem(tempPoint, tempStringBuffer.toString(), tdLocation.getStreetAddress(), tdLocation, mCurrentLocation);
									tempTDItemizedOverlay.addOverlay(tempOverlayItem);
								}
							}
							try{
								tempOverlays.add(tempTDItemizedOverlay);
							}
							catch (UnsupportedOperationException e){
								Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
								e.printStackTrace();
							}
							catch (ClassCastException e){
								Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
								e.printStackTrace();							
							}
							catch (IllegalArgumentException e){
								Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
								e.printStackTrace();							
							}
						}
						MapController tempMapController= mMapView.getController();
						if (tempMapController != null){
							// zoomToSpan takes the box size in microdegrees. With no results both
							// spans are 0.
							tempMapController.zoomToSpan(maxLatitude - minLatitude, maxLongitude - minLongitude);
							// Centres on the box midpoint with integer division; for example,
							// latitudes 43600000 and 43700000 give 43650000.
							tempMapController.animateTo(new GeoPoint((maxLatitude + minLatitude) / 2, (maxLongitude + minLongitude) / 2));
							mMapView.postInvalidate();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Passes both the current location and the chosen result as extras, so each must be a type
	 * that Intent.putExtra accepts. A missing details activity is logged rather than thrown.
	 */
	protected void viewTDLocationDetails(TDLocations tdLocation)
	{
		Intent intent = new Intent(this, LocatorDetailsActivity.class);
		intent.putExtra(LocatorDetailsActivity.BUNDLE_KEY_LOCATION, mCurrentLocation);
		intent.putExtra(LocatorDetailsActivity.BUNDLE_KEY_TD_LOCATION, tdLocation);
		try{
			startActivity(intent);
		}
		catch (ActivityNotFoundException e){
			Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
			e.printStackTrace();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		MenuInflater inflator = getMenuInflater();
		// Returning true lets the inflated menu be shown.
		inflator.inflate(R.menu.locator_activity_menu, menu);
		return true;
	}
	
	/**
	 * The action-bar home item and the home menu item both open MainMenuActivity. The accounts
	 * item opens AccountActivity only when InternetChecker reports the device online; offline, the
	 * tap is still reported as handled. A null item and any other id fall through to the
	 * superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		if (item != null){
			Intent intent;
			switch (item.getItemId()){
				case  android.R.id.home:
				case R.id.LocatorHomeMenuItem:
					intent = new Intent(this, MainMenuActivity.class);
					try{
						startActivity(intent);
					}
					catch (ActivityNotFoundException e){
						Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
						e.printStackTrace();
					}
					break;
				case R.id.LocatorLocationsMenuItem:
					// we don't do anything since we're already here
					break;
				case R.id.LocatorMyAccountsMenuItem:
					if (InternetChecker.isOnline(LocatorActivity.this)==true){
						intent = new Intent(this, AccountActivity.class);
						// FLAG_ACTIVITY_CLEAR_TOP reuses an AccountActivity already in the task
						// and removes the activities above it.
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						try{
							startActivity(intent);
						}
						catch (ActivityNotFoundException e){
							Log.e(AccountActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					break;
				default:
					returnValue = super.onOptionsItemSelected(item);
					break;
			}
		}
		else{
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	/**
	 * Tells the map base class that no route is shown on this map.
	 */
	@Override
	protected boolean isRouteDisplayed(){
		return false;
	}

	/**
	 * Dispatches every button and field click by view id. Filter toggles only change flags and
	 * images; the search they imply waits until the drawer closes.
	 */
	public void onClick(View buttonView) {
		if (buttonView != null){
			Object tempObject;
			InputMethodManager tempInputManager;
			switch (buttonView.getId()){
				case R.id.LocatorHeaderGPSButton:
					performGPSSearch();
					break;
				case R.id.LocatorHeaderMapListButton:
					// The button's label always names the view a tap would switch to: "map" while
					// the list is shown, "list" while the map is shown.
					if (mInMapMode == true){
						mInMapMode = false;
						if (mBodyViewFlipper != null){
							mBodyViewFlipper.showPrevious();
						}
						if (mMapListButton != null){
							mMapListButton.setText(R.string.LOCATOR_MAP);
						}
					}
					else{
						mInMapMode = true;
						if (mBodyViewFlipper != null){
							mBodyViewFlipper.showNext();
						}
						if (mMapListButton != null){
							mMapListButton.setText(R.string.LOCATOR_LIST);
						}
					}
					break;
				case R.id.LocatorHeaderFakeAddressEditText:
					if (mHeaderViewFlipper != null){
						mHeaderViewFlipper.showNext();
					}
					if (mInMapMode==true && mBodyViewFlipper != null){
						mBodyViewFlipper.showPrevious();
					}
					if (mFilterSlidingDrawer != null){
						mFilterSlidingDrawer.setVisibility(View.GONE);
					}
					if (mAddressEditText != null){
						mAddressEditText.requestFocus();
						tempObject = getSystemService(Context.INPUT_METHOD_SERVICE);
						if (tempObject instanceof InputMethodManager){
							tempInputManager = (InputMethodManager)tempObject;
							tempInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
						}
					}
					break;
				case R.id.LocatorHeaderCancelButton:
					// Reverses the address-entry switch: the header goes back, the map returns if
					// map mode was on, the drawer reappears and the keyboard is hidden.
					if (mHeaderViewFlipper != null){
						mHeaderViewFlipper.showPrevious();
					}
					if (mInMapMode==true && mBodyViewFlipper != null){
						mBodyViewFlipper.showNext();
					}
					if (mFilterSlidingDrawer != null){
						mFilterSlidingDrawer.setVisibility(View.VISIBLE);
					}
					if (mAddressEditText != null){
						tempObject = getSystemService(Context.INPUT_METHOD_SERVICE);
						if (tempObject instanceof InputMethodManager){
							tempInputManager = (InputMethodManager)tempObject;
							IBinder tempIbinder = mAddressEditText.getWindowToken();
							if (tempIbinder != null){
								tempInputManager.hideSoftInputFromWindow(tempIbinder, 0);
							}
						}
					}
					// Address search rows replaced the table, so the last results are drawn again.
					displayTDLocationList();
					break;
				case R.id.LocatorFilterDoneButton:
					if (mFilterSlidingDrawer != null){
						// Closing fires onDrawerClosed, which runs a search only if the filter sum
						// changed.
						mFilterSlidingDrawer.animateClose();
					}
					break;
				case R.id.LocatorFilterBranchButton:
					if (mIsBranchFilterOn==true){
						// at least one filter has to stay on
						if (mIsATMFilterOn==true || mIsTDWFilterOn==true){
							mIsBranchFilterOn = false;
							if (mBranchFilterIsCheckedImageView != null){
								mBranchFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_not_selected);
							}
						}
					}
					else{
						mIsBranchFilterOn = true;
						if (mBranchFilterIsCheckedImageView != null){
							mBranchFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_is_selected);
						}
					}
					break;
				case R.id.LocatorFilterATMButton:
					if (mIsATMFilterOn==true){
						if (mIsBranchFilterOn==true || mIsTDWFilterOn==true){
							mIsATMFilterOn = false;
							if (mATMFilterIsCheckedImageView != null){
								mATMFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_not_selected);
							}
						}
					}
					else{
						mIsATMFilterOn = true;
						if (mATMFilterIsCheckedImageView != null){
							mATMFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_is_selected);
						}
					}
					break;
				case R.id.LocatorFilterTDWButton:
					if (mIsTDWFilterOn==true){
						if (mIsATMFilterOn==true || mIsBranchFilterOn==true){
							mIsTDWFilterOn = false;
							if (mTDWFilterIsCheckedImageView != null){
								mTDWFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_not_selected);
							}
						}
					}
					else{
						mIsTDWFilterOn = true;
						if (mTDWFilterIsCheckedImageView != null){
							mTDWFilterIsCheckedImageView.setBackgroundResource(R.drawable.filter_is_selected);
						}
					}
					break;
			}
		}
	}

	/**
	 * Shared by the Cancel button of all three progress dialogs, so it does not check which one
	 * was pressed. It dismisses that dialog, stops location updates and cancels whatever task is
	 * current.
	 */
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
		if (mCurrentAsyncTask != null){
			// A cancelled AsyncTask skips onPostExecute. So a cancelled geocode sets no location
			// and starts no search.
			mCurrentAsyncTask.cancel(true);
		}
		// if used didn't get his/her current location
		// present the search for the address screen
		if (mCurrentLocation == null){
			if (mHeaderViewFlipper != null){
				mHeaderViewFlipper.showNext();
			}
			if (mInMapMode==true && mBodyViewFlipper != null){
				mBodyViewFlipper.showPrevious();
			}
			if (mFilterSlidingDrawer != null){
				mFilterSlidingDrawer.setVisibility(View.GONE);
			}
			if (mAddressEditText != null){
				mAddressEditText.requestFocus();
				Object tempObject = getSystemService(Context.INPUT_METHOD_SERVICE);
				if (tempObject instanceof InputMethodManager){
					InputMethodManager tempInputManager = (InputMethodManager)tempObject;
					tempInputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				}
			}
		}
		// we display the list with whatever results
		// we have already gathered
		else{
			displayTDLocationList();
		}
	}

	/**
	 * Fires after the Done button's animated close and also after a close by dragging.
	 */
	public void onDrawerClosed() {
		checkIfFilterChanged();
	}

	public void afterTextChanged(Editable s) {
		// Each change cancels the previous task, which may be a result search or geocode and not
		// only an address search. Typing three letters starts three tasks, each cancelling the one
		// before.
		if (mCurrentAsyncTask != null){
			mCurrentAsyncTask.cancel(true);
		}
		if (s != null){
			String tempString = s.toString();
			AddressSearchAsyncTask tempAddressSearchAsyncTask = new AddressSearchAsyncTask(this);
			try{
				// The whole current text is searched; rows arrive through addressSearchResults.
				tempAddressSearchAsyncTask.execute(tempString);
			}
			catch (IllegalStateException e){
				Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
				e.printStackTrace();
			}
			mCurrentAsyncTask = tempAddressSearchAsyncTask;
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// nothing happens before the text is changed
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// nothing happens while the text is being changing
	}

	/**
	 * Replaces the table with one row per geocoder result, whose address lines are joined with ",
	 * ". Picking a row makes that address the current location and starts a result search.
	 */
	public void addressSearchResults(List<Address> addresses) {
		if (mListTableLayout != null){
			mListTableLayout.removeAllViews();
			if (addresses != null && addresses.size() != 0){
				LayoutInflater tableRowInflator = getLayoutInflater();
				if (tableRowInflator != null){
					for (final Address address: addresses){
						View tempView = null;
						try{
							tempView = tableRowInflator.inflate(R.layout.locator_search_table_row, null);
						}
						catch (InflateException e){
							Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();
						}
						if (tempView instanceof TableRow){
							TableRow tempTableRow = (TableRow)tempView;
							tempView = tempTableRow.findViewById(R.id.LocatorSearchTableRowAddressTextView);
							if (tempView instanceof TextView){
								int maxIndex = address.getMaxAddressLineIndex();
								StringBuffer addressBuffer = new StringBuffer();
								String tempString;
								for (int i = 0; i <= maxIndex; ++i){
									tempString = address.getAddressLine(i);
									// Null or empty lines are skipped, so lines "A", "" and "B"
									// give "A, B". An address with no usable line gets no row.
									if (tempString != null && tempString.length()!=0){
										if (addressBuffer.length() > 0){
											addressBuffer.append(',');
											addressBuffer.append(' ');
										}
										addressBuffer.append(tempString);
									}
								}
								if (addressBuffer.length() > 0){
									TextView tempTextView = (TextView)tempView;
									final String finalString = addressBuffer.toString();
									tempTextView.setText(finalString);
									tempTableRow.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											if (mHeaderViewFlipper != null){
												mHeaderViewFlipper.showPrevious();
											}
											if (mInMapMode==true && mBodyViewFlipper != null){
												mBodyViewFlipper.showNext();
											}
											if (mFilterSlidingDrawer != null){
												mFilterSlidingDrawer.setVisibility(View.VISIBLE);
											}
											if (mAddressEditText != null){
												Object tempObject = getSystemService(Context.INPUT_METHOD_SERVICE);
												if (tempObject instanceof InputMethodManager){
													InputMethodManager tempInputManager = (InputMethodManager)tempObject;
													IBinder tempIbinder = mAddressEditText.getWindowToken();
													if (tempIbinder != null){
														tempInputManager.hideSoftInputFromWindow(tempIbinder, 0);
													}
												}
											}
											// Only latitude and longitude are set; the provider
											// string is null.
											Location addressLocation = new Location((String)null);
											addressLocation.setLatitude(address.getLatitude());
											addressLocation.setLongitude(address.getLongitude());
											// The flag pair here is FALSE, TRUE, the reverse of
											// the TRUE, FALSE a GPS fix gets in onLocationChanged.
											// The joined address text becomes the description.
											OurLocation selectedLocation = new OurLocation(addressLocation, finalString, Boolean.FALSE, Boolean.TRUE);
											mCurrentLocation = selectedLocation;
											performTDLocationSearch();
										}
									});
									mListTableLayout.addView(tempTableRow);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Runs when the result search finishes. The list and the map are both rebuilt before the
	 * dialog is dismissed, and a null result leaves an empty table and only the search pin.
	 */
	public void tdLocationSearchResults(List<TDLocations> tdLocations) {
		mTDLocations = tdLocations;
		displayTDLocationList();
		displayTDMapOverlay();
		if (mTDSearchDialog != null){
			mTDSearchDialog.dismiss();
		}
	}

	/**
	 * Returns the sum used for the last search; for example, ATM and Branch on gives 1 + 2 = 3.
	 */
	public int getFilterValue() {
		return mFilterValue;
	}

	/**
	 * Receives fixes from whichever provider the last search registered. An accepted fix is turned
	 * into mCurrentLocation through a reverse geocode and then starts a result search.
	 */
	public void onLocationChanged(final Location location) {
		// make sure that the location is not null
		if (location != null){
			// GPS after a certain point can
			// discover new locations within the same range
			// it could be quite inefficient to keep searching for
			// new locations when they are the same to the tenth decimal
			// so once the accuracy gets below 10 meters then I stop searching
			if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) ||
					location.getAccuracy() <= 10){
				// Updates were requested only through mLocationManager, so it is non-null whenever
				// this callback fires. They stop at once, so no later fix starts a second lookup.
				mLocationManager.removeUpdates(this);
				// Network fixes are taken at once, but GPS fixes are ignored until accuracy is 10
				// m or better. Later GPS fixes would only repeat near-identical searches. Reverse
				// geocoding asks for one result, off the main thread, and the dialog's Cancel
				// cancels it. If it fails or finds nothing, the location keeps an empty
				// description.
				AsyncTask<Void, Void, String> tempGeocodeTask = new AsyncTask<Void, Void, String>() {
					@Override
					protected String doInBackground(Void... params) {
						// Geocoder.getFromLocation blocks on the network, which is why it runs in
						// doInBackground.
						Geocoder tempCoder = new Geocoder(LocatorActivity.this);
						List<Address> addresses = null;
						try {
							addresses = tempCoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
						} catch (IOException e) {
							Log.e(LocatorActivity.class.getName(), e.getLocalizedMessage());
							e.printStackTrace();
						}
						// Address lines are joined the same way as in addressSearchResults; with
						// no result, the string stays empty.
						StringBuffer addressBuffer = new StringBuffer();
						String tempString;
						if (addresses != null && addresses.size() > 0){
							Address address = addresses.get(0);
							int maxIndex = address.getMaxAddressLineIndex();
							for (int i = 0; i <= maxIndex; ++i){
								tempString = address.getAddressLine(i);
								if (tempString != null && tempString.length() > 0){
									if (addressBuffer.length() > 0){
										addressBuffer.append(',');
										addressBuffer.append(' ');
									}
									addressBuffer.append(tempString);
								}
							}
						}
						return addressBuffer.toString();
					}

					@Override
					protected void onPostExecute(String address) {
						// The provider decides both the GPS flag and which dialog is dismissed.
						// Any fix not from GPS is treated as a network fix.
						if (location.getProvider().equals(LocationManager.GPS_PROVIDER)){
							mCurrentLocation = new OurLocation(location, address, Boolean.TRUE, Boolean.FALSE);
							if (mGPSSearchDialog != null){
								mGPSSearchDialog.dismiss();
							}
						}
						else{
							mCurrentLocation = new OurLocation(location, address, Boolean.FALSE, Boolean.FALSE);
							if (mNetworkSearchDialog != null){
								mNetworkSearchDialog.dismiss();
							}
						}
						// performTDLocationSearch cancels mCurrentAsyncTask, which at this point
						// is this finished task, so that cancel has no effect.
						performTDLocationSearch();
					}
				};
				tempGeocodeTask.execute();
				// Storing the task lets the dialog's Cancel button stop the geocode while it runs.
				mCurrentAsyncTask = tempGeocodeTask;
			}
		}
	}
	/**
	 * A provider turned off during a search is not acted on. The dialog stays up until a fix
	 * arrives or Cancel is pressed.
	 */
	public void onProviderDisabled(String provider) {
		// nothing happens if the provider is disabled
	}
	public void onProviderEnabled(String provider) {
		// nothing happens if the provider is enabled
	}
	/**
	 * Status changes are ignored; only onLocationChanged drives the search.
	 */
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// nothing happens if the provider's status is changed
	}
}
