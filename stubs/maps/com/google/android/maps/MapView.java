/*
 * Stand-in for the maps library a device provides (no registry serves it). It inflates from a
 * layout and draws nothing; it keeps its overlays, and its controller sets the span and centre.
 */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    private final List<Overlay> mOverlays = new ArrayList<Overlay>();
    private final MapController mController = new MapController(this);
    int mLatitudeSpan;
    int mLongitudeSpan;
    GeoPoint mCenter = new GeoPoint(0, 0);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Ignored here; the library shows or hides its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return mOverlays;
    }

    public MapController getController() {
        return mController;
    }

    public int getLatitudeSpan() {
        return mLatitudeSpan;
    }

    public int getLongitudeSpan() {
        return mLongitudeSpan;
    }

    public GeoPoint getMapCenter() {
        return mCenter;
    }
}
