/*
 * Checks the location details screen by opening it for a single parsed marker and a fixed user
 * position, then reading its table back as "header: body" strings, so the expected lists pin both
 * wording and row order. Which rows appear depends on the marker's type and country. The call and
 * directions buttons are checked by answering their confirmation alert and inspecting the next
 * started intent. setUp installs the browser and dialer before every test so those intents have
 * somewhere to go.
 */
package com.td.app;

import static com.td.Support.alertMessage;
import static com.td.Support.nextStarted;
import static com.td.Support.pressAlert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import com.td.R;
import com.td.Support;
import com.td.data.OurLocation;
import com.td.data.TDLocations;
import com.td.data.TDLocationsTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The details screen's rows for each kind of location and country, and its call and directions. */
@RunWith(RobolectricTestRunner.class)
public class LocatorDetailsActivityTest {
    /**
     * Shared weekly hours in which Monday to Thursday are all 9-5, so the screen should merge them
     * into one range line.
     */
    private static final String HOURS = "<hours><monday>9-5</monday><tuesday>9-5</tuesday><wednesday>9-5</wednesday>"
            + "<thursday>9-5</thursday><friday>9-8</friday><saturday>10-2</saturday><sunday>closed</sunday></hours>";
    /**
     * Expected rendering of HOURS: consecutive days with equal hours merge into "first - last", a
     * day that differs (Friday 9-8) gets its own line, and "closed" is shown as "Closed".
     */
    private static final String GROUPED = "Monday - Thursday: 9-5\nFriday: 9-8\nSaturday: 10-2\nSunday: Closed";

    @Before
    public void setUp() {
        Support.installBrowserAndDialer();
    }

