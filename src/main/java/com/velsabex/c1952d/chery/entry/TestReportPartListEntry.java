/*
 * Gson-mapped list entry holding only a name string.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class TestReportPartListEntry extends BaseEntry {
	@Expose
	@SerializedName("name")
	public String name;
}
