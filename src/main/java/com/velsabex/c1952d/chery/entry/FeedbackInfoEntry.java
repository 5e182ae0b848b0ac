/*
 * Gson-mapped feedback item: a type, its content and a timestamp, each held as a string with no
 * parsing here.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class FeedbackInfoEntry extends BaseEntry {
	@Expose
	@SerializedName("type")
	public String type;
	@Expose
	@SerializedName("content")
	public String content;
	@Expose
	@SerializedName("timestamp")
	public String timestamp;
}
