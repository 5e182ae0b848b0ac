package com.velsabex.c1952d.chery.utils;

import android.util.Log;

/**
 * 日志工具，所有日志使用同一个tag输出到android.util.Log
 */
public class Logger {

    private static final String TAG = "Cloudrive";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void w(Throwable tr) {
        Log.w(TAG, tr);
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable tr) {
        Log.e(TAG, "", tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
