/*
 * User record stored in the t_user table and read from JSON, using identical names for every
 * column and key. time is a nullable Long, so a missing value stays null rather than 0.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户实体类
 */
@DatabaseTable(tableName = "t_user")
public class UserEntry extends BaseEntry {
	@Expose
	@SerializedName("name")
	@DatabaseField(columnName = "name")
	public String name;
	@Expose
	@SerializedName("phone")
	@DatabaseField(columnName = "phone")
	public String phone;
	@Expose
	@SerializedName("time")
	@DatabaseField(columnName = "time")
	public Long time;
}
