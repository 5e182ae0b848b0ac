/*
 * Gson-mapped position fix. lat and lng stay strings, and timeStamp is read from the collecttime
 * key.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class GpsEntry extends BaseEntry {
	@Expose
	@SerializedName("lat")
	public String lat;
	@Expose
	@SerializedName("lng")
	public String lng;
	@Expose
	@SerializedName("collecttime")
	public String timeStamp;
}
