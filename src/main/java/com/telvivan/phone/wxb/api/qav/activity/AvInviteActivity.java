/*
 * Incoming video-call screen: it wakes and unlocks the display, shows the caller through
 * IVideoCall, and rings until the user answers, declines, backs out, or the ringtone ends.
 * onCreate wires the buttons, a receiver and the ringtone player, and onResume starts the ringing.
 * An answer accepts through QavsdkControl and arms a three-second timer. The decline paths send a
 * hangup message to the peer and broadcast ACTION_AV_INVITE_ACTIVITY_CLOSE. The player is released
 * by whichever of the click handler or onDestroy reaches it first, and mp is nulled so the other
 * skips it.
 */
package com.telvivan.phone.wxb.api.qav.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.phone.wxb.R;
import com.telvivan.qav.libs.QavService;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.control.QavsdkControl;

public class AvInviteActivity extends Activity {

	public static final String TAG = "AvInviteActivity";
	private String peerIdentifier;
	private QavsdkControl mQavsdkControl = null;

	private MediaPlayer mp;

	/**
	 * Armed only by the answer button; if this screen is still open when it runs out, onFinish
	 * tears the SDK session down.
	 */
	private Timer timer;

	private IVideoCall iVideoCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These flags let an incoming call light the screen and show above the lock screen without
		// the user unlocking first.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
						| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
		setContentView(R.layout.av_invite_activity);
		mQavsdkControl = (((QavsdkApplication) getApplication())
				.getQavsdkControl());
		peerIdentifier = mQavsdkControl.getPeerIdentifier();

		findViewById(R.id.av_answer_phone).setOnClickListener(mOnClickListener);
		findViewById(R.id.av_hangup).setOnClickListener(mOnClickListener);

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_INVITE_CANCELED");
		intentFilter.addAction("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY");
		// The receiver is unregistered in onDestroy. Either action closes this screen; only
		// holders of the app's signature permission can send them.
		registerReceiver(mBroadcastReceiver, intentFilter, QavService.BROADCAST_PERMISSION, null);

		iVideoCall = new VideoCallImp(this);
		initCallerID();

		mp = MediaPlayer.create(this, R.raw.anl_default_ring_tone);
		// Letting the ringtone play to its end counts as no answer, so the invitation is refused
		// just as with the decline button.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mQavsdkControl.refuse();
				iVideoCall.refuse(peerIdentifier);
				sendBroadcast(new Intent().setAction("com.telvivan.phone.wxb.ACTION_AV_INVITE_ACTIVITY_CLOSE"));
				Log.e(TAG, "refuse onCancel");
				finish();
			}
		});
		// 3000 ms in all with 1000 ms ticks; onTick is empty, so only onFinish acts, and nothing
		// starts the timer until an answer.
		timer = new Timer(3000, 1000);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume. Calling start() on a player that is already playing has no
		// effect; once an answer has released the player, there is nothing to start.
		if (mp != null)
			mp.start();
	}

	private void initCallerID() {
		ImageView image = (ImageView) findViewById(R.id.image);
		TextView info = (TextView) findViewById(R.id.info);

		iVideoCall.initCallerID(image, info, peerIdentifier);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		if(mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		sendBroadcast(new Intent().setAction("com.telvivan.phone.wxb.ACTION_AV_INVITE_ACTIVITY_CLOSE"));
		iVideoCall.refuse(peerIdentifier);
	}
	
	View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Answering does not finish this screen itself; it must be closed by other means
			// within three seconds or the timer resets the SDK.
			if (v.getId() == R.id.av_answer_phone) {
				mQavsdkControl.accept();
				sendBroadcast(new Intent()
						.setAction("com.telvivan.phone.wxb.ACTION_AV_INVITE_ACTIVITY_CLOSE"));
				timer.start();
			} else {
				Log.e(TAG, "WL_DEBUG refuse");
				mQavsdkControl.refuse();
				iVideoCall.refuse(peerIdentifier);
				sendBroadcast(new Intent()
						.setAction("com.telvivan.phone.wxb.ACTION_AV_INVITE_ACTIVITY_CLOSE"));
				finish();
			}
			// Releasing here stops the ringing at once; the isPlaying check leaves a paused player
			// for onDestroy to release.
			if (mp != null && mp.isPlaying()) {
				mp.stop();
				mp.release();
				mp = null;
			}
		}
	};

	class Timer extends CountDownTimer {

		/**
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 * @param countDownInterval
		 *            The interval along the way to receive
		 *            {@link #onTick(long)} callbacks.
		 */
		public Timer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// isFinishing is true once something else has closed this screen, so the reset runs
			// only when the screen is still open three seconds after answering.
			if (!isFinishing()) {
				// Leaves the room and stops the SDK context before asking the service, through
				// ACTION_QAV_SDK_CHECK_LOGIN limited to this package, to check login again.
				mQavsdkControl.exitRoom();
				mQavsdkControl.stopContext();

				Toast.makeText(getApplicationContext(), "视频服务异常,正在重启……",
						Toast.LENGTH_LONG).show();
				startService(new Intent(
						"com.telvivan.phone.wxb.ACTION_QAV_SDK_CHECK_LOGIN")
						.setPackage(getPackageName()));

				finish();
			}
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}

	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY".equals(action)) {
				// VideoCallImp sends this with IS_PHONE_CALL true when the peer's hangup message
				// arrives, so the pending invitation is also refused in the SDK.
				if (intent.getBooleanExtra("IS_PHONE_CALL", false))
					mQavsdkControl.refuse();
			} else if ("com.telvivan.phone.wxb.ACTION_INVITE_CANCELED".equals(action)) {
				Toast.makeText(context, R.string.invite_canceled_toast,
						Toast.LENGTH_LONG).show();
			}
			finish();
		}
	};

}
