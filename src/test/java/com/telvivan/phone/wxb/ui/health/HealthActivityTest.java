/*
 * Tests a device's health records, opened from the main list. It covers the first page of ten
 * records, appending the next page by pulling up at the end, and reloading page 1 by pulling down
 * at the top. Records are seeded a minute apart with rising values, and the newest is expected
 * first. `rows` counts records in the adapter wrapped for header and footer views. `text` reads a
 * row's field while allowing for headers and scrolling, and `pull` drags a finger over the refresh
 * view.
 */
package com.telvivan.phone.wxb.ui.health;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.ui.main.MainActivity;

import org.junit.Test;

public class HealthActivityTest extends AppTestBase {
	private static final String DEVICE = "18900000021";
	private static final long T0 = 1400000000L;

	@Test
	public void pagesAndPullDownRefresh() throws Exception {
		server.addUser("13800000021", "secret123", "小明");
		server.addDevice(DEVICE, "奶奶");
		server.bindDevice(DEVICE, "13800000021");
		// Twelve readings, 100 to 111, each 60 s later than the previous one. The newest (111)
		// must come first, and twelve records make a second page of two.
		for (int i = 0; i < 12; i++) {
			server.addHealth(DEVICE, "血压", "mmHg", String.valueOf(100 + i), T0 + i * 60);
		}
		final MainActivity main = login("13800000021", "secret123");
		final ListView devices = main.findViewById(R.id.main_lv_dev);
		waitFor("device listed", () -> devices.getChildCount() == 1);
		devices.getChildAt(0).findViewById(R.id.list_item_equipment_menu_health).performClick();
		HealthActivity health = (HealthActivity) nextStarted(main);
		final PullToRefreshListView ptr = health.findViewById(R.id.pull_refresh_list);
		final ListView lv = ptr.getRefreshableView();
		waitFor("first page", () -> rows(lv) == 10);
		idle(100);
		assertEquals("血压111mmHg", text(lv, 0, R.id.tv_result1));

		// `getCount()` includes the wrapped footer and header, so `getCount() - 2` lands on the
		// last record when the list has one header and one footer.
		lv.setSelection(lv.getCount() - 2); // the last record: the loading footer takes no selection
		idle(100);
		pull(ptr, -30);
		waitFor("second page appended", () -> rows(lv) == 12);

		// One hour after T0 is later than all twelve readings (the last is at T0 + 660 s), so
		// after the reload this record is row 0.
		server.addHealth(DEVICE, "心率", "次/分", "72", T0 + 3600);
		lv.setSelection(0);
		idle(100);
		pull(ptr, 30);
		waitFor("page 1 reloaded with the new record", () -> rows(lv) == 10 && "心率72次/分".equals(text(lv, 0, R.id.tv_result1)));
		assertEquals("奶奶", text(lv, 0, R.id.man));
	}

	private static int rows(ListView lv) {
		// The list's adapter is a HeaderViewListAdapter, so the wrapped count excludes the header
		// and the loading footer.
		return lv.getAdapter() == null ? 0 : ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	private String text(ListView lv, int row, int id) {
		idle(50);
		// Child index is header count plus record index minus the first visible position. A record
		// not on screen gives null.
		View v = lv.getChildAt(lv.getHeaderViewsCount() + row - lv.getFirstVisiblePosition());
		return v == null ? null : ((TextView) v.findViewById(id)).getText().toString();
	}

	/** a finger drag over the list, step px at a time (negative: upwards) */
	private void pull(PullToRefreshListView ptr, int step) {
		// An upward pull starts 20 px above the bottom and a downward one 20 px below the top. Ten
		// steps of 30 px move the finger 300 px.
		float y = step < 0 ? ptr.getHeight() - 20 : 20;
		ptr.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, y));
		for (int i = 0; i < 10; i++) {
			y += step;
			ptr.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, y));
		}
		ptr.dispatchTouchEvent(event(MotionEvent.ACTION_UP, y));
		idle(200);
	}

	private static MotionEvent event(int action, float y) {
		long now = SystemClock.uptimeMillis();
		return MotionEvent.obtain(now, now, action, 100, y, 0);
	}
}
