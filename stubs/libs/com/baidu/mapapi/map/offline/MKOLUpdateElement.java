// Stand-in for the Baidu map SDK class MKOLUpdateElement, doing just what the app calls:
// the download state of one city's offline map, as plain fields.
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {

    public int cityID;
    public String cityName;
    /** 下载进度 */
    public int ratio;
    /** 下载状态 */
    public int status;
    /** 是否有更新 */
    public boolean update;
    /** 服务端数据大小 */
    public int serversize;
}
