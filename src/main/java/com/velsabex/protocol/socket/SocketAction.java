/*
 * Holds one socket command request: its command, socket type, a mutable parameter map, a timeout
 * and an optional listener with an event name. Callers build it with the constructor, add
 * parameters and a listener, then pass it on; getParams returns the same map instance, so later
 * addParam calls are seen by anyone holding it.
 */
package com.velsabex.protocol.socket;

import android.content.Context;
import android.text.TextUtils;

import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.socket.client.constant.SocketType;

import java.util.HashMap;
import java.util.Map;

public class SocketAction {
    private CommandType cmd;
    private Map<String, Object> params;
    private SocketType type;
    private long timeout;
    private SocketActionListener socketActionListener;

    private String eventAction;
    private Context context;

    public SocketAction(Context context, CommandType cmd, SocketType socketType) {
        this.context = context;
        this.cmd = cmd;
        this.type = socketType;
        // Default timeout is 60 * 1000 = 60000, in whatever unit setTimeout is given.
        this.timeout = 60 * 1000;
        params = new HashMap<String, Object>();
    }

    public Context getContext() {
        return context;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public long getTimeout() {
        return timeout;
    }

    public CommandType getCommand() {
        return cmd;
    }

    public SocketType getType() {
        return type;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public SocketActionListener getSocketActionListener() {
        return socketActionListener;
    }

    /**
     * A repeated key overwrites the earlier value, and HashMap accepts null keys and values.
     */
    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    /**
     * Always stores the event name, but copies it into params under KEY_EVENT_ACTION only when it
     * is non-null and non-empty.
     */
    public void setSocketActionListener(String eventAction, SocketActionListener socketActionListener) {
        this.eventAction = eventAction;
        if (!TextUtils.isEmpty(eventAction)) {
            addParam(ParamsKeyConstant.KEY_EVENT_ACTION, eventAction);
        }
        this.socketActionListener = socketActionListener;
    }

    /**
     * Leaves any earlier event name and its params entry in place.
     */
    public void setSocketActionListener(SocketActionListener socketActionListener) {
        this.socketActionListener = socketActionListener;
    }

    public void clearListenerWhenFinish(Context applicationContext, boolean b) {
    }

    public String getEventAction() {
        return eventAction;
    }
}
