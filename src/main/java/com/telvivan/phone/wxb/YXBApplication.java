/*
 * Application class that creates the IM helper in onCreate and keeps it, with the application
 * itself, in static fields for the rest of the process. Both stay null until onCreate has run.
 */
package com.telvivan.phone.wxb;

import com.easemob.EMCallBack;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;
import com.tencent.avsdk.QavsdkApplication;

public class YXBApplication extends QavsdkApplication {
	private static YXBApplication instance;
	public static IMSDKHelper hxSDKHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		hxSDKHelper = new IMSDKHelper();
		hxSDKHelper.onInit(this);
	}

	public static YXBApplication getInstance() {
		return instance;
	}

	/**
	 * 退出IM登录
	 */
	public void logout(EMCallBack emCallBack) {
		// Delegates to the helper, so it needs onCreate to have run first.
		hxSDKHelper.logout(emCallBack);
	}
}
