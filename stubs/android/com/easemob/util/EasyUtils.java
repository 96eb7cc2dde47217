// Stand-in for the Easemob IM SDK's com.easemob.util.EasyUtils.
package com.easemob.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class EasyUtils {
	/** True when this app's process is the one in the foreground. */
	public static boolean isAppRunningForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo p : processes) {
				if (p.processName.equals(context.getPackageName())) {
					return p.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		}
		return false;
	}
}
