/*
 * Generic ORMLite-backed table access shared by the entity-specific database classes. A subclass
 * must assign dao in onCreate, which DatabaseHelper.getDatabase calls once before caching the
 * instance; every method here depends on that dao. Methods catch database errors, log or print
 * them, and return a fallback such as null, false or -1 instead of throwing.
 */
package com.velsabex.c1952d.chery.database;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.velsabex.c1952d.chery.entry.BaseEntry;
import com.velsabex.c1952d.chery.utils.Logger;

import java.sql.SQLException;
import java.util.List;

public abstract class BaseDB<T> {
	public static final String COLUMN_ID = "id";

	protected abstract void onCreate(DatabaseHelper dbHelper);

	public abstract BaseDB onCreateTable(SQLiteDatabase db);

	public abstract void onUpgrade(SQLiteDatabase db,
			ConnectionSource connectionSource, int oldVersion, int newVersion);

	protected Dao<T, Long> dao;

	/**
	 * Returns the value dao.create reports (the rows inserted), or -1 when the insert throws.
	 */
	public long creat(T item) {
		long index;
		try {
			index = dao.create(item);
		} catch (SQLException e) {
			index = -1;
			Logger.e(e);
		}
		return index;
	}

	public boolean delete(Long key) {
		boolean result = false;
		try {
			if (dao.deleteById(key) > 0) {
				result = true;
			}
		} catch (SQLException e) {
			Logger.e(e);
		}
		return result;
	}

	protected void updateDatabase(final SQLiteDatabase db, final String sql) {
		try {
			db.execSQL(sql);
		} catch (final Exception e) {
			Logger.e(e);
		}
	}

	/**
	 * Loads every row just to test for emptiness. A query error also reports false, the same
	 * answer as for a non-empty table.
	 */
	public boolean isEmpty() {
		boolean result = false;
		try {
			Logger.i(getClass() + "判断是否有数据");
			List<T> list = dao.queryForAll();
			if ((list != null) && list.isEmpty()) {
				result = true;
			}
		} catch (final Exception e) {
			Logger.e(e);
			result = false;
		}
		return result;
	}

	/**
	 * An id of 0 is treated as absent and returns null without querying.
	 */
	public T getDataById(long id) {
		T data = null;
		try {
			if (id != 0) {
				data = dao.queryForId(id);
			}
		} catch (SQLException e) {
			Logger.e(e);
		}
		return data;
	}

	/**
	 * Example: an item with id 5 goes through createOrUpdate, while one with a null or 0 id is
	 * inserted and counts as success when create reports more than 0 rows. The cast to T is
	 * unchecked, so the item must be this table's entity type.
	 */
	public boolean save(final BaseEntry item) {
		boolean updateResult = false;
		try {
			Logger.i(getClass() + "保存数据，id存在则更新，不存在创建");
			if ((item.id != null) && (item.id > 0)) {
				updateResult = update((T) item);
			} else {
				long index = dao.create((T) item);
				if (index > 0)
					updateResult = true;
			}
		} catch (SQLException e) {
			Logger.e(e);
		}
		return updateResult;
	}

	private boolean update(final T item) {
		boolean updateResult = false;
		try {
			final Dao.CreateOrUpdateStatus status = dao.createOrUpdate(item);
			if (status.isCreated() || status.isUpdated()) {
				updateResult = true;
			}
		} catch (SQLException e) {
			Logger.e(e);
		}
		return updateResult;
	}

	/**
	 * Runs the id query as raw SQL and only checks whether a first row exists. The results are
	 * closed in finally even if the iteration throws.
	 */
	public boolean isExite(long id) {
		boolean exites = false;
		try {
			QueryBuilder<T, Long> builder = dao.queryBuilder();
			builder.where().idEq(id);
			GenericRawResults<String[]> results = dao.queryRaw(builder.prepareStatementString());
			try {
				exites = results.iterator().hasNext();
			} finally {
				results.close();
			}
		} catch (Exception e) {
			Logger.e(e);
		}
		return exites;
	}

	/**
	 * clear and deleteAll both remove every row; they differ only in how the delete statement is
	 * issued.
	 */
	public void clear() {
		try {
			DeleteBuilder<T, Long> builder = dao.deleteBuilder();
			builder.delete();
		} catch (SQLException e) {
			Logger.e(e);
		}
	}

	public List<T> findAll() {
		List<T> list = null;
		try {
			list = dao.queryForAll();
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return list;
	}

	public T getItem(String filed, Object value) {
		QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
		Where<T, Long> whereBuilder = queryBuilder.where();
		T item = null;
		try {
			whereBuilder.eq(filed, value);
			item = dao.queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return item;
	}

	public void deleteAll() {
		DeleteBuilder<T, Long> deleteBuilder = dao.deleteBuilder();
		try {
			dao.delete(deleteBuilder.prepare());
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	public void saveOrUpdateAll(List<T> list) {
		for (T t : list) {
			saveOrUpdate(t);
		}
	}

	public void saveOrUpdate(T t) {
		try {
			dao.createOrUpdate(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	public void create(T t) {
		try {
			dao.create(t);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the row with the highest id, or null for an empty table or any error.
	 */
	public BaseEntry queryforFirst(){
		QueryBuilder<T, Long> queryBuilder = dao.queryBuilder();
		queryBuilder.orderBy(COLUMN_ID, false);
		BaseEntry t = null;
		try {
			t = (BaseEntry) dao.queryForFirst(queryBuilder.prepare());
		} catch (SQLException e) {
		}
		return t;
	}


}
