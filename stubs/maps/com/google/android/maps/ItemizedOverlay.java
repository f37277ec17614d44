/*
 * Stand-in for the maps library a device provides (no registry serves it). It draws nothing;
 * populate() reads the items through size() and createItem(), and a tap on an item's point goes
 * to onTap(index).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final ArrayList<Item> mItems = new ArrayList<Item>();

    /**
     * defaultMarker is dropped here; the library's overlay uses it for items that have no marker
     * of their own.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Sets the marker's bounds so its bottom centre sits on the item's point. */
    protected static Drawable boundCenterBottom(Drawable balloon) {
        if (balloon != null) {
            int width = balloon.getIntrinsicWidth();
            int height = balloon.getIntrinsicHeight();
            balloon.setBounds(-width / 2, -height, width - width / 2, 0);
        }
        return balloon;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        mItems.clear();
        for (int i = 0; i < size(); i++) {
            mItems.add(createItem(i));
        }
    }

    public final Item getItem(int position) {
        return mItems.get(position);
    }

    /** A tap on the map: the first item at that point gets onTap(index). */
    public boolean onTap(GeoPoint point, MapView mapView) {
        for (int i = 0; i < mItems.size(); i++) {
            GeoPoint itemPoint = mItems.get(i).getPoint();
            if (itemPoint.getLatitudeE6() == point.getLatitudeE6() && itemPoint.getLongitudeE6() == point.getLongitudeE6()) {
                return onTap(i);
            }
        }
        return false;
    }

    protected boolean onTap(int index) {
        return false;
    }
}
