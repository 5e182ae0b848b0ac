/*
 * Holds an alarm action name and two timing constants, 60000 and 5000. onReceive has an empty
 * body, so a delivered broadcast does nothing.
 */
package com.velsabex.protocol.socket.client;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SocketSetUpBroadcast extends BroadcastReceiver {

    public static final String ALARM_SOCKET_THREAD_RUN_CHECK = "com.velsabex.c1952d.chery.socket.thread.run.check";
    public static final int ALARM_CHECK_TIME = 60*1000;
    public static final long THREAD_RUNNING_TIMEOUT = 5*1000l;
    @Override
    public void onReceive(Context context, Intent intent) {
    }

}
