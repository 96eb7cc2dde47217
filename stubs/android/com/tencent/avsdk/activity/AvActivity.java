// Stand-in for the Tencent AV SDK's in-call screen com.tencent.avsdk.activity.AvActivity: no video;
// it shows the peer and a hang-up button. A phone call, the peer's hang-up or the peer leaving the
// room ends the call; the service's close request only closes the screen.
package com.tencent.avsdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.avsdk.R;
import com.tencent.avsdk.control.QavsdkControl;

public class AvActivity extends Activity {

	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (QavsdkControl.ACTION_ROOM_CLOSED.equals(intent.getAction()) || intent.getBooleanExtra("IS_PHONE_CALL", false))
				hangUp();
			else
				finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.av_activity_stub);
		((TextView) findViewById(R.id.av_activity_peer)).setText(getIntent().getStringExtra("identifier"));
		findViewById(R.id.av_activity_hangup).setOnClickListener(v -> hangUp());
		IntentFilter filter = new IntentFilter("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY");
		filter.addAction(QavsdkControl.ACTION_ROOM_CLOSED);
		registerReceiver(mBroadcastReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mBroadcastReceiver);
	}

	private void hangUp() {
		sendBroadcast(new Intent("com.telvivan.phone.wxb.ACTION_AV_ACTIVITY_CLOSE"));
		finish();
	}
}
