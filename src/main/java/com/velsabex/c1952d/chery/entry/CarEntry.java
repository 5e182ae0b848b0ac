/*
 * Gson model that holds only the company name, read from the uppercase COMPANY JSON key.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CarEntry extends BaseEntry {
	@Expose
	 @SerializedName("COMPANY")
	 public String compangy;
}
