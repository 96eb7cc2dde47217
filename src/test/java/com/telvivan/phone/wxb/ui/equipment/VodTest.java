/*
 * Tests the video-on-demand screen for a device. It covers category rows loaded from the server,
 * entering one category's grid, keyword search, failure handling and ordering a video for the
 * device. The screen shows either the category list with a search box or a grid of videos.
 * `onBackPressed` returns from the grid to the list, and `search` relies on that. `cells` idles
 * briefly and counts grid children, reading 0 while no grid or adapter exists.
 */
package com.telvivan.phone.wxb.ui.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class VodTest extends AppTestBase {
	private static final String DEVICE = "18900000031";

	@Test
	public void categoriesChannelSearchAndPlay() throws Exception {
		server.addUser("13800000031", "secret123", "小明");
		server.addDevice(DEVICE, "爷爷");
		server.bindDevice(DEVICE, "13800000031");
		// The first argument of `addVod` is the category; categories 1 to 3 are used here.
		server.addVod(1, "v11", "西游记", "http://img.example/v11.png");
		server.addVod(2, "v21", "英雄", "http://img.example/v21.png");
		server.addVod(2, "v22", "英雄本色", "http://img.example/v22.png");
		server.addVod(3, "v31", "春晚", "http://img.example/v31.png");
		login("13800000031", "secret123");
		final VODActivity vod = start(VODActivity.class, new Intent(app(), VODActivity.class).putExtra("userId", DEVICE));
		final ListView rows = vod.findViewById(R.id.vod_listView);
		waitFor("three category rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		// Row 1 is the second category. The selection may scroll the list, so the child index
		// subtracts the first visible position.
		rows.setSelection(1);
		idle(100);
		View movies = rows.getChildAt(1 - rows.getFirstVisiblePosition());
		assertEquals("电影", text(movies, R.id.vod_title));
		movies.findViewById(R.id.vod_btn_enter).performClick();
		// Category 2 has two videos. The grid shows both, with the first-added one in cell 0.
		waitFor("the 电影 channel", () -> cells(vod) == 2);
		assertEquals("英雄", text(grid(vod).getChildAt(0), R.id.vod_gridview_label));

		vod.onBackPressed();
		idle(200);
		EditText search = vod.findViewById(R.id.vod_ed_search);
		search.setText("本色");
		// The search is fired by the keyboard's search action on the text field.
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor("search result", () -> cells(vod) == 1);
		assertEquals("共找到1个搜索结果", text(vod.getWindow().getDecorView(), R.id.hint));
		grid(vod).performItemClick(grid(vod).getChildAt(0), 0, 0);
		// Clicking the only result sends the VIDEO command to DEVICE with the video id and its
		// category (`v22,2`). The screen then closes with a success toast naming the video.
		waitFor("device to get the video", () -> server.received(DEVICE).contains("ANL####VIDEO####v22,2"));
		waitFor("screen to close", vod::isFinishing);
		assertEquals("成功点播视频：英雄本色", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void channelFollowsItsRowWhenAnEarlierCategoryIsEmpty() throws Exception {
		// Category 1 has no videos, so only two rows exist and row 0 is category 2. Entering it
		// must open category 2's titled grid, not category 1's.
		server.addVod(2, "v21", "英雄", "http://img.example/v21.png");
		server.addVod(3, "v31", "春晚", "http://img.example/v31.png");
		server.addVod(3, "v32", "元宵晚会", "http://img.example/v32.png");
		final VODActivity vod = start(VODActivity.class, new Intent(app(), VODActivity.class).putExtra("userId", DEVICE));
		final ListView rows = vod.findViewById(R.id.vod_listView);
		waitFor("two category rows", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
		idle(100);
		rows.getChildAt(0).findViewById(R.id.vod_btn_enter).performClick();
		waitFor("the 电影 channel", () -> cells(vod) == 1);
		assertEquals("电影", text(vod.getWindow().getDecorView(), R.id.actionbar_title));
		assertEquals("英雄", text(grid(vod).getChildAt(0), R.id.vod_gridview_label));
	}

	@Test
	public void everyAnswerEndsTheWait() throws Exception {
		server.addVod(1, "v12", "汤姆索亚", "http://img.example/v12.png");
		// Category 2 answers 200 with HTML and category 3 answers 500. So only category 1 is
		// listed, and the loading dialog must be closed anyway.
		server.failNext("/api/programs/2", 200, "<html>");
		server.failNext("/api/programs/3", 500, "");
		final VODActivity vod = start(VODActivity.class, new Intent(app(), VODActivity.class).putExtra("userId", DEVICE));
		final ListView rows = vod.findViewById(R.id.vod_listView);
		waitFor("the one category row", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		search(vod, "汤姆索亚");
		waitFor("search result", () -> cells(vod) == 1);
		assertEquals("汤姆索亚", text(grid(vod).getChildAt(0), R.id.vod_gridview_label));

		search(vod, "没有的节目");
		waitFor("empty result", () -> vod.findViewById(R.id.hint) != null && "共找到0个搜索结果".equals(text(vod.getWindow().getDecorView(), R.id.hint)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// Both a 500 and a 200 with HTML must end in the failure toast with the dialog closed.
		// Resetting the toasts first makes `toast()` see only this round's toast.
		for (int status : new int[] {500, 200}) {
			server.failNext("/api/search", status, "<html>");
			ShadowToast.reset();
			search(vod, "汤姆");
			toast("搜索视频失败");
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	private void search(VODActivity vod, String text) {
		// While a grid is showing, the search box is absent, so back returns to the list first.
		if (vod.findViewById(R.id.vod_ed_search) == null) {
			vod.onBackPressed();
			idle(200);
		}
		EditText search = vod.findViewById(R.id.vod_ed_search);
		search.setText(text);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private GridView grid(VODActivity vod) {
		return vod.findViewById(R.id.vod_gridView);
	}

	private int cells(VODActivity vod) {
		idle(20);
		GridView g = grid(vod);
		return g == null || g.getAdapter() == null ? 0 : g.getChildCount();
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
