/*
 * Maps plain objects to SQLite rows through TableInfo, keeping one AnlDb per database file path.
 * Each operation first runs the class's CREATE TABLE IF NOT EXISTS, so tables appear on first use
 * and need no setup step. Rows are read back in ascending id order.
 */
package com.telvivan.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.telvivan.base.db.table.TableInfo;

/**
 * Stores objects in an SQLite database, one table per class (see TableInfo).
 */
public class AnlDb {
	/**
	 * Keyed by absolute database path; access is guarded only inside the synchronized create.
	 */
	private static final Map<String, AnlDb> DBS = new HashMap<String, AnlDb>();
	private final SQLiteDatabase db;

	private AnlDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized AnlDb create(Context context, String dbName) {
		String path = context.getDatabasePath(dbName).getPath();
		AnlDb anlDb = DBS.get(path);
		// A cached instance whose database has been closed is replaced by a freshly opened one.
		if (anlDb == null || !anlDb.db.isOpen()) {
			anlDb = new AnlDb(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			DBS.put(path, anlDb);
		}
		return anlDb;
	}

	private TableInfo table(Class<?> clazz) {
		TableInfo info = TableInfo.get(clazz);
		// The statement does nothing when the table already exists, so a field added to a class
		// later does not add its column to an existing table.
		db.execSQL(info.getCreateSql());
		return info;
	}

	public void save(Object entity) {
		TableInfo info = table(entity.getClass());
		// insertOrThrow throws SQLException on failure; on success the new row id is written back
		// into the entity's id field.
		info.setId(entity, db.insertOrThrow(info.getTableName(), null, info.toContentValues(entity)));
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	/**
	 * strWhere is raw SQL selection text with no bound arguments; null returns every row.
	 */
	public <T> List<T> findAllByWhere(Class<T> clazz, String strWhere) {
		TableInfo info = table(clazz);
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(info.getTableName(), null, strWhere, null, null, null, "id");
		try {
			while (cursor.moveToNext()) {
				list.add(clazz.cast(info.fromCursor(cursor)));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public void update(Object entity, String strWhere) {
		TableInfo info = table(entity.getClass());
		// A null strWhere updates every row; the id column is never written, because
		// toContentValues leaves it out.
		db.update(info.getTableName(), info.toContentValues(entity), strWhere, null);
	}

	public void deleteAll(Class<?> clazz) {
		db.delete(table(clazz).getTableName(), null, null);
	}

	/**
	 * Unlike the other methods this only checks sqlite_master and never creates the table.
	 */
	public boolean tableIsExist(TableInfo info) {
		Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { info.getTableName() });
		try {
			return cursor.moveToFirst() && cursor.getInt(0) > 0;
		} finally {
			cursor.close();
		}
	}
}
