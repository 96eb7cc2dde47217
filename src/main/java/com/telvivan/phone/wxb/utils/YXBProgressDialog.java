/*
 * Creates progress dialogs: each getInstance call builds a new cancelable, indeterminate dialog
 * showing the given message, which the caller must still show.
 */
package com.telvivan.phone.wxb.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 用于显示Progress的对话框
 */
public class YXBProgressDialog extends ProgressDialog {

	public YXBProgressDialog(Context context) {
        super(context);
    }
	
	public static YXBProgressDialog getInstance(Context context, String content) {
		YXBProgressDialog dialog = new YXBProgressDialog(context);
		dialog.setProgress(0);
		dialog.setMessage(content);
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);

		return dialog;
	}
}
