/*
 * Bundles a Location with a description and GPS and searched flags, and carries them across
 * component boundaries as a Parcelable. writeToParcel writes the location, the description and the
 * two flags in that order, and the Parcel constructor reads them back in the same order. Any new
 * field must be added to both at the same position.
 */
package com.td.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

public class OurLocation implements Parcelable {

	private Location mLocation;
	private String mDescription;
	private Boolean mIsGPSLocation;
	private Boolean mIsSearched;
	
	public OurLocation (Location location, String description, Boolean isGPSLocation, Boolean isSearched) {
		mLocation = location;
		mDescription = description;
		mIsGPSLocation = isGPSLocation;
		mIsSearched = isSearched;
		
	}
	
	protected OurLocation(Parcel in) {
        if (in != null) {
            mLocation = Location.CREATOR.createFromParcel(in);
            mDescription = in.readString();
            Object value;
            
            // A value that is not a Boolean leaves the flag null.
            value = in.readValue(null);
            if (value instanceof Boolean) {
            	mIsGPSLocation = (Boolean) value;
            }
            value = in.readValue(null);
            if (value instanceof Boolean) {
            	mIsSearched = (Boolean) value;
            }
        }
    }
	
	//Methods
	public Location getLocation() {
		return mLocation;
	}
	
	public String getDescription() {
		return mDescription;
	}

	/**
	 * Returns a Boolean that can be null, so unboxing it directly may throw.
	 */
	public Boolean isGPSLocation() {
		return mIsGPSLocation;
	}
	
	public Boolean isSearched() {
		return mIsSearched;
	}
	
	//Parcel Logic
	public static final Parcelable.Creator<OurLocation> CREATOR = new Parcelable.Creator<OurLocation>() {
        @Override
        public OurLocation createFromParcel(Parcel in) {
            return new OurLocation(in);
        }

        @Override
        public OurLocation[] newArray(int size) {
            return new OurLocation[size];
        }
    };
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        if (out != null) {
        	// Null fields are replaced on this object itself, not only in the parcel. After
        	// writing, the getters return a new Location, a blank description and FALSE flags
        	// instead of null.
        	if (mLocation == null) {
        		mLocation = new Location(new StringBuffer().toString());
        	}
            mLocation.writeToParcel(out, flags);
            
            if (mDescription == null) {
            	mDescription = new StringBuffer().toString();
            }
            out.writeString(mDescription);
            
            if (mIsGPSLocation == null) {
            	mIsGPSLocation = Boolean.FALSE;
            }
            out.writeValue(mIsGPSLocation);
            
            if (mIsSearched == null) {
            	mIsSearched = Boolean.FALSE;
            }
            out.writeValue(mIsSearched);
        }
    }
	
}
