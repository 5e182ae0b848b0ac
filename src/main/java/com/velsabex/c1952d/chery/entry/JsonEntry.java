/*
 * Unpacks a response envelope holding a status number, an optional message and a data payload that
 * Gson converts to the caller's type. parseJson reads the status from "result" and expects 1;
 * parseGetJson reads "code" and expects 200. Exceptions go to Logger.e and are not rethrown, so
 * callers check result instead of catching.
 */
package com.velsabex.c1952d.chery.entry;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.velsabex.c1952d.chery.utils.Logger;

import java.io.Serializable;
import java.lang.reflect.Type;

import org.json.JSONObject;

public class JsonEntry implements Serializable {
	public String message;

	public Integer result;

	public Object data;

	public void parseJson(Gson gson, String jsonString, Type type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			result = json.getInt("result");
			// For any status other than 1, no data is read. The message is kept only when the
			// status is also not 9.
			if (result == null || result != 1) {
				if (result != null && result != 9) {
					if (!json.isNull("message")) {
						message = json.getString("message");
					}
				}
				return;
			}
			if (!json.isNull("message")) {
				message = json.getString("message");
			}
			if (!json.isNull("data")) {
				String dataStr = json.getString("data");

				// data stays null when no type is given or the data text is empty.
				if (type != null && !TextUtils.isEmpty(dataStr)) {
					String listString1 = json.getString("data");
					data = gson.fromJson(listString1, type);
				}

			}
		} catch (Exception e) {
			Logger.e(e);
		}
	}
	
	public void parseGetJson(Gson gson, String jsonString, Type type) {
		try {
			JSONObject json = new JSONObject(jsonString);
			result = json.getInt("code");
			if (result == null || result != 200) {
				return;
			}
			if (!json.isNull("message")) {
				message = json.getString("message");
			}
			if (!json.isNull("data")) {
				String dataStr = json.getString("data");

				if (type != null && !TextUtils.isEmpty(dataStr)) {
					String listString1 = json.getString("data");
					data = gson.fromJson(listString1, type);
				}

			}
		} catch (Exception e) {
			Logger.e("Exception ERROR: JsonEntry: parseGetJson "+e);
		}
	}
}
