/*
 * Gson-mapped error code row: an ecuid and ecuName, plus the value of the fault key, stored in
 * isWarn.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.SerializedName;

public class TestReportEstimateEntry extends BaseEntry {

	@SerializedName("ecuid")
	public String ecuid;

	@SerializedName("ecuname")
	public String ecuName;

	@SerializedName("fault")
	public String isWarn;
}
