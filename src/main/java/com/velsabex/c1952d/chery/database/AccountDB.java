/*
 * Account table access built on BaseDB: looks accounts up by user name, checks a user name and
 * password pair, returns the most recent login and upserts by user name. DatabaseHelper.onCreate
 * creates the table itself, so onCreateTable and onUpgrade do no work here.
 */
package com.velsabex.c1952d.chery.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.velsabex.c1952d.chery.entry.AccountEntry;
import com.velsabex.c1952d.chery.entry.BaseEntry;
import com.velsabex.c1952d.chery.utils.Logger;
import com.velsabex.protocol.utils.SaslClientUtils;

import java.sql.SQLException;

public class AccountDB extends BaseDB<AccountEntry> {
	@Override
	protected void onCreate(DatabaseHelper helper) {
		try {
			dao = helper.getDao(AccountEntry.class);
		} catch (Exception e) {
			Logger.e(e);
		}
	}

	@Override
	public BaseDB onCreateTable(SQLiteDatabase db) {
		return this;
	}

	@Override
	public boolean save(BaseEntry item) {
		return super.save(item);
	}

	public AccountEntry getAccountByUserName(String userName) {
		AccountEntry accountEntry = null;
		try {
			QueryBuilder<AccountEntry, Long> qb = dao.queryBuilder();
			accountEntry = qb.where().eq("user_name", userName)
					.queryForFirst();
		} catch (Exception e) {
			Logger.e(e);
		}
		return accountEntry;
	}
	/**
	 * The password is hashed by SaslClientUtils.encryptLoginPwd together with the user name, and
	 * the result must equal pwd_md5. A null return means either no match or a query error.
	 */
	public AccountEntry checkAccount(String userName,String password) {
		AccountEntry accountEntry = null;
		try {
			QueryBuilder<AccountEntry, Long> qb = dao.queryBuilder();
			accountEntry = qb.where().eq("user_name", userName)
					.and().eq("pwd_md5", SaslClientUtils.encryptLoginPwd(userName, password)).queryForFirst();
		} catch (Exception e) {
			Logger.e(e);
		}
		return accountEntry;
	}

	/**
	 * 获取最后一个登录的账号
	 */
	public AccountEntry getLoginAccountEntry() {
		// Sorts by time in descending order so the newest row comes first. An empty table makes
		// queryForFirst return null, while a query error returns a blank new AccountEntry instead.
		AccountEntry entry;
		QueryBuilder<AccountEntry, Long> queryBuilder = dao.queryBuilder();
		queryBuilder.orderBy("time", false);
		try {
			entry = dao.queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			entry = new AccountEntry();
		}
		return entry;
	}

	@Override
	public void saveOrUpdate(AccountEntry accountEntry) {
		try {
			// Existence is decided by user_name; the entry takes that row's id, so createOrUpdate
			// updates it.
			AccountEntry accounts = getItem("user_name", accountEntry.userName);
			if (accounts != null) {
				accountEntry.id = accounts.id;
				dao.createOrUpdate(accountEntry);
			} else {
				dao.create(accountEntry);
			}
		} catch (SQLException e) {
			// Failures are only printed, and the caller gets no signal.
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {

	}
}
