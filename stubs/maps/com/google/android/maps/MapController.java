/*
 * Stand-in for the maps library a device provides (no registry serves it): moves its MapView.
 */
package com.google.android.maps;

public class MapController {
    private final MapView mMapView;

    MapController(MapView mapView) {
        mMapView = mapView;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mMapView.mLatitudeSpan = latSpanE6;
        mMapView.mLongitudeSpan = lonSpanE6;
    }

    /**
     * Jumps at once; the library animates the move.
     */
    public void animateTo(GeoPoint point) {
        mMapView.mCenter = point;
    }
}
