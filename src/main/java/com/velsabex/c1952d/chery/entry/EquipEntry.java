/*
 * Holds one vehicle device record, mapped to the t_equip table through ORMLite and to JSON through
 * Gson annotations. Flags are stored as strings and read by helpers that test for "1" or "0".
 * Control permissions come from authInstrument and ctrlItemStr: getControlStatus reads single bits
 * for the can* checks, and hasAuthority matches command indexes against a list it parses once and
 * caches.
 */
package com.velsabex.c1952d.chery.entry;

import android.text.TextUtils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.velsabex.protocol.utils.ConvertUtils;

import java.util.ArrayList;
import java.util.Iterator;

@DatabaseTable(tableName = "t_equip")
public class EquipEntry extends BaseEntry {
	public static final String ACTION_DEFAULT_CAR_CHANGED = "action.ACTION_DEFAULT_CAR_CHANGED";

	@Expose
	@SerializedName("cnum")
	@DatabaseField(columnName = "car_num")
	public String carNum;

	@Expose
	@SerializedName("equipid")
	@DatabaseField(columnName = "equip_id")
	public String equipId;

	@Expose
	@SerializedName("brand")
	@DatabaseField(columnName = "brand")
	public String brand;

	@Expose
	@SerializedName("plate")
	@DatabaseField(columnName = "plate")
	public String plate;

	@Expose
	@SerializedName("softtype")
	@DatabaseField(columnName = "soft_type")
	public String softType;

	@Expose
	@SerializedName("softversion")
	@DatabaseField(columnName = "soft_version")
	public String softVersion;

	@Expose
	@SerializedName("upversion")
	@DatabaseField(columnName = "up_version")
	public String upVersion;

	@Expose
	@SerializedName("serviceno")
	@DatabaseField(columnName = "service_num")
	public String serviceNum;

	@Expose
	@SerializedName("servicetimeout")
	@DatabaseField(columnName = "service_end_time")
	public String serviceEndTime;

	@Expose
	@SerializedName("engine")
	@DatabaseField(columnName = "engine")
	public String engine;

	@Expose
	@SerializedName("isauthorization")
	@DatabaseField(columnName = "is_auth")
	private String isAuthorization = String.valueOf(0);

	@Expose
	@SerializedName("defaultvalue")
	@DatabaseField(columnName = "default_car")
	public String defaultCar = String.valueOf(0);
	
	public long softRealVersion = 0L;
	public long softNewRealVersion = 0L;
	public long programType = 0L;

	@Expose
	@SerializedName("hasctlpwd")
	@DatabaseField(columnName = "has_ctrlpwd")
	private String hasCtrlPwd = String.valueOf(0);

	@Expose
	@SerializedName("unbindstatus")
	@DatabaseField(columnName = "is_locked")
	private String isLocked = String.valueOf(0);

	@DatabaseField(columnName = "user_name")
	public String userName;

	@DatabaseField(columnName = "auth_end_time")
	public Long authEndTime;

	@DatabaseField(columnName = "auth_send_time")
	public Long authSendTime;

	@DatabaseField(columnName = "auth_start_time")
	public Long authStartTime;

	@DatabaseField(columnName = "ctrl_items")
	public String ctrlItemStr;

	@DatabaseField(columnName = "auth_instrument")
	public String authInstrument;

	/**
	 * Any ctrlPwdType other than "0" counts as having a password, including null and empty. Test
	 * isUnknown first when unknown must be told apart.
	 */
	public boolean hasCtrlPassword() {
		return !"0".equals(ctrlPwdType);
	}

	public boolean isUnknown() {
		return TextUtils.isEmpty(ctrlPwdType);
	}

	// "0" means no control password, empty means unknown
	private String ctrlPwdType;

	public String getCtrlPwdType() {
		return ctrlPwdType;
	}

	public void setLocked(String isLocked) {
		this.isLocked = isLocked;
	}

	/**
	 * Only the exact string "1" means locked; "0", null or anything else reads as unlocked.
	 */
	public boolean isLocked() {
		return "1".equals(isLocked);
	}

	public void setCtrlPwdType(String ctrlPwdType) {
		this.ctrlPwdType = ctrlPwdType;
	}

	/**
	 * This defaults to allowed. An empty ctrlItemStr, an empty authInstrument, or a ctrlItemStr
	 * longer than four characters all return true without reading any bit.
	 */
	private boolean getControlStatus(int index, int moveBit) {
		boolean flag = true;
		if (TextUtils.isEmpty(ctrlItemStr) || !isAccredit()) {
			return flag;
		}
		if (ctrlItemStr.length() > 4) {
			return flag;
		}
		byte[] status = ConvertUtils.hexStringToBytes(ctrlItemStr);

		// The shift and mask isolate bit moveBit of the chosen byte. For example, with byte 0x05,
		// bits 0 and 2 give true and bits 1 and 3 give false.
		int can4GControl_int = (status[index] >> moveBit) & 0x01;
		if (can4GControl_int != 1) {
			return false;
		}
		return flag;
	}

