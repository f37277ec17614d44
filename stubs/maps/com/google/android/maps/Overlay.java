/*
 * Stand-in for the maps library a device provides (no registry serves it): a layer of a MapView.
 * It draws nothing.
 */
package com.google.android.maps;

/**
 * Lacks the library's draw and onTap methods.
 */
public abstract class Overlay {
}
