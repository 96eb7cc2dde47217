/*
 * Turns a text message whose body is exactly the bind or unbind command into a broadcast with that
 * body as its action, logged under the caller's tag; all other messages are ignored.
 */
package com.telvivan.phone.wxb.utils;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * 设备的绑定/解绑回复转为本地广播（action 即指令文字）
 */
public class CMDFilter {
	public static void filterCMD(String tag, Context context, EMMessage message) {
		if (message.getType() != EMMessage.Type.TXT) {
			return;
		}
		String msg = ((TextMessageBody) message.getBody()).getMessage();
		if (msg.equals("ANL####ACTION####BIND") || msg.equals("ANL####ACTION####UNBIND")) {
			Log.d(tag, message.getFrom() + " : " + msg);
			context.sendBroadcast(new Intent(msg));
		}
	}
}
