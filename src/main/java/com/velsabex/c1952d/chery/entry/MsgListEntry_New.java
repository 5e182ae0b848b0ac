/*
 * Carries the same message fields as MsgEntry except source and car number. collectTime is read
 * from occurtime, and isChecked has no Gson annotation and starts false.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MsgListEntry_New extends BaseEntry {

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
	public Boolean isChecked = false;//标记消息是否已选取
}
