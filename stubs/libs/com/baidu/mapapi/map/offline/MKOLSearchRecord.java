// Stand-in for the Baidu map SDK class MKOLSearchRecord, doing just what the app calls:
// one city (and its child cities) of the offline map list, as plain fields.
package com.baidu.mapapi.map.offline;

import java.util.ArrayList;

public class MKOLSearchRecord {

    public int cityID;
    public String cityName;
    /** 城市包数据量 */
    public int size;
    public int cityType;
    public ArrayList<MKOLSearchRecord> childCities;
}
