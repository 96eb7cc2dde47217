/*
 * Base of the app's IM helper. onInit sets the context and model, initialises the SDK, runs the
 * option and listener hooks (empty here), then creates the notifier, initialises it and gives it
 * its provider. Subclasses supply the model, notifier, provider and reactions to account events.
 */
package com.telvivan.phone.wxb.api.hx.applib;

import android.content.Context;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;

/**
 * IM 初始化与登录状态，子类提供配置、监听和通知
 */
public abstract class HXSDKHelper {
	private static HXSDKHelper me;
	protected Context appContext;
	protected HXSDKModel hxModel;
	protected HXNotifier notifier;

	public HXSDKHelper() {
		// Each construction overwrites the static, so getInstance returns the most recently built
		// helper, or null before any.
		me = this;
	}

	public static HXSDKHelper getInstance() {
		return me;
	}

	public synchronized void onInit(Context context) {
		appContext = context;
		hxModel = createModel();
		EMChat.getInstance().init(context);
		initHXOptions();
		initListener();
		// getNotifier returns null until onInit reaches this line.
		notifier = createNotifier();
		notifier.init(appContext);
		notifier.setNotificationInfoProvider(getNotificationListener());
	}

	protected void initHXOptions() {
	}

	protected void initListener() {
	}

	protected abstract HXSDKModel createModel();

	protected abstract HXNotifier createNotifier();

	protected abstract HXNotifier.HXNotificationInfoProvider getNotificationListener();

	/** 帐号在别处登录 */
	protected abstract void onConnectionConflict();

	/** 帐号被删除 */
	protected abstract void onCurrentAccountRemoved();

	public HXSDKModel getModel() {
		return hxModel;
	}

	public HXNotifier getNotifier() {
		return notifier;
	}

	public String getHXId() {
		return EMChatManager.getInstance().getCurrentUser();
	}

	public boolean isLogined() {
		// Logged in means the SDK reports a current user.
		return getHXId() != null;
	}

	public void logout(EMCallBack callback) {
		EMChatManager.getInstance().logout(callback);
	}
}
