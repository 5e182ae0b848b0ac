/*
 * Account record that ORMLite persists in t_account and Gson serializes, holding the user and nick
 * name, uuid, session ID, MD5 of the password, token, icon and a time value. user_name, nick_name
 * and pwd_md5 have explicit column names, while the other fields use their field names as columns.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_account")
public class AccountEntry extends BaseEntry {
	@Expose
	@DatabaseField(columnName ="user_name")
	public String userName;
	@Expose
	@DatabaseField(columnName = "nick_name")
	public String nickName;
	@Expose
	@DatabaseField
	public String uuid;
	@Expose
	@DatabaseField
	public String sessionId;
	@Expose
	@DatabaseField(columnName = "pwd_md5")
	public String pwdMD5;
	@Expose
	@DatabaseField
	public String token;
	@Expose
	@DatabaseField
	public String icon;
	@Expose
	@DatabaseField
	public Long time;
}
