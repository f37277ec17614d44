package com.td.maps;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.KeyEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.td.R;
import com.td.app.LocatorDetailsActivity;
import com.td.data.OurLocation;
import com.td.data.TDLocations;

import java.util.ArrayList;

/**
 * Map overlay that keeps its own list of TDOverlayItem objects. Tapping an item shows a dialog
 * whose details button opens LocatorDetailsActivity.
 */
public class TDItemizedOverlay extends ItemizedOverlay<TDOverlayItem> {
    private ArrayList<TDOverlayItem> mOverlays; // All overlay items to show
    
    // Context to draw message in 
    protected Context mContext;

    public TDItemizedOverlay(Drawable defaultMarker, Context context) {
        // boundCenterBottom anchors the marker's bottom-centre on the item's GeoPoint, so the tip
        // of the pin image sits on the location rather than its middle.
        super(boundCenterBottom(defaultMarker));
        
        mContext = context;
        
        mOverlays = new ArrayList<TDOverlayItem>();
    }
    
    /**
     * Removes all added overlay items and populates overlay.
     */
    public void clearOverlays() {
        this.mOverlays.clear();
        this.populate();
    }
    
    /**
     * Adds passed overlay item to internal list of overlays and populates
     * overlay.
     */
    public void addOverlay(TDOverlayItem overlay) {
        if (overlay != null) {
            this.mOverlays.add(overlay);
            // populate() must follow every change to the list. ItemizedOverlay rereads size() and
            // createItem() only when it runs, and until then it keeps drawing and hit-testing the
            // old set.
            this.populate();
        }
    }

    /**
     * Returns item in internal overlays based on its location value in internal
     * list. Returns an empty default item if nothing found.
     */
    @Override
    protected TDOverlayItem createItem(int i) {
        TDOverlayItem itemToReturn = null;
        // ItemizedOverlay may ask for any index it holds. Out-of-range indexes and null entries
        // get a placeholder item at (0,0) instead of null, so the base class never receives a null
        // item.
        if (this.mOverlays.size() > i && i >= 0) {
            itemToReturn = this.mOverlays.get(i);
        }
        if (itemToReturn == null) {
            // Return default value.
            itemToReturn = new TDOverlayItem(new GeoPoint(0, 0), new StringBuffer().toString(), new StringBuffer().toString(),
                    new TDLocations(), new OurLocation(new Location(new StringBuffer().toString()), new StringBuffer().toString(), Boolean.FALSE, Boolean.FALSE));
        }
        return itemToReturn;
    }

    /**
     * Returns amount of currently stored overlays.
     */
    @Override
    public int size() {
        return this.mOverlays.size();
    }

    /**
     * Callback when an overlay is tapped. Displays dialog with some information
     * about the TD location in the passed overlay.
     */
    @Override
    protected boolean onTap(int index) {
        boolean toReturn = false;
        // Bounds are checked again here because the list may have been cleared after the last
        // populate(). Returning false lets the tap pass on to other overlays.
        if (index >= 0 && index < this.mOverlays.size()) {
            // Get the tapped item.
            final TDOverlayItem item = this.mOverlays.get(index);
            if (item != null) {
                // Get the TD location for it.
                final TDLocations location = item.getLocation();
                if (location != null) {
                    // Get the customer location for it.
                    final OurLocation ourLocation = item.getOurLocation();
                    // A dialog is shown only when the item has both a TD location and a customer
                    // location and a context exists. Otherwise the tap is not consumed.
                    if (ourLocation != null && this.mContext != null) {
                        // Create dialog box.
                        AlertDialog.Builder dialog = new AlertDialog.Builder(this.mContext);
                        // Disallow to cancel by clicking outside.
                        dialog.setCancelable(false);
                        // Add title to dialog if provided.
                        String title = item.getTitle();
                        // The title and message are only set when non-empty, so an item without
                        // them shows a dialog with just the buttons.
                        if (title != null && title.length() > 0) {
                            dialog.setTitle(title);
                        }
                        // Add body to dialog if provided.
                        String body = item.getSnippet();
                        if (body != null && body.length() > 0) {
                            dialog.setMessage(body);
                        }
                        // Add cancel option.
                        dialog.setNegativeButton(R.string.CANCEL , new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int id) {
                              // Dismiss dialog box.
                              dialog.dismiss();
                          }
                        });
                        // Add details option.
                        dialog.setPositiveButton(R.string.TD_ITEMIZED_OVERLAY_DETAILS , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Dismiss dialog box.
                                dialog.dismiss();
                                
                                // Create intent to go to Locator Details Activity.
                                Intent intent = new Intent(mContext, LocatorDetailsActivity.class);
                                // Add passed data to it.
                                intent.putExtra(LocatorDetailsActivity.BUNDLE_KEY_TD_LOCATION, location);
                                // location and ourLocation are final copies taken from the tapped
                                // item at tap time. Later changes to the overlay list do not
                                // change what the details screen receives.
                                intent.putExtra(LocatorDetailsActivity.BUNDLE_KEY_LOCATION, ourLocation);
                                // Launch Locator Details Activity.
                                mContext.startActivity(intent);
                            }
                        });
                        // With setCancelable(false) the back key would not close the dialog. This
                        // listener dismisses it explicitly and reports the key as handled.
                        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                // Remember whether event was handled or not.
                                boolean toReturn = false;
                                switch (keyCode) {
                                    // If the back key is pressed,
                                    case KeyEvent.KEYCODE_BACK:
                                        // Close dialog box.
                                        dialog.dismiss();
                                        // Event was handled.
                                        toReturn = true;
                                        break;
                                }
                                return toReturn;
                            }
                        });
                        // Actually create dialog box.
                        Dialog alert = dialog.create();
                        // Show dialog box.
                        alert.show();
                        // Tap event handled.
                        toReturn = true;
                    }
                }
            }
        }
        // true only when a dialog was actually shown.
        return toReturn;
    } // End of onTap().

}
