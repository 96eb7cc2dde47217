// Stand-in for the Tencent AV SDK's demo application class com.tencent.avsdk.QavsdkApplication:
// an Application that owns the one QavsdkControl.
package com.tencent.avsdk;

import android.app.Application;

import com.tencent.avsdk.control.QavsdkControl;

public class QavsdkApplication extends Application {
	private QavsdkControl mQavsdkControl;

	@Override
	public void onCreate() {
		super.onCreate();
		mQavsdkControl = new QavsdkControl(this);
	}

	public QavsdkControl getQavsdkControl() {
		return mQavsdkControl;
	}
}
