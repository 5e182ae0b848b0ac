// Stand-in for the Baidu map SDK class MapStatusUpdate, doing just what the app calls:
// a change of a map's centre, zoom or shown box, applied by BaiduMap.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdate {

    private final LatLng target;
    /** NaN keeps the zoom. */
    private final float zoom;
    private final LatLngBounds bounds;

    MapStatusUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    /** A box is shown by centring on it; with no view size to fit, the zoom stays. */
    MapStatus applyTo(MapStatus status) {
        LatLng newTarget = bounds != null ? bounds.getCenter() : target;
        return new MapStatus(newTarget, Float.isNaN(zoom) ? status.zoom : zoom);
    }
}
