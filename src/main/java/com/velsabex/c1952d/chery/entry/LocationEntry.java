/*
 * Position record mapped to the tb_gps table and to JSON. Each column takes ORMLite's default
 * name, the field name, and every value is stored as a string.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_gps")
public class LocationEntry extends BaseEntry {
	@Expose
	@SerializedName("lat")
	@DatabaseField
	public String lat;

	@Expose
	@SerializedName("lng")
	@DatabaseField
	public String lng;

	@Expose
	@SerializedName("name")
	@DatabaseField
	public String name;

	@Expose
	@SerializedName("timeStamp")
	@DatabaseField
	public String timeStamp;
}
