/*
 * Gson-mapped result carrying a uaid and an authorized flag, both kept as unparsed strings.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 注册标识实体类
 */
public class RegisteredEntity extends BaseEntry {
	@Expose
	@SerializedName("uaid")
	public String uaid;

	@Expose
	@SerializedName("authorized")
	public String authorized;

}
