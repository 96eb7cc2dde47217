/*
 * One-to-one chat screen with the user whose id arrives as the "userId" intent extra. onCreate
 * binds views, loads that user's conversation and sets the title; onResume subscribes to
 * new-message events, marks everything read, clears the notification and redraws; onStop
 * unsubscribes. refresh rebuilds mList from the conversation, and the adapter renders mList; both
 * are touched only on the UI thread.
 */
package com.telvivan.phone.wxb.api.hx.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.api.hx.applib.HXSDKHelper;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import java.util.ArrayList;
import java.util.List;

/**
 * 单聊：显示文字消息（不含CMD指令），发送文字
 */
public class ChatActivity extends BaseActivity implements EMEventListener {
	@ViewInject(id = R.id.chat_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.chat_lv_msg)
	ListView msgLV;
	@ViewInject(id = R.id.chat_et_msg)
	EditText msgET;
	/**
	 * click = "onClick" makes initInjectedView find the public onClick(View) below by reflection
	 * and install it as the button's listener.
	 */
	@ViewInject(click = "onClick", id = R.id.chat_btn_send)
	Button sendBtn;

	private String toChatUsername;
	private EMConversation conversation;
	private List<EMMessage> mList = new ArrayList<EMMessage>();
	private MessageAdapter adapter;

	/**
	 * Must stay public with one View parameter, or the reflective lookup fails when the views are
	 * injected.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.chat_btn_send:
			sendText();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		// Needed because this class extends BaseActivity, not AnlActivity, so setContentView does
		// not inject. It must follow setContentView so the views exist; without it the annotated
		// fields stay null.
		AnlActivity.initInjectedView(this, getWindow().getDecorView());
		toChatUsername = getIntent().getStringExtra("userId");
		conversation = EMChatManager.getInstance().getConversation(toChatUsername);
		actionbar.setTitle(UserUtils.getUserInfo(toChatUsername).deviceName());
		actionbar.setLeft(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
		adapter = new MessageAdapter();
		msgLV.setAdapter(adapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		// Together with the notifier reset, this clears the unread state and the notification's
		// sender and message counts while the chat is visible.
		conversation.markAllMessagesAsRead();
		HXSDKHelper.getInstance().getNotifier().reset();
		// Rereading here picks up messages that arrived while the screen was stopped and not
		// subscribed.
		refresh();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EMChatManager.getInstance().unregisterEventListener(this);
	}

	private void sendText() {
		String text = msgET.getText().toString();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		YXBApplication.hxSDKHelper.SendMessage(toChatUsername, text, new EMCallBack() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onProgress(int progress, String status) {
			}

			@Override
			public void onError(int code, String message) {
				// onError is routed through runOnUiThread before showing the toast; success needs
				// no UI work, since the input is cleared at once without waiting.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(ChatActivity.this, "消息发送失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
		msgET.setText("");
		refresh();
	}

	private void refresh() {
		mList.clear();
		for (EMMessage message : conversation.getAllMessages()) {
			// Keeping only TXT messages without a true CMD attribute (absent counts as false) is
			// what keeps the TextMessageBody cast in getView valid.
			if (message.getType() == EMMessage.Type.TXT && !message.getBooleanAttribute("CMD", false)) {
				mList.add(message);
			}
		}
		adapter.notifyDataSetChanged();
		// Scrolls to the newest message, the last index.
		msgLV.setSelection(mList.size() - 1);
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		final EMMessage message = (EMMessage) event.getData();
		// Only the open partner's messages cause a redraw; the cast relies on subscribing to
		// EventNewMessage alone.
		if (toChatUsername.equals(message.getFrom())) {
			runOnUiThread(new Runnable() {
				public void run() {
					conversation.markMessageAsRead(message.getMsgId());
					refresh();
				}
			});
		}
	}

	private class MessageAdapter extends BaseAdapter {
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
				view = View.inflate(ChatActivity.this, R.layout.list_item_chat, null);
			}
			EMMessage message = mList.get(position);
			// A message counts as received when its sender is the chat partner: left-aligned with
			// the received color, otherwise right-aligned with the sent color. Both are set on
			// every call because row views are recycled.
			boolean received = toChatUsername.equals(message.getFrom());
			TextView msgTV = (TextView) view.findViewById(R.id.chat_item_tv_msg);
			msgTV.setText(((TextMessageBody) message.getBody()).getMessage());
			msgTV.setBackgroundResource(received ? R.color.im_msg_received : R.color.im_msg_sent);
			((LinearLayout) view).setGravity(received ? Gravity.LEFT : Gravity.RIGHT);
			return view;
		}
	}
}
