package com.td.maps;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;
import com.td.data.OurLocation;
import com.td.data.TDLocations;

/**
 * Map item that also carries the TD location and the customer location, both of which the details
 * screen needs.
 */
public class TDOverlayItem extends OverlayItem {
    // Location to show on map.
    private TDLocations mLocation;
    // Customer data.
    private OurLocation mOurLocation;
    
    /**
     * Creates new instance of this object.
     * @param point The geo point to show the overlay at.
     * @param title The title of the overlay.
     * @param body The body of the overlay.
     * @param location The TD location to be displayed.
     * @param ourLocation Customer data.
     */
    public TDOverlayItem(GeoPoint point, String title, String body,
            TDLocations location, OurLocation ourLocation) {
        // Create default object.
        super(point, title, body);
        // Remember incoming data.
        this.mLocation = location;
        // Either value may be null. TDItemizedOverlay.onTap shows no dialog for such an item.
        this.mOurLocation = ourLocation;
    }

    /**
     * Returns TD location.
     */
    public TDLocations getLocation() {
        return mLocation;
    }
    
    /**
     * Returns customer location.
     */
    public OurLocation getOurLocation() {
        return mOurLocation;
    }

}
