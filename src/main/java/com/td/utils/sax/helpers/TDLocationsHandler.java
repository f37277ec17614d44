/*
 * SAX callbacks that turn a locations XML feed into a list of TDLocations objects. startElement
 * opens a new location at each marker element and reads its coordinates, distance, type, id and
 * country from attributes; it also raises flags when an hours or drive-up hours block opens.
 * characters buffers element text without newlines or tabs, and endElement stores that text into
 * the current location according to the element name and flags. The location joins the list when
 * its marker closes. Every element, attribute and true-value name comes from string resources
 * through ResManager.
 */
package com.td.utils.sax.helpers;

import android.util.Log;

import com.td.R;
import com.td.data.TDLocations;
import com.td.utils.ResManager;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

//Basic SAX Parser to parse the TD Locations XML file.
//Not meant for use with other XML feeds.
public class TDLocationsHandler extends DefaultHandler{

    /**
     * Holds each location whose marker element has closed; getParsedData hands out this same list,
     * not a copy.
     */
    private ArrayList<TDLocations> mLocationList;
    /**
     * Null only before the first marker; it is never reset when a marker ends, and endElement
     * skips all elements while it is null.
     */
    private TDLocations mCurrentLocation;
    /**
     * Cleared at every start and end tag, so an end tag sees only the text since the previous tag:
     * in <address>abc<x/>def</address> the address becomes "def".
     */
    private StringBuffer mBuilder;

    /**
     * These flags choose whether a day element goes to the normal or the drive-up hours; if both
     * are true, endElement favours normal hours.
     */
    private boolean mInHours = false;
    private boolean mInDriveupHours = false;

    public TDLocationsHandler(){
        super();
        mLocationList = new ArrayList<TDLocations>();
        mBuilder = new StringBuffer();
    }

    /**
     * Call after parsing has finished; a marker whose end tag never arrived is not in the list.
     */
    public ArrayList<TDLocations> getParsedData(){
        return mLocationList;
    }