	/**
	 * The four can* checks read bits 0 to 3 of the first byte, in the order can4GControl,
	 * canDirectControl, canTrajectory, canHistoryTraj.
	 */
	public boolean can4GControl() {
		return getControlStatus(0, 0);
	}

	public boolean canDirectControl() {
		return getControlStatus(0, 1);
	}

	public boolean canTrajectory() {
		return getControlStatus(0, 2);
	}

	public boolean canHistoryTraj() {
		return getControlStatus(0, 3);
	}

	/**
	 * This is a cache for hasAuthority. It is null until the first call made with a non-empty
	 * authInstrument, then reused as is, so later changes to ctrlItemStr are not picked up.
	 */
	public ArrayList<Integer> ctrlItemList;

	/**
	 * A non-empty authInstrument turns on the permission checks in getControlStatus and
	 * hasAuthority; while it is empty, both allow everything.
	 */
	public boolean isAccredit() {
		return !TextUtils.isEmpty(authInstrument);
	}

	public boolean isDefaultEquip() {
		return "1".equals(defaultCar);
	}

	/**
	 * Joins whichever of softType, softVersion and upVersion are non-empty with "-". For example,
	 * softType "A", an empty softVersion and upVersion "3" give "A-3"; all empty gives an empty
	 * string.
	 */
	public String getFullVersion() {
		StringBuilder sb = new StringBuilder();
		if (!TextUtils.isEmpty(softType)) {
			sb.append(softType);
		}
		if (!TextUtils.isEmpty(softVersion)) {
			if (!TextUtils.isEmpty(sb.toString())) {
				sb.append("-");
			}
			sb.append(softVersion);
		}
		if (!TextUtils.isEmpty(upVersion)) {
			if (!TextUtils.isEmpty(sb.toString())) {
				sb.append("-");
			}
			sb.append(upVersion);
		}
		return sb.toString();
	}

	/**
	 * Every command is allowed while authInstrument is empty; otherwise controlCmdIndex must
	 * appear in ctrlItemList.
	 */
	public boolean hasAuthority(byte controlCmdIndex) {
		if (TextUtils.isEmpty(authInstrument)) {
			return true;
		}
		if (ctrlItemList == null) {
			ctrlItemList = new ArrayList<>();
			// Reads ctrlItemStr as two-digit decimal numbers, so "0312" becomes [3, 12]. A null
			// string leaves the list empty, so every index is refused.
			for (int i = 0; ctrlItemStr != null && i < ctrlItemStr.length(); i += 2) {
				ctrlItemList.add(new Integer(ctrlItemStr.substring(i, i + 2)));
			}
		}
		Iterator<Integer> iterator = ctrlItemList.iterator();
		while (iterator.hasNext()) {
			Integer ctrlCmdIndex = iterator.next();
			if (ctrlCmdIndex.byteValue() == controlCmdIndex) {
				return true;
			}
		}

		return false;
	}

	/**
	 * The major version is bits 16 to 31 and getEquipMinorVersion returns bits 0 to 15. For
	 * example, 131077 gives major 2 and minor 5.
	 */
	public int getEquipMajorVersion() {
		return (int) ((softRealVersion / 65536L) & 0xffff);
	}

	public int getEquipMinorVersion() {
		return (int) (softRealVersion & 0xffff);
	}

	/**
	 * 车辆版本是否支持wifi改名
	 * 
	 * @param versionId
	 *            程序类型
	 * @param softType
	 *            软件版本号
	 * @return 是否支持
	 */
	public boolean ifSupportWifiChange(String versionId, String softType) {
		// This uses the softType parameter, not the field of the same name. "-1" or an empty
		// string in either argument means support is assumed.
		if ("-1".equals(versionId) || "".equals(versionId)
				|| "-1".equals(softType) || "".equals(softType)) {
			return true;
		}
		// softType must be decimal text here. Null or non-numeric text makes Long.valueOf throw
		// NumberFormatException, even for a versionId not listed below.
		long st = Long.valueOf(softType);
		// Each listed versionId has its own cutoff, and versions at or below it are refused. For
		// example, "000G" with "19" gives false and "20" gives true; unlisted versionIds give
		// true.
		if ("000E".equals(versionId)) {
			if (st <= 2035L) {
				return false;
			}
		} else if ("000G".equals(versionId)) {
			if (st <= 19L) {
				return false;
			}
		} else if ("001A".equals(versionId)) {
			if (st <= 8L) {
				return false;
			}
		} else if ("000J".equals(versionId)) {
			if (st <= 5L) {
				return false;
			}
		} else if ("001C".equals(versionId)) {
			if (st <= 2L) {
				return false;
			}
		} else if ("001B".equals(versionId)) {
			if (st <= 2L) {
				return false;
			}
		} else if ("040C".equals(versionId)) {
			if (st <= 5L) {
				return false;
			}
		} else if ("001E".equals(versionId)) {
			if (st <= 1L) {
				return false;
			}
		}
		return true;
	}
}
