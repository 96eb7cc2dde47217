/*
 * Login screen: it checks that the phone number has 11 characters and posts mobile and password to
 * the login endpoint. On a ret of "0" it stores the returned credentials in UserInfo, starts the
 * chat login and the video-SDK login service, opens MainActivity and finishes. One progress dialog
 * is shown in onStart and dismissed in both the failure and success callbacks. The register and
 * forgot links just start their activities.
 */
package com.telvivan.phone.wxb.ui.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.ui.main.MainActivity;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see 登录
 */
public class LoginActivity extends AnlActivity {
	/**
	 * Views are bound by the ViewInject annotations, and the click entries name the onClick method
	 * below by its string.
	 */
	@ViewInject(id = R.id.et_mobile)
	EditText mobileET;
	@ViewInject(id = R.id.et_password)
	EditText passwordET;
	@ViewInject(click = "onClick", id = R.id.btn_login)
	Button loginBtn;
	@ViewInject(click = "onClick", id = R.id.login_tv_register)
	TextView registerTV;
	@ViewInject(click = "onClick", id = R.id.login_tv_forgot)
	TextView forgotTV;

	private Context mContext;
	private YXBProgressDialog mProgressDialog;

	/**
	 * Handles the three clickable views; because the annotations refer to this method by name,
	 * renaming it would break the click wiring.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			login();
			break;
		case R.id.login_tv_register:
			startActivity(new Intent(mContext, RegisterActivity.class));
			break;
		case R.id.login_tv_forgot:
			startActivity(new Intent(mContext, ForgotActivity.class));
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		mContext = this;
		// Created once here and reused for every login attempt, so onStart and the callbacks all
		// show and dismiss the same dialog.
		mProgressDialog = YXBProgressDialog.getInstance(mContext, "登录中...");
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking expects onResume and onPause calls in pairs, matching this
		// activity's lifecycle.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void login() {
		final String mobile = mobileET.getText().toString();
		final String password = passwordET.getText().toString();
		// Only the length is checked, so "12345678901" passes and a 10-character entry is
		// rejected; the password is sent even when it is empty.
		if (mobile.length() != 11) {
			Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("mobile", mobile);
		params.put("password", password);
		new AnlHttp().post(WebAddr.LOGIN, params, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				// The dialog appears as soon as the request starts and stays until one of the two
				// callbacks dismisses it.
				mProgressDialog.show();
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The isShowing guard keeps dismiss from running on a dialog that is already
				// closed.
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				Toast.makeText(mContext, "链接服务器失败", Toast.LENGTH_SHORT).show();
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(response);
					// ret is compared as a string; a missing key throws JSONException, which ends
					// in the catch below with the dialog closed and no toast.
					if (json.getString("ret").equals("0")) {
						// UserInfo is built from the raw response, then password, user_id,
						// im_password and av_sig are set on it one by one.
						UserInfo userInfo = new UserInfo(mContext, response);
						// The password comes from the input field, not from the response.
						userInfo.setPassword(password);
						userInfo.setUser_id(json.getString("user_id"));
						userInfo.setIm_password(json.getString("im_password"));
						userInfo.setAv_sig(json.getString("av_sig"));
						//登录环信
						EMChatManager.getInstance().login(mobile, userInfo.getIm_password(), new EMCallBack() {
							@Override
							public void onSuccess() {
								d("IM login success");
							}

							@Override
							public void onProgress(int i, String s) {
							}

							@Override
							public void onError(int i, String s) {
								d("IM login failed: " + s);
							}
						});
						//登录视频
						startService(new Intent("com.telvivan.phone.wxb.ACTION_QAV_SDK_LOGIN")
								.putExtra("id", mobile).putExtra("sig", userInfo.getAv_sig())
								.setPackage(getPackageName()));
						// The main screen opens right after both logins are started, without
						// waiting for either result, and finish removes the login screen from the
						// back stack.
						startActivity(new Intent(mContext, MainActivity.class));
						finish();
					} else {
						// A non-zero ret shows the server's msg text, and the user stays on this
						// screen.
						Toast.makeText(mContext, json.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only logged; the user gets no message.
					e.printStackTrace();
				}
			}
		});
	}
}
