/*
 * Gson model of one item in a bind-device reply's data array: a sequence value, a success marker
 * and a content message, all strings.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BindDeviceErrorMsgEntry extends BaseEntry {

	@Expose
	@SerializedName("seq")
	public String seq;

	@Expose
	@SerializedName("success")
	public String success;

	@Expose
	@SerializedName("content")
	public String content;

}
