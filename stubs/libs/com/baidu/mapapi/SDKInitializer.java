// Stand-in for the Baidu map SDK class SDKInitializer, doing just what the app calls:
// it keeps the application context, which the map classes use to load resources.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    private static Context sContext;

    /** 在使用地图前调用，保存应用的Context */
    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    /** The context given to initialize, or null before it; read by the map classes. */
    public static Context getContext() {
        return sContext;
    }
}
