/*
 * Tests LocatorActivity against StubServer, which answers its location and geocoding searches,
 * with location fixes fed through the shadow LocationManager. setUp starts the server, registers a
 * browser and dialer, builds the activity and keeps its result table. The helpers give a GPS fix,
 * wait for a finished search, read row text and icons, and close the filter drawer. The tests
 * cover startup with and without the network provider, GPS accuracy, filters, the map and list
 * toggle, cancelling progress dialogs, address search, and opening details from a row or a pin.
 */
package com.td.app;

import static com.td.Support.alertMessage;
import static com.td.Support.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.maps.MapView;
import com.td.R;
import com.td.Support;
import com.td.data.TDLocations;
import com.td.maps.TDItemizedOverlay;
import com.td.stubs.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The branch and ATM locator, with the stand-in locator and geocoding server. */
@RunWith(RobolectricTestRunner.class)
public class LocatorActivityTest {
    private LocatorActivity mActivity;
    private TableLayout mList;

    @Before
    public void setUp() throws Exception {
        // The server starts before the activity, so searches made during setup can reach it.
        StubServer.start();
        Support.installBrowserAndDialer();
        mActivity = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        // Runs what onCreate and onResume posted to the main looper before any views are read.
        Support.idle();
        mList = mActivity.findViewById(R.id.LocatorListTableLayout);
    }

    private int header() {
        // Child 1 is the address search header; child 0 is the header shown with results, as the
        // tests below assert.
        return ((ViewFlipper) mActivity.findViewById(R.id.LocatorHeaderViewFlipper)).getDisplayedChild();
    }

