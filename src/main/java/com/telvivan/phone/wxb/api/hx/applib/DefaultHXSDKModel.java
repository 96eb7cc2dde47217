/*
 * Fixed IM settings: roster use on, debug mode off, no process name, and chatroom owners may
 * leave. The two disabled lists return null, meaning notify for everything.
 */
package com.telvivan.phone.wxb.api.hx.applib;

import android.content.Context;

import java.util.List;

/**
 * 默认配置：所有会话都提醒
 */
public class DefaultHXSDKModel extends HXSDKModel {
	protected Context context;

	public DefaultHXSDKModel(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean getUseHXRoster() {
		return true;
	}

	@Override
	public boolean isDebugMode() {
		return false;
	}

	@Override
	public String getAppProcessName() {
		return null;
	}

	@Override
	public boolean isChatroomOwnerLeaveAllowed() {
		return true;
	}

	/** 不提醒的群，null 表示都提醒 */
	public List<String> getDisabledGroups() {
		return null;
	}

	/** 不提醒的用户，null 表示都提醒 */
	public List<String> getDisabledIds() {
		return null;
	}
}
