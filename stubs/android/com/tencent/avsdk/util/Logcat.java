// Stand-in for the Tencent AV SDK's demo log helper com.tencent.avsdk.util.Logcat.
package com.tencent.avsdk.util;

import android.util.Log;

public class Logcat {

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