    /** A GPS fix near the first branch of the data, accurate to the given metres. */
    private void gpsFix(float accuracy) throws Exception {
        // The GPS button is pressed first, so the activity is listening for GPS before the fix is
        // simulated.
        mActivity.findViewById(R.id.LocatorHeaderGPSButton).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6480);
        fix.setLongitude(-79.3812);
        // Accuracy is in metres; the tests use 5 for a fix that is accepted and 50 for one that is
        // ignored.
        fix.setAccuracy(accuracy);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        Support.idle();
    }

    private void searchDone() throws Exception {
        // A search counts as done when rows exist and its progress dialog is no longer showing.
        Support.waitFor(() -> mList.getChildCount() > 0 && !ShadowDialog.getLatestDialog().isShowing());
    }

    private String text(View row, int id) {
        View view = row.findViewById(id);
        // Hidden fields read as null, so assertNull means the row shows no distance.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private List<Integer> rowIcons() {
        List<Integer> icons = new ArrayList<Integer>();
        for (int i = 0; i < mList.getChildCount(); i++) {
            ImageView icon = mList.getChildAt(i).findViewById(R.id.LocatorListTableRowImageView);
            // The shadow drawable reports which resource id it was built from.
            icons.add(shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    private void closeFilterDrawer() throws Exception {
        mActivity.findViewById(R.id.LocatorFilterDoneButton).performClick();
        // Idling one second lets the drawer finish closing before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(((SlidingDrawer) mActivity.findViewById(R.id.LocatorFilterSlidingDrawer)).isOpened());
    }

    @Test
    public void withTheNetworkProviderOffTheUserIsToldAndTheAddressSearchOpens() {
        // With the network provider left off, startup shows a toast, opens the address search and
        // hides the filter drawer.
        assertEquals(mActivity.getString(R.string.LOCATOR_NETWORK_LOCATION_NOT_AVAILABLE), ShadowToast.getTextOfLatestToast());
        assertEquals(1, header());
        assertEquals(View.GONE, mActivity.findViewById(R.id.LocatorFilterSlidingDrawer).getVisibility());
    }

    /** Geocoder that notes the thread each reverse lookup runs on, and finds nothing. */
    @Implements(Geocoder.class)
    public static class ThreadNotingGeocoder {
        /**
         * Written on the lookup thread and read on the test thread, hence volatile.
         */
        static volatile Thread sLookupThread;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            sLookupThread = Thread.currentThread();
            // An empty list means no address is found for the fix.
            return new ArrayList<Address>();
        }
    }

    @Test
    @Config(shadows = ThreadNotingGeocoder.class)
    public void aNetworkFixFirstListsTheLocationsWithoutDistances() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The provider is enabled before a second activity is built, so that activity waits for a
        // network fix and shows the search message.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        mActivity = Robolectric.buildActivity(LocatorActivity.class).setup().get();
        Support.idle();
        mList = mActivity.findViewById(R.id.LocatorListTableLayout);
        assertEquals(mActivity.getString(R.string.LOCATOR_NETWORK_SEARCH_MESSAGE), Support.alertMessage());
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(43.6480);
        fix.setLongitude(-79.3812);
        fix.setAccuracy(500);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        searchDone();
        // The reverse lookup must not run on the main thread.
        assertNotSame(Looper.getMainLooper().getThread(), ThreadNotingGeocoder.sLookupThread);
        assertEquals(0, header());
        // Twelve rows come back, and after a network fix they show no distance.
        assertEquals(12, mList.getChildCount());
        assertNull(text(mList.getChildAt(0), R.id.LocatorListTableRowDistanceTextView));
    }

    @Test
    public void leavingWhileAFixIsAwaitedStopsTheLocationUpdates() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<LocatorActivity> controller = Robolectric.buildActivity(LocatorActivity.class).setup();
        Support.idle();
        // While a fix is awaited, the activity itself is a registered listener; pausing through to
        // destroy must unregister it.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().contains(controller.get()));
        controller.pause().stop().destroy();
        assertFalse(shadowOf(manager).getLocationUpdateListeners().contains(controller.get()));
    }

    @Test
    public void gpsFixListsTheNearestLocationsAndPinsThemOnTheMap() throws Exception {
        gpsFix(5);
        searchDone();
        assertEquals(12, mList.getChildCount());
        View first = mList.getChildAt(0);
        assertEquals("100 Front St W, Toronto, ON", text(first, R.id.LocatorListTableRowAddressTextView));
        // Row icons follow the kind of location: branch, ATM, then the tdw icon.
        assertEquals(R.drawable.icon_branch, (int) rowIcons().get(0));
        assertEquals(R.drawable.icon_atm, (int) rowIcons().get(1));
        assertEquals(R.drawable.icon_tdw, (int) rowIcons().get(2));
        // Distances must end in km and never decrease down the list, starting at 0.0 km for the
        // branch at the fix.
        float previous = 0;
        for (int i = 0; i < mList.getChildCount(); i++) {
            String distance = text(mList.getChildAt(i), R.id.LocatorListTableRowDistanceTextView);
            assertTrue(distance, distance.endsWith(" km"));
            float km = Float.parseFloat(distance.replace(" km", ""));
            assertTrue(km >= previous);
            previous = km;
        }
        assertEquals("0.0 km", text(first, R.id.LocatorListTableRowDistanceTextView));

        MapView map = mActivity.findViewById(R.id.LocatorMapView);
        // There are two overlays: the first holds only the user's pin, the second the twelve
        // location pins.
        assertEquals(2, map.getOverlays().size());
        assertEquals(1, ((TDItemizedOverlay) map.getOverlays().get(0)).size());
        TDItemizedOverlay pins = (TDItemizedOverlay) map.getOverlays().get(1);
        assertEquals(12, pins.size());
        // Pin titles pair the kind of location with its distance.
        assertEquals("Branch (0.0 km)", pins.getItem(0).getTitle());
        // From the user's pin in Toronto to the pins in Portland.
        assertTrue(map.getLongitudeSpan() > 9000000);
    }

    @Test
    public void aGpsFixLessAccurateThanTenMetresIsIgnored() throws Exception {
        gpsFix(50);
        // A 50-metre fix is ignored: the progress dialog keeps showing and no rows appear.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, mList.getChildCount());
    }

    @Test
    public void closingTheFilterDrawerWithAChangedSetSearchesAgain() throws Exception {
        gpsFix(5);
        searchDone();
        SlidingDrawer drawer = mActivity.findViewById(R.id.LocatorFilterSlidingDrawer);
        Dialog search = ShadowDialog.getLatestDialog();
        drawer.open();
        closeFilterDrawer();
        // Closing the drawer with nothing changed starts no new search, so the latest dialog is
        // still the same one.
        assertSame(search, ShadowDialog.getLatestDialog());

        drawer.open();
        mActivity.findViewById(R.id.LocatorFilterATMButton).performClick();
        closeFilterDrawer();
        // Turning ATMs off gives filter value 6, and the new search lists 8 rows with no ATM icon.
        assertEquals(6, mActivity.getFilterValue());
        searchDone();
        assertEquals(8, mList.getChildCount());
        assertFalse(rowIcons().contains(R.drawable.icon_atm));

        drawer.open();
        mActivity.findViewById(R.id.LocatorFilterBranchButton).performClick();
        mActivity.findViewById(R.id.LocatorFilterTDWButton).performClick();
        closeFilterDrawer();
        // After two more toggles, the filter value is 4 and 3 rows remain.
        assertEquals(4, mActivity.getFilterValue());
        searchDone();
        assertEquals(3, mList.getChildCount());
    }

    @Test
    public void aFilterChangeWithNoPlaceYetKeepsTheFilterAndShowsNoSearch() throws Exception {
        // Cancel is pressed first, so no place is known when the filter changes.
        mActivity.findViewById(R.id.LocatorHeaderCancelButton).performClick();
        ((SlidingDrawer) mActivity.findViewById(R.id.LocatorFilterSlidingDrawer)).open();
        mActivity.findViewById(R.id.LocatorFilterATMButton).performClick();
        closeFilterDrawer();
        assertEquals(6, mActivity.getFilterValue());
        Dialog latest = ShadowDialog.getLatestDialog();
        // The filter change is kept, but no search dialog shows while there is no place.
        assertFalse(latest != null && latest.isShowing());
    }

    @Test
    public void mapListToggleAndCancelOnTheProgressDialogs() throws Exception {
        mActivity.findViewById(R.id.LocatorHeaderCancelButton).performClick();
        assertEquals(0, header());
        Button mapList = mActivity.findViewById(R.id.LocatorHeaderMapListButton);
        mapList.performClick();
        // The first toggle flips the body to child 1 and labels the button List; the second labels
        // it Map.
        assertEquals(1, ((ViewFlipper) mActivity.findViewById(R.id.LocatorBodyViewFlipper)).getDisplayedChild());
        assertEquals("List", mapList.getText().toString());
        mapList.performClick();
        assertEquals("Map", mapList.getText().toString());

        // No place yet: Cancel goes to the address search.
        mActivity.findViewById(R.id.LocatorHeaderGPSButton).performClick();
        // Cancelling the GPS progress dialog before any place is known opens the address search.
        Support.pressAlert(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, header());

        mActivity.findViewById(R.id.LocatorHeaderCancelButton).performClick();
        gpsFix(5);
        searchDone();
        mActivity.findViewById(R.id.LocatorHeaderGPSButton).performClick();
        // With results already shown, Cancel keeps the list header and the twelve rows.
        Support.pressAlert(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, header());
        assertEquals(12, mList.getChildCount());
    }

    @Test
    public void typingAnAddressListsMatchesAndPickingOneSearchesFromThere() throws Exception {
        ((EditText) mActivity.findViewById(R.id.LocatorHeaderAddressEditText)).setText("portland congress");
        // Typing starts a geocoding search, and its matches fill the same table as search rows.
        Support.waitFor(() -> mList.getChildCount() > 0);
        assertEquals(1, mList.getChildCount());
        assertEquals("1 Congress Sq, Portland, ME, US", text(mList.getChildAt(0), R.id.LocatorSearchTableRowAddressTextView));

        // Picking a match closes the address search, shows the filter drawer and searches from
        // that place.
        mList.getChildAt(0).performClick();
        assertEquals(0, header());
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.LocatorFilterSlidingDrawer).getVisibility());
        // Search rows lack the distance view, so this waits until the table holds location rows
        // and the dialog is gone.
        Support.waitFor(() -> mList.getChildCount() > 0 && mList.getChildAt(0).findViewById(R.id.LocatorListTableRowDistanceTextView) != null
                && !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(12, mList.getChildCount());
        // Location rows show the address without the country that the search row had.
        assertEquals("1 Congress Sq, Portland, ME", text(mList.getChildAt(0), R.id.LocatorListTableRowAddressTextView));
        assertNotNull(text(mList.getChildAt(0), R.id.LocatorListTableRowDistanceTextView));
    }

    @Test
    public void aRowAndAPinsDialogOpenTheDetails() throws Exception {
        gpsFix(5);
        searchDone();
        // Row 1 is the ATM; clicking it starts the details activity with the location and a
        // Location extra.
        mList.getChildAt(1).performClick();
        Intent details = nextStarted();
        assertEquals(LocatorDetailsActivity.class.getName(), details.getComponent().getClassName());
        TDLocations atm = details.getParcelableExtra(LocatorDetailsActivity.BUNDLE_KEY_TD_LOCATION);
        assertEquals("9001", atm.getId());
        assertNotNull(details.getParcelableExtra(LocatorDetailsActivity.BUNDLE_KEY_LOCATION));

        MapView map = mActivity.findViewById(R.id.LocatorMapView);
        TDItemizedOverlay pins = (TDItemizedOverlay) map.getOverlays().get(1);
        // Tapping a location pin is handled and opens a dialog with its street address; the
        // dialog's positive button opens that location's details.
        assertTrue(pins.onTap(pins.getItem(2).getPoint(), map));
        assertEquals("66 Wellington St W", alertMessage());
        Support.pressAlert(AlertDialog.BUTTON_POSITIVE);
        details = nextStarted();
        assertEquals("301", ((TDLocations) details.getParcelableExtra(LocatorDetailsActivity.BUNDLE_KEY_TD_LOCATION)).getId());
        // The user's own pin has no details.
        TDItemizedOverlay user = (TDItemizedOverlay) map.getOverlays().get(0);
        // onTap returns false for this pin, and no activity is queued.
        assertFalse(user.onTap(user.getItem(0).getPoint(), map));
        assertNull(nextStarted());
    }
}
