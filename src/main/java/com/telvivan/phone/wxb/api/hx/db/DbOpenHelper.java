/*
 * Lazy singleton SQLiteOpenHelper for "hx.db" at version 1, built on the application context;
 * onCreate and onUpgrade leave the schema untouched.
 */
package com.telvivan.phone.wxb.api.hx.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * IM 本地数据库
 */
public class DbOpenHelper extends SQLiteOpenHelper {
	private static DbOpenHelper instance;

	private DbOpenHelper(Context context) {
		super(context, "hx.db", null, 1);
	}

	public static synchronized DbOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void closeDB() {
		close();
		// Clearing the instance lets the next getInstance open a fresh helper.
		instance = null;
	}
}
