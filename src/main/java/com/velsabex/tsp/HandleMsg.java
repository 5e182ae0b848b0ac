/*
 * Parses each JSON string from the socket layer and forwards it as an event through the shared
 * EventManager. The event name is the message's action field when it is present and not JSON null,
 * otherwise the value of the CommandType named by its command field. The whole object, converted
 * to a map, is the payload. Malformed JSON or an unknown command name is logged and dropped.
 */
package com.velsabex.tsp;

import android.util.Log;

import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.utils.ConvertUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handler消息类
 */
public class HandleMsg {
    public static final int NET_DATA = 0;
    public static final int NET_ERROR = 1;
    public static final int CUT_NET = 2;
    public static final int RE_START_NET = 3;
    public static final int TIMEOUT_RECEIVEDATA_INSHORTCONN = 4;

    /**
     * 传递消息类
     */
    private EventManager mEventManager = EventManager.getEventManager(null);

    /**
     * 将Socket层收到的消息发送到上层
     *
     * @param retMsg
     */
    public void sendMessage(String retMsg) {
        try {
            JSONObject ret = new JSONObject(retMsg);
            String cmd = ret.optString(ParamsKeyConstant.KEY_CMD);
            String actionTag = null;
            // isNull is true both for a missing key and for JSON null, so in either case actionTag
            // stays null and the command's own value names the event; for
            // {"cmd":"X","action":"tag"} the event is "tag".
            if (!ret.isNull(ParamsKeyConstant.KEY_EVENT_ACTION)) {
                actionTag = ret.optString(ParamsKeyConstant.KEY_EVENT_ACTION);
            }
            // valueOf needs an exact enum constant name; a missing cmd yields "" from optString,
            // which throws IllegalArgumentException and is caught below.
            CommandType type = CommandType.valueOf(cmd);
            mEventManager.sendEvent((actionTag == null) ? type.getValue() : actionTag, ConvertUtils.parseJSON2Map(ret));
        } catch (JSONException e) {
            Log.e("SocketReturnMsg", "onReturnMsg->" + e.toString());
        } catch (IllegalArgumentException e) {
            Log.e("SocketReturnMsg", "onReturnMsg->" + e.toString());
        }
    }

}
