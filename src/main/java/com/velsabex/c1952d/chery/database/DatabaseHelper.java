/*
 * Singleton ORMLite open helper for the main database, plus a cache of BaseDB table accessors.
 * getHelper opens or reopens the helper and resets the cache. getDatabase builds each accessor
 * once through its no-argument constructor, binds its dao with onCreate, and afterwards returns
 * the cached instance. Schema creation and upgrades are passed on to the table classes and
 * TableUtils.
 */
package com.velsabex.c1952d.chery.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.AdvEntry;
import com.velsabex.c1952d.chery.utils.FileUtils;
import com.velsabex.c1952d.chery.utils.Logger;

import java.lang.reflect.Constructor;
import java.sql.SQLException;
import java.util.Hashtable;

/**
 * 数据库基础操作
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/** 主数据库版本号 */
	public static final int DATABASE_VERSION = 1;
	private static volatile DatabaseHelper mainHelper;

	/**
	 * Keyed by accessor class name. It is created only in getHelper, so getHelper must run before
	 * getDatabase.
	 */
	private static Hashtable<String, BaseDB> mDBHash;

	/**
	 * 打开主数据库
	 * 
	 * @param context
	 */
	public DatabaseHelper(final Context context) {
		// The open helper compares DATABASE_VERSION with the stored version to decide between
		// onCreate and onUpgrade.
		super(context, FileUtils.getDBPath(context, false, "Cloudrive.db"),
				null, DATABASE_VERSION);

	}

	@Override
	public void onCreate(final SQLiteDatabase db,
			final ConnectionSource connectionSource) {
		//车机
		new EquipDB().onCreateTable(db);
		//用户
		new UserDB().onCreateTable(db);
		// createTableIfNotExists lets these two creations run even when the tables already exist.
		try {
			TableUtils.createTableIfNotExists(connectionSource, AccountEntry.class);
			TableUtils.createTableIfNotExists(connectionSource, AdvEntry.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db,
			final ConnectionSource connectionSource, final int oldVersion,
			final int newVersion) {
		
		Log.i("DatabaseHelper=", String.valueOf(DATABASE_VERSION));
		new AccountDB().onUpgrade(db, connectionSource, oldVersion, newVersion);
		new EquipDB().onUpgrade(db, connectionSource, oldVersion, newVersion);
		new UserDB().onUpgrade(db, connectionSource, oldVersion, newVersion);
		
	}

	public BaseDB getDatabase(Context context,
			Class<? extends BaseDB> dbClass) {
		if (dbClass == null)
			return null;
		BaseDB db = null;
		// If construction or onCreate fails, nothing is cached and the lookup below returns null.
		if (!mDBHash.containsKey(dbClass.getName())) {
			try {
				final Constructor<?> constructor = dbClass
						.getDeclaredConstructor();
				constructor.setAccessible(true);
				db = (BaseDB) constructor.newInstance();
				db.onCreate(this);
				mDBHash.put(dbClass.getName(), db);
			} catch (Exception e) {
				Logger.w(e);
			}
		}

		db = mDBHash.get(dbClass.getName());
		return db;
	}

	public static DatabaseHelper getHelper(Context context) {
		// A reopen starts an empty cache, so no BaseDB keeps the dao of the closed helper.
		if (mainHelper == null || !mainHelper.isOpen()) {
			mainHelper = OpenHelperManager
					.getHelper(context, DatabaseHelper.class);
			mDBHash = new Hashtable<String, BaseDB>();
		}

		return mainHelper;
	}
}
