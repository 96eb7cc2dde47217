// Stand-in for Umeng's update checker com.umeng.update.UmengUpdateAgent: there is no update service, so it checks nothing.
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void update(Context context) {
	}
}
