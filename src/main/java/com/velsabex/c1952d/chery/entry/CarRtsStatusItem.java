/*
 * Gson model with the same key, value and collecttime mapping as CarRtsStatusEntry, kept as a
 * separate type.
 */
package com.velsabex.c1952d.chery.entry;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * 实时信息中的status
 */
public class CarRtsStatusItem extends BaseEntry {
    @Expose
    @SerializedName("key")
    public String key;
    @Expose
    @SerializedName("value")
    public String value;
    @Expose
    @SerializedName("collecttime")
    public String collectTime;

}
