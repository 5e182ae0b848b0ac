/*
 * Maps one advertisement record from the server JSON to a row of the ORMLite table t_adv. Each
 * field is both exposed to Gson and stored as a column, and every value, including times and
 * seconds, is kept as a string.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 广告（GET_ADV返回的一项），存在ORMLite表中。字段名即json的键和列名。
 */
@DatabaseTable(tableName = "t_adv")
public class AdvEntry extends BaseEntry {
	/** 图片地址 */
	@Expose
	@DatabaseField
	public String imageurl;
	/** "1"时点击图片打开clickurl */
	@Expose
	@DatabaseField
	public String isclick;
	@Expose
	@DatabaseField
	public String clickurl;
	/** 显示秒数 */
	@Expose
	@DatabaseField
	public String dispalysecond;
	/** 开始时间（毫秒） */
	@Expose
	@DatabaseField
	public String startime;
	/** 结束时间（毫秒） */
	@Expose
	@DatabaseField
	public String endtime;
}
