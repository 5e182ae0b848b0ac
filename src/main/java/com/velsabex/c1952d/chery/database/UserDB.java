/*
 * Keeps phone-to-name records in t_user and looks up a name by phone number. onCreate fetches the
 * ORMLite dao that getName queries. onCreateTable builds the three-column table with raw SQL, and
 * onUpgrade changes nothing.
 */
package com.velsabex.c1952d.chery.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.velsabex.c1952d.chery.entry.UserEntry;
import com.velsabex.c1952d.chery.utils.Logger;

public class UserDB extends BaseDB<UserEntry> {
	public static final String TABLE_NAME = "t_user";
	
	public static final String COLUMN_PHONE = "phone";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_TIME = "time";
	
	@Override
	protected void onCreate(DatabaseHelper databaseHelper) {
		try {
			dao = databaseHelper.getDao(UserEntry.class);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public BaseDB onCreateTable(SQLiteDatabase sqLiteDatabase) {
		sqLiteDatabase.execSQL("create table " + TABLE_NAME
				+ "(id integer PRIMARY KEY,"
				+ COLUMN_PHONE + " text," 
				+ COLUMN_NAME + " text," 
				+ COLUMN_TIME + " long" 
				+ ")");
		return this;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		
		
	}
	
	/**
	 * Picks the newest record for the phone by sorting on time in descending order and taking the
	 * first row. For example, rows at time 100 named A and at time 200 named B give B. Returns
	 * null for a null phone, when nothing matches, or when the query throws.
	 */
	public String getName(String phone) {
		String ret = null;
		try {
			if(phone != null) {
				QueryBuilder<UserEntry, Long> qb = dao.queryBuilder();
			    qb.where().eq(COLUMN_PHONE, phone);
			    qb.orderBy(COLUMN_TIME, false);
			    UserEntry entry = qb.queryForFirst();
			    if(entry != null) {
			    	ret = entry.name;
			    }
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return ret;
	}
}
