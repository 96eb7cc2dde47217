/*
 * About screen that shows the installed package's versionName after 版本 and closes when the action
 * bar's left button is pressed.
 */
package com.telvivan.phone.wxb.ui.main;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

/**
 * 关于
 */
public class AboutActivity extends AnlActivity {

	@ViewInject(id = R.id.about_actionbar)
	YXBActionbar actionbar;

	@ViewInject(id = R.id.about_tv_version)
	TextView versionTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		actionbar.setTitle("关于");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
		}, -1);
		try {
			// The lookup uses this app's own package name; if NameNotFoundException is thrown
			// anyway, only the stack trace is printed and the label keeps its layout text.
			versionTV.setText("版本 " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
