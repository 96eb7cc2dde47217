// Stand-in for the Tencent AV SDK's demo helpers com.tencent.avsdk.Util: network check and the
// call screens' dialogs.
package com.tencent.avsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class Util {

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static ProgressDialog newProgressDialog(Context context, int messageId) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(messageId));
		dialog.setCancelable(false);
		return dialog;
	}

	public static Dialog newErrorDialog(Context context, int messageId) {
		return new AlertDialog.Builder(context).setMessage(messageId).setPositiveButton("确定", null).create();
	}

	@SuppressWarnings("deprecation")
	public static void switchWaitingDialog(Activity activity, ProgressDialog dialog, int dialogId, boolean show) {
		if (show && (dialog == null || !dialog.isShowing())) {
			activity.showDialog(dialogId);
		} else if (!show && dialog != null && dialog.isShowing()) {
			activity.dismissDialog(dialogId);
		}
	}
}
