// Stand-in for the Baidu location SDK interface BDLocationListener, doing just what the app calls.
package com.baidu.location;

public interface BDLocationListener {

    /** 定位结果回调，在主线程调用 */
    void onReceiveLocation(BDLocation location);
}
