/*
 * Tests messaging against the stub server. Before each test a user and a bound device are
 * registered, and each test logs in through the UI. The tests check device presence labels,
 * notifications, unread counts and the history and chat screens. Device messages are injected with
 * server.deviceSay, and text sent by the phone is read back through server.received.
 */
package com.telvivan.phone.wxb.api.hx;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.hx.activity.ChatActivity;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;
import com.telvivan.phone.wxb.ui.main.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

public class ImTest extends AppTestBase {
	/**
	 * DEV_OFF is only registered and bound by the presence test.
	 */
	private static final String ME = "13800000000", DEV = "13900000002", DEV_OFF = "13900000003";

	@Before
	public void addMeAndDevice() {
		server.addUser(ME, "123456", "小明");
		server.addDevice(DEV, "爷爷");
		server.bindDevice(DEV, ME);
	}

	/**
	 * Builds the row through the adapter with no convertView rather than reading attached
	 * children, so rows that are not laid out can still be read.
	 */
	private static String text(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the presence text of the first row whose number matches, or null when no row matches
	 * or the list is empty.
	 */
	private static String online(ListView list, String number) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (number.equals(text(list, i, R.id.list_item_equipment_number))) {
				return text(list, i, R.id.list_item_equipment_online);
			}
		}
		return null;
	}

	@Test
	public void deviceRowsShowPingAnswerAndOfflineAfterTimeout() throws Exception {
		// IMSDKHelper.online is static state that outlives a test; clearing it keeps earlier
		// results from affecting this one.
		IMSDKHelper.online.clear();
		server.addDevice(DEV_OFF, "奶奶");
		// The device is set to "OFF" so it is not expected to answer the ping.
		server.setDevice(DEV_OFF, "OFF", null, null);
		server.bindDevice(DEV_OFF, ME);
		MainActivity main = login(ME, "123456");
		ListView list = (ListView) main.findViewById(R.id.main_lv_dev);
		waitFor("WIFI在线", () -> list.getAdapter() != null && "WIFI在线".equals(online(list, DEV)));
		waitFor("ping to the switched-off one", () -> server.received(DEV_OFF).contains("ANL####PING"));
		// Jumps the main looper 61 virtual seconds at once, so any main-thread timer of up to 61
		// seconds fires without waiting in real time.
		shadowOf(Looper.getMainLooper()).idleFor(61, TimeUnit.SECONDS);
		waitFor("离线", () -> "离线".equals(online(list, DEV_OFF)));
		// No messages arrived, so the unread badge stays hidden.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.fragment_menu_tv_msg_num).getVisibility());
	}

	@Test
	public void textsWaitingAtLoginNotify() throws Exception {
		// The message is sent before the login, so it must be delivered when the login happens,
		// not live.
		server.deviceSay(DEV, ME, "吃饭了");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		login(ME, "123456");
		waitFor("notification", () -> notifications.size() == 1);
		Notification n = notifications.getAllNotifications().get(0);
		// Tapping the notification opens a screen for the device's number, passed as userId.
		assertEquals(DEV, shadowOf(n.contentIntent).getSavedIntent().getStringExtra("userId"));
	}

	@Test
	public void chatBothWaysWithUnreadInMenuAndHistory() throws Exception {
		MainActivity main = login(ME, "123456");
		TextView menuNum = (TextView) main.findViewById(R.id.fragment_menu_tv_msg_num);
		server.deviceSay(DEV, ME, "吃饭了");
		waitFor("unread in menu", () -> menuNum.getVisibility() == View.VISIBLE && "1".equals(menuNum.getText().toString()));

		main.findViewById(R.id.fragment_menu_rlayout_msg).performClick();
		Activity history = nextStarted(main);
		ListView conversations = (ListView) history.findViewById(R.id.history_lv);
		// Row 0 of the conversation list shows the latest message and an unread count of 1.
		assertEquals("吃饭了", text(conversations, 0, R.id.history_item_tv_msg));
		assertEquals("1", text(conversations, 0, R.id.history_item_tv_unread));
		// With a null view and id 0, the call still reaches the list's item-click listener for
		// position 0.
		conversations.performItemClick(null, 0, 0);
		Activity chat = nextStarted(history);
		ListView messages = (ListView) chat.findViewById(R.id.chat_lv_msg);
		assertEquals("吃饭了", text(messages, 0, R.id.chat_item_tv_msg));

		((EditText) chat.findViewById(R.id.chat_et_msg)).setText("吃了");
		chat.findViewById(R.id.chat_btn_send).performClick();
		waitFor("device got the answer", () -> server.received(DEV).contains("吃了"));
		server.deviceSay(DEV, ME, "好的");
		// The three messages are the device's first text, the phone's answer and the new arrival.
		waitFor("arrival shown", () -> messages.getAdapter().getCount() == 3);
		assertEquals("好的", text(messages, 2, R.id.chat_item_tv_msg));
		// With the conversation open in the chat screen, the new arrival does not leave the badge
		// showing.
		waitFor("menu count cleared", () -> menuNum.getVisibility() == View.INVISIBLE);
	}

	@Test
	public void notificationOnlyWhileNoChatScreenInFront() throws Exception {
		login(ME, "123456");
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
		// Built directly rather than through start, so pauseScreens does not touch it. chatType 1
		// and userId select the conversation with DEV.
		ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class,
				new Intent(app(), ChatActivity.class).putExtra("chatType", 1).putExtra("userId", DEV)).setup();
		ListView messages = (ListView) chat.get().findViewById(R.id.chat_lv_msg);
		server.deviceSay(DEV, ME, "在吗");
		waitFor("shown in chat", () -> messages.getAdapter().getCount() == 1);
		// While the chat screen is resumed, an arriving message is shown there and raises no
		// notification.
		assertEquals(0, notifications.size());

		// After the screen is paused and stopped, the next message must produce exactly one
		// notification.
		chat.pause().stop();
		server.deviceSay(DEV, ME, "回电话");
		waitFor("notification", () -> notifications.size() == 1);
		Notification n = notifications.getAllNotifications().get(0);
		// The summary counts senders and messages: here one contact and one message.
		assertEquals("1个联系人发来1条消息", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(DEV, open.getStringExtra("userId"));
	}
}
