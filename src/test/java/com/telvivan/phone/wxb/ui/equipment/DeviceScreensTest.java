/*
 * Tests the device screens reached from the main list. It covers binding a device, renaming and
 * deleting it, the row's call slider and full-screen button, the device's contact list with its
 * add and delete rules, and the shop, video and location pages. `loginWith` seeds user ME and
 * device DEV, binds DEV to the given users and logs in as ME. `row` waits until a visible list row
 * holds a given text, searching the row with `hasText`. Commands sent to the device are checked
 * through what the server lists as received by DEV.
 */
package com.telvivan.phone.wxb.ui.equipment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvivan.base.AnlDb;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.EquipmentBean;
import com.telvivan.phone.wxb.ui.main.MainActivity;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DeviceScreensTest extends AppTestBase {
	private static final String ME = "13800000000", DEV = "13900000001";

	/**
	 * With no arguments, DEV exists but is bound to nobody. Passing ME binds it to the user who
	 * logs in.
	 */
	private MainActivity loginWith(String... bound) throws Exception {
		server.addUser(ME, "123456", "小明");
		server.addDevice(DEV, "爷爷");
		for (String user : bound) {
			server.bindDevice(DEV, user);
		}
		return login(ME, "123456");
	}

	private View row(Activity a, int list, String text) throws Exception {
		ListView lv = (ListView) a.findViewById(list);
		// A one-element array, because the lambda cannot assign a local variable; it returns the
		// matched row.
		View[] found = new View[1];
		waitFor("row " + text, () -> {
			// Only the list's current children are searched, so a row scrolled out of view is
			// never found.
			for (int i = 0; i < lv.getChildCount(); i++) {
				if (hasText(lv.getChildAt(i), text)) {
					found[0] = lv.getChildAt(i);
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/**
	 * Depth-first search. A TextView matches on exact text, and a ViewGroup matches if any
	 * descendant does. Any other view never matches.
	 */
	private static boolean hasText(View v, String text) {
		if (v instanceof TextView) {
			return text.equals(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				if (hasText(g.getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void bindListsDeviceAfterItsAnswerAndRefusesItTwice() throws Exception {
		MainActivity main = loginWith();
		main.findViewById(R.id.main_btn_add_dev).performClick();
		Activity bind = nextStarted(main);
		type(bind, R.id.bind_num, DEV);
		bind.findViewById(R.id.equip_bind_btn).performClick();
		// DEV appears in the main list, and the server has recorded the BIND command sent to it.
		row(main, R.id.main_lv_dev, DEV);
		assertTrue(server.received(DEV).contains("ANL####ACTION####BIND"));

		// A second bind of the same number from a fresh EquipmentActivity must be refused with a
		// toast.
		Activity again = start(EquipmentActivity.class, null);
		type(again, R.id.bind_num, DEV);
		again.findViewById(R.id.equip_bind_btn).performClick();
		assertEquals("已经绑定的设备", ShadowToast.getTextOfLatestToast());
		idle(300);
		// After 300 ms the BIND command still appears once, so the refused bind sent nothing.
		assertEquals(1, Collections.frequency(server.received(DEV), "ANL####ACTION####BIND"));
	}

	@Test
	public void renameAndDeleteOnInfoScreen() throws Exception {
		MainActivity main = loginWith(ME);
		row(main, R.id.main_lv_dev, DEV).findViewById(R.id.list_item_equipment_menu_more).performClick();
		Activity info = nextStarted(main);
		info.findViewById(R.id.equip_info_llayout_name).performClick();
		Dialog nick = ShadowDialog.getLatestDialog();
		((EditText) nick.findViewById(R.id.dialog_nick_et)).setText("奶奶");
		nick.findViewById(R.id.dialog_nick_btn).performClick();
		waitFor("new name", () -> "奶奶".equals(((TextView) info.findViewById(R.id.equip_info_tv_name)).getText().toString()));
		Uri raw = Uri.parse("content://com.android.contacts/raw_contacts");
		// The rename must also reach the phone contacts, with one raw contact under the new name,
		// and the local AnlDb row for DEV.
		assertEquals(1, info.getContentResolver().query(raw, null, "display_name = ?", new String[] {"奶奶"}, null).getCount());
		assertEquals("奶奶", AnlDb.create(info, ME).findAllByWhere(EquipmentBean.class, "number = '" + DEV + "'").get(0).getName());

		// The next delete call answers 200 with an HTML body, which must end in the delete-failed
		// dialog. After that dialog is closed, the second delete attempt succeeds.
		server.failNext("/api/friends/delete", 200, "<html>");
		info.findViewById(R.id.equip_setting_btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		waitFor("delete error", () -> "删除失败".equals(((SweetAlertDialog) ShadowDialog.getLatestDialog()).getTitleText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		info.findViewById(R.id.equip_setting_btn_delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		// The successful delete sends UNBIND to DEV, then shows a dialog whose confirm button
		// finishes the info screen.
		waitFor("unbind sent", () -> server.received(DEV).contains("ANL####ACTION####UNBIND"));
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
		assertTrue(info.isFinishing());
	}

	@Test
	public void rowSlideCallsAndFullScreenOpensSettingsThatDelete() throws Exception {
		MainActivity main = loginWith(ME);
		View item = row(main, R.id.main_lv_dev, DEV);
		View slider = item.findViewById(R.id.slider);
		long t = SystemClock.uptimeMillis();
		float y = slider.getHeight() / 2f;
		// The finger goes down at x 5 on the slider's middle and moves to its full width 50 ms
		// later. Sliding all the way must start a call to DEV.
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, slider.getWidth(), y, 0));
		slider.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, slider.getWidth(), y, 0));
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + DEV, call.getDataString());

		item.findViewById(R.id.list_item_equipment_iv_full_screen).performClick();
		Activity set = nextStarted(main);
		assertTrue(set instanceof EquipSettingActivity);
		// Unlike the info screen's delete, this one is not followed by a confirm click before
		// UNBIND is awaited. A success toast follows, and the main list then shows its empty
		// layout.
		set.findViewById(R.id.equip_setting_btn_delete).performClick();
		waitFor("unbind sent", () -> server.received(DEV).contains("ANL####ACTION####UNBIND"));
		assertTrue(ShadowToast.showedToast("删除成功"));
		assertTrue(set.isFinishing());
		waitFor("empty list", () -> main.findViewById(R.id.main_llayout_empty).getVisibility() == View.VISIBLE);
	}

	/**
	 * Inserts a raw contact with its sort key, then a name row and a phone row in the contacts
	 * data table, each linked by `raw_contact_id`.
	 */
	private void phoneContact(String name, String sortKey, String number) {
		ContentValues cv = new ContentValues();
		cv.put("sort_key", sortKey);
		long id = ContentUris.parseId(app().getContentResolver().insert(Uri.parse("content://com.android.contacts/raw_contacts"), cv));
		for (String[] d : new String[][] {{"vnd.android.cursor.item/name", name}, {"vnd.android.cursor.item/phone_v2", number}}) {
			cv = new ContentValues();
			cv.put("raw_contact_id", id);
			cv.put("mimetype", d[0]);
			cv.put("data1", d[1]);
			app().getContentResolver().insert(Uri.parse("content://com.android.contacts/data"), cv);
		}
	}

	@Test
	public void deviceContactsAddDeleteAndRule() throws Exception {
		server.addUser("13700000000", "123456", "大明");
		MainActivity main = loginWith("13700000000", ME);
		phoneContact("王五", "WANG WU", "13511112222");
		// Sort key `LI LEI` orders before `WANG WU`, so this contact is row 0 in the chooser, and
		// the other contact's index letter is W.
		phoneContact("李雷", "LI LEI", "13500000000");
		row(main, R.id.main_lv_dev, DEV).findViewById(R.id.list_item_equipment_menu_more).performClick();
		Activity info = nextStarted(main);
		info.findViewById(R.id.equip_info_llayout_linkman).performClick();
		Intent toLinkMan = shadowOf(info).getNextStartedActivity();
		// Built by a controller from the captured intent, so the list can be stopped and restarted
		// later to show the new entries.
		ActivityController<LinkManActivity> links = Robolectric.buildActivity(LinkManActivity.class, toLinkMan).setup();
		LinkManActivity lm = links.get();
		row(lm, R.id.lv_linkman, "大明");

		lm.findViewById(R.id.rl_add).performClick();
		Activity add = nextStarted(lm);
		type(add, R.id.et_name_value, "李四");
		type(add, R.id.et_phone_value, "13633334444");
		add.findViewById(R.id.actionbar_rlayout_right).performClick();
		waitFor("hand add", () -> add.isFinishing());

		lm.findViewById(R.id.rl_add).performClick();
		// The add screen is built by a controller so that the chooser's result can be delivered to
		// it as a new intent.
		ActivityController<AddLinkManActivity> pick = Robolectric.buildActivity(AddLinkManActivity.class, shadowOf(lm).getNextStartedActivity()).setup();
		pick.get().findViewById(R.id.btn_add_linkman).performClick();
		Activity choose = nextStarted(pick.get());
		View wang = row(choose, R.id.lv_contact, "王五");
		assertTrue(hasText(((ListView) choose.findViewById(R.id.lv_contact)).getChildAt(0), "李雷"));
		assertEquals("W", ((TextView) wang.findViewById(R.id.sort_key)).getText().toString());
		wang.findViewById(R.id.btn_add_is_or_not).performClick();
		assertTrue(choose.isFinishing());
		// After the new intent arrives, the phone field must hold the chosen contact's number.
		pick.newIntent(shadowOf(choose).getNextStartedActivity());
		assertEquals("13511112222", ((TextView) pick.get().findViewById(R.id.et_phone_value)).getText().toString());
		pick.get().findViewById(R.id.actionbar_rlayout_right).performClick();
		waitFor("contact add", () -> pick.get().isFinishing());

		// After the stop, restart and resume cycle, the list must show both the typed contact and
		// the picked contact.
		links.pause().stop().restart().resume();
		row(lm, R.id.lv_linkman, "王五");
		row(lm, R.id.lv_linkman, "李四").performClick();
		Activity del = nextStarted(lm);
		del.findViewById(R.id.btn_delete_linkman).performClick();
		waitFor("deleted", () -> del.isFinishing());

		row(lm, R.id.lv_linkman, "大明").performClick();
		// The entry for the other bound user cannot be deleted by ME; a refusal toast is shown
		// instead.
		nextStarted(lm).findViewById(R.id.btn_delete_linkman).performClick();
		assertEquals("没有权限删除", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shopAndLocationPages() throws Exception {
		// Started without any login; only the number and the name come from the intent.
		Intent i = new Intent(app(), EquipInfoActivity.class).putExtra("number", DEV).putExtra("name", "爷爷");
		Activity info = start(EquipInfoActivity.class, i);
		info.findViewById(R.id.equip_info_rlayout_list).performClick();
		Activity shop = nextStarted(info);
		assertEquals("亲情订单", ((TextView) shop.findViewById(R.id.actionbar_title)).getText().toString());
		String url = shadowOf((WebView) shop.findViewById(R.id.shop_webview)).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://m.shop.example/friend/order-list?username=" + DEV));
		WebView web = shop.findViewById(R.id.shop_webview);
		// The shop's WebViewClient lets the view load http links itself (returns false) but
		// handles `tel:` links (returns true).
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.healthweb.example:8080/a"));
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:" + DEV));

		// Even for a number no device was added for, the video row opens VODActivity.
		Activity unknown = start(EquipInfoActivity.class, new Intent(app(), EquipInfoActivity.class).putExtra("number", "13900000099"));
		unknown.findViewById(R.id.equip_info_rlayout_video).performClick();
		assertEquals(VODActivity.class.getName(), shadowOf(unknown).getNextStartedActivity().getComponent().getClassName());

		Activity loc = start(LocationActivity.class, new Intent(app(), LocationActivity.class).putExtra("url", "http://map.example/loc"));
		// The location page loads its `url` extra unchanged.
		assertEquals("http://map.example/loc", shadowOf((WebView) loc.findViewById(R.id.location_webview)).getLastLoadedUrl());
	}
}
