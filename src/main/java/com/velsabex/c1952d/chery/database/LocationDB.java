/*
 * Gives LocationEntry records a DAO through the onCreate hook, logging the error and leaving dao
 * unset if the lookup fails. onCreateTable runs no SQL and returns null, and onUpgrade does
 * nothing, so this class creates and changes no schema.
 */
package com.velsabex.c1952d.chery.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.velsabex.c1952d.chery.entry.LocationEntry;
import com.velsabex.c1952d.chery.utils.Logger;

public class LocationDB extends BaseDB<LocationEntry> {
	@Override
	protected void onCreate(DatabaseHelper databaseHelper) {
		try {
			dao = databaseHelper.getDao(LocationEntry.class);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public BaseDB onCreateTable(SQLiteDatabase sqLiteDatabase) {
		return null;
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
	}

}
