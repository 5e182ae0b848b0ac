/*
 * Gson-mapped settings, every value kept as a string with no parsing or defaults, so missing keys
 * leave fields null. Field names follow their JSON keys except breakInRemind, which is read from
 * burglaralarmremind.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class SettingsEntry extends BaseEntry {
	@Expose
	@SerializedName("ignitionduration")
	public String ignitionDuration;
	@Expose
	@SerializedName("profilephoto")
	public String profilePhoto;
	@Expose
	@SerializedName("warningremind")
	public String warningRemind;
	@Expose
	@SerializedName("temperature")
	public String temperature;
	@Expose
	@SerializedName("saferemind")
	public String safeRemind;
	@Expose
	@SerializedName("parkingstatusremind")
	public String parkingStatusRemind;
	@Expose
	@SerializedName("burglaralarmremind")
	public String breakInRemind;
	@Expose
	@SerializedName("keyalarmremind")
	public String keyAlarmRemind;
	@Expose
	@SerializedName("accidentremind")
	public String accidentRemind;
}
