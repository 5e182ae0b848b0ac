/*
 * Keeps three parallel lists of per-axis samples and reports which axis has the largest sum. add
 * and clear always change all three lists together so indexes stay aligned, and every method
 * synchronizes on the instance.
 */
package com.velsabex.c1952d.chery.logic.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class ShakeQueue {
    private List<Float> xFloats = new ArrayList<>();
    private List<Float> yFloats = new ArrayList<>();
    private List<Float> zFloats = new ArrayList<>();

    public ShakeQueue() {
    }

    public synchronized void add(float x, float y, float z) {
        xFloats.add(x);
        yFloats.add(y);
        zFloats.add(z);
    }

    public synchronized void clear() {
        xFloats.clear();
        yFloats.clear();
        zFloats.clear();
    }

    /**
     * The method sums each list and picks the axis with a strictly largest sum; ties and an empty
     * queue fall to X. For example, sums of x=5, y=5, z=2 give X.
     */
    public synchronized MaxType checkMaxType() {
        MaxType retType;

        float sumx = 0;
        float sumy = 0;
        float sumz = 0;
        // The loop indexes y and z by the x size, which relies on add keeping the three lists the
        // same length.
        for (int i = 0; i < xFloats.size(); i++) {
            sumx += xFloats.get(i);
            sumy += yFloats.get(i);
            sumz += zFloats.get(i);
        }

        Log.d("", "sumx=" + sumx + ";sumy=" + sumy + ";sumz=" + sumz);

        if (sumx > sumy && sumx > sumz) {
            retType = MaxType.X;
        } else if (sumy > sumx && sumy > sumz) {
            retType = MaxType.Y;
        } else if (sumz > sumx && sumz > sumy) {
            retType = MaxType.Z;
        } else {//没有唯一的最大值
            retType = MaxType.X;
        }

        return retType;
    }


    public enum MaxType {
        X, Y, Z
    }
}
