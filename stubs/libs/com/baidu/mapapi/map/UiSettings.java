// Stand-in for the Baidu map SDK class UiSettings, doing just what the app calls:
// whether the map shows its compass.
package com.baidu.mapapi.map;

public class UiSettings {

    private boolean compassEnabled = true;

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }
}