    @Override
    public void startElement(String namespaceURI, String localName,
            String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, qName, atts);
        // Matching uses localName only; qName is never consulted.
        if(localName != null){
            if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_MARKER_KEY))){
                // Each marker start replaces any unfinished location; attributes that are absent
                // or fail to parse leave that field at its TDLocations default.
                mCurrentLocation = new TDLocations();

                String temp;
                temp = atts.getValue(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_LAT_KEY));
                if(temp != null){
                    // A malformed number such as lat="abc" is logged and skipped, and the location
                    // is still kept.
                    try{
                        float latitude = Float.parseFloat(temp);
                        mCurrentLocation.setLatitude(latitude);
                    } catch (NumberFormatException e) {
                        Log.e(ResManager.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }

                temp = atts.getValue(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_LNG_KEY));
                if(temp != null){
                    try{
                        float longitude = Float.parseFloat(temp);
                        mCurrentLocation.setLongitude(longitude);
                    } catch (NumberFormatException e) {
                        Log.e(ResManager.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }

                temp = atts.getValue(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_DISTANCE_KEY));
                if(temp != null){
                    try{
                        float distance = Float.parseFloat(temp);
                        mCurrentLocation.setDistance(distance);
                    } catch (NumberFormatException e) {
                        Log.e(ResManager.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }

                // Type is parsed as an int, so a value like "2.0" throws, is logged, and type
                // keeps its default.
                temp = atts.getValue(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_TYPE_KEY));
                if(temp != null){
                    try{
                        int type = Integer.parseInt(temp);
                        mCurrentLocation.setType(type);
                    } catch (NumberFormatException e) {
                        Log.e(ResManager.class.getName(), e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }

                // Id and country are stored verbatim, without trimming or validation.
                temp = atts.getValue(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_ID_KEY));
                if(temp != null){
                    mCurrentLocation.setId(temp);
                }

                temp = atts.getValue(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_COUN_KEY));
                if(temp != null){
                    mCurrentLocation.setCountry(temp);
                }

            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_HOURS_KEY))){
                // An hours block before the first marker sets no flag because no location exists
                // yet.
                if(mCurrentLocation != null){
                    mInHours = true;
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_DRIVE_UP_HOURS_KEY))){
                if(mCurrentLocation != null){
                    mInDriveupHours = true;
                }
            }
        }
        // Clearing here drops text that came before this start tag, such as whitespace between
        // sibling elements.
        mBuilder.setLength(0);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName)
            throws SAXException {
        super.endElement(namespaceURI, localName, qName);

        // characters has already removed \n, \r and \t, and trim strips the remaining edge spaces,
        // e.g. "  9:00 - 5:00 " becomes "9:00 - 5:00".
        String temp = mBuilder.toString();
        temp = temp.trim();
        // Before the first marker nothing is recorded, though the buffer is still cleared at the
        // end.
        if(localName != null && mCurrentLocation != null){
            if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_MARKER_KEY))){
                // The location is added only at its end tag, after all its child elements have
                // written into it.
                mLocationList.add(mCurrentLocation);
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_ADDRESS_KEY))){
                mCurrentLocation.setAddress(temp);
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_PHONE_NO_KEY))){
                mCurrentLocation.setPhoneNumber(temp);
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_ALTERNATIVE_PHONE_KEY))){
                mCurrentLocation.setAlternatePhoneNumber(temp);
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_HOURS_KEY))){
                mInHours = false;
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_MONDAY_KEY))){
                // A day element outside both hours blocks matches neither flag and is ignored.
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_MONDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_MONDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_TUESDAY_KEY))){
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_TUESDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_TUESDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_WEDNESDAY_KEY))){
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_WEDNESDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_WEDNESDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_THURSDAY_KEY))){
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_THURSDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_THURSDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_FRIDAY_KEY))){
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_FRIDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_FRIDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_SATURDAY_KEY))){
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_SATURDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_SATURDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_SUNDAY_KEY))){
                if(mInHours){
                    mCurrentLocation.addHours(TDLocations.KEY_SUNDAY, temp);
                }else if(mInDriveupHours){
                    mCurrentLocation.addDriveupHours(TDLocations.KEY_SUNDAY, temp);
                }
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_DRIVE_UP_HOURS_KEY))){
                mInDriveupHours = false;
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_WHEELCHAIR_KEY))){
                // Feature flags go through checkBooleanOfString, so empty or unrecognised text
                // yields false.
                mCurrentLocation.setWheelchairAccess(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_DRIVE_UP_KEY))){
                mCurrentLocation.setDriveupATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_WALK_UP_KEY))){
                mCurrentLocation.setWalkupATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_ACCEPT_DEPOSIT_KEY))){
                mCurrentLocation.setAcceptDepositATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_VOICE_ENABLED_KEY))){
                mCurrentLocation.setVoiceEnabledATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_ENVELOPE_FREE_KEY))){
                mCurrentLocation.setEnvelopeFreeATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_WALK_UP_ACCEPT_DEPOSIT_KEY))){
                mCurrentLocation.setWalkupAcceptDepositATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_WALK_UP_VOICE_ENABLED_KEY))){
                mCurrentLocation.setWalkupVoiceEnabledATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_WALK_UP_ENVELOPE_FREE_KEY))){
                mCurrentLocation.setWalkupEnvelopeFreeATM(checkBooleanOfString(temp));
            }else if(localName.equals(ResManager.getString(R.string.TD_LOCATIONS_HANDLER_PENNY_ARCADE_KEY))){
                mCurrentLocation.setPennyArcade(checkBooleanOfString(temp));
            }
        }
        // Resetting here keeps a parent's closing text free of its children's content.
        mBuilder.setLength(0);
    }


    /**
     * A parser may split one text node over several calls, so each chunk is appended rather than
     * assigned.
     */
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        super.characters(ch, start, length);
        //A workaround to remove newlines, tabs and other formatting
        //clutter from the parsed values
        if(ch != null){
            final int size = ch.length;
            // If start plus length would run past the array end, the whole chunk is dropped rather
            // than partly copied.
            if(size - start >= length){
                for(int i = 0; i < length; i++){
                    final char temp = ch[i + start];
                    // Spaces survive until the trim in endElement, but removed line breaks join
                    // words: "123 Main\nSt" buffers as "123 MainSt".
                    if(temp != '\n' && temp != '\r' && temp != '\t'){
                        mBuilder.append(temp);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the text matches, ignoring case, an entry in the
     * TD_LOCATIONS_HANDLER_TRUE_ARRAY resource; null or empty text, or a null or empty array,
     * gives false.
     */
    private boolean checkBooleanOfString(String candidate){
        if(candidate != null){
            if(candidate.length() != 0){
                // The array is fetched from resources again on every call.
                String[] values = ResManager.getStringArray(R.array.TD_LOCATIONS_HANDLER_TRUE_ARRAY);
                if(values != null && values.length != 0){
                    for(String val : values){
                        if(candidate.equalsIgnoreCase(val)){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

}