    /**
     * Parses the marker XML and keeps only its first location. The user is placed at 43.5, -79.25,
     * which becomes the "from" of the directions link. setup() runs the activity through create,
     * start and resume before it is returned.
     */
    private static LocatorDetailsActivity open(String marker) throws Exception {
        TDLocations location = TDLocationsTest.parse(marker).get(0);
        Location place = new Location("gps");
        place.setLatitude(43.5);
        place.setLongitude(-79.25);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocatorDetailsActivity.class)
                .putExtra(LocatorDetailsActivity.BUNDLE_KEY_TD_LOCATION, location)
                .putExtra(LocatorDetailsActivity.BUNDLE_KEY_LOCATION, new OurLocation(place, "", Boolean.TRUE, Boolean.FALSE));
        return Robolectric.buildActivity(LocatorDetailsActivity.class, intent).setup().get();
    }

    /**
     * Assumes every table child holds both a header and a body text view; a multi-line body such
     * as grouped hours keeps its newlines inside one string.
     */
    private static List<String> rows(LocatorDetailsActivity activity) {
        TableLayout table = activity.findViewById(R.id.LocatorDetailsScrollViewTableLayout);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < table.getChildCount(); i++) {
            View row = table.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.LocatorDetailsTableRowHeaderTextView)).getText() + ": "
                    + ((TextView) row.findViewById(R.id.LocatorDetailsTableRowBodyTextView)).getText());
        }
        return rows;
    }

    private static String header(LocatorDetailsActivity activity) {
        return ((TextView) activity.findViewById(R.id.LocatorDetailsHeaderTextView)).getText().toString();
    }

    @Test
    public void branchShowsItsRowsAndCallsAndGivesDirections() throws Exception {
        // Type 2 is a branch. Id 42 is zero-padded to "0042", and a wheelchair value of yes reads
        // "Available". This Canadian branch has driveUpHours, yet no drive-up row appears.
        LocatorDetailsActivity activity = open("<marker lat=\"43.75\" lng=\"-79.5\" type=\"2\" id=\"42\" country=\"CA\">"
                + "<address>1 Main St, Town</address><phone>416-555-0110</phone><altPhone>416-555-0111</altPhone>" + HOURS
                + "<driveUpHours><monday>8-6</monday></driveUpHours><wheelchair>yes</wheelchair></marker>");
        assertEquals("Branch details", header(activity));
        assertEquals(Arrays.asList("Address: 1 Main St, Town", "Branch number: 0042", "Phone number: 416-555-0110",
                "Alternate phone number: 416-555-0111", "Hours: " + GROUPED, "Wheelchair access: Available"), rows(activity));

        // The phone number 416-555-0110 is shown as (416) 555-0110 in the alert and dialed as
        // digits only, tel:4165550110.
        activity.findViewById(R.id.LocatorDetailsCallLocationsButton).performClick();
        assertEquals("Call (416) 555-0110?", alertMessage());
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        assertEquals("tel:4165550110", nextStarted().getDataString());

        // Directions go from the user's position to the marker, with both printed to six decimals:
        // 43.5 becomes 43.500000, and the marker's 43.75,-79.5 becomes 43.750000,-79.500000.
        activity.findViewById(R.id.LocatorDetailsGetDirectionsButton).performClick();
        pressAlert(AlertDialog.BUTTON_POSITIVE);
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://maps.bankgroup.example/directions?from=43.500000,-79.250000&to=43.750000,-79.500000", browser.getDataString());
    }

    @Test
    public void usInvestorCentreWithOnlyAnAlternatePhoneCallsItAndShowsDriveUpHours() throws Exception {
        // With no phone element, the alternate phone fills the "Phone number" row and becomes the
        // number called. Unlike the branch, there is no branch number row and no wheelchair row,
        // while coinCounter no gives "Not available".
        LocatorDetailsActivity activity = open("<marker type=\"4\" id=\"3\" country=\"US\"><address>2 Side St</address>"
                + "<altPhone>207-555-0170</altPhone>" + HOURS + "<driveUpHours><monday>8-6</monday><sunday>8-6</sunday></driveUpHours>"
                + "<wheelchair>yes</wheelchair><coinCounter>no</coinCounter></marker>");
        assertEquals("Investor centre details", header(activity));
        // Days missing from driveUpHours have empty hours and are grouped like any others, so
        // Tuesday to Saturday collapse into "Tuesday - Saturday: " with a trailing space.
        assertEquals(Arrays.asList("Address: 2 Side St", "Phone number: 207-555-0170", "Hours: " + GROUPED,
                "Drive-up hours: Monday: 8-6\nTuesday - Saturday: \nSunday: 8-6", "Coin counter: Not available"), rows(activity));
        activity.findViewById(R.id.LocatorDetailsCallLocationsButton).performClick();
        assertEquals("Call (207) 555-0170?", alertMessage());
    }

    @Test
    public void atmsShowTheirServicesOnlyInTheUsAndCannotBeCalled() throws Exception {
        // The country is the lowercase "us" and is still treated as the US. The phone number is
        // present but yields no row.
        LocatorDetailsActivity us = open("<marker type=\"1\" id=\"9\" country=\"us\"><address>3 Bay St</address><phone>555-0199</phone>"
                + "<acceptDeposit>yes</acceptDeposit><voiceEnabled>no</voiceEnabled><envelopeFree>yes</envelopeFree>"
                + "<walkUpAcceptDeposit>no</walkUpAcceptDeposit><walkUpVoiceEnabled>yes</walkUpVoiceEnabled></marker>");
        assertEquals("ATM details", header(us));
        // walkUpEnvelopeFree is absent from the marker, yet its row still appears as "Not
        // available".
        assertEquals(Arrays.asList("Address: 3 Bay St", "Accepts deposits: Available", "Voice enabled: Not available",
                "Envelope-free deposits: Available", "Walk-up accepts deposits: Not available", "Walk-up voice enabled: Available",
                "Walk-up envelope-free deposits: Not available"), rows(us));
        // An ATM cannot be called, so its call button is hidden entirely rather than disabled.
        assertEquals(View.GONE, us.findViewById(R.id.LocatorDetailsCallLocationsButton).getVisibility());

        // The same ATM in Canada lists only its address, with none of the service rows.
        LocatorDetailsActivity ca = open("<marker type=\"1\" id=\"9\" country=\"CA\"><address>3 Bay St</address></marker>");
        assertEquals(Arrays.asList("Address: 3 Bay St"), rows(ca));
    }

    @Test
    public void withoutALocationTheScreenCloses() {
        // Built without extras, so there is no location to show and the activity finishes during
        // setup.
        LocatorDetailsActivity activity = Robolectric.buildActivity(LocatorDetailsActivity.class).setup().get();
        assertTrue(activity.isFinishing());
    }
}
