/*
 * Parses a report response twice: first through JsonEntry.parseJson, then into its own message,
 * result and data fields, which hide the parent's fields of the same names. It reads data whatever
 * the result and casts it to TestReportEntry. It sets result to -1 on any failure.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.Gson;
import com.velsabex.c1952d.chery.utils.Logger;

import java.lang.reflect.Type;

import org.json.JSONObject;

public class TestReportJsonEntry extends JsonEntry {
	public String message;

	public Integer result;

	public TestReportEntry data;

	@Override
	public void parseJson(Gson gson, String jsonString, Type type) {
		super.parseJson(gson, jsonString, type);
		try {
			JSONObject json = new JSONObject(jsonString);
			result = json.getInt("result");
			if (result == null) {
				return;
			}
			if (!json.isNull("message")) {
				message = json.getString("message");
			}
			if (!json.isNull("data") && type != null) {
				data =(TestReportEntry) gson.fromJson(json.getString("data"), type);
			} 
		} catch (Exception e) {
			Logger.e(e);
			result = -1;
		}
	}
}
