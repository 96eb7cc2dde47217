// Stand-in for the Easemob IM SDK's com.easemob.chat.EMChatManager. It talks to the IM relay of
// the stand-in server (http://im.example/im/..., reached through the JVM proxy): login, logout,
// send, and a long-poll thread while logged in. Arriving messages join their conversation and
// reach the listeners in order on an event thread of the SDK's own, as the callers expect (they hand
// UI work to the main thread); the first poll's backlog comes as one EventOfflineMessage. Events
// wait until EMChat.setAppInited(). Login and sends run in order on one thread, which also calls
// their callbacks.
package com.easemob.chat;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import org.json.JSONArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class EMChatManager {
	private static final EMChatManager instance = new EMChatManager();
	private final Map<String, EMConversation> conversations = new Hashtable<>();
	private final Map<EMEventListener, List<EMNotifierEvent.Event>> listeners = new LinkedHashMap<>();
	private final List<Runnable> held = new ArrayList<>();
	private final EMChatOptions options = new EMChatOptions();
	private final ExecutorService sender = daemon("im-send");
	private final ExecutorService events = daemon("im-event");
	private final Object sendLock = new Object();
	private Context context;
	private volatile String user;
	private volatile Object session;
	private boolean appInited;

	public static EMChatManager getInstance() {
		return instance;
	}

	synchronized void init(Context context) {
		this.context = context;
		user = null;
		session = null;
		appInited = false;
		held.clear();
		listeners.clear();
		conversations.clear();
	}

	public EMChatOptions getChatOptions() {
		return options;
	}

	public String getCurrentUser() {
		return user;
	}

	public String getIncomingCallBroadcastAction() {
		return context.getPackageName() + ".im.incomingcall";
	}

	public void login(final String username, final String password, final EMCallBack callback) {
		sender.execute(() -> {
			try {
				call("/im/login", "user=" + enc(username) + "&password=" + enc(password));
			} catch (IOException e) {
				callback.onError(-1, e.getMessage());
				return;
			}
			Object mine = new Object();
			synchronized (this) {
				user = username;
				session = mine;
			}
			Thread poller = new Thread(() -> poll(username, mine), "im-poll");
			poller.setDaemon(true);
			poller.start();
			callback.onSuccess();
		});
	}

	public void logout(final EMCallBack callback) {
		final String me = user;
		synchronized (this) {
			user = null;
			session = null;
			appInited = false;
			held.clear();
			conversations.clear();
		}
		sender.execute(() -> {
			try {
				call("/im/logout", "user=" + enc(me));
			} catch (IOException e) {
				// the relay forgets the session anyway once nobody polls
			}
			if (callback != null) {
				callback.onSuccess();
			}
		});
	}

	public void sendMessage(final EMMessage message, final EMCallBack callback) {
		sender.execute(() -> {
			// the server's ack (this callback) comes before any answer to the message
			synchronized (sendLock) {
				try {
					message.from = user;
					if (message.from == null) {
						throw new IOException("not logged in");
					}
					call("/im/send", "msg=" + enc(message.toJson().toString()));
					callback.onSuccess();
				} catch (Exception e) {
					callback.onError(-1, e.getMessage());
				}
			}
		});
	}

	public EMConversation getConversation(String username) {
		synchronized (conversations) {
			EMConversation conversation = conversations.get(username);
			if (conversation == null) {
				conversation = new EMConversation(username);
				conversations.put(username, conversation);
			}
			return conversation;
		}
	}

	public Map<String, EMConversation> getAllConversations() {
		return new Hashtable<>(conversations);
	}

	public int getUnreadMsgsCount() {
		int count = 0;
		for (EMConversation conversation : new ArrayList<>(conversations.values())) {
			count += conversation.getUnreadMsgCount();
		}
		return count;
	}

	public boolean isSlientMessage(EMMessage message) {
		return message.getBooleanAttribute("silent", false);
	}

	public void endCall() {
		// calls go through the AV SDK, never through this IM connection
	}

	public synchronized void registerEventListener(EMEventListener listener) {
		listeners.put(listener, null);
	}

	public synchronized void registerEventListener(EMEventListener listener, EMNotifierEvent.Event[] events) {
		listeners.put(listener, Arrays.asList(events));
	}

	public synchronized void unregisterEventListener(EMEventListener listener) {
		listeners.remove(listener);
	}

	void appInited() {
		List<Runnable> ready;
		synchronized (this) {
			appInited = true;
			ready = new ArrayList<>(held);
			held.clear();
		}
		for (Runnable r : ready) {
			events.execute(r);
		}
	}

	private void poll(String me, Object mine) {
		boolean first = true;
		while (session == mine) {
			try {
				JSONArray array = new JSONArray(call("/im/poll?user=" + enc(me) + "&wait=" + (first ? 0 : 2000), null));
				List<EMMessage> messages = new ArrayList<>();
				for (int i = 0; i < array.length(); i++) {
					messages.add(EMMessage.fromJson(array.getJSONObject(i)));
				}
				synchronized (sendLock) {
					// a send in flight finishes its callback first
				}
				if (first && !messages.isEmpty()) {
					deliver(mine, messages, EMNotifierEvent.Event.EventOfflineMessage, messages);
				} else {
					for (EMMessage m : messages) {
						deliver(mine, Arrays.asList(m), m.getType() == EMMessage.Type.CMD
								? EMNotifierEvent.Event.EventNewCMDMessage : EMNotifierEvent.Event.EventNewMessage, m);
					}
				}
				first = false;
			} catch (Exception e) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException ie) {
					return;
				}
			}
		}
	}

	private void deliver(final Object mine, final List<EMMessage> messages, EMNotifierEvent.Event type, Object data) {
		final EMNotifierEvent event = new EMNotifierEvent(type, data);
		Runnable r = () -> {
			afterMainThreadTask();
			List<Map.Entry<EMEventListener, List<EMNotifierEvent.Event>>> targets;
			synchronized (this) {
				if (session != mine) {
					return;
				}
				targets = new ArrayList<>(listeners.entrySet());
			}
			for (EMMessage m : messages) {
				getConversation(m.getFrom()).addReceived(m);
			}
			for (Map.Entry<EMEventListener, List<EMNotifierEvent.Event>> e : targets) {
				if (e.getValue() == null || e.getValue().contains(event.getEvent())) {
					e.getKey().onEvent(event);
				}
			}
		};
		synchronized (this) {
			if (!appInited) {
				held.add(r);
				return;
			}
		}
		events.execute(r);
	}

	// A message reaches a phone between two UI tasks, never in the middle of starting a screen
	// (which registers its listener in onStart / onResume): wait until the main thread's current
	// task is over (bounded, since a test's looper may never run again).
	private static void afterMainThreadTask() {
		CountDownLatch passed = new CountDownLatch(1);
		new Handler(Looper.getMainLooper()).post(passed::countDown);
		try {
			passed.await(3, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static ExecutorService daemon(String name) {
		return Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, name);
			t.setDaemon(true);
			return t;
		});
	}

	private static String enc(String s) throws IOException {
		return URLEncoder.encode(String.valueOf(s), "UTF-8");
	}

	private static String call(String path, String form) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://im.example" + path).openConnection();
		c.setConnectTimeout(10000);
		c.setReadTimeout(10000);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		int code = c.getResponseCode();
		InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; in != null && (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
		String body = out.toString("UTF-8");
		if (code != 200) {
			throw new IOException("HTTP " + code + " " + body);
		}
		return body;
	}
}
