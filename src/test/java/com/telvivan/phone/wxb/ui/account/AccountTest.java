/*
 * Drives the account screens under Robolectric against `server`. It checks input validation and
 * login, registration, recreation of the step screens, and password reset. Registration and reset
 * each run three steps inside one activity: mobile, SMS code, then password. The tests therefore
 * wait for the next step's button to appear in the same activity instead of waiting for a new
 * activity. Each flow that sets a password ends by logging in with it, which proves the server
 * accepted the change.
 */
package com.telvivan.phone.wxb.ui.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.easemob.chat.EMChatManager;
import com.telvivan.phone.wxb.AppTestBase;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.UserInfo;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTestBase {
	private static final String MOBILE = "13800000001";

	@Test
	public void loginRefusesBadInputThenLogsInToImAndAv() throws Exception {
		server.addUser(MOBILE, "abcd1234", "老王");
		LoginActivity a = start(LoginActivity.class, null);
		// Ten digits, one short of MOBILE. The login screen rejects it with a toast before
		// anything else happens.
		type(a, R.id.et_mobile, "1380000000");
		a.findViewById(R.id.btn_login).performClick();
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		type(a, R.id.et_mobile, MOBILE);
		// A well-formed mobile with a wrong password (one extra digit). Its refusal toast must
		// leave the login screen without starting any activity.
		type(a, R.id.et_password, "abcd12345");
		a.findViewById(R.id.btn_login).performClick();
		toast("用户名或密码错误");
		assertNull(shadowOf(a).getNextStartedActivity());

		login(MOBILE, "abcd1234");
		UserInfo u = new UserInfo(app());
		assertEquals("老王", u.getNickname());
		assertEquals("abcd1234", u.getPassword());
		// A successful login also starts a service with the AV login action. The service carries
		// the mobile as `id` and the same `sig` that UserInfo stored.
		Intent av = shadowOf(app()).getNextStartedService();
		assertEquals("com.telvivan.phone.wxb.ACTION_QAV_SDK_LOGIN", av.getAction());
		assertEquals(MOBILE, av.getStringExtra("id"));
		assertEquals(u.getAv_sig(), av.getStringExtra("sig"));
		// The IM login completes asynchronously, so the current user is polled instead of asserted
		// once.
		waitFor("IM login", () -> MOBILE.equals(EMChatManager.getInstance().getCurrentUser()));
	}

	@Test
	public void registersWithTheSmsCode() throws Exception {
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_tv_register).performClick();
		RegisterActivity a = (RegisterActivity) nextStarted(login);
		type(a, R.id.reg_mobile_et_mobile, MOBILE);
		a.findViewById(R.id.reg_mobile_btn_next).performClick();
		waitFor("verify step", () -> a.findViewById(R.id.reg_verify_btn_next) != null);
		// The code typed is whatever the server holds for this mobile, so the test never depends
		// on its value.
		type(a, R.id.reg_verify_et_verifycode, server.smsCode(MOBILE));
		a.findViewById(R.id.reg_verify_btn_next).performClick();
		waitFor("password step", () -> a.findViewById(R.id.reg_info_btn_next) != null);
		type(a, R.id.reg_info_et_pwd_new, "abcd1234");
		type(a, R.id.reg_info_et_pwd_repeat, "abcd1234");
		a.findViewById(R.id.reg_info_btn_next).performClick();
		toast("注册成功");
		assertTrue(a.isFinishing());
		login(MOBILE, "abcd1234");
	}

	@Test
	public void recreatedRegisterAndForgotScreensShowOneStep() {
		for (Class<? extends Activity> c : Arrays.asList(RegisterActivity.class, ForgotActivity.class)) {
			// `setup()` then `recreate()` rebuilds the screen as a configuration change would.
			// Exactly one child under `R.id.content` is required after the rebuild.
			Activity a = Robolectric.buildActivity(c).setup().recreate().get();
			assertEquals(c.getSimpleName(), 1, ((ViewGroup) a.findViewById(R.id.content)).getChildCount());
		}
	}

	@Test
	public void resetsAForgottenPassword() throws Exception {
		// The account starts with an empty nickname. The final login with `newpass88` succeeds
		// only if the reset reached the server.
		server.addUser(MOBILE, "abcd1234", "");
		LoginActivity login = start(LoginActivity.class, null);
		login.findViewById(R.id.login_tv_forgot).performClick();
		ForgotActivity a = (ForgotActivity) nextStarted(login);
		type(a, R.id.forgot_mobile_et_mobile, MOBILE);
		a.findViewById(R.id.forgot_mobile_btn_next).performClick();
		waitFor("verify step", () -> a.findViewById(R.id.forgot_verify_btn_next) != null);
		type(a, R.id.forgot_verify_et_verifycode, server.smsCode(MOBILE));
		a.findViewById(R.id.forgot_verify_btn_next).performClick();
		waitFor("password step", () -> a.findViewById(R.id.forgot_pwd_btn_next) != null);
		type(a, R.id.forgot_pwd_et_pwd_new, "newpass88");
		type(a, R.id.forgot_pwd_et_pwd_repeat, "newpass88");
		a.findViewById(R.id.forgot_pwd_btn_next).performClick();
		toast("密码设置成功");
		login(MOBILE, "newpass88");
	}
}
