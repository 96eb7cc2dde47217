/*
 * Outgoing video-call screen shown while the peer is being invited: it displays the callee through
 * IVideoCall, plays a ring tone, and ends the attempt on hangup, back, ringtone end or the peer's
 * refusal. Those four paths run sendFinishBroadcast, which announces ACTION_DIAL_ACTIVITY_CLOSE,
 * sends the hangup message, releases the player and finishes. The receiver also closes the screen
 * when the call is ended elsewhere. Mute and camera-switch handlers toggle the SDK's microphone
 * and camera, updating buttons and waiting dialogs through refreshCameraUI and onCreateDialog.
 */
package com.telvivan.phone.wxb.api.qav.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.phone.wxb.R;
import com.telvivan.qav.libs.QavService;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.Util;
import com.tencent.avsdk.control.QavsdkControl;

public class DialActivity extends Activity implements View.OnClickListener {
	public static final String TAG = "DialActivity";

	/**
	 * Dialog ids passed to showDialog and mapped back in onCreateDialog; the values only need to
	 * be distinct.
	 */
	private static final int DIALOG_AT_SWITCH_BACK_CAMERA = 2;
	private static final int DIALOG_AT_SWITCH_FRONT_CAMERA = 3;
	private static final int DIALOG_SWITCH_BACK_CAMERA_FAILED = 4;
	private static final int DIALOG_SWITCH_FRONT_CAMERA_FAILED = 1;

	private QavsdkControl mQavsdkControl = null;
	private String peerIdentifier;
	/**
	 * Value passed to the SDK on the next mute tap and flipped after each tap; it starts false, so
	 * the first tap disables the mic.
	 */
	private boolean enableMic = false;
	MediaPlayer mp = null;

	private ImageButton micButton;
	private ImageButton switchCameraBtn;

