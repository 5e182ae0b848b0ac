/*
 * Gson model of one trip segment: start and end place and time, mileage, fuel figures and
 * driving-event counts, all as strings. The display helpers parse startTime or endTime in the
 * yyyy-MM-dd HH:mm:ss form and reformat them with Android DateFormat, falling back to fixed text
 * when the time is missing or cannot be parsed. isHeader and nextPos lie outside the JSON mapping.
 * They mark header rows and the position of the next header.
 */
package com.velsabex.c1952d.chery.entry;

import android.text.TextUtils;
import android.text.format.DateFormat;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DrivingSegmentEntry extends BaseEntry {
	@Expose
	@SerializedName("cnum")
	public String carNum;

	@Expose
	@SerializedName("endaddrdetail")
	public String endAddressDetail;

	@Expose
	@SerializedName("starttime")
	public String startTime;

	@Expose
	@SerializedName("totalmileage")
	public String totalMileage;

	@Expose
	@SerializedName("endlng")
	public String endLng;

	@Expose
	@SerializedName("speedc")
	public String speedCount;

	@Expose
	@SerializedName("avgoil")
	public String avgOil;

	@Expose
	@SerializedName("endcity")
	public String endCity;

	@Expose
	@SerializedName("brakec")
	public String brakeCount;

	@Expose
	@SerializedName("startprovince")
	public String startProvince;

	@Expose
	@SerializedName("startcity")
	public String startCity;

	@Expose
	@SerializedName("endgpstime")
	public String endGpsTime;

	@Expose
	@SerializedName("startaddrdetail")
	public String startAddressDetail;

	@Expose
	@SerializedName("endtime")
	public String endTime;

	@Expose
	@SerializedName("startlng")
	public String startLng;

	@Expose
	@SerializedName("oilcost")
	public String oilCost;

	@Expose
	@SerializedName("endprovince")
	public String endProvince;

	@Expose
	@SerializedName("startlat")
	public String startLat;

	@Expose
	@SerializedName("startgpstime")
	public String startGpsTime;

	@Expose
	@SerializedName("updatetime")
	public String updateTime;

	@Expose
	@SerializedName("roundc")
	public String roundCount;

	@Expose
	@SerializedName("maxspeed")
	public String maxSpeed;

	@Expose
	@SerializedName("endlat")
	public String endLat;

	@Expose
	@SerializedName("oil")
	public String oil;

	@Expose
	@SerializedName("mileage")
	public String mileage;

	// 扩展字段
	public Boolean isHeader = false;
	public Integer nextPos; // 下一个标题的位置

	/**
	 * Returns startTime as a slash-separated year/month/day. It gives the fixed unknown-date text
	 * when startTime is empty or does not parse.
	 */
	public String getHeaderDay() {
		String ret = formatTime("yyyy/MM/dd", startTime);
		if (TextUtils.isEmpty(ret)) {
			ret = "未知日期";
		}
		return ret;
	}

	/**
	 * Unlike getHeaderDay, this returns an empty string, not fallback text, for missing or
	 * unparsable input.
	 */
	public String getDay() {
		return formatTime("yyyy-MM-dd", startTime);
	}

	public String getStartTime() {
		return getTime(startTime);
	}

	public String getEndTime() {
		return getTime(endTime);
	}

	/**
	 * This form assumes the server sends times as yyyy-MM-dd HH:mm:ss.
	 */
	private String formatTime(String formatTimeString, String timeString) {
		String srcFormatTimeString = "yyyy-MM-dd HH:mm:ss";
		return formatTime(formatTimeString, timeString, srcFormatTimeString);
	}

	/**
	 * Returns an empty string when timeString is empty or parsing throws. The exception is
	 * swallowed so each caller chooses its own fallback. SimpleDateFormat.parse reads only from
	 * the start of the string, so trailing characters after a valid time are ignored.
	 */
	private String formatTime(String formatTimeString, String timeString, String srcFormatTimeString) {
		String ret = "";
		if (!TextUtils.isEmpty(timeString)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(srcFormatTimeString);
				Date date = sdf.parse(timeString);
				ret = DateFormat.format(formatTimeString, date).toString();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Formats the time as hours and minutes. An empty result, from missing input or a failed
	 * parse, becomes the fixed unknown-time text.
	 */
	private String getTime(String timeString) {
		String ret = formatTime("HH:mm", timeString);
		// 结果中仍含有未替换的HH时改用hh格式
		if (ret.contains("HH")) {
			// This retry prints a 12-hour clock with no AM/PM marker, so morning and afternoon
			// times with the same hour look alike.
			ret = formatTime("hh:mm", timeString, "yyyy-MM-dd hh:mm:ss");
		}
		if (TextUtils.isEmpty(ret)) {
			ret = "未知时间";
		}
		return ret;
	}
}
