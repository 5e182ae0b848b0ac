/*
 * Gson-mapped user profile in which every field is a string with no parsing. Keys match field
 * names except nickname, which is read from the username key.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class UserInfoEntry extends BaseEntry {

	@Expose
	@SerializedName("idcard")
	public String idcard;

	@Expose
	@SerializedName("gender")
	public String gender;

	@Expose
	@SerializedName("email")
	public String email;

	@Expose
	@SerializedName("qq")
	public String qq;

	@Expose
	@SerializedName("weixin")
	public String weixin;
	
	@Expose
	@SerializedName("birthday")
	public String birthday;
	
	@Expose
	@SerializedName("phonenum")
	public String phonenum;
	
	@Expose
	@SerializedName("username")
	public String nickname;

}
