/*
 * Holds the details of one location (coordinates, distance, type, contact numbers, opening and
 * drive-up hours, and ten feature flags) and turns some of them into display text. Hours are
 * stored in Bundles keyed by the KEY_ day constants and are rendered by grouping consecutive days
 * with equal hours. Day labels and the closed label come from resources in the no-argument
 * constructor and are not parceled, so the Parcel constructor calls it before reading fields.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.td.data;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.td.R;
import com.td.utils.ResManager;

import java.util.ArrayList;

/**
 * A data bag class to store one TD location attributes (ATM, BRANCH or TDW), such as
 * location type, id, address, latitude, longitude, distance to current location, etc.
 *
 */
public class TDLocations implements Parcelable {
    // day of week used by KEY when storing hours
    public static final String KEY_MONDAY = ResManager.getString(R.string.TD_LOCATIONS_MONDAY_KEY);
    /**
     * Day keys, the unit label and the other static strings are read through ResManager once, when
     * the class is initialised, and keep the values resolved at that moment.
     */
    public static final String KEY_TUESDAY = ResManager.getString(R.string.TD_LOCATIONS_TUESDAY_KEY);
    public static final String KEY_WEDNESDAY = ResManager.getString(R.string.TD_LOCATIONS_WEDNESDAY_KEY);
    public static final String KEY_THURSDAY = ResManager.getString(R.string.TD_LOCATIONS_THURSDAY_KEY);
    public static final String KEY_FRIDAY = ResManager.getString(R.string.TD_LOCATIONS_FRIDAY_KEY);
    public static final String KEY_SATURDAY = ResManager.getString(R.string.TD_LOCATIONS_SATURDAY_KEY);
    public static final String KEY_SUNDAY = ResManager.getString(R.string.TD_LOCATIONS_SUNDAY_KEY);

    public static final String MEASUREMENT = ResManager.getString(R.string.TD_LOCATIONS_MEASUREMENT);

    // types of TD locations
    public static final int TYPE_ATM = 0x0001;
    /**
     * Types are distinct bit values, but getStringTypeName compares for equality. A combined value
     * such as TYPE_ATM | TYPE_BRANCH (3) therefore gets an empty name.
     */
    public static final int TYPE_BRANCH = 0x0002;
    public static final int TYPE_TDW = 0x0004;

    private float mLatitude;
    private float mLongitude;
    /**
     * Only stored here; it is set from outside through setDistance or a parcel, and
     * getFormattedDistance appends the MEASUREMENT label to it.
     */
    private float mDistance;

    private int mType;

    private String mID;
    private String mCountry;
    private String mAddress;
    private String mPhoneNumber;
    private String mPhoneNumber2;
    /**
     * Label shown in place of an hours value equal to the closed key; it comes from resources and
     * is not parceled.
     */
    private String mClosed;

    /**
     * Maps a day key from KEY_MONDAY to KEY_SUNDAY to its hours text. Keys outside those seven are
     * kept and count toward size(), but getHours never shows them.
     */
    private Bundle mHours = new Bundle();
    private Bundle mDriveupHours = new Bundle();
    /**
     * Display labels in Monday-to-Sunday order; index i must match the day whose hours sit at
     * index i in getHours.
     */
    private ArrayList<String> mDaysOfWeek = new ArrayList<String>();

    /**
     * Feature flags are parceled as ten boxed Booleans in declaration order.
     */
    private boolean mWheelchairAccess;
    private boolean mDriveupATM;
    private boolean mWalkupATM;
    private boolean mAcceptDepositATM;
    private boolean mVoiceEnabledATM;
    private boolean mEnvelopeFreeATM;
    private boolean mWalkupAcceptDepositATM;
    private boolean mWalkupVoiceEnabledATM;
    private boolean mWalkupEnvelopeFreeATM;
    private boolean mPennyArcade;

