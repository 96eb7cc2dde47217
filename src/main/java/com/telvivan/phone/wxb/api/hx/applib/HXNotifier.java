/*
 * Shows one status-bar notification for new IM messages, with vibration and a tone. It counts
 * distinct senders and messages since the last reset, and an optional provider may replace the
 * text, title, icon and launch intent. init must run before anything else; the chat screen calls
 * reset when it comes to the front.
 */
package com.telvivan.phone.wxb.api.hx.applib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.EasyUtils;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;

import java.util.HashSet;
import java.util.List;

/**
 * 新消息通知栏提示、震动和提示音
 */
public class HXNotifier {
	/**
	 * Used for notify, cancel and the PendingIntent request code, so each new notification
	 * replaces the last and reset removes it.
	 */
	protected static final int NOTIFY_ID = 341;
	protected Context appContext;
	protected NotificationManager notificationManager;
	protected HXNotificationInfoProvider notificationInfoProvider;
	/**
	 * Counts accumulate until reset. A set counts a repeat sender once: three messages from A and
	 * two from B give 2 senders and 5 messages.
	 */
	protected HashSet<String> fromUsers = new HashSet<String>();
	protected int notificationNum = 0;

	/**
	 * appContext and notificationManager stay null until this runs; it returns this so it can be
	 * chained.
	 */
	public HXNotifier init(Context context) {
		appContext = context;
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return this;
	}

	public void setNotificationInfoProvider(HXNotificationInfoProvider provider) {
		notificationInfoProvider = provider;
	}

	/** 清除通知和计数 */
	public void reset() {
		fromUsers.clear();
		notificationNum = 0;
		notificationManager.cancel(NOTIFY_ID);
	}

	public synchronized void onNewMsg(EMMessage message) {
		sendNotification(message, EasyUtils.isAppRunningForeground(appContext));
		viberateAndPlayTone(message);
	}

	/**
	 * A batch yields one notification, one vibration and one tone, all built from its last
	 * message, so notificationNum rises by 1 per batch, not per message.
	 */
	public synchronized void onNewMesg(List<EMMessage> messages) {
		if (messages.isEmpty()) {
			return;
		}
		EMMessage last = messages.get(messages.size() - 1);
		sendNotification(last, EasyUtils.isAppRunningForeground(appContext));
		viberateAndPlayTone(last);
	}

	/**
	 * 发送通知栏提示，应用在前台时不显示滚动文字
	 */
	protected void sendNotification(EMMessage message, boolean isForeground) {
		fromUsers.add(message.getFrom());
		// Counted before the texts are built, so the provider and the default summary already see
		// this message.
		notificationNum++;
		HXNotificationInfoProvider provider = notificationInfoProvider;
		String ticker = provider == null ? null : provider.getDisplayedText(message);
		if (ticker == null) {
			// Bodies that are not text show a fixed placeholder after the sender's device name.
			String text = message.getBody() instanceof TextMessageBody ? ((TextMessageBody) message.getBody()).getMessage() : "[消息]";
			ticker = UserUtils.getUserInfo(message.getFrom()).deviceName() + ": " + text;
		}
		String title = provider == null ? null : provider.getTitle(message);
		if (title == null) {
			title = appContext.getPackageManager().getApplicationLabel(appContext.getApplicationInfo()).toString();
		}
		String latest = provider == null ? null : provider.getLatestText(message, fromUsers.size(), notificationNum);
		if (latest == null) {
			latest = fromUsers.size() + "个联系人发来" + notificationNum + "条消息";
		}
		int icon = provider == null ? 0 : provider.getSmallIcon(message);
		if (icon == 0) {
			icon = appContext.getApplicationInfo().icon;
		}
		Intent intent = provider == null ? null : provider.getLaunchIntent(message);
		if (intent == null) {
			intent = appContext.getPackageManager().getLaunchIntentForPackage(appContext.getPackageName());
		}
		// FLAG_UPDATE_CURRENT replaces the extras of the existing PendingIntent with this request
		// code, so a tap opens the newest intent.
		PendingIntent pendingIntent = PendingIntent.getActivity(appContext, NOTIFY_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification.Builder builder = new Notification.Builder(appContext).setSmallIcon(icon)
				.setContentTitle(title).setContentText(latest).setContentIntent(pendingIntent)
				.setAutoCancel(true).setWhen(System.currentTimeMillis());
		// The scrolling ticker text is shown only when the app is not in the foreground.
		if (!isForeground) {
			builder.setTicker(ticker);
		}
		notificationManager.notify(NOTIFY_ID, builder.build());
	}

	/**
	 * 震动并播放提示音
	 */
	protected void viberateAndPlayTone(EMMessage message) {
		Vibrator vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Pattern: 0 ms delay, 180 ms on, 80 ms off, 120 ms on; -1 means it does not repeat.
		vibrator.vibrate(new long[] { 0, 180, 80, 120 }, -1);
		// create returns null when the sound cannot be prepared. Each call builds its own player
		// and releases it when playback completes.
		MediaPlayer player = MediaPlayer.create(appContext, R.raw.anl_default_ring_tone);
		if (player != null) {
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			player.start();
		}
	}

	/**
	 * 通知内容，返回 null 或 0 时用默认值
	 */
	public interface HXNotificationInfoProvider {
		String getDisplayedText(EMMessage message);

		/**
		 * fromUsersNum and messageNum already include the message being notified.
		 */
		String getLatestText(EMMessage message, int fromUsersNum, int messageNum);

		String getTitle(EMMessage message);

		int getSmallIcon(EMMessage message);

		Intent getLaunchIntent(EMMessage message);
	}
}
