/*
 * Gson model of a vehicle snapshot: the currenttime string plus the analogs array, parsed into
 * CarRtsStatusEntry readings.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class CarSnapShotEntry extends BaseEntry {
	@Expose
	 @SerializedName("currenttime")
	 public String currentTime;
	 
	 @Expose
	 @SerializedName("analogs")
	 public ArrayList<CarRtsStatusEntry> analogs;
	 
}
