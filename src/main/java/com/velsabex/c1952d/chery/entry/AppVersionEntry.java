/*
 * Gson model of an app version reply, all strings. Lowercase JSON keys such as updateflag and
 * packagename map through @SerializedName onto the version, download url, update flag, update
 * time, content and package name.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppVersionEntry extends BaseEntry {
	@Expose
	 @SerializedName("version")
	 public String version;
	 
	 @Expose
	 @SerializedName("url")
	 public String url;
	 
	 @Expose
	 @SerializedName("updateflag")
	 public String updateFlag;
	 
	 @Expose
	 @SerializedName("updatetime")
	 public String updateTime;
	 
	 @Expose
	 @SerializedName("content")
	 public String content;
	 
	 @Expose
	 @SerializedName("packagename")
	 public String packageName;
}
