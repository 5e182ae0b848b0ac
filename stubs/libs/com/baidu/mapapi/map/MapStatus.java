// Stand-in for the Baidu map SDK class MapStatus, doing just what the app calls:
// where a map looks (its centre) and how near (its zoom level).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatus {

    /** 地图中心点，未设置时为null */
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
