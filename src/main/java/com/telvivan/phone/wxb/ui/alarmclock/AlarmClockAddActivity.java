/*
 * Lets the user compose a reminder from a date, an hour and minute, a repeat mode and text, then
 * sends it as a chat command to the user named by the "username" intent extra. onCreate fills the
 * date label and ymd, builds the time wheel and selects "no" repeat; getJsonString later reads
 * ymd, wheelMain, replayStr and the text field. addTip wraps that JSON in a "####"-delimited
 * command inside a text message flagged with the CMD attribute. Replies arrive through onEvent,
 * which is registered in onCreate and removed in onDestroy. A reply whose fifth field is "OK", or
 * a send error, is posted to MyHandler, which shows a toast and, on success, closes the screen.
 */
package com.telvivan.phone.wxb.ui.alarmclock;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.utils.CMDFilter;
import com.telvivan.phone.wxb.widgets.ScreenInfo;
import com.telvivan.phone.wxb.widgets.WheelMain;
import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置微信宝闹钟界面
 * 
 */
public class AlarmClockAddActivity extends AnlActivity implements
		EMEventListener {

	/**
	 * This screen, set in onCreate. MyHandler uses it for toasts.
	 */
	private Context mContext;

	/**
	 * Recipient of the reminder command, read from the intent in onCreate; it is null if the extra
	 * is absent.
	 */
	private String username;

	/**
	 * 时间和日期显示
	 */
	DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日");
	/**
	 * Shows the chosen date as year, month and day followed by ",星期X". The date dialog reads its
	 * start date back from this text, so its leading part must stay parseable by dateFormat.
	 */
	@ViewInject(id = R.id.activity_alarmclock_date)
	TextView tv_date;

	/**
	 * 取消按钮和确定按钮
	 */
	@ViewInject(click = "onClick", id = R.id.activity_alarmclock_add_cancel)
	TextView cancel;
	@ViewInject(click = "onClick", id = R.id.activity_alarmclock_add_done)
	TextView done;

	/**
	 * 重复选择
	 */
	@ViewInject(click = "onClick", id = R.id.activity_alarmclock_repeat_iv_no)
	ImageView noIV;
	@ViewInject(click = "onClick", id = R.id.activity_alarmclock_repeat_iv_day)
	ImageView dayIV;

	/**
	 * 设置时间
	 */
	WheelMain wheelMain;
	/**
	 * Rebuilt each time the date dialog opens; only the dialog's confirm button reads it.
	 */
	WheelMain dialogWheelMain;
	@ViewInject(id = R.id.activity_alarmclock_add_wheel)
	LinearLayout ll_wheel;
	@ViewInject(click = "onClick", id = R.id.activity_alarmclock_wheel_dialog)
	LinearLayout wdialog;

	/**
	 * 用于获取EditText中输入的内容
	 */
	@ViewInject(id = R.id.activity_alarmclock_et)
	EditText mET;

	/**
	 * 重复方式："no" 不重复，"day" 每天
	 */
	private String replayStr = "no";

	/**
	 * 存储设置的日期字符串
	 */
	private String ymd;

	/**
	 * Message what 0 means the reminder was accepted (toast, then finish), and what 1 means the
	 * send failed (toast only).
	 */
	private Handler mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarmclock_add);
		username = getIntent().getStringExtra("username");
		mContext = this;
		mHandler = new MyHandler(this);
		initView();
		initWheel();
		setReplay(1);

		// Must stay paired with the unregister call in onDestroy, or the closed screen keeps
		// receiving message events.
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventConversationListChanged });
		EMChat.getInstance().setAppInited();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		EMChatManager.getInstance().unregisterEventListener(this);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.activity_alarmclock_add_cancel:
			finish();
			break;
		case R.id.activity_alarmclock_add_done:
			// Only a zero-length text is rejected, so text made only of spaces is still sent.
			if(mET.getText().toString().length()<=0){
				Toast.makeText(mContext, "内容不能为空", Toast.LENGTH_SHORT).show();
				System.out.println("提醒内容为空：" + getJsonString());
			}else {
				System.out.println("提醒内容不为空：" + getJsonString());
				// The screen stays open after sending; it closes only when an "OK" reply reaches
				// onEvent.
				addTip(username);
			}
			break;
		case R.id.activity_alarmclock_wheel_dialog:
			LayoutInflater inflater = LayoutInflater.from(this);
			final View timepickerview = inflater.inflate(
					R.layout.activity_alarmclock_dialog_wheelview, null);
			ScreenInfo screenInfo = new ScreenInfo(this);
			dialogWheelMain = new WheelMain(timepickerview);
			dialogWheelMain.screenheight = screenInfo.getHeight();
			String time = tv_date.getText().toString();
			Calendar calendar = Calendar.getInstance();
			try {
				// parse(String) reads the leading date and ignores the trailing ",星期X". If parsing
				// fails, the calendar keeps the current date and time.
				calendar.setTime(dateFormat.parse(time));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			int year = calendar.get(Calendar.YEAR);
			int month = calendar.get(Calendar.MONTH);
			int day = calendar.get(Calendar.DATE);
			int h = calendar.get(Calendar.HOUR);
			int m = calendar.get(Calendar.MINUTE);
			dialogWheelMain.initDateTimePicker(year, month, day, h, m);
			dialogWheelMain.setHourVisiable(false);
			dialogWheelMain.setMinVisiable(false);
			new AlertDialog.Builder(AlarmClockAddActivity.this)
					.setTitle(time)
					.setView(timepickerview)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// ymd changes only when the user confirms; cancelling keeps
									// the date chosen earlier, or today's date from initView.
									ymd = dialogWheelMain.yMd();
									// .yMd()后台获取的是yyyy-MM-dd格式的日期
									if (!TextUtils.isEmpty(ymd)) {
										// ymd has the form yyyy-MM-dd, so the split gives year,
										// month and day at indexes 0 to 2.
										String str[] = ymd.split("-");
										tv_date.setText(str[0] + "年" + str[1]
												+ "月" + str[2] + "日,"
												+ getWeekString(ymd));
									}
									System.out.println("tips json Str:"
											+ getJsonString());
								}
							})
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
			break;
		case R.id.activity_alarmclock_repeat_iv_no:
			// Tapping the option that is already selected does nothing; only a real change redraws
			// both icons.
			if (replayStr.equals("day")) {
				setReplay(1);
			}
			break;
		case R.id.activity_alarmclock_repeat_iv_day:
			if (replayStr.equals("no")) {
				setReplay(2);
			}
			break;
		default:

			break;
		}
	}

	/**
	 * Takes 1 for "no" repeat; any other value selects "day". setBackground(null) needs API 16,
	 * hence the annotation.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void setReplay(int i) {
		if (i == 1) {
			replayStr = "no";
			noIV.setBackgroundResource(R.drawable.activity_alarmclock_add_btn_replay);
			dayIV.setBackground(null);
		} else {
			replayStr = "day";
			dayIV.setBackgroundResource(R.drawable.activity_alarmclock_add_btn_replay);
			noIV.setBackground(null);
		}

	}

	/**
	 * 设置初始时间
	 */
	private void initView() {
		// Sets both the visible label and ymd from today, so a reminder sent without opening the
		// date dialog starts today.
		Calendar calendar = Calendar.getInstance();
		String week = getWeekOfDate(calendar.get(Calendar.DAY_OF_MONTH));
		tv_date.setText(calendar.get(Calendar.YEAR) + "年"
				+ (calendar.get(Calendar.MONTH) + 1) + "月"
				+ calendar.get(Calendar.DAY_OF_MONTH) + "日," + week);
		SimpleDateFormat formatterD = new SimpleDateFormat("yyyy-MM-dd");
		ymd = formatterD.format(calendar.getTime());
	}

	/**
	 * The inline wheel shows only the hour and minute wheels; the date always comes from ymd,
	 * never from this wheel.
	 */
	public void initWheel() {
		LayoutInflater inflater = LayoutInflater.from(this);
		final View timepickerview = inflater.inflate(
				R.layout.activity_alarmclock_add_wheelview, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		ScreenInfo screenInfo = new ScreenInfo(this);
		wheelMain = new WheelMain(timepickerview);
		wheelMain.screenheight = screenInfo.getHeight();
		Calendar calendar = Calendar.getInstance();
		java.util.Date dd = new java.util.Date();
		calendar.setTime(dd);
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DATE);
		int h = calendar.get(Calendar.HOUR);
		int c = calendar.get(Calendar.AM_PM);
		// Calendar.HOUR runs from 0 to 11, so an afternoon hour is moved to 24-hour form. For
		// example, 3 PM gives HOUR 3 with AM_PM equal to PM, and the wheel starts at 15.
		if (h < 12 && c == Calendar.PM) {
			h += 12;
		}
		int m = calendar.get(Calendar.MINUTE);
		wheelMain.initDateTimePicker(year, month, day, h, m);
		wheelMain.setYearVisiable(false);
		wheelMain.setMonthVisiable(false);
		wheelMain.setDateVisiable(false);
		ll_wheel.addView(timepickerview, params);
	}

	/**
	 * 根据当前日期获得是星期几
	 */
	public static String getWeekOfDate(int d) {
		Calendar c = Calendar.getInstance();
		java.util.Date dd = new java.util.Date();
		dd.setDate(d);
		String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五",
				"星期六" };
		c.setTime(dd);
		// DAY_OF_WEEK counts from Sunday = 1 to Saturday = 7, so subtracting 1 indexes weekDays,
		// where index 0 is "星期日".
		int w = c.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
			w = 0;
		return weekDays[w];
	}

	/**
	 * Parses a yyyy-MM-dd string and appends one weekday character to "星期". If parsing fails, the
	 * current day's weekday is used.
	 */
	private String getWeekString(String pTime) {
		String week = "星期";

		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(format.parse(pTime));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			week += "日";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY) {
			week += "一";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY) {
			week += "二";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY) {
			week += "三";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
			week += "四";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) {
			week += "五";
		}
		if (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			week += "六";
		}
		System.out.println("the setted day is :" + week);
		return week;
	}

	/**
	 * 构造JSON格式的字符串
	 * 
	 * @return jsonString
	 */
	private String getJsonString() {
		// Needs initView and initWheel to have run first, because ymd and wheelMain are read here.
		// The JSON keys are start, time, repeat and content.
		String dStr = ymd; // yyyy-MM-dd的日期格式
		String tStr = wheelMain.getHm();
		System.out.println("格式化的时间：" + dStr + tStr);
		String repeat = replayStr;
		String content = mET.getText().toString();

		JSONObject jo = new JSONObject();
		try {
			jo.put("start", dStr);
			jo.put("time", tStr);
			jo.put("repeat", repeat);
			jo.put("content", content);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jo.toString();

	}

	/**
	 * 发设置提醒信息
	 * 
	 * @param toUsername
	 */
	private void addTip(String toUsername) {
		// The request id is the current time in milliseconds as a decimal string, so two sends
		// within the same millisecond share an id.
		Long tsLong = System.currentTimeMillis();
		String requestID = tsLong.toString();
		String cmd = createCommand(requestID, "TIP", getJsonString());
		final EMConversation conversation = EMChatManager.getInstance()
				.getConversation(toUsername);
		final EMMessage message = EMMessage
				.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.Chat);
		// The CMD flag is what onEvent checks to tell commands apart from ordinary chat; the text
		// body carries the command string.
		message.setAttribute("CMD", true);
		TextMessageBody txtBody = new TextMessageBody(cmd);
		message.addBody(txtBody);
		message.setReceipt(toUsername);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			@Override
			public void onSuccess() {
				System.out.println("添加提醒指令 请求成功");
				// The sent command is removed from the local conversation after both success and
				// error, so it never appears in the chat history.
				conversation.removeMessage(message.getMsgId());
			}

			@Override
			public void onProgress(int arg0, String arg1) {

			}

			@Override
			public void onError(int arg0, String arg1) {
				System.out.println("添加提醒指令 请求失败");
				conversation.removeMessage(message.getMsgId());
				// A successful send does not finish the screen; success is shown only after the
				// "OK" reply arrives.
				mHandler.sendEmptyMessage(1);
			}
		});
	}

	/**
	 * 构造CMD语句
	 * 
	 * @return cmd
	 */
	private String createCommand(String id, String commType, String commData) {
		// For example, id "123", type "TIP" and data "{...}" give
		// "ANL####REQUEST####123####TIP####{...}", which splits on "####" into five fields.
		String cmd = "ANL####REQUEST" + "####" + id + "####" + commType + "####"
				+ commData;
		return cmd;
	}

	/**
	 * 监听新消息，进行处理
	 * 
	 * @param event
	 */
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage:
			EMMessage message = (EMMessage) event.getData();
			System.out.println("AlarmClockAddActivity收到消息");
			// 判断消息是否为指令
			boolean isCMD = message.getBooleanAttribute("CMD", false);
			if (isCMD) {
				System.out.println("收到CMD消息");
				EMMessage.Type type = message.getType();
				if (type == EMMessage.Type.TXT) {
					String fromUsername = message.getFrom();
					System.out.println("收到来自：" + fromUsername + "的指令");
					TextMessageBody body = (TextMessageBody) message.getBody();
					String msg = body.getMessage();
					System.out.println("msg : " + msg);
					String[] s = msg.split("####");
					// A reply split on "####" must have at least five fields; its fifth field
					// (index 4) being "OK" marks the reminder as accepted.
					if (s.length > 4 && s[4] != null) {
						if (s[4].equals("OK")) {
							System.out.println("温馨提示设置成功");
							mHandler.sendEmptyMessage(0);
						}
					}
					// Every text command is passed to CMDFilter, whether or not it was the "OK"
					// reply.
					CMDFilter.filterCMD("AlarmClockAddActivity",
							AlarmClockAddActivity.this, message);
				}
			}
			// Every CMD message, whatever its type, is marked read and deleted, so commands never
			// show up as chat.
			if (message.getBooleanAttribute("CMD", false)) {
				EMConversation conversation = EMChatManager.getInstance()
						.getConversation(message.getFrom());

				conversation.markMessageAsRead(message.getMsgId());
				conversation.removeMessage(message.getMsgId());
			}
			break;
		case EventOfflineMessage:
			System.out.println("收到新离线消息");
			List<EMMessage> messages = (List<EMMessage>) event.getData();
			for (int i = 0; i < messages.size(); i++) {
				EMMessage offlineMessage = messages.get(i);
				if (offlineMessage.getBooleanAttribute("CMD", false)) {
					// Removing the item shifts the later ones down by one; decrementing i keeps
					// the next message from being skipped.
					messages.remove(offlineMessage);
					i--;
					EMConversation conversation = EMChatManager.getInstance()
							.getConversation(offlineMessage.getFrom());
					// 表示这条消息已读
					conversation.markMessageAsRead(offlineMessage.getMsgId());
					conversation.removeMessage(offlineMessage.getMsgId());
				}
			}

			break;
		case EventConversationListChanged:
			System.out.println("收到新消息EventConversationListChanged");
			break;
		default:
			break;
		}
	}

	/**
	 * 静态Handler，通过弱引用持有Activity
	 */
	private static class MyHandler extends Handler {

		/**
		 * The weak reference lets a closed screen be freed while messages are still queued. Once
		 * it has been freed, get() returns null and those messages are dropped.
		 */
		private final WeakReference<AlarmClockAddActivity> mActivity;

		private MyHandler(AlarmClockAddActivity activity) {
			mActivity = new WeakReference<AlarmClockAddActivity>(activity);
		}

		public void handleMessage(Message msg) {
			AlarmClockAddActivity activity = mActivity.get();
			if (activity != null) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 0:
					Toast.makeText(activity.mContext, "温馨提示设置成功", Toast.LENGTH_SHORT).show();
					activity.finish();
					break;
				case 1:
					Toast.makeText(activity.mContext, "请求失败", Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	}

}
