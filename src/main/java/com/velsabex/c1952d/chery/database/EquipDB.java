/*
 * Stores an account's vehicle devices in the t_equip table through the ORMLite dao that onCreate
 * obtains, so the queries depend on onCreate having run. getEquips and getEquip filter rows by
 * user_name. updateEquipList builds on getEquips and BaseDB's delete and save to replace an
 * account's list while keeping authorizations that are still valid. onCreateTable and onUpgrade
 * build the schema with raw SQL according to the database version.
 */
package com.velsabex.c1952d.chery.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.velsabex.c1952d.chery.entry.EquipEntry;
import com.velsabex.c1952d.chery.utils.Logger;

import java.util.ArrayList;
import java.util.Iterator;

public class EquipDB extends BaseDB<EquipEntry> {
	public static final String TABLE_NAME = "t_equip";

	/**
	 * These column names are used both in the raw CREATE and ALTER statements and in the query
	 * builder filters, so renaming one changes the schema and the queries together.
	 */
	public static final String COLUMN_EQUIP_ID = "equip_id";
	public static final String COLUMN_CAR_NUM = "car_num";
	public static final String COLUMN_PLATE = "plate";
	public static final String COLUMN_BRAND = "brand";
	public static final String COLUMN_ENGINE = "engine";
	public static final String COLUMN_IS_AUTH = "is_auth";
	public static final String COLUMN_IS_DEFAULT = "default_car";
	public static final String COLUMN_HAS_CTRL_PWD = "has_ctrlpwd";
	public static final String COLUMN_AUTH_INSTRUMENT = "auth_instrument";
	public static final String COLUMN_CTRL_ITEMS = "ctrl_items";
	public static final String COLUMN_AUTH_START_TIME = "auth_start_time";
	public static final String COLUMN_AUTH_END_TIME = "auth_end_time";
	public static final String COLUMN_AUTH_SEND_TIME = "auth_send_time";
	public static final String COLUMN_USER_NAME = "user_name";
	public static final String COLUMN_SERVICE_NUM = "service_num";
	public static final String COLUMN_IS_LOCKED = "is_locked";
	public static final String COLUMN_SERVICE_END_TIME = "service_end_time";
	public static final String COLUMN_SOFT_TYPE = "soft_type";
	public static final String COLUMN_SOFT_VERSION = "soft_version";
	public static final String COLUMN_UP_VERSION = "up_version";
	
	@Override
	protected void onCreate(DatabaseHelper databaseHelper) {
		try {
			dao = databaseHelper.getDao(EquipEntry.class);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Returns every row whose user_name equals userName. On any exception, including an unset dao,
	 * it logs the error and returns an empty list, so callers never receive null.
	 */
	public ArrayList<EquipEntry> getEquips(String userName) {

		ArrayList<EquipEntry> datas = null;
		try {
			Logger.i("获得账户相关的设备");
			datas = new ArrayList<EquipEntry>();
			QueryBuilder<EquipEntry, Long> qb = dao.queryBuilder();
			datas.addAll(qb.where().eq(COLUMN_USER_NAME, userName).query());
		} catch (Exception e) {
			Logger.e(e);
			// A new empty list here makes every failure give an empty, non-null result.
			datas = new ArrayList<EquipEntry>();
		}
		return datas;
	}
	
	/**
	 * Requires both equipId and userName to match, so the same device ID stored under another
	 * account is not returned. Gives the first match, or null when nothing matches or the query
	 * throws.
	 */
	public EquipEntry getEquip(String userName, String equipId) {

		EquipEntry data = null;
		try {
			Logger.i("根据设备号获得设备");
			QueryBuilder<EquipEntry, Long> qb = dao.queryBuilder();
			data = qb.where().eq(EquipDB.COLUMN_EQUIP_ID, equipId).and().eq(EquipDB.COLUMN_USER_NAME, userName).queryForFirst();
		} catch (Exception e) {
			Logger.e(e);
		}
		return data;
	}
	
	/**
	 * First prunes the account's stored rows, then saves the new list. A stored entry survives
	 * only if isAccredit() is true and authEndTime is still ahead. For example, an accredited
	 * entry ending one hour from now stays, while one that ended a second ago is deleted. A null
	 * equipList only prunes.
	 */
	public void updateEquipList(String userName, ArrayList<EquipEntry> equipList) {
		ArrayList<EquipEntry> oldEquipList = getEquips(userName);
		Iterator<EquipEntry> iterator = oldEquipList.iterator();
		Logger.i("更新设备列表");
		while(iterator.hasNext()){
			EquipEntry equipEntry = iterator.next();
			// authEndTime is compared with System.currentTimeMillis(), so it is read as epoch
			// milliseconds.
			if(!(equipEntry.isAccredit() && equipEntry.authEndTime > System.currentTimeMillis())){
				delete(equipEntry.id);
			}
		}
		if(equipList != null) {
			for (EquipEntry e : equipList) {
				// Stamping userName before save makes each new entry appear in later getEquips
				// calls for this account.
				e.userName = userName;
				save(e);
			}
		}
	}
	
	@Override
	public BaseDB onCreateTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("create table " + TABLE_NAME
				+ "(id integer PRIMARY KEY,"
				+ COLUMN_USER_NAME + " text," 
				+ COLUMN_EQUIP_ID + " text,"
				+ COLUMN_CAR_NUM + " text," 
				+ COLUMN_PLATE + " text," 
				+ COLUMN_ENGINE + " text," 
				+ COLUMN_BRAND + " text," 
				+ COLUMN_IS_AUTH + " text,"
				+ COLUMN_IS_DEFAULT + " text,"
				+ COLUMN_HAS_CTRL_PWD + " text,"
				+ COLUMN_AUTH_INSTRUMENT + " text,"
				+ COLUMN_CTRL_ITEMS + " text,"
				+ COLUMN_AUTH_START_TIME + " long,"
				+ COLUMN_AUTH_END_TIME + " long,"
				+ COLUMN_AUTH_SEND_TIME + " long,"
				+ COLUMN_SERVICE_NUM + " text,"
				+ COLUMN_IS_LOCKED + " text,"
				+ COLUMN_SERVICE_END_TIME + " text,"
				+ COLUMN_SOFT_TYPE + " text,"
				+ COLUMN_SOFT_VERSION + " text,"
				+ COLUMN_UP_VERSION + " text"
				+ ")");
		return this;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// The version checks are independent. A version 1 database receives both ALTERs in order,
		// while a version 2 database only gains auth_send_time. newVersion is not consulted.
		if (oldVersion < 2) {
			updateDatabase(sqLiteDatabase, 
							"ALTER TABLE "+ TABLE_NAME +" ADD COLUMN " + COLUMN_USER_NAME + " text;");
		}
		if (oldVersion < 3) {
			updateDatabase(sqLiteDatabase, 
							"ALTER TABLE "+ TABLE_NAME +" ADD COLUMN " + COLUMN_AUTH_SEND_TIME + " long;");
		}
	}
}
