/*
 * Listens on the given context for screen-on, screen-off and user-unlock broadcasts and forwards
 * each action string to one listener. register and unRegister are guarded by a flag, so repeated
 * calls are harmless and each registration is matched by at most one unregistration.
 */
package com.velsabex.c1952d.chery.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * 屏幕点亮、熄灭、解锁的监听器，收到广播后把action交给IReceiveScreenOnOff
 */
public class ReceiverScreenOnOff extends BroadcastReceiver {

    public interface IReceiveScreenOnOff {
        /**
         * @param action Intent.ACTION_SCREEN_ON、ACTION_SCREEN_OFF或ACTION_USER_PRESENT
         */
        void onScreenEvent(String action);
    }

    private Context mContext;
    private IReceiveScreenOnOff mListener;
    /**
     * Tracks registration because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered.
     */
    private boolean isRegistered = false;

    public ReceiverScreenOnOff(Context context, IReceiveScreenOnOff listener) {
        this.mContext = context;
        this.mListener = listener;
    }

    /**
     * 注册监听，已注册时不重复注册
     */
    public void register() {
        if (isRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        mContext.registerReceiver(this, filter);
        isRegistered = true;
    }

    /**
     * 取消监听，未注册时什么也不做
     */
    public void unRegister() {
        if (!isRegistered) {
            return;
        }
        mContext.unregisterReceiver(this);
        isRegistered = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts that have no action, or that arrive with no listener set, are dropped.
        if (mListener != null && intent.getAction() != null) {
            mListener.onScreenEvent(intent.getAction());
        }
    }
}