	private IVideoCall iVideoCall;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.av_dial_activity);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_INVITE_REFUSED");
		intentFilter.addAction("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY");
		// The receiver is registered before initCalledID starts the message listener, whose hangup
		// broadcasts this receiver handles. Only holders of the app's signature permission can send them.
		registerReceiver(mBroadcastReceiver, intentFilter, QavService.BROADCAST_PERMISSION, null);
		mQavsdkControl = (((QavsdkApplication) getApplication())
				.getQavsdkControl());
		peerIdentifier = mQavsdkControl.getPeerIdentifier();

		findViewById(R.id.qav_bottombar_hangup).setOnClickListener(this);
		iVideoCall = new VideoCallImp(this);
		// initCalledID also registers VideoCallImp for chat messages and call-end broadcasts, so a
		// peer hangup can close this screen.
		initCalledID();

		mp = MediaPlayer.create(this, R.raw.anl_default_ring_tone);
		// The ringtone running out counts as no answer and ends the call attempt exactly like the
		// hangup button.
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				sendFinishBroadcast();
			}
		});
	}

	private void initCalledID() {
		ImageView image = (ImageView) findViewById(R.id.image);
		TextView info = (TextView) findViewById(R.id.info);

		iVideoCall.initCalledID(image, info, peerIdentifier);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mp.start();
		Log.e(TAG, "onResume");
	}

	private void micEnable() {
		// Sends the current flag, then picks the matching icon and flips the flag: with enableMic
		// false the mic is disabled, the turn-on icon is shown, and the flag becomes true so the
		// next tap re-enables it.
		mQavsdkControl.getAVContext().getAudioCtrl().enableMic(enableMic);
		if (enableMic)
			micButton.setBackgroundResource(R.drawable.av_btn_av_mic_selector);
		else
			micButton.setBackgroundResource(R.drawable.av_mic_turn_on);
		enableMic = !enableMic;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mBroadcastReceiver != null)
			unregisterReceiver(mBroadcastReceiver);

		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}

		Log.e(TAG, "onDestroy");
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.qav_bottombar_mute) {
			micEnable();
		} else if (id == R.id.qav_bottombar_switchcamera) {
			// Read before toggling, so the failure dialog names the camera being switched to:
			// starting on the front camera, a nonzero code shows the back-camera failure.
			boolean isFront = mQavsdkControl.getIsFrontCamera();
			int mSwitchCameraErrorCode = mQavsdkControl.toggleSwitchCamera();
			refreshCameraUI();
			if (mSwitchCameraErrorCode != 0)
				showDialog(isFront ? DIALOG_SWITCH_BACK_CAMERA_FAILED
						: DIALOG_SWITCH_FRONT_CAMERA_FAILED);
		} else if (id == R.id.qav_bottombar_hangup) {
			sendFinishBroadcast();
		}
	}

	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A refusal shows a toast and then tears down the same way as a hangup. A close
			// broadcast finishes without sending another hangup; one that ends the call
			// (IS_PHONE_CALL) also announces the close, so the service releases the wake lock.
			if (action.equals("com.telvivan.phone.wxb.ACTION_INVITE_REFUSED")) {
				Toast.makeText(context, R.string.invite_refused_toast,
						Toast.LENGTH_LONG).show();
				sendFinishBroadcast();
			} else if ("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY"
					.equals(action)) {
				if (intent.getBooleanExtra("IS_PHONE_CALL", false))
					sendBroadcast(new Intent().setAction(
							"com.telvivan.phone.wxb.ACTION_DIAL_ACTIVITY_CLOSE"));
				finish();
			}
		}
	};

	/**
	 * The close broadcast lets VideoCallImp drop its listeners, refuse sends the hangup text to
	 * the peer, and the player is released and nulled so onDestroy skips it, all before finish.
	 */
	private void sendFinishBroadcast() {
		sendBroadcast(new Intent().setAction(
				"com.telvivan.phone.wxb.ACTION_DIAL_ACTIVITY_CLOSE"));
		iVideoCall.refuse(peerIdentifier);
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
		finish();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch (id) {
		case DIALOG_AT_SWITCH_FRONT_CAMERA:
			// Progress dialogs are kept in fields so refreshCameraUI can hand the same instances
			// to Util.switchWaitingDialog; error dialogs are not kept.
			result = mDialogAtSwitchFrontCamera = Util.newProgressDialog(this,
					R.string.at_switch_front_camera);
			break;
		case DIALOG_AT_SWITCH_BACK_CAMERA:
			result = mDialogAtSwitchBackCamera = Util.newProgressDialog(this,
					R.string.at_switch_back_camera);
			break;
		case DIALOG_SWITCH_FRONT_CAMERA_FAILED:
			result = Util.newErrorDialog(this,
					R.string.switch_front_camera_failed);
			break;
		case DIALOG_SWITCH_BACK_CAMERA_FAILED:
			result = Util.newErrorDialog(this,
					R.string.switch_back_camera_failed);
			break;
		default:
			result = null;
		}
		return result;
	}

	private ProgressDialog mDialogAtSwitchFrontCamera = null;
	private ProgressDialog mDialogAtSwitchBackCamera = null;

	private void refreshCameraUI() {
		boolean isFront = mQavsdkControl.getIsFrontCamera();
		boolean isInSwitchCamera = mQavsdkControl.getIsInSwitchCamera();
		if (isFront)
			switchCameraBtn
					.setBackgroundResource(R.drawable.av_btn_av_switchcamera_selector);
		else
			switchCameraBtn.setBackgroundResource(R.drawable.av_switchcamera_red);

		// During a switch only the waiting dialog for the target camera is flagged true: on the
		// front camera that is the back-camera dialog. Outside a switch both are flagged false.
		if (isInSwitchCamera) {
			if (isFront) {
				Util.switchWaitingDialog(this, mDialogAtSwitchBackCamera,
						DIALOG_AT_SWITCH_BACK_CAMERA, true);
				Util.switchWaitingDialog(this, mDialogAtSwitchFrontCamera,
						DIALOG_AT_SWITCH_FRONT_CAMERA, false);
			} else {
				Util.switchWaitingDialog(this, mDialogAtSwitchBackCamera,
						DIALOG_AT_SWITCH_BACK_CAMERA, false);
				Util.switchWaitingDialog(this, mDialogAtSwitchFrontCamera,
						DIALOG_AT_SWITCH_FRONT_CAMERA, true);
			}
		} else {
			Util.switchWaitingDialog(this, mDialogAtSwitchBackCamera,
					DIALOG_AT_SWITCH_BACK_CAMERA, false);
			Util.switchWaitingDialog(this, mDialogAtSwitchFrontCamera,
					DIALOG_AT_SWITCH_FRONT_CAMERA, false);
		}
	}

	@Override
	public void onBackPressed() {
		sendFinishBroadcast();
	}
}
