/*
 * Writes messages at four levels under one shared tag, which subclasses reuse.
 */
package com.velsabex.protocol.utils;

import android.util.Log;

/**
 * 协议层日志
 */
public class Logger {

    protected static final String TAG = "Cloudrive";

    public static void i(String msg) {
        // String.valueOf turns a null message into the text "null" instead of passing null on to
        // Log.
        Log.i(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void e(Throwable e) {
        Log.e(TAG, String.valueOf(e.getMessage()), e);
    }
}
