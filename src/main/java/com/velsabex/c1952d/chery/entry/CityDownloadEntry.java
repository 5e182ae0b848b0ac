/*
 * List item for an offline map city download. It is copied from a Baidu MKOLUpdateElement,
 * together with a flag that tells whether the whole download run has finished.
 */
package com.velsabex.c1952d.chery.entry;

import com.baidu.mapapi.map.offline.MKOLUpdateElement;

public class CityDownloadEntry extends BaseEntry {


	/**
	 * The constructor does not set isHeader or headerTxt, so they keep their defaults, false and
	 * empty, unless assigned afterwards.
	 */
	public Boolean isHeader = false;
	public String headerTxt = "";
	public String cityName = "";// 城市名称
	public Integer cityID = 0; // ID
	public int size = 0; // 地图包数据量
	public boolean isUpdate = false; // 是否有更新
	public int status = 0; // 下载状态
	public int ratio = 0; // 下载进度
	public boolean isDownFinished = true; // 总下载是否结束

	public CityDownloadEntry(MKOLUpdateElement elem, boolean isDownFinished) {
		this.isDownFinished = isDownFinished;
		this.isUpdate = elem.update;
		this.status = elem.status;
		this.ratio = elem.ratio;
		this.cityName = elem.cityName;
		this.cityID = elem.cityID;
		// size takes the element's serversize, not a local size.
		this.size = elem.serversize;

	}
}
