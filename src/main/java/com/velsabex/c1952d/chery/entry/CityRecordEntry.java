/*
 * List item for an offline map city search result. It is copied from a Baidu MKOLSearchRecord and
 * adds a downloaded marker and header fields.
 */
package com.velsabex.c1952d.chery.entry;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;

import java.util.ArrayList;

public class CityRecordEntry extends BaseEntry {

	public Boolean isHeader = false;
	public String headerTxt = "";
	public String isDownloaded = "";
	/**
	 * The constructors assign the record's own childCities list, so this refers to the same list
	 * as the record.
	 */
	public ArrayList<MKOLSearchRecord> childCities = null; // 子城市
	public String cityName = ""; // 城市名称
	public Integer cityID = 0; // ID
	public int size = 0; // 城市包数据量
	public int cityType = 0; // 城市类型

	/**
	 * Matches the two-argument constructor with isDownloaded empty. Both constructors reset the
	 * header fields to false and an empty string.
	 */
	public CityRecordEntry(MKOLSearchRecord record) {
		this.isDownloaded = "";
		this.isHeader = false;
		this.headerTxt = "";
		this.cityName = record.cityName;
		this.cityID = record.cityID;
		this.size = record.size;
		this.childCities = record.childCities;
		this.cityType = record.cityType;
	}

	public CityRecordEntry(MKOLSearchRecord record, String isDownloaded) {
		this.isDownloaded = isDownloaded;
		this.isHeader = false;
		this.headerTxt = "";
		this.cityName = record.cityName;
		this.cityID = record.cityID;
		this.size = record.size;
		this.childCities = record.childCities;
		this.cityType = record.cityType;
	}

}
