/*
 * Keeps an audio/video SDK context logged in and drives call setup and teardown by reacting to
 * start commands and broadcasts. Start commands carry login, logout, login-check and outgoing
 * video invite requests. Credentials are kept in private preferences and in static fields, which
 * both the login code and the retry handler read. A background HandlerThread runs two retry loops:
 * a short one of up to six attempts two seconds apart, and a long one of up to six attempts thirty
 * seconds apart that starts after a failed login result. A second receiver walks a call through
 * invite, accept, room join and close, waking the screen before a call screen is shown and letting
 * it sleep again when a screen closes.
 */
package com.telvivan.qav.libs;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.R;
import com.tencent.avsdk.Util;
import com.tencent.avsdk.control.QavsdkControl;
import com.tencent.avsdk.util.Logcat;
import com.tencent.avsdk.util.LogcatHelper;

/**
 * Runs as a sticky, bindable service, and bound clients reach the instance through
 * QavServiceBinder. The login flag and credentials are static, so they are shared with any later
 * instance in the same process, while all other call state belongs to this instance.
 */
public class QavService extends Service implements ComponentCallbacks2 {

	public static final String INVITE_PEER_ID = "INVITE_PEER_ID";
	private static final String TAG = "QavService";
	private QavsdkControl mQavsdkControl;
	private String peerIdentifier; // AV被邀请方id
	/**
	 * Each error code holds the av_error_result extra of the latest matching result broadcast,
	 * where zero means success.
	 */
	private int mAcceptErrorCode = 0;
	private int mInviteErrorCode = 0;
	private int mCloseRoomErrorCode = 0;
	private int mJoinRoomErrorCode = 0;
	private boolean mIsVideo = false;

	private Context mContext;
	/**
	 * isSender is set when this side sends an invite and isReceiver when an invite arrives. If the
	 * other flag is already set when either event happens, a conflict toast is shown, and every
	 * close action clears both flags.
	 */
	private boolean isSender = false;
	private boolean isReceiver = false;
	/**
	 * Set true only by a zero-error context start result, and set false only when a failure result
	 * arrives after the long retry loop has used all six attempts.
	 */
	private static volatile boolean isLogin = false;
	private static String identifier;
	private static String userSig;
	/**
	 * loginRepeatTimes counts short-loop attempts and loginFailTimes counts long-loop attempts.
	 * Each loop stops when its counter reaches six or when its open flag is cleared.
	 */
	private volatile int loginFailTimes = 0;
	private volatile int loginRepeatTimes = 0;
	/**
	 * Long-loop example: a failure schedules the first attempt at 2 s, and each attempt re-posts
	 * itself 30 s later, so attempts run at 2, 32, 62, 92, 122 and 152 s, and the message at 182 s
	 * finds the counter at six and does nothing.
	 */
	private static final int DELAY_LOGIN_REPEAT = 2000;
	private static final int REPEAT_LOGIN_HANDLE_LONG = 30000;
	private static final int MAX_LOGIN_FAIL_REPEAT_TIMES = 6;
	private static final int MAX_LOGIN_FAIL_REPEAT_TIMES_LONG = 6;
	private volatile boolean isRepeatLogInOpen = false;
	private volatile boolean isLongRepeatLogInOpen = false;
	private QavServiceBinder qavBinder = new QavServiceBinder();

	public static final int WHAT_REPEAT_LOGIN_HANDLE = 1;
	public static final int WHAT_REPEAT_LOGIN_HANDLE_LONG = 2;
	/**
	 * The wake lock and keyguard lock are taken by disableKeyguard and given back by
	 * releaseWakeLock.
	 */
	private PowerManager.WakeLock mWakeLock = null;
	private PowerManager mPowerManager;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	KeyguardManager mKeyguardManager;
	/**
	 * Stays false until the listener reports CALL_STATE_IDLE, and while it is false every incoming
	 * invite is refused.
	 */
	private boolean isIdleCallState = false;
	private PhoneStateListener mPhoneStateListener;
	/** The call broadcasts' receivers take them only from holders of this signature permission. */
	public static final String BROADCAST_PERMISSION = "com.telvivan.phone.wxb.permission.QAV_BROADCAST";

	@Override
	public IBinder onBind(Intent intent) {
		return qavBinder;
	}

	public class QavServiceBinder extends Binder {
		public QavService getQavService(){
			return QavService.this;
		}
	}
	
	private volatile ServiceHandler mServiceHandler;
	private volatile Looper mServiceLooper;
	private String mName;

	public QavService() {
		super();
	}

