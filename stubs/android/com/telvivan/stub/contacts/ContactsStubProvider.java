// Stand-in for the phone's contacts provider (authority "com.android.contacts"), which the Robolectric
// host lacks: raw contacts and their name / phone data rows in an in-memory SQLite db. A name row sets
// its raw contact's display_name; sort_key is the display name unless one was given.
package com.telvivan.stub.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class ContactsStubProvider extends ContentProvider {
	private static final String NAME = "vnd.android.cursor.item/name";
	private static final String PHONE = "vnd.android.cursor.item/phone_v2";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, sort_key TEXT)");
				db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data2 TEXT)");
				// contact_id is just raw_contact_id, so each raw contact is a contact of its own;
				// the platform provider aggregates raw contacts, and several can share one
				// contact_id.
				db.execSQL("CREATE VIEW data_view AS SELECT d._id AS _id, raw_contact_id, raw_contact_id AS contact_id, mimetype, data1, data2, display_name, IFNULL(sort_key, display_name) AS sort_key FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
				db.execSQL("CREATE VIEW phones AS SELECT * FROM data_view WHERE mimetype = '" + PHONE + "'");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		}.getWritableDatabase();
		return true;
	}

	private static String table(Uri uri) {
		String path = uri.getPath();
		if (path.equals("/raw_contacts")) {
			return "raw_contacts";
		} else if (path.equals("/data")) {
			return "data_view";
		} else if (path.equals("/data/phones")) {
			return "phones";
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private static String writeTable(Uri uri) {
		return table(uri).equals("raw_contacts") ? "raw_contacts" : "data";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertOrThrow(writeTable(uri), "_id", values);
		if (NAME.equals(values.getAsString("mimetype"))) {
			String name = values.getAsString("data1") != null ? values.getAsString("data1") : values.getAsString("data2");
			db.execSQL("UPDATE raw_contacts SET display_name = ? WHERE _id = ?",
					new Object[] { name, values.getAsLong("raw_contact_id") });
		}
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(writeTable(uri), values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(writeTable(uri), selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Null for every URI, whereas the platform contacts provider returns a MIME type, such as
		// vnd.android.cursor.dir/raw_contact for the raw contacts list.
		return null;
	}
}
