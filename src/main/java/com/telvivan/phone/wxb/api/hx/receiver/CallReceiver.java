/*
 * Logs incoming-call broadcasts from the SDK's incoming-call action, which IMSDKHelper registers
 * this receiver for, but only while the IM session is logged in.
 */
package com.telvivan.phone.wxb.api.hx.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telvivan.phone.wxb.api.im.IMSDKHelper;
import com.easemob.util.EMLog;

/**
 * 接收来电广播，仅在已登录时记录日志
 */
public class CallReceiver extends BroadcastReceiver{
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Checked before any extra is read, so calls arriving while logged out are dropped without
		// a log line.
		if(!IMSDKHelper.getInstance().isLogined()) {
            return;
        }
		
		String from = intent.getStringExtra("from");
		String type = intent.getStringExtra("type");
		EMLog.d("CallReceiver", "app received a incoming call");
		
	}

}