	/**
	 * mName only labels the handler thread.
	 */
	public QavService(String name) {
		super();
		mName = name;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is what the system delivers when it restarts a START_STICKY service, so it
		// is simply ignored.
		if (intent != null) {
			String action = intent.getAction();
			Log.e(TAG, "onStartCommand==>>" + action);
			if ("com.telvivan.phone.wxb.ACTION_INVITE_VIDEO_CALL".equals(action)) {
				// Invites sent through a start command are always video invites.
				invite(intent.getStringExtra(INVITE_PEER_ID), true);
			} else if ("com.telvivan.phone.wxb.ACTION_QAV_SDK_LOGIN".equals(action)) {
				String id = intent.getStringExtra("id");
				String sig = intent.getStringExtra("sig");
				// The credentials are saved before the login attempt so that the login check and
				// the retry loops can reload them later.
				saveLoginInfo(id, sig);
				onLogin(id, sig);
			} else if ("com.telvivan.phone.wxb.ACTION_QAV_SDK_LOGOUT".equals(action)) {
				onLogout();
			} else if ("com.telvivan.phone.wxb.ACTION_QAV_SDK_CHECK_LOGIN".equals(action)) {
				// Retries only when not logged in or the context is gone. If no stored credentials
				// exist, getLoginInfo broadcasts a request for them and no retry is scheduled.
				if (!isLogin || !mQavsdkControl.hasAVContext()) {
					if (getLoginInfo()) {
						repeatLoginHandle();
					}
				}
			}
		}
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logcat.e(TAG, "onCreate");
		mQavsdkControl = ((QavsdkApplication) getApplication()).getQavsdkControl();
		mContext = this;
		initReceiver();
		initHandler();
		initPhoneStateListener();
		initPowerManager();
		// initHandler has to run before this point because repeatLoginHandle posts to
		// mServiceHandler.
		if (!isLogin || !mQavsdkControl.hasAVContext()) {
			repeatLoginHandle();
		}
	}

	private void initHandler() {
		// onLogin runs on this thread during retries and on the main thread for start commands,
		// which is why it is synchronized.
		HandlerThread thread = new HandlerThread("QavService[" + mName + "]");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	private void initReceiver() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_ACCEPT_COMPLETE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_INVITE_ACCEPTED");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_INVITE_COMPLETE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_RECV_INVITE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_ROOM_JOIN_COMPLETE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_DIAL_ACTIVITY_CLOSE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_INVITE_CANCELED");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_AV_ACTIVITY_CLOSE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_AV_INVITE_ACTIVITY_CLOSE");
		intentFilter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
		this.registerReceiver(mBroadcastReceiver, intentFilter, BROADCAST_PERMISSION, null);
		
