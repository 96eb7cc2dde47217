/*
 * Describes by reflection how one class maps to an SQLite table and converts between its objects,
 * ContentValues and cursor rows. Instances are built once per class and cached in a static map.
 * AnlDb gets the create statement, the name and the converters from here. Values are read and
 * written by column name, so the order in which reflection returns fields does not matter.
 */
package com.telvivan.base.db.table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The table of one class: one column per non-static, non-transient field of a simple type;
 * the field "id" is the generated INTEGER PRIMARY KEY.
 */
public class TableInfo {
	/**
	 * Guarded by the synchronized get and clearMap; entries live until clearMap.
	 */
	private static final Map<Class<?>, TableInfo> MAP = new HashMap<Class<?>, TableInfo>();
	/**
	 * Fields of any other type, such as a Date or a List, are skipped without error and are not
	 * stored.
	 */
	private static final List<Class<?>> TYPES = Arrays.<Class<?>> asList(String.class, int.class,
			Integer.class, long.class, Long.class, boolean.class, Boolean.class,
			double.class, Double.class, float.class, Float.class);

	private final Class<?> clazz;
	private final String tableName;
	private final List<Field> columns = new ArrayList<Field>();
	private Field id;

	private TableInfo(Class<?> clazz) {
		this.clazz = clazz;
		// Example: com.example.User becomes the table com_example_User.
		this.tableName = clazz.getName().replace('.', '_');
		// Only fields declared on the class itself are scanned, so superclass fields are not
		// stored.
		for (Field f : clazz.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || !TYPES.contains(f.getType())) {
				continue;
			}
			f.setAccessible(true);
			// A field named id is taken out of the ordinary columns; it is filled from the row id
			// and never written as a value.
			if (f.getName().equals("id")) {
				id = f;
			} else {
				columns.add(f);
			}
		}
	}

	public static synchronized TableInfo get(Class<?> clazz) {
		TableInfo info = MAP.get(clazz);
		if (info == null) {
			info = new TableInfo(clazz);
			MAP.put(clazz, info);
		}
		return info;
	}

	/**
	 * The next get for each class rebuilds its TableInfo by reflection.
	 */
	public static synchronized void clearMap() {
		MAP.clear();
	}

	public String getTableName() {
		return tableName;
	}

	/**
	 * Example: String name, int age and double score give "CREATE TABLE IF NOT EXISTS t (id
	 * INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, age INTEGER, score REAL)". The id column is
	 * created even for classes with no id field.
	 */
	public String getCreateSql() {
		StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
				.append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns) {
			Class<?> t = f.getType();
			sb.append(", ").append(f.getName()).append(t == String.class ? " TEXT"
					: t == double.class || t == Double.class || t == float.class || t == Float.class ? " REAL"
							: " INTEGER");
		}
		return sb.append(")").toString();
	}

	/** The column values of entity (all but id). */
	public ContentValues toContentValues(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (Field f : columns) {
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(f.getName());
				} else if (v instanceof Boolean) {
					// Booleans are stored as 1 or 0, matching fromCursor's test getInt != 0.
					values.put(f.getName(), (Boolean) v ? 1 : 0);
				} else {
					// Numbers go in as text; SQLite column affinity stores them as numbers in
					// INTEGER and REAL columns.
					values.put(f.getName(), v.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	public void setId(Object entity, long rowId) {
		// Classes without an id field never learn their row id.
		if (id == null) {
			return;
		}
		try {
			// An int or Integer id receives the row id narrowed to int.
			id.set(entity, id.getType() == long.class || id.getType() == Long.class ? (Object) rowId
					: (Object) (int) rowId);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/** A new object filled from the current row of cursor. */
	public Object fromCursor(Cursor cursor) {
		try {
			// The class needs a no-argument constructor; setAccessible allows a private one.
			java.lang.reflect.Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			Object entity = constructor.newInstance();
			setId(entity, cursor.getLong(cursor.getColumnIndexOrThrow("id")));
			for (Field f : columns) {
				int i = cursor.getColumnIndex(f.getName());
				// Missing columns and NULL values leave the field at whatever the constructor set.
				if (i < 0 || cursor.isNull(i)) {
					continue;
				}
				Class<?> t = f.getType();
				if (t == String.class) {
					f.set(entity, cursor.getString(i));
				} else if (t == int.class || t == Integer.class) {
					f.set(entity, cursor.getInt(i));
				} else if (t == long.class || t == Long.class) {
					f.set(entity, cursor.getLong(i));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(entity, cursor.getInt(i) != 0);
				} else if (t == double.class || t == Double.class) {
					f.set(entity, cursor.getDouble(i));
				} else {
					// Only float and Float reach this branch, since every other allowed type is
					// handled above.
					f.set(entity, cursor.getFloat(i));
				}
			}
			return entity;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
