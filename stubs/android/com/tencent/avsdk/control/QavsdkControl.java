// Stand-in for the Tencent AV SDK's demo control com.tencent.avsdk.control.QavsdkControl: no audio
// or video. The context, invites and the room go through the stand-in server's AV signalling
// (http://im.example/av/...); every result comes back as the SDK's broadcast, sent on the main looper.
package com.tencent.avsdk.control;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.avsdk.util.Logcat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class QavsdkControl {
	private static final String TAG = "QavsdkControl";
	private static final String SERVER = "http://im.example/av/";
	private static final String ACTION = "com.telvivan.phone.wxb.";
	/** The peer left the room: the in-call screen ends the call. */
	public static final String ACTION_ROOM_CLOSED = "com.tencent.avsdk.ACTION_ROOM_CLOSED";
	/** The newest control (one per application); an older one stops polling. */
	private static volatile QavsdkControl current;

	private final Context mContext;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());
	/** Requests go out one by one, in the order they were made. */
	private final Executor mSignalling = Executors.newSingleThreadExecutor(QavsdkControl::daemon);
	private final AVContext mAVContext = new AVContext();
	private volatile boolean mHasContext = false;
	private volatile int mGeneration = 0;
	private volatile String mSelfIdentifier;
	private volatile String mPeerIdentifier;
	private volatile boolean mInviting = false;
	private volatile long mRoomId = -1;
	private boolean mIsFrontCamera = true;

	public QavsdkControl(Context context) {
		mContext = context.getApplicationContext();
		current = this;
	}

	public void startContext(final String identifier, final String userSig) {
		final int generation = ++mGeneration;
		mSignalling.execute(() -> {
			int result = 0;
			try {
				call("login", "id", identifier, "sig", userSig);
			} catch (IOException e) {
				result = 1;
			}
			if (generation != mGeneration)
				return;
			if (result == 0) {
				mSelfIdentifier = identifier;
				mHasContext = true;
			}
			send(new Intent(ACTION + "ACTION_START_CONTEXT_COMPLETE").putExtra("av_error_result", result));
			if (result == 0)
				daemon(() -> poll(generation)).start();
		});
	}

	public void stopContext() {
		mGeneration++;
		if (mHasContext) {
			mHasContext = false;
			mInviting = false;
			mRoomId = -1;
			request("logout", "id", mSelfIdentifier);
			send(new Intent(ACTION + "ACTION_CLOSE_CONTEXT_COMPLETE"));
		}
	}

	public boolean hasAVContext() {
		return mHasContext;
	}

	public AVContext getAVContext() {
		return mHasContext ? mAVContext : null;
	}

	public String getSelfIdentifier() {
		return mSelfIdentifier;
	}

	public String getPeerIdentifier() {
		return mPeerIdentifier;
	}

	public int invite(final String peerIdentifier, final boolean isVideo) {
		mPeerIdentifier = peerIdentifier;
		mInviting = true;
		mSignalling.execute(() -> {
			int result = 0;
			try {
				call("invite", "from", mSelfIdentifier, "to", peerIdentifier, "isVideo", String.valueOf(isVideo));
			} catch (IOException e) {
				mInviting = false;
				result = 1;
			}
			send(new Intent(ACTION + "ACTION_INVITE_COMPLETE").putExtra("av_error_result", result));
		});
		return 0;
	}

	public int accept() {
		final String peer = mPeerIdentifier;
		mSignalling.execute(() -> {
			Intent intent = new Intent(ACTION + "ACTION_ACCEPT_COMPLETE");
			try {
				intent.putExtra("roomId", new JSONObject(call("accept", "from", mSelfIdentifier, "to", peer)).getLong("roomId"));
			} catch (Exception e) {
				intent.putExtra("av_error_result", 1);
			}
			send(intent);
		});
		return 0;
	}

	public int refuse() {
		request("refuse", "from", mSelfIdentifier, "to", mPeerIdentifier);
		return 0;
	}

	/**
	 * Joins no room and ignores isVideo: the join broadcast goes out at once with result 0,
	 * whereas the SDK's room entry completes later through a callback and can report an error.
	 */
	public int enterRoom(long roomId, String peerIdentifier, boolean isVideo) {
		mRoomId = roomId;
		mPeerIdentifier = peerIdentifier;
		send(new Intent(ACTION + "ACTION_ROOM_JOIN_COMPLETE").putExtra("av_error_result", 0));
		return 0;
	}

	/** Leaves the room, or withdraws an invite not answered yet. */
	public int exitRoom() {
		if (mRoomId >= 0)
			request("exit", "from", mSelfIdentifier, "to", mPeerIdentifier);
		else if (mInviting)
			request("cancel", "from", mSelfIdentifier, "to", mPeerIdentifier);
		mRoomId = -1;
		mInviting = false;
		return 0;
	}

	public boolean getIsFrontCamera() {
		return mIsFrontCamera;
	}

	/**
	 * Always false in this stub, since toggleSwitchCamera flips the flag at once; the SDK switches
	 * the camera asynchronously, so a switch can be in progress.
	 */
	public boolean getIsInSwitchCamera() {
		return false;
	}

	public int toggleSwitchCamera() {
		mIsFrontCamera = !mIsFrontCamera;
		return 0;
	}

	/** Sends a request without waiting for its answer. */
	private void request(final String path, final String... form) {
		mSignalling.execute(() -> {
			try {
				call(path, form);
			} catch (IOException e) {
				Logcat.e(TAG, path + " failed: " + e);
			}
		});
	}

	private static Thread daemon(Runnable runnable) {
		Thread thread = new Thread(runnable, TAG);
		thread.setDaemon(true);
		return thread;
	}

	private void poll(int generation) {
		while (generation == mGeneration && current == this) {
			try {
				JSONArray events = new JSONArray(call("poll?id=" + URLEncoder.encode(mSelfIdentifier, "UTF-8") + "&wait=2000"));
				for (int i = 0; i < events.length(); i++)
					onEvent(events.getJSONObject(i));
			} catch (Exception e) {
				Logcat.e(TAG, "poll ended: " + e);
				if (generation == mGeneration)
					stopContext();
				return;
			}
		}
	}

	private void onEvent(JSONObject event) throws Exception {
		String name = event.getString("event");
		if ("invite".equals(name)) {
			mPeerIdentifier = event.getString("from");
			send(new Intent(ACTION + "ACTION_RECV_INVITE").putExtra("isVideo", event.optBoolean("isVideo")));
		} else if ("accepted".equals(name)) {
			mInviting = false;
			mRoomId = event.getLong("roomId");
			send(new Intent(ACTION + "ACTION_INVITE_ACCEPTED"));
		} else if ("refused".equals(name)) {
			mInviting = false;
			send(new Intent(ACTION + "ACTION_INVITE_REFUSED"));
		} else if ("canceled".equals(name)) {
			send(new Intent(ACTION + "ACTION_INVITE_CANCELED"));
		} else if ("closed".equals(name)) {
			mRoomId = -1;
			send(new Intent(ACTION_ROOM_CLOSED));
		}
	}

	private void send(final Intent intent) {
		mMainHandler.post(() -> mContext.sendBroadcast(intent));
	}

	private static String call(String path, String... form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(SERVER + path).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(10000);
		if (form.length > 0) {
			StringBuilder body = new StringBuilder();
			for (int i = 0; i < form.length; i += 2)
				body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
			connection.setDoOutput(true);
			connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
		}
		if (connection.getResponseCode() != 200)
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + path);
		try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/** The AV context: here only its audio control. */
	public static class AVContext {
		private final AudioCtrl mAudioCtrl = new AudioCtrl();

		public AudioCtrl getAudioCtrl() {
			return mAudioCtrl;
		}
	}

	/** Audio control of the context: keeps the audio service and microphone state (no sound here). */
	public static class AudioCtrl {
		private boolean mTRAEServiceStarted = false;
		private boolean mMicEnabled = true;

		public void startTRAEService() {
			mTRAEServiceStarted = true;
		}

		public void stopTRAEService() {
			mTRAEServiceStarted = false;
		}

		/**
		 * Only records the flag and always returns true; the SDK call turns the actual microphone
		 * on or off and can return false when that fails.
		 */
		public boolean enableMic(boolean enable) {
			mMicEnabled = enable;
			return true;
		}
	}
}
