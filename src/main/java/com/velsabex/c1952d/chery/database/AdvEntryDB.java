/*
 * Ad entry table access that uses only BaseDB's generic operations. The dao is bound in onCreate
 * and the table is created in DatabaseHelper.onCreate, so onCreateTable and onUpgrade do nothing.
 */
package com.velsabex.c1952d.chery.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.support.ConnectionSource;
import com.velsabex.c1952d.chery.entry.AdvEntry;
import com.velsabex.c1952d.chery.utils.Logger;

public class AdvEntryDB extends BaseDB<AdvEntry> {
	@Override
	protected void onCreate(DatabaseHelper helper) {
		try {
			dao = helper.getDao(AdvEntry.class);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public BaseDB onCreateTable(SQLiteDatabase db) {
		return this;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {

	}
}
