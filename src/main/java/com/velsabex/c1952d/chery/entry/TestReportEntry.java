/*
 * Holds a test report read by Gson, with part, item and error code lists. Each parse* method
 * writes its list back out as JSON text into the matching *Json field, so it must run after the
 * list is filled. A null list becomes the text "null", and a failing toJson leaves the field
 * unchanged.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TestReportEntry extends BaseEntry {

	@SerializedName("cnum")
	public String cnum;

	@SerializedName("testTime")
	public long testTime;

	@SerializedName("updatetime")
	public String updateTime;

	@SerializedName("message")
	public String message;

	@SerializedName("score")
	public String scores;

	@SerializedName("partlist")
	public List<TestReportPartListEntry> partList;

	public String partListJson;

	@SerializedName("itemlist")
	public List<TestReportPartListEntry> itemList;

	public String itemListJson;

	@SerializedName("errorcodelist")
	public List<TestReportEstimateEntry> errorCodeList;

	public String errorCodeJson;
	
	public void parsePartJson() {
		Gson gson = new Gson();
		try {
			partListJson = gson.toJson(partList);
		} catch (Exception e) {
		}
	}

	public void parseItemJson() {
		Gson gson = new Gson();
		try {
			itemListJson = gson.toJson(itemList);
		} catch (Exception e) {
		}
	}

	public void parseErrorCodeJson() {
		Gson gson = new Gson();
		try {
			errorCodeJson = gson.toJson(errorCodeList);
		} catch (Exception e) {
		}
	}
}
