/*
 * BroadcastReceiver that keeps the Context given at construction in a field, separate from the
 * Context that onReceive receives per broadcast.
 */
package com.velsabex.c1952d.chery.logic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 这个接收广播用来通知退解绑设备
 */
public class UnbindDeviceBroadcast extends BroadcastReceiver {
    private Context context;

    public UnbindDeviceBroadcast(Context context) {
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