    protected TDLocations(Parcel in) {
        // Calling this() first restores the day labels and closed label, which writeToParcel does
        // not write.
        this();
        
        if (in != null) {
            // The read order must stay exactly as in writeToParcel: three floats, one int, five
            // strings, two bundles, then ten Boolean values.
            mLatitude = in.readFloat();
            mLongitude = in.readFloat();
            mDistance = in.readFloat();
            mType = in.readInt();

            mID = in.readString();
            mCountry = in.readString();
            mAddress = in.readString();
            mPhoneNumber = in.readString();
            mPhoneNumber2 = in.readString();

            // The parceled bundles replace the empty ones created by the field initialisers.
            mHours = in.readBundle();
            mDriveupHours = in.readBundle();

            Object value;
            // readValue returns a boxed Boolean; anything else leaves the flag at its default of
            // false.
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mWheelchairAccess = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mDriveupATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mWalkupATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mAcceptDepositATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mVoiceEnabledATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mEnvelopeFreeATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
            	mWalkupAcceptDepositATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
            	mWalkupVoiceEnabledATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
            	mWalkupEnvelopeFreeATM = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
                mPennyArcade = (Boolean) value;
            }
        }
    }

    public TDLocations() {
        // Order matters: the labels line up by index with the Monday-first list of hours built in
        // getHours and getDriveupHours.
        mDaysOfWeek.add(ResManager.getString(R.string.MONDAY));
        mDaysOfWeek.add(ResManager.getString(R.string.TUESDAY));
        mDaysOfWeek.add(ResManager.getString(R.string.WEDNESDAY));
        mDaysOfWeek.add(ResManager.getString(R.string.THURSDAY));
        mDaysOfWeek.add(ResManager.getString(R.string.FRIDAY));
        mDaysOfWeek.add(ResManager.getString(R.string.SATURDAY));
        mDaysOfWeek.add(ResManager.getString(R.string.SUNDAY));
        mClosed = ResManager.getString(R.string.TD_LOCATIONS_CLOSED);
    }

    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float latitude) {
        this.mLatitude = latitude;
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float longitude) {
        this.mLongitude = longitude;
    }

    /**
     * Returns the distance from the current location to this location.
     * @return distance
     */
    public float distance() {
        return mDistance;
    }

    /**
     * Set the distance.
     *
     * @param distance
     */
    public void setDistance(float distance) {
        this.mDistance = distance;
    }

    /**
     * Returns the type of the location.
     *
     * @return <code>TYPE_ATM</code>, <code>TYPE_BRANCH</code>, or <code>TYPE_TDW</code>
     */
    public int getType() {
        return mType;
    }

    /**
     * Set type of the location.
     *
     * @param type either or <code>TYPE_ATM</code>, <code>TYPE_BRANCH</code>, or <code>TYPE_TDW</code>
     */
    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Returns the branch/store id of the TD location
     *
     * @return location id
     */
    public String getId() {
        return mID;
    }

    /**
     * Set branch/store id of the TD Location
     *
     * @param id location id
     */
    public void setId(String id) {
        this.mID = id;
    }

    public String getCountry() {
        return mCountry;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }

    /**
     * Returns the address of the TD Location
     *
     * @return address
     */
    public String getAddress() {
        return mAddress;
    }

    /**
     * Sets the address of the TD Location
     *
     * @param address address
     */
    public void setAddress(String address) {
        this.mAddress = address;
    }

    /**
     * Returns the phone number of the TD Location.
     *
     * @return primary phone number
     */
    public String getPhoneNumber() {
        return mPhoneNumber;
    }

    /**
     * Sets the phone number of the TD Location.
     *
     * @param phoneNumber primary phone number
     */
    public void setPhoneNumber(String phoneNumber) {
        this.mPhoneNumber = phoneNumber;
    }

    /**
     * Returns the alternative phone number of the TD Location.
     *
     * @return alternative phone number
     */
    public String getAlternatePhoneNumber() {
        return mPhoneNumber2;
    }

    /**
     * Sets the alternative phone number of the specific TD Location.
     *
     * @param phoneNumber alternative phone number
     */
    public void setAlternatePhoneNumber(String phoneNumber){
        this.mPhoneNumber2 = phoneNumber;
    }

    /**
     * Returns the opening hours formatted for display, one line per run of
     * consecutive days with the same hours, e.g. "day - day: hours".
     * @return formatted hours, or null if none are set
     */
    public String getHours() {
        // An empty bundle gives null. A bundle holding only unrecognised keys passes this check,
        // and every day then reads as empty, so the result is one line spanning the first to the
        // last day label with no hours.
        if (mHours == null || mHours.size() == 0) {
            return null;
        }

        StringBuffer hours = new StringBuffer();
        ArrayList<String> array = new ArrayList<String>();
        String value = mHours.getString(KEY_MONDAY);
        // A missing day becomes an empty string, so the grouping loop never sees null, and two
        // adjacent missing days merge into one empty-hours range.
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mHours.getString(KEY_TUESDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mHours.getString(KEY_WEDNESDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mHours.getString(KEY_THURSDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mHours.getString(KEY_FRIDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mHours.getString(KEY_SATURDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mHours.getString(KEY_SUNDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);

        if (array.size() == 0 || array.size() > 7 || mDaysOfWeek.size() == 0 || mDaysOfWeek.size() > 7) {
            return null;
        }

        // Each pass from day 0 to 5 starts a run and extends it while the next day's hours match,
        // ignoring case. The inner loop leaves i on the first different day, and the --i below
        // lets the outer i++ land back on it. Example: Monday to Friday "9-5", Saturday "10-2" and
        // Sunday closed give "Monday - Friday: 9-5", then "Saturday: 10-2", then Sunday alone
        // through the else branch.
        for (int i = 0; i < 7; i++) {
            if (i != 6) {
                int start = i;
                int end = i;
                String hour1 = array.get(i);
                for (i++; i < 7; i++) {
                    String hour2 = array.get(i);
                    if (hour1 != null && hour2 != null && hour1.equalsIgnoreCase(hour2)) {
                        end = i;
                    } else {
                        break;
                    }
                }
                hours.append(mDaysOfWeek.get(start));
                if (start != end) {
                    hours.append(' ');
                    hours.append('-');
                    hours.append(' ');
                    hours.append(mDaysOfWeek.get(end));
                }
                hours.append(':');
                hours.append(' ');
                if (hour1 == null) {
                    hour1 = new StringBuffer().toString();
                }
                // Hours equal to the closed key, ignoring case, are shown as the closed label
                // instead of the raw value.
                if (hour1.equalsIgnoreCase(ResManager.getString(R.string.TD_LOCATIONS_CLOSED_KEY))) {
                    hours.append(mClosed);
                } else {
                    hours.append(hour1);
                }
                // No newline is added once a run reaches Sunday, so the text does not end with a
                // line break. In that case i is 7, --i gives 6, and the outer i++ exits without
                // printing Sunday again.
                if (end < 6) {
                    hours.append('\n');
                }
                --i;
            } else {
                // Reached only when Saturday's hours differ from Sunday's, so Sunday gets its own
                // last line.
                hours.append(mDaysOfWeek.get(i));
                hours.append(':');
                hours.append(' ');
                String hour1 = array.get(i);
                if (hour1 != null) {
                    if (hour1.equalsIgnoreCase(ResManager.getString(R.string.TD_LOCATIONS_CLOSED_KEY))) {
                        hours.append(mClosed);
                    } else {
                        hours.append(hour1);
                    }
                }
            }
        }

        return hours.toString();
    }

    /**
     * Keys must be the KEY_ day constants for getHours to use them. A repeated day overwrites the
     * earlier hours, and a null hours value is later shown as empty.
     */
    public void addHours(String day, String hours) {
        if (day == null || day.length() == 0) {
            return;
        }

        mHours.putString(day, hours);
    }

    public String getDriveupHours() {
        // Mirrors getHours step for step over mDriveupHours, so the two outputs stay alike only
        // while both methods are edited together.
        if (mDriveupHours == null || mDriveupHours.size() == 0) {
            return null;
        }

        StringBuffer hours = new StringBuffer();
        ArrayList<String> array = new ArrayList<String>();
        String value = mDriveupHours.getString(KEY_MONDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mDriveupHours.getString(KEY_TUESDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mDriveupHours.getString(KEY_WEDNESDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mDriveupHours.getString(KEY_THURSDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mDriveupHours.getString(KEY_FRIDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mDriveupHours.getString(KEY_SATURDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);
        value = mDriveupHours.getString(KEY_SUNDAY);
        array.add((value == null) ? new StringBuffer().toString() : value);

        if (array.size() == 0 || array.size() > 7 || mDaysOfWeek.size() == 0 || mDaysOfWeek.size() > 7) {
            return null;
        }

        for (int i = 0; i < 7; i++) {
            if (i != 6) {
                int start = i;
                int end = i;
                String hour1 = array.get(i);
                for (i++; i < 7; i++) {
                    String hour2 = array.get(i);
                    if (hour1 != null && hour2 != null && hour1.equalsIgnoreCase(hour2)) {
                        end = i;
                    } else {
                        break;
                    }
                }
                hours.append(mDaysOfWeek.get(start));
                if (start != end) {
                    hours.append(' ');
                    hours.append('-');
                    hours.append(' ');
                    hours.append(mDaysOfWeek.get(end));
                }
                hours.append(':');
                hours.append(' ');
                if (hour1 == null) {
                    hour1 = new StringBuffer().toString();
                }
                if (hour1.equalsIgnoreCase(ResManager.getString(R.string.TD_LOCATIONS_CLOSED_KEY))) {
                    hours.append(mClosed);
                } else {
                    hours.append(hour1);
                }
                if (end < 6) {
                    hours.append('\n');
                }
                --i;
            } else {
                hours.append(mDaysOfWeek.get(i));
                hours.append(':');
                hours.append(' ');
                String hour1 = array.get(i);
                if (hour1 != null) {
                    if (hour1.equalsIgnoreCase(ResManager.getString(R.string.TD_LOCATIONS_CLOSED_KEY))) {
                        hours.append(mClosed);
                    } else {
                        hours.append(hour1);
                    }
                }
            }
        }

        return hours.toString();
    }

    /**
     * Same rules as addHours, writing into the drive-up bundle that getDriveupHours reads.
     */
    public void addDriveupHours(String day, String hours) {
        if (day == null || day.length() == 0) {
            return;
        }

        mDriveupHours.putString(day, hours);
    }

    public boolean getWheelchairAccess() {
        return mWheelchairAccess;
    }

    public void setWheelchairAccess(boolean yesno) {
        this.mWheelchairAccess = yesno;
    }

    public boolean getDriveupATM() {
        return mDriveupATM;
    }

    public void setDriveupATM(boolean yesno) {
        this.mDriveupATM = yesno;
    }

    public boolean getWalkupATM() {
        return mWalkupATM;
    }

    public void setWalkupATM(boolean yesno) {
        this.mWalkupATM = yesno;
    }

    public boolean getAcceptDepositATM() {
        return mAcceptDepositATM;
    }

    public void setAcceptDepositATM(boolean yesno) {
        mAcceptDepositATM = yesno;
    }

    public boolean getVoiceEnabledATM() {
        return mVoiceEnabledATM;
    }

    public void setVoiceEnabledATM(boolean yesno) {
        mVoiceEnabledATM = yesno;
    }

    public boolean getEnvelopeFreeATM() {
        return mEnvelopeFreeATM;
    }

    public void setEnvelopeFreeATM(boolean yesno) {
        mEnvelopeFreeATM = yesno;
    }

    public boolean getWalkupAcceptDepositATM() {
    	return mWalkupAcceptDepositATM;
    }

    public void setWalkupAcceptDepositATM(boolean yesno) {
    	mWalkupAcceptDepositATM = yesno;
    }

    public boolean getWalkupVoiceEnabledATM() {
    	return mWalkupVoiceEnabledATM;
    }

    public void setWalkupVoiceEnabledATM(boolean yesno) {
    	mWalkupVoiceEnabledATM = yesno;
    }

    public boolean getWalkupEnvelopeFreeATM() {
    	return mWalkupEnvelopeFreeATM;
    }

    public void setWalkupEnvelopeFreeATM(boolean yesno) {
    	mWalkupEnvelopeFreeATM = yesno;
    }

    public boolean getPennyArcade() {
        return mPennyArcade;
    }

    public void setPennyArcade(boolean yesno) {
        mPennyArcade = yesno;
    }

    public String getStreetAddress() {
        // Null or empty addresses are returned unchanged.
        if (mAddress == null || mAddress.length() == 0) {
            return mAddress;
        }
        String[] streetAddress = null;
        try {
            // Returns the text before the first comma: "a, b" gives "a", and an address without a
            // comma comes back whole. split drops trailing empty strings, so an address of just
            // "," yields an empty array, and the full address is returned below.
            streetAddress = mAddress.split(Character.valueOf(',').toString());
        } catch (NullPointerException e) {
            Log.e(TDLocations.class.getName(), e.getLocalizedMessage());
            e.printStackTrace();
        }
        if (streetAddress == null || streetAddress.length == 0) {
            return mAddress;
        }
        return streetAddress[0];
    }

    public String getFormattedDistance() {
        StringBuffer distance = new StringBuffer();
        // Ten and above is rounded to a whole number by adding 0.5 and truncating, so 12.6 becomes
        // 13 and 10.4 becomes 10. Smaller values, including negatives, go through the
        // TD_LOCATIONS_DISTANCE_FORMAT resource. The MEASUREMENT unit follows after a space.
        if (mDistance >= 10) {
            distance.append((int) (mDistance + .5f));
        } else {
            distance.append(ResManager.getString(R.string.TD_LOCATIONS_DISTANCE_FORMAT, mDistance));
        }
        distance.append(' ');
        distance.append(MEASUREMENT);
        return distance.toString();
    }
    
    public String getStringTypeName() {
    	// Exact matches only; any other type value gives an empty string.
    	if (mType == TYPE_ATM) {
            return ResManager.getString(R.string.TD_LOCATIONS_ATM);
        } else if (mType == TYPE_BRANCH) {
            return ResManager.getString(R.string.TD_LOCATIONS_BRANCH);
        } else if (mType == TYPE_TDW) {
            return ResManager.getString(R.string.TD_LOCATIONS_TDW);
        } else {
            return new StringBuffer().toString();
        }
    }

    /**
     * Rebuilds an instance through the Parcel constructor, which also reloads the day and closed
     * labels from resources.
     */
    public static final Parcelable.Creator<TDLocations> CREATOR = new Parcelable.Creator<TDLocations>() {
        @Override
        public TDLocations createFromParcel(Parcel in) {
            return new TDLocations(in);
        }

        @Override
        public TDLocations[] newArray(int size) {
            return new TDLocations[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (out != null) {
            out.writeFloat(mLatitude);
            out.writeFloat(mLongitude);
            out.writeFloat(mDistance);
            out.writeInt(mType);

            // Null strings are replaced on this object itself before writing, so after parceling
            // the getters return blanks where they returned null.
            if (mID == null) {
                mID = new StringBuffer().toString();
            }
            out.writeString(mID);
            if (mCountry == null) {
                mCountry = new StringBuffer().toString();
            }
            out.writeString(mCountry);
            if (mAddress == null) {
                mAddress = new StringBuffer().toString();
            }
            out.writeString(mAddress);
            if (mPhoneNumber == null) {
                mPhoneNumber = new StringBuffer().toString();
            }
            out.writeString(mPhoneNumber);
            if (mPhoneNumber2 == null) {
                mPhoneNumber2 = new StringBuffer().toString();
            }
            out.writeString(mPhoneNumber2);

            // The bundles are written as they are. Each boolean goes through writeValue as a boxed
            // Boolean so the reader can type-check it with instanceof.
            out.writeBundle(mHours);
            out.writeBundle(mDriveupHours);
            out.writeValue(mWheelchairAccess);
            out.writeValue(mDriveupATM);
            out.writeValue(mWalkupATM);
            out.writeValue(mAcceptDepositATM);
            out.writeValue(mVoiceEnabledATM);
            out.writeValue(mEnvelopeFreeATM);
            out.writeValue(mWalkupAcceptDepositATM);
            out.writeValue(mWalkupVoiceEnabledATM);
            out.writeValue(mWalkupEnvelopeFreeATM);
            out.writeValue(mPennyArcade);
        }
    }

}
