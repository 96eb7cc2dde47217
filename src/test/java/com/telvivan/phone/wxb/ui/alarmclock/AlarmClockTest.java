/*
 * Tests the reminder list and the reminder add screen for one device bound to the logged-in user.
 * The first test creates reminders through the add screen, moving its date dialog and hour wheel
 * with synthetic touches. It then checks the listed time and date, deletes one row by a left swipe
 * and clears the rest. The second test checks that device replies affect only screens that are
 * still open, and only on the main thread. Helpers seed the server, open and save the add screen,
 * and build touch events.
 */
package com.telvivan.phone.wxb.ui.alarmclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.EMEventListener;
import com.easemob.chat.EMChatManager;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.widgets.WheelView;

import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AlarmClockTest extends AppTestBase {
	private static final String DEVICE = "18900000011";

	@Test
	public void addListSwipeDeleteAndClear() throws Exception {
		loginWithDevice("13800000011");
		// Built by a controller instead of `start()`, so the test can later pause and resume the
		// list.
		ActivityController<AlarmClockActivity> c = Robolectric.buildActivity(AlarmClockActivity.class,
				new Intent(app(), AlarmClockActivity.class).putExtra("username", DEVICE)).setup();
		final ListView lv = c.get().findViewById(R.id.activity_alarmclock_lv);

		final AlarmClockAddActivity add = openAdd(c.get());
		// Saving with empty content must show a toast and keep the add screen open.
		add.findViewById(R.id.activity_alarmclock_add_done).performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(add.isFinishing());
		add.findViewById(R.id.activity_alarmclock_wheel_dialog).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		WheelView day = dialog.findViewById(R.id.wheel_day);
		Calendar date = Calendar.getInstance();
		// Moves the day wheel two items forward, or back when the current item is 25 or more, so
		// the target stays in range. The index is zero-based, so target 6 means day 7 of the
		// month.
		date.set(Calendar.DAY_OF_MONTH, 1 + drag(day, day.getCurrentItem() < 25 ? 2 : -2));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(50);
		WheelView hour = add.findViewById(R.id.wheel_hour);
		// Hours follow the same rule: three forward unless the current item is 20 or later, so 21
		// becomes 18. The minute wheel is left alone and only read back.
		int h = drag(hour, hour.getCurrentItem() < 20 ? 3 : -3);
		int m = ((WheelView) add.findViewById(R.id.wheel_min)).getCurrentItem();
		save(add, "吃药");
		save(openAdd(c.get()), "散步");

		// The list is expected to reach two rows only after this pause and resume. Row 0 is the
		// first reminder, carrying the chosen hour and date.
		c.pause().resume();
		waitFor("two reminders listed", () -> lv.getCount() == 2);
		idle(100);
		// `%02d` pads each part, so hour 7 and minute 5 give `07:05`. `%tF` gives the date as
		// year-month-day.
		assertEquals(String.format("%02d:%02d", h, m), text(lv.getChildAt(0), R.id.adapter_alarmclock_time));
		assertEquals(String.format("%tF", date), text(lv.getChildAt(0), R.id.adapter_alarmclock_start));

		swipeLeft(lv, lv.getChildAt(0));
		((ViewGroup) ((ViewGroup) lv.getChildAt(0)).getChildAt(0)).getChildAt(0).performClick();
		confirm();
		waitFor("swiped reminder deleted", () -> lv.getCount() == 1);
		idle(100);
		assertEquals("散步", text(lv.getChildAt(0), R.id.adapter_alarmclock_content));

		c.get().findViewById(R.id.activity_alarmclock_btn_clear).performClick();
		confirm();
		waitFor("all reminders cleared", () -> lv.getCount() == 0);
	}

	@Test
	public void repliesReachOnlyOpenScreensAndOnTheMainThread() throws Exception {
		loginWithDevice("13800000012");
		Intent intent = new Intent(app(), AlarmClockAddActivity.class).putExtra("username", DEVICE);
		ActivityController<AlarmClockAddActivity> add = Robolectric.buildActivity(AlarmClockAddActivity.class, intent).setup();
		save(add.get(), "吃药");
		// The first add screen is fully destroyed before a second add screen saves the next
		// reminder.
		add.pause().stop().destroy();
		int toasts = ShadowToast.shownToastCount();
		save(Robolectric.buildActivity(AlarmClockAddActivity.class, intent).setup().get(), "散步");
		// Exactly one more toast means the destroyed first screen did not also react to the second
		// reply.
		assertEquals("toasts for the second reminder", toasts + 1, ShadowToast.shownToastCount());

		intent.setClass(app(), AlarmClockActivity.class);
		ActivityController<AlarmClockActivity> closed = Robolectric.buildActivity(AlarmClockActivity.class, intent).setup();
		final ListView old = closed.get().findViewById(R.id.activity_alarmclock_lv);
		waitFor("two reminders listed", () -> old.getCount() == 2);
		closed.pause().stop().destroy();
		AlarmClockActivity list = Robolectric.buildActivity(AlarmClockActivity.class, intent).setup().get();
		final ListView lv = list.findViewById(R.id.activity_alarmclock_lv);
		waitFor("two reminders listed again", () -> lv.getCount() == 2);

		final CountDownLatch cleared = new CountDownLatch(1);
		// Counts down only for the event whose data carries the clear-all OK reply.
		EMEventListener probe = e -> {
			if (String.valueOf(e.getData()).contains("CANCEL_ALL####OK")) {
				cleared.countDown();
			}
		};
		EMChatManager.getInstance().registerEventListener(probe); // called after the screens' own listeners
		list.findViewById(R.id.activity_alarmclock_btn_clear).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs main-looper tasks one at a time only until the dialog closes, so any task the reply
		// posts later stays queued.
		while (dialog.isShowing()) {
			shadowOf(Looper.getMainLooper()).runOneTask(); // the click and the dismiss, nothing later
		}
		assertTrue("clear-all reply", cleared.await(15, TimeUnit.SECONDS)); // the main thread stays busy meanwhile
		EMChatManager.getInstance().unregisterEventListener(probe);
		// The main thread has run nothing since the reply. A ListView count that differs from its
		// adapter's count would therefore mean the rows changed on the reply's thread.
		assertEquals("rows changed off the main thread", lv.getCount(), lv.getAdapter().getCount());
		waitFor("all reminders cleared", () -> lv.getCount() == 0);
		idle(100);
		// The destroyed screen still shows two reminders after the clear-all reply.
		assertEquals("reminders in the closed screen", 2, old.getAdapter().getCount());
	}

	/**
	 * Each test logs in with its own mobile, but all of them share DEVICE. The device is added and
	 * bound to that mobile before login.
	 */
	private void loginWithDevice(String mobile) throws Exception {
		server.addUser(mobile, "secret123", "小明");
		server.addDevice(DEVICE, "爷爷");
		server.bindDevice(DEVICE, mobile);
		login(mobile, "secret123");
	}

	private AlarmClockAddActivity openAdd(AlarmClockActivity list) throws Exception {
		list.findViewById(R.id.actionbar_rlayout_right).performClick();
		return (AlarmClockAddActivity) nextStarted(list);
	}

	private void save(final AlarmClockAddActivity add, String content) throws Exception {
		((EditText) add.findViewById(R.id.activity_alarmclock_et)).setText(content);
		add.findViewById(R.id.activity_alarmclock_add_done).performClick();
		// The add screen is awaited until it finishes; the wait's label ties this to the device
		// storing the reminder.
		waitFor("device to store " + content, add::isFinishing);
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** drags the wheel with a finger until it has moved by the given number of items */
	private static int drag(WheelView wheel, int items) {
		// Each move shifts the finger 4 px, upwards for a positive count. The loop stops once the
		// wheel reports the target, or after 500 moves (2000 px). The assertion fails if the
		// target was never reached.
		int target = wheel.getCurrentItem() + items;
		float y = 400;
		wheel.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 50, y));
		for (int i = 0; i < 500 && wheel.getCurrentItem() != target; i++) {
			y -= Math.signum(items) * 4;
			wheel.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, y));
		}
		wheel.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, y));
		assertEquals(target, wheel.getCurrentItem());
		return target;
	}

	private void swipeLeft(ListView lv, View row) {
		// The swipe runs along the row's vertical middle from x 250 to x 50 in two moves, then
		// idles 50 ms.
		float y = row.getTop() + row.getHeight() / 2f;
		lv.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 250, y));
		lv.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 150, y));
		lv.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 50, y));
		lv.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 50, y));
		idle(50);
	}

	private static MotionEvent event(int action, float x, float y) {
		// Down time and event time are the same instant, and the meta state is 0.
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}
}
