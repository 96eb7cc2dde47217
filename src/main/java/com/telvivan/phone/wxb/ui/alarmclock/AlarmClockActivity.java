/*
 * Shows the reminders (tips) kept by another chat user and lets the user request them, delete one
 * or clear all, by sending text command messages over Easemob chat to that user. onResume requests
 * the list, and confirmed deletes and clears go through optionDialog, then deleteTip or clearTip.
 * Replies arrive in onEvent, are accepted only from that same user, and update mList on the main
 * thread. A single delete takes two steps: deleteIndex is set when the send succeeds, and the row
 * is removed when the OK reply arrives. Command messages are deleted from the local conversation
 * after sending and after receipt.
 */
package com.telvivan.phone.wxb.ui.alarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.utils.CMDFilter;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.umeng.analytics.MobclickAgent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmClockActivity extends AnlActivity implements EMEventListener
{
	@ViewInject(id = R.id.alarmclock_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.activity_alarmclock_lv)
	SwipeMenuListView slv;
	@ViewInject(id = R.id.activity_alarmclock_btn_clear, click = "onClick")
	Button clearBtn;

	/**
	 * Created on the main thread in onCreate, so messages posted from chat send callbacks are
	 * handled there; what 1 shows the failure toast.
	 */
	private Handler mHandler;
	private String username;
	
	/**
	 * Handed to the adapter in onCreate. It is changed only inside runOnUiThread in onEvent, and
	 * each change is followed by notifyDataSetChanged.
	 */
	private ArrayList<Tip> mList = new ArrayList<Tip>();
	AlarmClockAdapter adapter = null;
	private int deleteIndex = -1; // 需要删除的闹钟位置标志

	private Context mContext;
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		/** 清空所有提醒 */
		case R.id.activity_alarmclock_btn_clear:
			optionDialog(-1, "确定要清空所有提醒？");
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmclock);
		mHandler = new MyHandler(this);
		mContext = this;
		username = getIntent().getStringExtra("username"); // 备注：这里接收的是提醒指令接收方的用户名

		initActionBar();

		adapter = new AlarmClockAdapter(this, mList);
		initSwipeView();
		slv.setAdapter(adapter);

		// 注册消息事件监听
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventConversationListChanged });
		
		// 设置已经初始化
		EMChat.getInstance().setAppInited();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		MobclickAgent.onResume(this);
	    // Runs on every return to the screen, for example after AlarmClockAddActivity, so the list
	    // is requested again. The reply arrives later through onEvent.
	    getTip(username); // 获取该用户下所有提醒
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Paired with the registration in onCreate, so the destroyed activity receives no more
		// chat events.
		EMChatManager.getInstance().unregisterEventListener(this);
	}
	
	// 滑动效果
	private void initSwipeView()
	{
		SwipeMenuCreator creator = new SwipeMenuCreator()
		{
			@Override
			public void create(SwipeMenu menu)
			{
				// This is the only menu item, so the index passed to onMenuItemClick is always 0
				// for it.
				SwipeMenuItem deleteItem = new SwipeMenuItem(getApplicationContext());
				deleteItem.setBackground(new ColorDrawable(Color.rgb(0xF9, 0x3F, 0x25)));
				deleteItem.setWidth(dp2px(90));
				deleteItem.setIcon(R.drawable.alarmclock_delete);
				menu.addMenuItem(deleteItem);
			}
		};
		slv.setMenuCreator(creator);
		slv.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index)
			{
				switch (index)
				{
				case 0: // 判断此时哪一个Item项被点击
					optionDialog(position,"确定删除该条提醒？"); // 只有当用户选择了删除特定时间的提醒，才会进行相应删除操作	
					break;
				}
				return false;
			}
		});
	}
	
	private void initActionBar()
	{
		actionbar.setLeft(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				finish();
			}

		}, -1);
		actionbar.setRight(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				startActivity(new Intent(AlarmClockActivity.this,
						AlarmClockAddActivity.class).putExtra("username", username));
			}

		}, R.drawable.alarmclock_add);
		actionbar.setTitle("温馨提示");
	}
	
	// 封装的像素转换方法
	private int dp2px(int dp)
	{
		// Converts dp to pixels using the screen density and truncates the result; at a density of
		// 2.0, 90 dp gives 180 px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				getResources().getDisplayMetrics());
	}
	
	/**
	 * 请求获取提醒的列表
	 * 
	 * @param toUsername 接收人的用户名
	 */
	private void getTip(String toUsername)
	{
		Long tsLong = System.currentTimeMillis();
		String requestID = tsLong.toString();
		// The request id is the send time in milliseconds, and the data field is empty for a list
		// request.
		String cmd = createCommand(requestID, "TIP####ALL", ""); 
		
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(toUsername);
		
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// 如果是群聊，设置chattype,默认是单聊
		message.setChatType(EMMessage.ChatType.Chat);
		// onEvent checks this same CMD flag on incoming replies before parsing and deleting them.
		message.setAttribute("CMD", true);
		TextMessageBody txtBody = new TextMessageBody(cmd);

		// 设置消息body
		message.addBody(txtBody);
		message.setReceipt(toUsername);
		
		EMChatManager.getInstance().sendMessage(message, new EMCallBack()
		{
			@Override
			public void onError(int arg0, String arg1)
			{
				System.out.println("获取提醒列表指令 请求失败");
				// The command is removed from the local conversation whether the send fails or
				// succeeds, so command text does not stay in chat history. A failure also posts
				// what 1 to show the toast.
				conversation.removeMessage(message.getMsgId());
				mHandler.sendEmptyMessage(1);
			}

			@Override
			public void onProgress(int arg0, String arg1)
			{

			}

			@Override
			public void onSuccess()
			{
				System.out.println("获取提醒列表指令 请求成功");
				// 从数据库中删除此条cmd消息
				conversation.removeMessage(message.getMsgId());
			}
		});
	}
	
	/**
	 * 用户选择是否删除闹钟的对话框
	 * 
	 * @param position 要删除的提醒位置，-1表示清空所有提醒
	 * @param msg 对话框提示内容
	 */
	private void optionDialog(final int position, String msg)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(msg);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				if (-1 == position) // -1说明点击的是清空按钮，否则是删除具体的提醒项
					clearTip(username);
				else
					deleteTip(username, position); // 根据闹钟传来的不同位置来决定删除哪一条提醒
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener()
		{

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * 清除所有提醒的指令
	 * 
	 * @param toUsername 接收人的用户名
	 */
	private void clearTip(String toUsername)
	{
		Long tsLong = System.currentTimeMillis();
		String requestID = tsLong.toString();
		String cmd = createCommand(requestID, "TIP####CANCEL_ALL", "");
		
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(toUsername);
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// 如果是群聊，设置chattype,默认是单聊
		message.setChatType(EMMessage.ChatType.Chat);
		message.setAttribute("CMD", true);
		TextMessageBody txtBody = new TextMessageBody(cmd);

		// 设置消息body
		message.addBody(txtBody);
		// 设置要发给谁,用户username或者群聊groupid
		message.setReceipt(toUsername);

		EMChatManager.getInstance().sendMessage(message, new EMCallBack()
		{
			@Override
			public void onError(int arg0, String arg1)
			{
				System.out.println("清空提醒列表指令 请求失败");
				conversation.removeMessage(message.getMsgId());
				mHandler.sendEmptyMessage(1);
			}

			@Override
			public void onProgress(int arg0, String arg1)
			{

			}

			@Override
			public void onSuccess()
			{
				System.out.println("清空提醒列表指令 请求成功");
				// 从数据库中删除此条cmd消息
				conversation.removeMessage(message.getMsgId());
			}
		});
	}
	
	/** 删除提醒的指令 
	 * @param toUsername 接收人的用户名
	 */
	private void deleteTip(String toUsername, final int position)
	{
		Long tsLong = System.currentTimeMillis();
		String requestID = tsLong.toString();
		// Takes the tip id from the tapped row, so position must still be a valid index of mList
		// when the dialog is confirmed.
		String cmd = createCommand(requestID, "TIP####CANCEL", mList.get(position).id);
		
		EMConversation conversation = EMChatManager.getInstance()
				.getConversation(toUsername);
		final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		// 如果是群聊，设置chattype,默认是单聊
		message.setChatType(EMMessage.ChatType.Chat);
		message.setAttribute("CMD", true);
		TextMessageBody txtBody = new TextMessageBody(cmd);

		// 设置消息body
		message.addBody(txtBody);
		// 设置要发给谁,用户username或者群聊groupid
		message.setReceipt(toUsername);

		EMChatManager.getInstance().sendMessage(message, new EMCallBack()
		{

			@Override
			public void onError(int arg0, String arg1)
			{
				System.out.println("删除提醒指令 请求失败");
				// 从数据库中删除此条cmd消息
				conversation.removeMessage(message.getMsgId());
				// A failed send leaves no pending removal, so a later CANCEL####OK reply removes
				// nothing.
				deleteIndex = -1;
				mHandler.sendEmptyMessage(1);
			}

			@Override
			public void onProgress(int arg0, String arg1)
			{

			}

			@Override
			public void onSuccess()
			{
				System.out.println("删除提醒指令 请求成功");
				// 从数据库中删除此条cmd消息
				conversation.removeMessage(message.getMsgId());
				// Remembers which row to drop. The row is removed only when the user's
				// CANCEL####OK reply reaches onEvent, not when the send succeeds.
				deleteIndex = position;
			}
		});
	}
	
	/**
	 * 拼接一个cmd指令包
	 * 
	 * @param id
	 * @param commType
	 * @param commData
	 * @return
	 */
	private String createCommand(String id, String commType, String commData)
	{
		// Fields are joined with "####". With id "42", type "TIP####ALL" and empty data, the
		// result is "ANL####REQUEST####42####TIP####ALL####".
		String result = "ANL####REQUEST####" + id + "####" + commType + "####" + commData;
		return result;
	}
	
	/**
	 * 解析提醒列表
	 * 
	 * @param listStr
	 * @return
	 */
	private ArrayList<Tip> parseList(String listStr)
	{
		ArrayList<Tip> tips = new ArrayList<Tip>();
		// The try wraps the whole loop, so a missing key or a non-object element stops parsing and
		// returns the tips read before it. Input that is not a JSON array gives an empty list.
		try
		{
			JSONArray ja = new JSONArray(listStr);
			for (int i = 0; i < ja.length(); i++)
			{
				JSONObject jo = (JSONObject) ja.opt(i);
				Tip tip = new Tip();
				tip.id = jo.getString("id");
				tip.content = jo.getString("content");
				tip.repeat = jo.getString("repeat");
				tip.time = jo.getString("time");
				tip.start = jo.getString("start");
				tips.add(tip);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		return tips;
	}
	
	// 处理收到的消息事件
	@Override
	public void onEvent(EMNotifierEvent event)
	{
		switch (event.getEvent())
		{
		case EventNewMessage:
		{
			EMMessage message = (EMMessage) event.getData();
			System.out.println("AlarmClockActivity收到消息");
			boolean isCMD = message.getBooleanAttribute("CMD",
					false);
			if (isCMD)
			{
				System.out.println("收到CMD消息");
				EMMessage.Type type = message.getType();
				// 只处理文本消息
				if (type == EMMessage.Type.TXT)
				{
					String fromUsername = message.getFrom();
					System.out.println("收到来自：" + fromUsername + "的指令");
					TextMessageBody body = (TextMessageBody) (message.getBody());
					String msg = body.getMessage();

					System.out.println("msg : " + msg);
					// Replies count only when they come from the user whose tips are shown,
					// compared ignoring case.
					boolean fromDevice = fromUsername != null
							&& fromUsername.equalsIgnoreCase(username);
					// The reply is split on "####", and its sixth field, s[5], carries the JSON
					// tip list. Java's split drops trailing empty fields, so a reply whose sixth
					// field is empty and last yields only five parts and fails the length check.
					String[] s = msg.split("####");
					// The list is changed and announced on the main thread, in one task, so the list
					// view never reads it half changed or unannounced.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (fromDevice && s.length > 5 && s[5] != null)
							{
								ArrayList<Tip> tips = parseList(s[5]);
								// An empty or unparsable list leaves the shown tips unchanged.
								if (tips.size() > 0)
								{
									mList.clear();
									mList.addAll(tips);
									adapter.notifyDataSetChanged(); // 更新UI
									System.out.println("通知handler更新UI");
								}
							}
							if (fromDevice && msg.contains("CANCEL_ALL####OK"))
							{
								mList.clear();
								adapter.notifyDataSetChanged();
							}

							// This check does not match cancel-all replies, because in
							// "CANCEL_ALL####OK" the word CANCEL is followed by an underscore, not
							// "####".
							if (fromDevice && msg.contains("CANCEL####OK"))
							{
								// The bound check covers the list having shrunk since deleteIndex
								// was set, for example after a cancel-all.
								if (deleteIndex != -1 && deleteIndex < mList.size())
								{
									mList.remove(deleteIndex);
									adapter.notifyDataSetChanged();
								}
							}
						}
					});

					CMDFilter.filterCMD("AlarmClockActivity", this, message);
				}
			}

			// Every incoming command, text or not and from any sender, is marked read and deleted
			// from its conversation after handling.
			if (message.getBooleanAttribute("CMD", false))
			{
				EMConversation conversation = EMChatManager.getInstance()
						.getConversation(message.getFrom());
				// 标记为已读
				conversation.markMessageAsRead(message.getMsgId());
				// 从数据库中删除此条cmd消息
				conversation.removeMessage(message.getMsgId());

				break;
			}
			break;
		}
		case EventOfflineMessage:
		{
			System.out.println("收到新离线消息");
			List<EMMessage> messages = (List<EMMessage>) event.getData();
			// Command messages are removed from the delivered list in place. Stepping i back
			// re-reads the element that shifted into slot i, so for [cmd, cmd, text] both commands
			// are removed and the text is kept.
			for (int i = 0; i < messages.size(); i++)
			{
				EMMessage offlineMessage = messages.get(i);
				if (offlineMessage.getBooleanAttribute("CMD", false))
				{
					messages.remove(i);
					i--;

					EMConversation conversation = EMChatManager.getInstance()
							.getConversation(offlineMessage.getFrom());
					// 标记为已读
					conversation.markMessageAsRead(offlineMessage.getMsgId());
					// 从数据库中删除此条cmd消息
					conversation.removeMessage(offlineMessage.getMsgId());
				}
			}

			break;
		}
		// Only logged; the list is not refreshed for this event.
		case EventConversationListChanged:
		{
			System.out.println("收到新消息EventConversationListChanged");
		}

		}
	}
	
	/**
	 * Holds the activity weakly so queued messages do not keep it alive. Messages handled after
	 * the activity is collected are ignored.
	 */
	private static class MyHandler extends Handler
	{
		private final WeakReference<AlarmClockActivity> mActivity;

		public MyHandler(AlarmClockActivity activity)
		{
			mActivity = new WeakReference<AlarmClockActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			AlarmClockActivity activity = mActivity.get();
			if (activity != null)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
				case 0:
					activity.adapter.notifyDataSetChanged();
					break;
				case 1:
					Toast.makeText(activity.mContext, "请求失败", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}
}
