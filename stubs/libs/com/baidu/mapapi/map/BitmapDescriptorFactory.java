// Stand-in for the Baidu map SDK class BitmapDescriptorFactory, doing just what the app calls:
// marker pictures from a bitmap or from a drawable resource.
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.baidu.mapapi.SDKInitializer;

public class BitmapDescriptorFactory {

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }

    /** Needs SDKInitializer.initialize first; a resource that is not a bitmap gives a null picture. */
    public static BitmapDescriptor fromResource(int resId) {
        return new BitmapDescriptor(BitmapFactory.decodeResource(
                SDKInitializer.getContext().getResources(), resId));
    }
}
