/*
 * Extends the protocol logger with warning and error calls that also log a throwable's stack trace
 * under the same tag.
 */
package com.velsabex.c1952d.chery.utils;

import android.util.Log;

/**
 * 日志工具：与协议层的日志同一个tag，另有带异常的警告与错误
 */
public class Logger extends com.velsabex.protocol.utils.Logger {

    public static void w(Throwable tr) {
        Log.w(TAG, tr);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, String.valueOf(msg), tr);
    }
}
