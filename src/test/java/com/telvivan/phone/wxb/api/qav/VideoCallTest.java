/*
 * Tests video calls between the phone and a stub device. loginWithDevice registers and binds a
 * device with a given network and location, logs in, runs started services and waits for the AV
 * SDK login. dial opens the device's info screen and taps video call. Signalling is checked
 * through the stub server's avEvents and received texts, and device hang-ups are injected as
 * "ANL####VIDEO_HANGUP" texts. next gathers every activity intent the app starts and picks the one
 * that resolves to the wanted class, so unrelated starts in between do no harm.
 */
package com.telvivan.phone.wxb.api.qav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.TextMessageBody;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.qav.activity.AvInviteActivity;
import com.telvivan.phone.wxb.api.qav.activity.DialActivity;
import com.telvivan.phone.wxb.ui.main.MainActivity;
import com.tencent.avsdk.QavsdkApplication;
import com.tencent.avsdk.activity.AvActivity;
import com.tencent.avsdk.control.QavsdkControl;

import java.util.ArrayList;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

public class VideoCallTest extends AppTestBase {
	private static final String ME = "13800000000", DEV = "13900000001";
	/**
	 * Holds intents drained by next but not yet used. They are kept across calls in one test, so a
	 * later next can still find an intent fetched earlier.
	 */
	private final List<Intent> started = new ArrayList<>();

	private MainActivity loginWithDevice(String network) throws Exception {
		server.addUser(ME, "123456", "小明");
		server.addDevice(DEV, "爷爷");
		// The network value shows up in the device row, as "WIFI在线" for "WIFI" and "3G在线" for
		// "3G".
		server.setDevice(DEV, network, "116.404,39.915", "北京");
		server.bindDevice(DEV, ME);
		MainActivity main = login(ME, "123456");
		// Services queued during login are started here, and then the test polls until the control
		// has an AV context.
		runStartedServices();
		QavsdkControl control = ((QavsdkApplication) app()).getQavsdkControl();
		waitFor("AV login", control::hasAVContext);
		// Gives work queued after the AV login 100 ms of looper time to run.
		idle(100);
		return main;
	}

	private Activity openDevice(MainActivity main, String state) throws Exception {
		ListView list = (ListView) main.findViewById(R.id.main_lv_dev);
		// Waits until the first row shows the expected state, then taps its menu button; the info
		// screen is the next activity started.
		waitFor(state, () -> list.getChildCount() > 0 && state.equals(
				((TextView) list.getChildAt(0).findViewById(R.id.list_item_equipment_online)).getText().toString()));
		list.getChildAt(0).findViewById(R.id.list_item_equipment_menu_more).performClick();
		return nextStarted(main);
	}

	@SuppressWarnings("unchecked")
	private Activity next(Class<? extends Activity> c) throws Exception {
		Intent[] found = new Intent[1];
		waitFor(c.getSimpleName(), () -> {
			for (Intent i; (i = shadowOf(app()).getNextStartedActivity()) != null; )
				started.add(i);
			for (Intent i : started)
				if (app().getPackageManager().resolveActivity(i, 0).activityInfo.name.equals(c.getName()))
					found[0] = i;
			return found[0] != null;
		});
		started.remove(found[0]);
		return start((Class<Activity>) c, found[0]);
	}

	private Activity dial() throws Exception {
		Activity info = openDevice(loginWithDevice("WIFI"), "WIFI在线");
		info.findViewById(R.id.equip_info_rlayout_video_call).performClick();
		// Services started by the tap must run before the dial screen's intent can appear.
		runStartedServices();
		return next(DialActivity.class);
	}

	/** The ended call no longer listens: a late hang-up text closes nothing. */
	private void lateHangUpClosesNothing() throws Exception {
		server.deviceSay(DEV, ME, "ANL####VIDEO_HANGUP");
		server.deviceSay(DEV, ME, "在吗");
		// Waits until the later text is stored in DEV's conversation, which shows that the hang-up
		// text before it has been handled. Then no IS_PHONE_CALL broadcast may exist.
		waitFor("the text after it", () -> EMChatManager.getInstance().getConversation(DEV).getAllMessages().stream()
				.anyMatch(m -> "在吗".equals(((TextMessageBody) m.getBody()).getMessage())));
		// Counts every broadcast sent during the whole test that has IS_PHONE_CALL set to true.
		assertEquals(0, shadowOf(app()).getBroadcastIntents().stream().filter(i -> i.getBooleanExtra("IS_PHONE_CALL", false)).count());
	}

