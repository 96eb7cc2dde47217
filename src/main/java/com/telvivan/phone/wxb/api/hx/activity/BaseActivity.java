/*
 * Activity base that hands itself to the application's IM helper from onResume and takes itself
 * back in onStop; it needs YXBApplication.onCreate to have set that helper first.
 */
package com.telvivan.phone.wxb.api.hx.activity;

import android.support.v4.app.FragmentActivity;

import com.telvivan.phone.wxb.YXBApplication;

/**
 * 在前台时登记到 IMSDKHelper，此时新消息不弹通知
 */
public class BaseActivity extends FragmentActivity {
	@Override
	protected void onResume() {
		super.onResume();
		YXBApplication.hxSDKHelper.pushActivity(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		YXBApplication.hxSDKHelper.popActivity(this);
	}
}
