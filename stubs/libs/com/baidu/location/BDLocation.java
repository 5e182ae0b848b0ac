// Stand-in for the Baidu location SDK class BDLocation, doing just what the app calls:
// a position and how it was found.
package com.baidu.location;

public class BDLocation {

    /** GPS定位结果 */
    public static final int TypeGpsLocation = 61;
    /** 网络定位结果 */
    public static final int TypeNetWorkLocation = 161;
    /** 定位失败，没有位置 */
    public static final int TypeServerError = 167;

    private final double latitude;
    private final double longitude;
    private final int locType;

    BDLocation(double latitude, double longitude, int locType) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getLocType() {
        return locType;
    }
}
