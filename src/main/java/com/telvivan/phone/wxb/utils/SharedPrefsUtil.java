/*
 * Reads and writes string settings in a single private preferences file; putValue saves with
 * commit, which writes synchronously, and getValue returns defValue when the key is absent.
 */
package com.telvivan.phone.wxb.utils;

import android.content.Context;

/**
 * 保存/读取简单的字符串设置
 */
public class SharedPrefsUtil {
	private static final String NAME = "SharedPrefsUtil";

	public static void putValue(Context context, String key, String value) {
		context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getValue(Context context, String key, String defValue) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, defValue);
	}
}
