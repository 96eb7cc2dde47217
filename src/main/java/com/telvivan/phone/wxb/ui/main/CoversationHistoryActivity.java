/*
 * Lists chat conversations that hold at least one ordinary text message, newest first; each row
 * shows the contact's device name, that latest message and the unread count. refresh rebuilds
 * mList and lastText from the SDK's conversations. It runs on every onResume and, between onResume
 * and onStop, on each new-message event after moving to the UI thread. Tapping a row opens
 * ChatActivity for that conversation's user.
 */
package com.telvivan.phone.wxb.ui.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.hx.activity.BaseActivity;
import com.telvivan.phone.wxb.api.hx.activity.ChatActivity;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 消息记录：每个会话的最后一条文字消息和未读数
 */
public class CoversationHistoryActivity extends BaseActivity implements EMEventListener {
	@ViewInject(id = R.id.history_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.history_lv)
	ListView historyLV;
	@ViewInject(id = R.id.history_tv_empty)
	TextView emptyTV;

	/**
	 * Each conversation in mList has an entry in lastText; the comparator and getView both rely on
	 * this.
	 */
	private List<EMConversation> mList = new ArrayList<EMConversation>();
	private Map<EMConversation, EMMessage> lastText = new HashMap<EMConversation, EMMessage>();
	private HistoryAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_conversation_history);
		// Views are bound explicitly here after setContentView, because the action bar and list
		// are used right below.
		AnlActivity.initInjectedView(this, getWindow().getDecorView());
		actionbar.setTitle("消息记录");
		actionbar.setLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
		adapter = new HistoryAdapter();
		historyLV.setAdapter(adapter);
		historyLV.setEmptyView(emptyTV);
		historyLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The extras name the user whose conversation ChatActivity should open.
				startActivity(new Intent(CoversationHistoryActivity.this, ChatActivity.class)
						.putExtra("chatType", 1).putExtra("userId", mList.get(position).getUserName()));
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only new-message events are subscribed; the listener stays registered until onStop.
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EMChatManager.getInstance().unregisterEventListener(this);
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// refresh changes the lists the adapter reads and notifies the adapter, so it is posted to
		// the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				refresh();
			}
		});
	}

	/** 只列出有文字消息的会话，最新的在前 */
	private void refresh() {
		// Both collections are cleared together so that the mList and lastText entries always
		// match.
		mList.clear();
		lastText.clear();
		for (EMConversation conversation : EMChatManager.getInstance().getAllConversations().values()) {
			List<EMMessage> messages = conversation.getAllMessages();
			// Walks backwards and stops at the first text message whose CMD attribute is not true,
			// which is the most recent displayable one. For example, with messages [text A, image,
			// text B with CMD true], A is chosen. A conversation with no such message is left out
			// entirely.
			for (int i = messages.size() - 1; i >= 0; i--) {
				EMMessage message = messages.get(i);
				if (message.getType() == EMMessage.Type.TXT && !message.getBooleanAttribute("CMD", false)) {
					mList.add(conversation);
					lastText.put(conversation, message);
					break;
				}
			}
		}
		Collections.sort(mList, new Comparator<EMConversation>() {
			@Override
			public int compare(EMConversation a, EMConversation b) {
				// b is compared before a, so the order is descending: a conversation whose last
				// text has time 200 comes before one with time 100.
				return Long.compare(lastText.get(b).getMsgTime(), lastText.get(a).getMsgTime());
			}
		});
		adapter.notifyDataSetChanged();
	}

	private class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Recycled rows are reused, but the child views are looked up again on every call.
				view = View.inflate(CoversationHistoryActivity.this, R.layout.list_item_conversation, null);
			}
			EMConversation conversation = mList.get(position);
			((TextView) view.findViewById(R.id.history_item_tv_name))
					.setText(UserUtils.getUserInfo(conversation.getUserName()).deviceName());
			((TextView) view.findViewById(R.id.history_item_tv_msg))
					.setText(((TextMessageBody) lastText.get(conversation).getBody()).getMessage());
			TextView unreadTV = (TextView) view.findViewById(R.id.history_item_tv_unread);
			int unread = conversation.getUnreadMsgCount();
			unreadTV.setText(String.valueOf(unread));
			// The count is hidden when it is zero.
			unreadTV.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			return view;
		}
	}
}
