/*
 * Hosts a three-step password recovery flow whose steps are fragments placed in R.id.content: the
 * mobile number step (0), then steps 1 and 2. setTabSelection switches between the steps.
 * Fragments pass data forward through the public string fields; ForgotMobileFragment, for example,
 * sets mobile before moving to step 1.
 */
package com.telvivan.phone.wxb.ui.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;

import com.telvivan.base.AnlActivity;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.utils.Constant;
import com.umeng.analytics.MobclickAgent;

public class ForgotActivity extends AnlActivity{
	
	public static final String MOBILE;
	public static final String VERIFY;
	public static final String PWD;
	
	static {
		// Endpoint URLs are built once from the shared base path; ForgotMobileFragment posts to
		// MOBILE.
		MOBILE = Constant.ANL_BASE_CHAT_PATH + "api/forgot/verify_mobile";
		VERIFY = Constant.ANL_BASE_CHAT_PATH + "api/forgot/verify_smscode";
		PWD = Constant.ANL_BASE_CHAT_PATH + "api/forgot/password";
	}
	
	private ForgotMobileFragment mobileFragment;
	private ForgotVerifyFragment verifyFragment;
	private ForgotPwdFragment pwdFragment;
	private FragmentManager fragmentManager;
	
	/**
	 * Shared with the step fragments, which reach them by casting the host activity; all start
	 * empty.
	 */
	public String mobile = "",verify = "",token = "",loginToken = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps are not restored after a recreation: the fields above that they rest on start
		// empty again, so the flow starts again at step 0 with a single set of steps.
		super.onCreate(null);
		setContentView(R.layout.activity_regist);
		fragmentManager = getFragmentManager();
		setTabSelection(0);
	}
	
	/**
	 * 根据传入的index切换显示的Fragment
	 */
	public void setTabSelection(int index) {
		// Each switch is one transaction: every created fragment is hidden, then the requested one
		// is added the first time or shown again. An earlier step therefore keeps its view and
		// input when revisited. An index outside 0 to 2 leaves every step hidden.
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 隐藏所有的Fragment
		hideFragments(transaction);

		switch (index) {
		case 0:
			if (mobileFragment == null) {
				mobileFragment = new ForgotMobileFragment();
				transaction.add(R.id.content, mobileFragment);
			} else {
				transaction.show(mobileFragment);
			}
			
			break;
		case 1:
			if (verifyFragment == null) {
				verifyFragment = new ForgotVerifyFragment();
				transaction.add(R.id.content, verifyFragment);
			} else {
				transaction.show(verifyFragment);
			}
			break;
		case 2:
			if (pwdFragment == null) {
				pwdFragment = new ForgotPwdFragment();
				transaction.add(R.id.content, pwdFragment);
			} else {
				transaction.show(pwdFragment);
			}
			break;
		default:
			break;
		}
		transaction.commit();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Analytics session tracking is paired with the call in onPause.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	private void hideFragments(FragmentTransaction transaction) {
		if (mobileFragment != null) {
			transaction.hide(mobileFragment);
		}
		if (verifyFragment != null) {
			transaction.hide(verifyFragment);
		}
		if (pwdFragment != null) {
			transaction.hide(pwdFragment);
		}
	}
}
