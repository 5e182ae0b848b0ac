/*
 * Gson-mapped message with sender, car number, time, content, read flag, id and type, all as
 * strings. collectTime is read from the occurtime key, and isChecked has no Gson annotation and
 * starts false.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MsgEntry extends BaseEntry {
	@Expose
	@SerializedName("source")
	public String source;
	@Expose
	@SerializedName("cnum")
	public String carNum;
	@Expose
	@SerializedName("occurtime")
	public String collectTime;
	@Expose
	@SerializedName("content")
	public String content;
	@Expose
	@SerializedName("isread")
	public String isRead;
	@Expose
	@SerializedName("msgid")
	public String msgId;
	@Expose
	@SerializedName("type")
	public String type;
	// 标记消息是否已选取
	public Boolean isChecked = false;

}
