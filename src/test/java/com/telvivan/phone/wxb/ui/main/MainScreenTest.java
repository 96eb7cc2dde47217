/*
 * Drives the main screen and the screens its left menu opens through a logged-in session against
 * the test server held by AppTestBase. It checks what the user sees and what reaches the server,
 * the devices and the IM manager. Each test seeds the server with an account, and with devices,
 * replies or pictures where needed, then logs in. It then clicks through views and waits on
 * conditions, since list loads, device replies and uploads finish on other threads. Album is a
 * content provider that answers the picture chooser's query with one file path the avatar test
 * writes beforehand.
 */
package com.telvivan.phone.wxb.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.ui.account.LoginActivity;
import com.telvivan.phone.wxb.ui.equipment.ShopWebViewActivity;
import com.telvivan.phone.wxb.widgets.cropview.CropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainScreenTest extends AppTestBase {
	/**
	 * The account each test registers, through loggedIn or directly, before logging in.
	 */
	private static final String MOBILE = "13800000001", PWD = "abcd1234";

	/**
	 * Registers the account on the test server, then logs in through AppTestBase and returns the
	 * main screen it yields.
	 */
	private MainActivity loggedIn() throws Exception {
		server.addUser(MOBILE, PWD, "老王");
		return login(MOBILE, PWD);
	}

	/**
	 * Casts the view to TextView, so an id naming any other kind of view throws
	 * ClassCastException.
	 */
	private String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/**
	 * Robolectric pops the next started intent off its queue, so calling this after each click
	 * yields that click's screen in turn; with nothing started, getComponent is called on null and
	 * throws.
	 */
	private String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void listsBoundDevicesOrShowsTheEmptyView() throws Exception {
		MainActivity main = loggedIn();
		View empty = main.findViewById(R.id.main_llayout_empty);
		// No device is bound yet, so the empty view must show before anything is added.
		waitFor("empty view", () -> empty.getVisibility() == View.VISIBLE);
		server.addDevice("20000000001", "奶奶");
		server.bindDevice("20000000001", MOBILE);
		// The test asks the activity to fetch the list again rather than waiting for it to notice
		// the new binding.
		main.findEquipmentList();
		ListView list = main.findViewById(R.id.main_lv_dev);
		waitFor("device row", () -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 1);
		assertEquals(View.GONE, empty.getVisibility());
		// A null convertView asks the adapter for a fresh row, whose text can be read without the
		// ListView laying it out.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("奶奶", text(row, R.id.list_item_equipment_nickname));
		assertEquals("20000000001", text(row, R.id.list_item_equipment_number));
		// Passing the earlier row as convertView re-binds it on each poll, so the wait sees the
		// online label once the device's status answer arrives.
		waitFor("online", () -> "WIFI在线".equals(text(list.getAdapter().getView(0, row, list), R.id.list_item_equipment_online)));
		server.addDevice("20000000018", "爷爷");
		// The second device is marked OFF on the server, and the assertion below expects its row
		// to read 检测中.
		server.setDevice("20000000018", "OFF", null, null);
		server.bindDevice("20000000018", MOBILE);
		main.findEquipmentList();
		waitFor("second row", () -> list.getAdapter().getCount() == 2);
		assertEquals("检测中", text(list.getAdapter().getView(1, row, list), R.id.list_item_equipment_online));
		// data1 is the column behind ContactsContract's Phone.NUMBER; the loop scans every
		// returned row and any match sets written.
		Cursor c = app().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] {"data1"}, null, null, null);
		boolean written = false;
		while (c.moveToNext()) written |= "20000000001".equals(c.getString(0));
		assertTrue("device written to the phone contacts", written);
	}

	@Test
	public void deviceRepliesWaitingAtLoginDoNotCountAsUnread() throws Exception {
		server.addUser(MOBILE, PWD, "老王");
		for (String device : new String[] {"20000000001", "20000000002"}) {
			server.addDevice(device, "");
			// Each device queues a reply to the user before the user has logged in, so the replies
			// wait on the server until the first poll.
			server.deviceSay(device, MOBILE, "ANL####RESPONSE####WIFI####100");
		}
		MainActivity main = login(MOBILE, PWD);
		// There is one conversation per sending device, so two means the whole backlog has
		// arrived.
		waitFor("backlog", () -> EMChatManager.getInstance().getAllConversations().size() == 2);
		// Leaves time for work delayed after the backlog, so a badge shown late would still be
		// caught.
		idle(3100);
		assertEquals(0, EMChatManager.getInstance().getUnreadMsgsCount());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.fragment_menu_tv_msg_num).getVisibility());
	}

	@Test
	public void anotherMainScreenSurvivesAFailedListThenStopsListeningOnceDestroyed() throws Exception {
		server.addUser(MOBILE, PWD, "老王");
		server.addDevice("20000000001", "奶奶");
		server.bindDevice("20000000001", MOBILE);
		ListView list = login(MOBILE, PWD).findViewById(R.id.main_lv_dev);
		waitFor("device row", () -> list.getChildCount() > 0);
		// An invalid token makes the next screen's list request fail; the toast below checks that
		// failure message.
		new UserInfo(app()).setToken("expired");
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		toast("链接服务器失败");
		idle(5000); // its first online check, on the cached device, is answered
		// Only the second screen is destroyed; the first, from the login, stays alive.
		second.pause().stop().destroy();
		server.deviceSay("20000000001", MOBILE, "ANL####ACTION####BIND");
		waitFor("the device's reply", () -> binds() > 0);
		// The pause lets a late second broadcast arrive before counting; exactly one means only
		// the live screen turned the device's message into a broadcast.
		idle(300);
		assertEquals(1, binds());
	}

	/**
	 * Robolectric keeps every broadcast sent during the test, so this count of those whose action
	 * is the device's raw message is cumulative.
	 */
	private long binds() {
		return shadowOf(app()).getBroadcastIntents().stream().filter(i -> "ANL####ACTION####BIND".equals(i.getAction())).count();
	}

	@Test
	public void leftMenuShowsTheUserOpensItsEntriesAndExits() throws Exception {
		MainActivity main = loggedIn();
		// The left menu is the fragment added under the tag LEFT; its view holds the user's number
		// and nickname.
		View menu = main.getFragmentManager().findFragmentByTag("LEFT").getView();
		assertEquals(MOBILE, text(menu, R.id.fragment_menu_tv_username));
		assertEquals("老王", text(menu, R.id.fragment_menu_tv_nickname));
		// ids and screens are parallel arrays: clicking ids[i] must start screens[i], and started
		// pops each intent so the next iteration sees only its own.
		int[] ids = {R.id.fragment_menu_rlayout_info, R.id.fragment_menu_rlayout_pwd, R.id.fragment_menu_rlayout_about,
				R.id.fragment_menu_rlayout_msg};
		Class<?>[] screens = {UserInfoActivity.class, SetPwdActivity.class, AboutActivity.class,
				CoversationHistoryActivity.class};
		for (int i = 0; i < ids.length; i++) {
			menu.findViewById(ids[i]).performClick();
			assertEquals(screens[i].getName(), started(main));
		}
		menu.findViewById(R.id.fragment_menu_rlayout_list).performClick();
		Intent orders = shadowOf(main).getNextStartedActivity();
		assertEquals(ShopWebViewActivity.class.getName(), orders.getComponent().getClassName());
		// The orders page URL must end with the current login token, as read back from UserInfo.
		assertTrue(orders.getStringExtra("url").endsWith("token=" + new UserInfo(app()).getToken()));
		Activity about = start(AboutActivity.class, null);
		assertEquals("版本 1.0", text(about.getWindow().getDecorView(), R.id.about_tv_version));

		// Exit asks for confirmation in a SweetAlert dialog. Confirming must open login, finish
		// this screen, clear the saved token to an empty string and log out of IM; the logout is
		// waited on since it may finish later.
		menu.findViewById(R.id.fragment_menu_btn_exit).performClick();
		ShadowDialog.getLatestDialog().findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
		assertEquals(LoginActivity.class.getName(), started(main));
		assertTrue(main.isFinishing());
		assertEquals("", new UserInfo(app()).getToken());
		waitFor("IM logout", () -> EMChatManager.getInstance().getCurrentUser() == null);
	}

	/** The phone's picture store: answers the picked picture's file path. */
	public static class Album extends ContentProvider {
		/**
		 * Set by the test before the provider is registered; every query returns it.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, and addRow throws IllegalArgumentException
			// unless that projection has exactly one column; uri and selection are ignored, so any
			// query gets the same single row.
			MatrixCursor c = new MatrixCursor(projection);
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void userInfoChangesTheNicknameAndTheCroppedAvatar() throws Exception {
		loggedIn();
		UserInfoActivity ui = start(UserInfoActivity.class, null);
		// The dialog's button saves the typed name; the label on the info screen must show it
		// after the success toast.
		ui.findViewById(R.id.user_info_rlayout_nick).performClick();
		Dialog nick = ShadowDialog.getLatestDialog();
		((EditText) nick.findViewById(R.id.dialog_nick_et)).setText("小王");
		nick.findViewById(R.id.dialog_nick_btn).performClick();
		toast("设置昵称成功");
		assertEquals("小王", text(ui.getWindow().getDecorView(), R.id.user_info_tv_nick));

		ui.findViewById(R.id.user_info_rlayout_avatar).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_photo_llayout_album).performClick();
		// Choosing the album must start an ACTION_PICK for result, and its intent is reused below
		// to deliver the picked picture.
		Intent pick = shadowOf(ui).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A 400 by 200 PNG in the cache directory is the picked picture, and Album hands its path
		// to any query the screen makes for the chosen URI.
		Album.path = new File(app().getCacheDir(), "photo.png").getPath();
		try (FileOutputStream out = new FileOutputStream(Album.path)) {
			Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Robolectric.setupContentProvider(Album.class, "media");
		shadowOf(ui).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		ShadowActivity.IntentForResult cropping = shadowOf(ui).getNextStartedActivityForResult();
		// The crop screen is run by hand from the intent the info screen asked to start, and its
		// result code and intent are handed back as if it had returned.
		CropActivity crop = start(CropActivity.class, cropping.intent);
		crop.findViewById(R.id.crop_btn_ok).performClick();
		shadowOf(ui).receiveResult(cropping.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
		toast("上传头像成功");
		File head = new File(new UserInfo(app()).getAvatarPath());
		// From the 400 by 200 picture the test expects a 200 by 200 avatar, a square the size of
		// the shorter side.
		assertEquals(200, BitmapFactory.decodeFile(head.getPath()).getWidth());
		assertEquals(200, BitmapFactory.decodeFile(head.getPath()).getHeight());
		// The server must serve the same bytes under the avatar URL as the file saved locally, so
		// the upload carried the cropped file unchanged.
		try (InputStream in = new URL("http://chat.example/avatar/" + MOBILE + ".png").openStream()) {
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until read returns -1 at the end of the stream; 0 cannot come back, since buf
			// is not empty.
			for (int n; (n = in.read(buf)) > 0;) got.write(buf, 0, n);
			assertArrayEquals(Files.readAllBytes(head.toPath()), got.toByteArray());
		}
		// Logging in again reloads the profile, so the new nickname must come back from the
		// server.
		login(MOBILE, PWD);
		assertEquals("小王", new UserInfo(app()).getNickname());
	}

	@Test
	public void setPasswordRefusesAMismatchThenChangesIt() throws Exception {
		loggedIn();
		SetPwdActivity a = start(SetPwdActivity.class, null);
		type(a, R.id.set_pwd_et_pwd_old, PWD);
		type(a, R.id.set_pwd_et_pwd_new, "newpass88");
		// The repeat differs from the new password by one character, so the first press must be
		// refused with the mismatch toast.
		type(a, R.id.set_pwd_et_pwd_repeat, "newpass89");
		a.findViewById(R.id.set_pwd_btn_next).performClick();
		assertEquals("两次密码不一致", ShadowToast.getTextOfLatestToast());
		type(a, R.id.set_pwd_et_pwd_repeat, "newpass88");
		a.findViewById(R.id.set_pwd_btn_next).performClick();
		toast("密码设置成功");
		assertTrue(a.isFinishing());
		// sentInClear must be false for both the password update and the later login; that login
		// succeeds with the new password only if the change took.
		assertFalse(server.sentInClear("/api/user/updatePassword"));
		login(MOBILE, "newpass88");
		assertFalse(server.sentInClear("/api/login"));
	}
}
