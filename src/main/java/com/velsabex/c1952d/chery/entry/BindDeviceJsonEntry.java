/*
 * Parses a bind-device reply object by hand with JSONObject, then has Gson turn its data array
 * into a list of BindDeviceErrorMsgEntry items.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.velsabex.c1952d.chery.utils.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;

import org.json.JSONObject;

public class BindDeviceJsonEntry extends BaseEntry {

	public Integer result; // 请求结果，解析失败时为-1

	public String message; // 错误消息

	public ArrayList<BindDeviceErrorMsgEntry> data; // 错误消息数据

	/**
	 * getInt throws when result is missing or not numeric. message and data are read only when
	 * present and not JSON null. Any exception sets result to -1, but fields assigned before the
	 * failure keep their values. For example, a malformed data array leaves result at -1 with
	 * message already set.
	 */
	@Override
	public void parseJson(String jsonArray) {
		GsonBuilder gb = new GsonBuilder();
		gb.generateNonExecutableJson();
		Gson gson = gb.create();
		Type type = new TypeToken<ArrayList<BindDeviceErrorMsgEntry>>() {
			
		}.getType();

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonArray);
			result = jsonObject.getInt("result");

			if (result != null) {
				if (!jsonObject.isNull("message")) {
					message = jsonObject.getString("message");
				}
				if (!jsonObject.isNull("data")) {
					if (type != null) {
						data = gson.fromJson(jsonObject.getString("data"), type);
					}
				}
			}
		} catch (Exception e) {
			Logger.e(e);
			result = -1;
		}
	}
}
