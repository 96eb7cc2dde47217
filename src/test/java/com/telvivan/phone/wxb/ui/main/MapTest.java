/*
 * Follows a bound device from the main list onto the map and through the popup's actions. The
 * server first holds one location, which the app saves after login. The test then moves the
 * device, so the marker, the centre and the info window can only come from the device's answer to
 * the LOC request the map sends. Tapping the info window opens a dialog whose buttons start a
 * chat, a video invitation service and a phone call, each checked by its intent.
 */
package com.telvivan.phone.wxb.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MarkerOptions;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.hx.activity.ChatActivity;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.phone.wxb.widgets.DialogActivity;
import com.telvivan.qav.libs.QavService;

import org.junit.Test;

public class MapTest extends AppTestBase {
	private static final String DEVICE = "20000000001";

	@Test
	public void mapShowsTheDeviceAnswerAndThePopupActions() throws Exception {
		server.addUser("13800000001", "123456", "小明");
		server.addDevice(DEVICE, "奶奶");
		server.bindDevice(DEVICE, "13800000001");
		server.setDevice(DEVICE, "WIFI", "116.404,39.915", "北京市东城区");
		MainActivity main = login("13800000001", "123456");
		final ListView list = (ListView) main.findViewById(R.id.main_lv_dev);
		// Waiting for the saved coordinates makes the later move replace a location the app
		// already knows.
		waitFor("the device row and its saved location", () -> list.getChildCount() > 0
				&& UserUtils.getUserInfo(DEVICE) != null && UserUtils.getUserInfo(DEVICE).getCoodr() != null);
		// Only the location and the address change here, and the map must show these new values.
		server.setDevice(DEVICE, null, "121.474,31.230", "上海市黄浦区");

		list.getChildAt(0).findViewById(R.id.list_item_equipment_menu_loc).performClick();
		MapActivity map = (MapActivity) nextStarted(main);
		final BaiduMap baiduMap = ((MapView) map.findViewById(R.id.bmapView)).getMap();
		waitFor("the marker at the device's answer to LOC",
				() -> marker(baiduMap).getPosition().latitude == 31.230);
		assertEquals(121.474, marker(baiduMap).getPosition().longitude, 1e-9);
		assertEquals(31.230, baiduMap.getCenter().latitude, 1e-9);
		assertEquals(31.230, baiduMap.getInfoWindow().getPosition().latitude, 1e-9);
		// The device must have received the LOC request that produced the new location.
		assertTrue(server.received(DEVICE).contains("ANL####LOC"));
		idle(100);

		// Clicking the info window's view opens the dialog with the address from the device's
		// latest answer.
		baiduMap.getInfoWindow().getView().performClick();
		DialogActivity dialog = (DialogActivity) nextStarted(map);
		assertEquals("上海市黄浦区", ((TextView) dialog.findViewById(R.id.map_address)).getText().toString());

		dialog.findViewById(R.id.map_msg_id).performClick();
		Intent chat = shadowOf(dialog).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(DEVICE, chat.getStringExtra("userId"));

		// Clearing earlier services makes getNextStartedService return the one the video button
		// starts; resolving its intent through the package manager checks that it targets
		// QavService.
		shadowOf(app()).clearStartedServices();
		dialog.findViewById(R.id.map_video_call_id).performClick();
		Intent invite = shadowOf(app()).getNextStartedService();
		assertEquals(QavService.class.getName(),
				app().getPackageManager().resolveService(invite, 0).serviceInfo.name);
		assertEquals(DEVICE, invite.getStringExtra("INVITE_PEER_ID"));

		dialog.findViewById(R.id.map_call_id).performClick();
		Intent call = shadowOf(dialog).getNextStartedActivity();
		// The call button dials the device's number directly with ACTION_CALL.
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + DEVICE, call.getDataString());

		// a device with no saved location yet: the map opens and the answer to LOC places it
		MapActivity unknown = start(MapActivity.class, new Intent(app(), MapActivity.class).putExtra("userId", DEVICE));
		final BaiduMap unknownMap = ((MapView) unknown.findViewById(R.id.bmapView)).getMap();
		waitFor("the marker of a device with no saved location", () -> unknownMap.getOverlays().size() == 1);
	}

	/**
	 * Fails the test unless the map holds exactly one overlay, then casts that overlay to
	 * MarkerOptions.
	 */
	private static MarkerOptions marker(BaiduMap map) {
		assertEquals(1, map.getOverlays().size());
		return (MarkerOptions) map.getOverlays().get(0);
	}
}
