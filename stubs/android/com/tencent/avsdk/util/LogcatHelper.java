// Stand-in for the Tencent AV SDK's demo log helper com.tencent.avsdk.util.LogcatHelper: appends
// lines to qavsdk.log on the external storage.
package com.tencent.avsdk.util;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogcatHelper {
	private static final LogcatHelper INSTANCE = new LogcatHelper();

	public static LogcatHelper getInstance() {
		return INSTANCE;
	}

	public synchronized void write2Sdcard(String line) {
		try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "qavsdk.log"), true)) {
			w.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + line + "\n");
		} catch (IOException e) {
			Logcat.e("LogcatHelper", e.toString());
		}
	}
}
