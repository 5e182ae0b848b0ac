/*
 * Listens for connectivity changes and keeps the ProtocolManager's sockets in step with the
 * network. The platform socket is added whenever any network is available. The car wifi socket is
 * added or removed depending on whether the device wifi is connected. The receiver registers
 * itself in its constructor, so each instance needs exactly one unRegisterReceiver call on the
 * same context.
 */
package com.velsabex.c1952d.chery.logic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.velsabex.c1952d.chery.logic.manager.ManagerFactory;
import com.velsabex.c1952d.chery.logic.manager.ProtocolManager;
import com.velsabex.c1952d.chery.utils.CheckUtils;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.socket.client.constant.SocketType;

/**
 * 网络变化监听：网络可用时打开平台socket，并按是否连着车机wifi（"RL_"开头）打开或关闭车机wifi socket
 */
public class NetworkStatusBroadcast extends BroadcastReceiver {
    /**
     * Kept so unRegisterReceiver unregisters from the same context used for registration, and used
     * to look up the ProtocolManager.
     */
    private Context context;

    /**
     * 创建即注册，unRegisterReceiver取消
     */
    public NetworkStatusBroadcast(Context context) {
        this.context = context;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void unRegisterReceiver() {
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // 注册时收到的粘性广播不是变化，socket已在ProtocolManager.onCreate中按当前网络打开
        if (isInitialStickyBroadcast()) {
            return;
        }
        Logger.i("网络状态变化");
        // Passing the stored context makes ManagerFactory switch the ProtocolManager's shared
        // context to it.
        ProtocolManager protocolManager = (ProtocolManager) ManagerFactory.getInstance()
                .getManager(this.context, ProtocolManager.class);
        // This receiver only adds the platform socket when a network is available; it never
        // removes it.
        if (CheckUtils.isNetAvaliable(context)) {
            protocolManager.addSocket(SocketType.PLATFORM_SOCKET);
        }
        // The remove call runs on every change while the car wifi is not connected, even if that
        // socket was never added.
        if (CheckUtils.isDeviceWifiConnected(context)) {
            protocolManager.addSocket(SocketType.CAR_WIFI_SOCKET);
        } else {
            protocolManager.removeSocket(SocketType.CAR_WIFI_SOCKET);
        }
    }
}
