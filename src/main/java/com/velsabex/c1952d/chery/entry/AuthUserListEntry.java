/*
 * Gson model of one authorized user: name, phone, control level, start and end time, and uuid,
 * read from JSON keys of the same names. The times and the level stay as strings for callers to
 * interpret.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AuthUserListEntry extends BaseEntry{
	@Expose
	 @SerializedName("name")
	 public String name;
	 
	 @Expose
	 @SerializedName("phone")
	 public String phone;
	 
	 @Expose
	 @SerializedName("controlLvl")
	 public String controlLvl;
	 
	 @Expose
	 @SerializedName("startTime")
	 public String startTime;
	 
	 @Expose
	 @SerializedName("endTime")
	 public String endTime;
	 
	 @Expose
	 @SerializedName("uuid")
	 public String uuid;
}
