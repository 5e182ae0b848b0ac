// Stand-in for the Baidu map SDK class OverlayOptions, doing just what the app calls:
// the options a map turns into an overlay.
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

    /** Builds the overlay these options describe. */
    abstract Overlay newOverlay();
}