	@Test
	public void appLoginLogsIntoAvContext() throws Exception {
		loginWithDevice("WIFI");
		assertEquals(ME, ((QavsdkApplication) app()).getQavsdkControl().getSelfIdentifier());
	}

	@Test
	public void videoCallFromDeviceScreenDialsAndHangsUp() throws Exception {
		Activity dial = dial();
		assertTrue(server.avEvents(DEV).contains("invite"));
		dial.findViewById(R.id.qav_bottombar_hangup).performClick();
		waitFor("hang-up at the device", () -> server.received(DEV).contains("ANL####VIDEO_HANGUP"));
		assertTrue(dial.isFinishing());
		// The wake lock held while dialling must be released after the hang-up.
		waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		lateHangUpClosesNothing();
	}

	@Test
	public void deviceHangUpWhileRingingReleasesWakeLock() throws Exception {
		server.failNext("/av/invite", 200, "{}"); // the device lets it ring, and the ring is long
		// A 60-second media length keeps the ring tone playing when the device's hang-up arrives.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		Activity dial = dial();
		server.deviceSay(DEV, ME, "ANL####VIDEO_HANGUP");
		waitFor("dial closed", dial::isFinishing);
		waitFor("wake lock released", () -> !ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void deviceHangUpEndsCall() throws Exception {
		dial();
		// The answered call opens the in-call screen, and the test waits for it.
		Activity call = next(AvActivity.class);
		server.deviceSay(DEV, ME, "ANL####VIDEO_HANGUP");
		waitFor("call closed", call::isFinishing);
		waitFor("room left", () -> server.avEvents(DEV).contains("closed"));
	}

	@Test
	public void phoneHangUpOfAnsweredCallStopsListening() throws Exception {
		dial();
		next(AvActivity.class).findViewById(R.id.av_activity_hangup).performClick();
		waitFor("room left", () -> server.avEvents(DEV).contains("closed"));
		lateHangUpClosesNothing();
	}

	@Test
	public void incomingCallAnsweredOpensInCallScreen() throws Exception {
		loginWithDevice("WIFI");
		server.deviceCall(DEV, ME);
		Activity invite = next(AvInviteActivity.class);
		invite.findViewById(R.id.av_answer_phone).performClick();
		// The invite screen goes through a pause and resume after the answer tap, before the
		// in-call screen is looked for.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(invite);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(invite);
		Activity call = next(AvActivity.class);
		assertEquals(DEV, ((TextView) call.findViewById(R.id.av_activity_peer)).getText().toString());
		assertTrue(invite.isFinishing());
		assertTrue(server.avEvents(DEV).contains("accepted"));
	}

	@Test
	public void incomingCallRefused() throws Exception {
		loginWithDevice("WIFI");
		server.deviceCall(DEV, ME);
		Activity invite = next(AvInviteActivity.class);
		invite.findViewById(R.id.av_hangup).performClick();
		waitFor("refusal at the device", () -> server.avEvents(DEV).contains("refused")
				&& server.received(DEV).contains("ANL####VIDEO_HANGUP"));
		assertTrue(invite.isFinishing());
	}

	@Test
	public void incomingCallCanceledByDevice() throws Exception {
		loginWithDevice("WIFI");
		server.deviceCall(DEV, ME);
		Activity invite = next(AvInviteActivity.class);
		// The device cancels before anyone answers, so the invite screen must close by itself and
		// show the cancel toast.
		server.deviceHangUp(DEV, ME);
		waitFor("invite screen closed", invite::isFinishing);
		assertEquals(invite.getString(R.string.invite_canceled_toast), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deviceOn3GGetsNoticeInsteadOfCall() throws Exception {
		MainActivity main = loginWithDevice("3G");
		Activity info = openDevice(main, "3G在线");
		info.findViewById(R.id.equip_info_rlayout_video_call).performClick();
		SweetAlertDialog notice = (SweetAlertDialog) ShadowDialog.getLatestDialog();
		// On 3G a notice dialog appears instead of a call.
		assertEquals(info.getString(R.string.VIDEO_CALL_3G_PROMPT), notice.getContentText());
		// No service is started, so no call is attempted.
		assertNull(shadowOf(app()).peekNextStartedService());
	}
}
