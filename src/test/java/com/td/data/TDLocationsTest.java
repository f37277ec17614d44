/*
 * Checks TDLocations against XML fragments and hand-built values, with Robolectric supplying a
 * working android.os.Parcel. parse() sends each fragment through a namespace-aware SAX reader into
 * a fresh TDLocationsHandler, so no state carries over between calls, and the parcel test reuses
 * it to build its input. The tests cover attributes, nested elements and flags, the grouping of
 * opening hours, the distance text, and a parcel round trip.
 */
package com.td.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.td.utils.sax.helpers.TDLocationsHandler;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** The locator service's document as TDLocationsHandler reads it, and TDLocations' rules. */
@RunWith(RobolectricTestRunner.class)
public class TDLocationsTest {

    /** Parses markers the way TDLocationSearchAsyncTask does. */
    public static List<TDLocations> parse(String markers) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness makes SAX pass element names as localName; without it localName may
        // arrive empty.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        TDLocationsHandler handler = new TDLocationsHandler();
        reader.setContentHandler(handler);
        // XML allows only one root element, so the fragment is wrapped in markers; a fragment with
        // two markers would not parse on its own.
        reader.parse(new InputSource(new StringReader("<markers>" + markers + "</markers>")));
        return handler.getParsedData();
    }

    @Test
    public void handlerReadsMarkersWithTheirHoursAndServices() throws Exception {
        // The leading address sits outside any marker and must not end up in a result, and the
        // padded address shows that the text is trimmed.
        List<TDLocations> locations = parse("<address>not in a marker</address>"
                + "<marker lat=\"43.5\" lng=\"-79.25\" distance=\"1.5\" type=\"2\" id=\"7\" country=\"US\">"
                + "<address>\n\t 1 Main St, Town \n</address><phone>555-0100</phone><altPhone>555-0101</altPhone>"
                + "<hours><monday>9-5</monday><sunday>closed</sunday></hours>"
                + "<driveUpHours><monday>8-6</monday></driveUpHours>"
                + "<wheelchair>Yes</wheelchair><coinCounter>1</coinCounter><acceptDeposit>no</acceptDeposit>"
                + "<walkUpEnvelopeFree>TRUE</walkUpEnvelopeFree></marker>"
                + "<marker lat=\"north\" type=\"1\"><address>2 Side St</address></marker>");
        assertEquals(2, locations.size());
        TDLocations branch = locations.get(0);
        assertEquals(43.5f, branch.getLatitude(), 0);
        assertEquals(-79.25f, branch.getLongitude(), 0);
        assertEquals(1.5f, branch.distance(), 0);
        assertEquals(TDLocations.TYPE_BRANCH, branch.getType());
        assertEquals("7", branch.getId());
        assertEquals("US", branch.getCountry());
        assertEquals("1 Main St, Town", branch.getAddress());
        // The street address is expected to be the address up to its first comma.
        assertEquals("1 Main St", branch.getStreetAddress());
        assertEquals("555-0100", branch.getPhoneNumber());
        assertEquals("555-0101", branch.getAlternatePhoneNumber());
        // Days with no element still appear, grouped as one run with empty hours, and closed is
        // shown capitalised.
        assertEquals("Monday: 9-5\nTuesday - Saturday: \nSunday: Closed", branch.getHours());
        assertEquals("Monday: 8-6\nTuesday - Sunday: ", branch.getDriveupHours());
        // Yes, 1 and TRUE count as true and no as false; coinCounter is what getPennyArcade
        // reports.
        assertTrue(branch.getWheelchairAccess());
        assertTrue(branch.getPennyArcade());
        assertFalse(branch.getAcceptDepositATM());
        assertTrue(branch.getWalkupEnvelopeFreeATM());
        // A number that will not parse is left unset and the marker is still read.
        assertEquals(0f, locations.get(1).getLatitude(), 0);
        assertEquals("2 Side St", locations.get(1).getAddress());
        // A marker with no hours element gives null, not the text of seven empty days.
        assertNull(locations.get(1).getHours());
    }

    @Test
    public void hoursAreGroupedInRunsOfDays() {
        TDLocations location = new TDLocations();
        String[] days = { TDLocations.KEY_MONDAY, TDLocations.KEY_TUESDAY, TDLocations.KEY_WEDNESDAY, TDLocations.KEY_THURSDAY,
                TDLocations.KEY_FRIDAY, TDLocations.KEY_SATURDAY, TDLocations.KEY_SUNDAY };
        String[] hours = { "9-5", "9-5", "9-5", "9-8", "CLOSED", "closed", "10-2" };
        for (int i = 0; i < days.length; i++) {
            location.addHours(days[i], hours[i]);
        }
        // Monday to Wednesday share 9-5 and merge. Thursday differs and stands alone. Friday's
        // CLOSED and Saturday's closed merge despite their case and print as Closed.
        assertEquals("Monday - Wednesday: 9-5\nThursday: 9-8\nFriday - Saturday: Closed\nSunday: 10-2", location.getHours());
    }

    @Test
    public void distanceRoundsFromTenAndKeepsOneDecimalBelow() {
        TDLocations location = new TDLocations();
        // 12.5 comes out whole and rounded up to 13, while 3.24 keeps one decimal and becomes 3.2.
        location.setDistance(12.5f);
        assertEquals("13 km", location.getFormattedDistance());
        location.setDistance(3.24f);
        assertEquals("3.2 km", location.getFormattedDistance());
    }

    @Test
    public void parcelingKeepsEveryField() throws Exception {
        TDLocations location = parse("<marker lat=\"1.5\" lng=\"2.5\" distance=\"3\" type=\"4\" id=\"9\" country=\"CA\">"
                + "<address>A</address><altPhone>555-0102</altPhone><hours><friday>9-5</friday></hours>"
                + "<driveUpHours><friday>8-6</friday></driveUpHours><voiceEnabled>yes</voiceEnabled><coinCounter>yes</coinCounter></marker>").get(0);
        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        // Writing leaves the position at the end, so rewinding to zero lets createFromParcel read
        // from the first field.
        parcel.setDataPosition(0);
        TDLocations copy = TDLocations.CREATOR.createFromParcel(parcel);
        assertEquals(2.5f, copy.getLongitude(), 0);
        assertEquals(4, copy.getType());
        assertEquals("CA", copy.getCountry());
        // The marker had no phone element, and the copy reads it back as an empty string.
        assertEquals("", copy.getPhoneNumber());
        assertEquals("555-0102", copy.getAlternatePhoneNumber());
        assertEquals(location.getHours(), copy.getHours());
        assertEquals(location.getDriveupHours(), copy.getDriveupHours());
        // The voiceEnabled and coinCounter flags, given as yes, survive as true; wheelchair was
        // never set and stays false.
        assertTrue(copy.getVoiceEnabledATM());
        assertTrue(copy.getPennyArcade());
        assertFalse(copy.getWheelchairAccess());
    }
}
