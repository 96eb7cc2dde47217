/*
 * Abstract set of four IM settings that HXSDKHelper obtains through createModel.
 */
package com.telvivan.phone.wxb.api.hx.applib;

/**
 * IM 配置
 */
public abstract class HXSDKModel {
	public abstract boolean getUseHXRoster();

	public abstract boolean isDebugMode();

	public abstract String getAppProcessName();

	public abstract boolean isChatroomOwnerLeaveAllowed();
}
