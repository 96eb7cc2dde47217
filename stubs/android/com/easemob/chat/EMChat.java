// Stand-in for the Easemob IM SDK's com.easemob.chat.EMChat: init, and setAppInited, which
// releases the events held back until the app's screens have registered their listeners.
package com.easemob.chat;

import android.content.Context;

public class EMChat {
	private static final EMChat instance = new EMChat();

	public static EMChat getInstance() {
		return instance;
	}

	public void init(Context context) {
		EMChatManager.getInstance().init(context.getApplicationContext());
	}

	public void setAppInited() {
		EMChatManager.getInstance().appInited();
	}
}
