package com.velsabex.c1952d.chery.entry;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.json.JSONException;

public abstract class BaseEntry implements Serializable {
	private static final long serialVersionUID = 1L;
	@Expose
	@DatabaseField(columnName = "id", generatedId = true, unique = true)
	public Long id;

	/**
	 * generateNonExecutableJson makes Gson put its non-executable prefix before the JSON, so a
	 * reader must strip that prefix before parsing the result.
	 */
	public String toJson() {
		GsonBuilder gb = new GsonBuilder();
		gb.generateNonExecutableJson();
		Gson gs = gb.create();
		return gs.toJson(this);
	}

	/**
	 * Does nothing here. BindDeviceJsonEntry overrides it to fill its own fields.
	 */
	public void parseJson(String jsonString) throws JSONException {

	}
}