		// login / logout results of the SDK context
		IntentFilter logInFilter = new IntentFilter();
		logInFilter.addAction("com.telvivan.phone.wxb.ACTION_START_CONTEXT_COMPLETE");
		logInFilter.addAction("com.telvivan.phone.wxb.ACTION_CLOSE_CONTEXT_COMPLETE");
		this.registerReceiver(mLoginBroadcastReceiver, logInFilter, BROADCAST_PERMISSION, null);
	}

	private void initPhoneStateListener() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				// Only IDLE allows the incoming-invite screen; OFFHOOK and RINGING both block it.
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					isIdleCallState = true;
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					isIdleCallState = false;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					isIdleCallState = false;
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		}, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mBroadcastReceiver != null) {
			unregisterReceiver(mBroadcastReceiver);
		}
		if (mLoginBroadcastReceiver != null) {
			unregisterReceiver(mLoginBroadcastReceiver);
		}
		((TelephonyManager) getSystemService(Service.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		releaseWakeLock();
		// Quitting the looper discards pending retry messages, so no login attempt fires after the
		// service is destroyed.
		mServiceLooper.quit();
		mContext = null;
		Logcat.e(TAG, "=Test=WL_DEBUG QavService onDestroy");
	}

	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_REPEAT_LOGIN_HANDLE:
				// Each attempt re-posts itself, so the short loop runs until six attempts are made
				// or its flag is cleared by a success result or by the first failure result, which
				// hands over to the long loop. Example: attempts run at 2, 4, 6, 8, 10 and 12 s,
				// and the message at 14 s stops the loop.
				if (isRepeatLogInOpen && loginRepeatTimes < MAX_LOGIN_FAIL_REPEAT_TIMES) {
					loginRepeatTimes ++;
					onLogin(identifier, userSig);
					mServiceHandler.sendEmptyMessageDelayed(WHAT_REPEAT_LOGIN_HANDLE, DELAY_LOGIN_REPEAT);
				}
				break;
			case WHAT_REPEAT_LOGIN_HANDLE_LONG:
				if (isLongRepeatLogInOpen && loginFailTimes < MAX_LOGIN_FAIL_REPEAT_TIMES_LONG) {
					loginFailTimes ++;
					onLogin(identifier, userSig);
					mServiceHandler.sendEmptyMessageDelayed(WHAT_REPEAT_LOGIN_HANDLE_LONG, REPEAT_LOGIN_HANDLE_LONG);
				}
				break;
			}
		}
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Ignores empty credentials and does nothing while already logged in with a live context.
	 * Otherwise it stores the credentials in the static fields, stops any existing context and
	 * starts a new one, and the outcome arrives later in mLoginBroadcastReceiver.
	 */
	private synchronized void onLogin(String id, String sig) {
		if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(sig)) {
			if (!isLogin || !mQavsdkControl.hasAVContext()) {
				identifier = id;
				userSig = sig;
				mQavsdkControl.stopContext();
				mQavsdkControl.startContext(id, sig);
			}
		}
	}

	private void saveLoginInfo(String id, String sig) {
		// apply writes asynchronously to the same QAV_SDK file that getLoginInfo reads.
		SharedPreferences sp = getSharedPreferences("QAV_SDK", MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("USER_ID", id);
		editor.putString("USER_SIG", sig);
		editor.apply();
	}

	/**
	 * Copies the stored values into the static fields even when they are empty. It returns true
	 * only when both are non-empty, and otherwise broadcasts a request for fresh credentials.
	 */
	private boolean getLoginInfo() {
		SharedPreferences sp = getSharedPreferences("QAV_SDK", MODE_PRIVATE);
		identifier = sp.getString("USER_ID", "");
		userSig = sp.getString("USER_SIG", "");
		if (!TextUtils.isEmpty(identifier) && !TextUtils.isEmpty(userSig)) {
			return true;
		}else {
			Intent intent = new Intent("com.telvivan.phone.wxb.QAV_SDK_INVOKE_REPEAT_LOGIN");
			sendBroadcast(intent);
		}
		return false;
	}

	private void onLogout() {
		mQavsdkControl.stopContext();
		// Empty strings make a later getLoginInfo report no credentials and request new ones.
		saveLoginInfo("", "");
	}

	private void closeRoom() {
		mCloseRoomErrorCode = mQavsdkControl.exitRoom();
		if (mCloseRoomErrorCode != 0) {
		}
	}

	/**
	 * Starts the audio service when the SDK context offers one, then opens the call activity with
	 * the peer and self identifiers. If no activity handles the action, the exception is caught
	 * and logged.
	 */
	private void startActivity() {
		Logcat.e(TAG, "=Test=WL_DEBUG QavService startActivity");
		if (mQavsdkControl != null && mQavsdkControl.getAVContext() != null && mQavsdkControl.getAVContext().getAudioCtrl() != null) {
			mQavsdkControl.getAVContext().getAudioCtrl().startTRAEService();
		}
		try {
			startActivity(new Intent().
					putExtra("identifier", mQavsdkControl.getPeerIdentifier()).
					putExtra("selfidentifier", mQavsdkControl.getSelfIdentifier()).
					addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
					setAction("com.telvivan.phone.wxb.QAV_START_AV_ACTIVITY"));
		} catch (Exception e1) {
			Log.e(TAG, "please setup a Intent filer(com.telvivan.phone.wxb.QAV_START_AV_ACTIVITY) to AvActivity !");
			e1.printStackTrace();
		}
		LogcatHelper.getInstance().write2Sdcard("3G  QavService:startActivity peer= "+
				mQavsdkControl.getPeerIdentifier()+"\t\tself"+mQavsdkControl.getSelfIdentifier());
	}
	
	/**
	 * AV-音视频
	 */
	private void invite(String peerId, boolean isVideo) {
		// Needs a non-empty peer id, a known self id, and a peer that differs from self, and any
		// other input is ignored silently. When not logged in, it shows a restarting toast and
		// starts the short retry loop instead of inviting.
		String selfIdentifier = mQavsdkControl.getSelfIdentifier();
		if(!TextUtils.isEmpty(peerId)&&!TextUtils.isEmpty(selfIdentifier)&&!selfIdentifier.equals(peerId)){
			if (Util.isNetworkAvailable(getApplicationContext())) {
				peerIdentifier = peerId;
				mIsVideo = isVideo;
				if(isLogin && mQavsdkControl.hasAVContext()){
					isSender = true;
					mQavsdkControl.invite(peerId, isVideo);
				}else{
					Toast.makeText(mContext, (mIsVideo ? "视频电话" : "网络电话")+ "正在重启请稍后……", Toast.LENGTH_LONG).show();
					repeatLoginHandle();
				}
			}else {
				Toast.makeText(mContext, getString(R.string.notify_no_network), Toast.LENGTH_SHORT)
				.show();
			}
		}
	}
	
	BroadcastReceiver mLoginBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if ("com.telvivan.phone.wxb.ACTION_CLOSE_CONTEXT_COMPLETE".equals(action)) {
					Logcat.e(TAG, "onLogout is succeed!! ");
				} else if ("com.telvivan.phone.wxb.ACTION_START_CONTEXT_COMPLETE".equals(action)) {
					// A zero result marks the login as done and shuts both loops. A result of
					// 70001 broadcasts a request for fresh credentials instead of retrying. With
					// any other code, the first failure starts the long loop, failures with a
					// count of one to five are only logged, and a failure after all six attempts
					// marks the service as logged out.
					int mLoginErrorCode = intent.getIntExtra("av_error_result", 0);
					if (mLoginErrorCode == 0) {
						isLogin = true;
						isRepeatLogInOpen = false;
						isLongRepeatLogInOpen = false;
						loginFailTimes = 0;
						Logcat.e(TAG, "ACTION_QAV_SDK_LOGIN_SUCCESS ");
					} else if (mLoginErrorCode == 70001) {
						Intent repLogIntent = new Intent("com.telvivan.phone.wxb.QAV_SDK_INVOKE_REPEAT_LOGIN");
						sendBroadcast(repLogIntent);
					}else {
						if (loginFailTimes == 0) {
							isRepeatLogInOpen = false;
							isLongRepeatLogInOpen = true;
							mServiceHandler.sendEmptyMessageDelayed(WHAT_REPEAT_LOGIN_HANDLE_LONG, DELAY_LOGIN_REPEAT);
						}else if (loginFailTimes == MAX_LOGIN_FAIL_REPEAT_TIMES_LONG) {
							isLogin = false;
							loginFailTimes = 0;
							isLongRepeatLogInOpen = false;
						}
						Logcat.e(TAG, "ACTION_QAV_SDK_LOGIN_FAILED");
					}
				}
			}
		}
	};
	/**
	 * Restarts the short loop from zero and loads stored credentials if the statics are empty. If
	 * none are found, nothing is scheduled.
	 */
	private void repeatLoginHandle() {
		isRepeatLogInOpen = true;
		loginRepeatTimes = 0;
		boolean ret = true;
		if (TextUtils.isEmpty(identifier)||TextUtils.isEmpty(userSig)) {
			ret = getLoginInfo();
		}
		if (ret) {
			mServiceHandler.sendEmptyMessageDelayed(WHAT_REPEAT_LOGIN_HANDLE, DELAY_LOGIN_REPEAT);
		}
	}
	
	BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// All call broadcasts are ignored while the SDK has no context.
			if (mQavsdkControl.hasAVContext()) {
				if (intent == null) {
					return;
				}
				String action = intent.getAction();
				Logcat.e(TAG, "WL_DEBUG onReceive action = " + action);

				if (action.equals("com.telvivan.phone.wxb.ACTION_ACCEPT_COMPLETE")) {
					// roomId defaults to -1 when the extra is missing. The room is entered with
					// the control's peer id and the video flag recorded when the invite was
					// received.
					long roomId = intent.getLongExtra("roomId", -1);
					mAcceptErrorCode = intent.getIntExtra("av_error_result", 0);
					if (mAcceptErrorCode == 0) {
						mQavsdkControl.enterRoom(roomId, mQavsdkControl.getPeerIdentifier(), mIsVideo);
					} else {
						Logcat.e(TAG, "DIALOG_ACCEPT_ERROR");
					}
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_INVITE_ACCEPTED")) {
					// Sends a close request to any open call screen before opening the call
					// activity.
					sendBroadcast(new Intent().setAction("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY"));

					startActivity();
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_INVITE_COMPLETE")) {
					if (isReceiver) {
						Toast.makeText(mContext, R.string.notify_conflict, Toast.LENGTH_LONG).show();
					}
					mInviteErrorCode = intent.getIntExtra("av_error_result", 0);
					if (mInviteErrorCode == 0) {
						Logcat.e(TAG, "DIALOG_WAITING");
						try {
							disableKeyguard();
							mContext.startActivity(new Intent("com.telvivan.phone.wxb.QAV_START_DIAL_ACTIVITY").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch (Exception e) {
							Log.e(TAG, "please setup a Intent filer(com.telvivan.phone.wxb.QAV_START_DIAL_ACTIVITY) to DialActivity !");
							e.printStackTrace();
						}
					} else {
						Logcat.e(TAG, "DIALOG_INVITE_ERROR");
						// A failed invite exits the room and leaves the sender flag set.
						closeRoom();
					}
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_RECV_INVITE")) {
					if (isSender) {
						Toast.makeText(mContext, R.string.notify_conflict, Toast.LENGTH_LONG).show();
					}
					isReceiver = true;
					// A missing isVideo extra is treated as an audio-only invite.
					mIsVideo = intent.getBooleanExtra("isVideo", false);
					// only show the incoming invite when no phone call is active
					if (isIdleCallState) {
						try {
							disableKeyguard();
							mContext.startActivity(new Intent("com.telvivan.phone.wxb.QAV_START_INVITE_ACTIVITY").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
						} catch (Exception e) {
							Log.e(TAG, "please setup a Intent filer(com.telvivan.phone.wxb.QAV_START_INVITE_ACTIVITY) to AvInviteActivity !");
							e.printStackTrace();
						}
					} else {
						mQavsdkControl.refuse();
					}
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_ROOM_JOIN_COMPLETE")) {
					mJoinRoomErrorCode = intent.getIntExtra("av_error_result", 0);
					// The close request is sent whatever the join result is, and the call activity
					// opens only on success.
					sendBroadcast(new Intent().setAction("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY"));
					if (mJoinRoomErrorCode != 0) {
						LogcatHelper.getInstance().write2Sdcard("DIALOG_JOIN_ROOM_ERROR");
					} else {
						startActivity();
					}
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_DIAL_ACTIVITY_CLOSE")) {
					// The close actions tear down different amounts. Closing the dial screen exits
					// the room, closing the call screen also stops the audio service first,
					// closing the invite screen only releases the locks and clears the flags, and
					// a cancelled invite only releases the locks.
					releaseWakeLock();
					closeRoom();
					isSender = isReceiver = false;
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_AV_ACTIVITY_CLOSE")) {
					isSender = isReceiver = false;
					releaseWakeLock();
					if (mQavsdkControl!=null && mQavsdkControl.getAVContext()!=null&&mQavsdkControl.getAVContext().getAudioCtrl()!=null) {
						mQavsdkControl.getAVContext().getAudioCtrl().stopTRAEService();
					}
					closeRoom();
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_AV_INVITE_ACTIVITY_CLOSE")) {
					releaseWakeLock();
					isSender = isReceiver = false;
				} else if (action.equals("com.telvivan.phone.wxb.ACTION_INVITE_CANCELED")) {
					releaseWakeLock();
				} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
					// The close request carries IS_PHONE_CALL so that call screens can tell a
					// phone-call interruption apart from other closes.
					sendBroadcast(new Intent().setAction("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY").putExtra("IS_PHONE_CALL", true));
				}
				Logcat.e(TAG, "WL_DEBUG ANR QavSdkRoomActivity onReceive action = " + action + " Out");
			}
		}
	};

	private void initPowerManager() {
		Log.e(TAG, "initPowerManager");
		mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
		mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
	}


	@SuppressLint("Wakelock")
	public void releaseWakeLock() {
		Log.e(TAG, "releaseWakeLock");
		if (null != mWakeLock) {
			System.out.println("----> 终止服务,释放唤醒锁");
			mWakeLock.release();
			mWakeLock = null;
		}
		if (mKeyguardLock != null) {
			System.out.println("----> 终止服务,重新锁键盘");
			mKeyguardLock.reenableKeyguard();
		}
	}

	/** Wakes the screen and disables the keyguard so the call screen can be shown. */
	@SuppressWarnings("deprecation")
	public void disableKeyguard() {
		Log.e(TAG, "disableKeyguard");
		// Releasing first means a second call does not leave the earlier wake lock held. The new
		// lock is acquired with no timeout, so the screen stays on until releaseWakeLock runs.
		releaseWakeLock();
		mWakeLock = mPowerManager.newWakeLock((PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK), "Tag");
		mWakeLock.acquire();

		mKeyguardLock = mKeyguardManager.newKeyguardLock("");
		mKeyguardLock.disableKeyguard();
	}
}
