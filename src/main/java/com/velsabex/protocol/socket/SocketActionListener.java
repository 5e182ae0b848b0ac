/*
 * Turns a result map from the event system into success or failure callbacks for a socket command.
 * onEvent reads KEY_CODE: 1 means success, and the KEY_CMD string is matched against CommandType
 * names, while any other code takes the failure path. Subclasses implement onSuccess and the
 * three-argument onFailed, and may override the map-based onFailed, which runs right after it. The
 * keepListener flag is only stored and returned here.
 */
package com.velsabex.protocol.socket;

import android.content.Intent;

import com.velsabex.protocol.event.EventListener;
import com.velsabex.protocol.event.EventManager;
import com.velsabex.protocol.socket.client.constant.CommandType;
import com.velsabex.protocol.socket.client.constant.ParamsKeyConstant;
import com.velsabex.protocol.utils.Logger;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class SocketActionListener extends EventListener {
    private boolean keepListener;

    @Override
    public void onEvent(Map<String, Object> params) {

        int code = (Integer) params.get(ParamsKeyConstant.KEY_CODE);
        if (code == 1) {
            String cmd = (String) params.get(ParamsKeyConstant.KEY_CMD);
            CommandType[] values = CommandType.values();
            // Linear scan by enum name; when no name matches, no callback fires at all.
            for (CommandType value : values) {
                if (value.name().equals(cmd)) {
                    onSuccess(value, params);
                    break;
                }
            }
        } else {
            // Reads the same KEY_CODE value as code.
            int errorCode = (Integer) params.get(ParamsKeyConstant.KEY_CODE);

            // Starts at 0, is replaced by an errorCount entry in params if present, and for error
            // 1283 may be replaced again by the error list below.
            int errorCount = 0;
            if (params.containsKey("errorCount")) {
                errorCount = (int) params.get("errorCount");
            }
            // Error 1283 clears the stored control password; the count is the hex suffix of the "0503" entry
            if (errorCode == 1283) {
                Intent intent = new Intent("com.velsabex.protocol.CLEAR_CTRL_PASSWORD");
                intent.putExtra("type", errorCode);
                // The broadcast goes out before the list is parsed, so it is sent even when the
                // list is missing.
                EventManager.getEventManager(null).getContext().sendBroadcast(intent);


                JSONArray errorList = (JSONArray) params.get(ParamsKeyConstant.KEY_ERROR_CODE_LIST);
                if (errorList != null) {
                    try {
                        for (int i = 0; i < errorList.length(); i++) {
                            String error = (String) errorList.get(i);
                            if (error.contains("0503")) {
                                // Takes the part after the first underscore and parses it as hex,
                                // so an entry 0503_0A gives errorCount 10; only the first matching
                                // entry counts.
                                String errC = error.split("_")[1];
                                errorCount = Integer.parseInt(errC, 16);
                                break;
                            }
                        }
                    } catch (JSONException e) {
                        Logger.e(e);
                    }
                }
            }

            // Both failure callbacks run in this order; the map overload does nothing unless a
            // subclass overrides it.
            onFailed(errorCode, errorCount, (String) params.get(ParamsKeyConstant.KEY_MSG));

            onFailed(errorCode,params);
        }
    }

    public abstract void onSuccess(CommandType type, Map<String, Object> params);


    public void onFailed(int errorCode, Map<String, Object> params){

    }

    public abstract void onFailed(int code, int errorCount, String msg);

    /**
     * Only stored here; whoever dispatches events decides what the flag means.
     */
    public void setKeepListener(boolean keepListener) {
        this.keepListener = keepListener;
    }



    public boolean keepListener() {
        return this.keepListener;
    }
}
