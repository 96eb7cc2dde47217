package com.telvivan.phone.wxb.ui.account;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.KeyEvent;

import com.telvivan.base.AnlActivity;
import com.telvivan.phone.wxb.R;
import com.umeng.analytics.MobclickAgent;

/**
 * @see 注册账号
 * 
 */
public class RegisterActivity extends AnlActivity {
	private FragmentManager fragmentManager;
	/** 填写手机号 */
	private RegMobileFragment mobileFragment;
	/** 填写验证码 */
	private RegVerifyFragment verifyFragment;
	/** 填写注册信息 */
	private RegInfoFragment infoFragment;
	/**
	 * Index of the visible step, 0 to 2. setTabSelection sets it, and the back key lowers it by
	 * one.
	 */
	private int curIndex = 0;
	/** 验证用的token */
	public String token = "";
	/** 成功后需要登录的token */
	public String loginToken = "";
	/** 手机号 */
	public String mobile = "";
	public String verify = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The steps are not restored after a recreation: the fields above that they rest on start
		// empty again, so the flow starts again at step 0 with a single set of steps.
		super.onCreate(null);
		setContentView(R.layout.activity_regist);
		fragmentManager = getFragmentManager();
		setTabSelection(0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back from a later step shows the previous step, and only step 0 closes the activity.
		// Returning true stops the default back handling.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(curIndex==0){
				finish();
			}else{
				--curIndex;
				setTabSelection(curIndex);
			}
			return true;
		}else{
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Each fragment is added once and then only hidden or shown, so its fields survive when the
	 * user switches steps. The verify step stops its timer when hidden and restarts it when shown.
	 */
	public void setTabSelection(int index) {
		curIndex = index;
		// 开启一个Fragment事务
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// 先隐藏掉所有的Fragment，以防止有多个Fragment显示在界面上的情况
		hideFragments(transaction);
		switch (index) {
		case 0:
			if (mobileFragment == null) {
				mobileFragment = new RegMobileFragment();
				transaction.add(R.id.content, mobileFragment);
			} else {
				transaction.show(mobileFragment);
			}
			break;
		case 1:
			// On first add, RegVerifyFragment starts its own timer in onActivityCreated.
			// startCounter runs only once its views have been injected.
			if (verifyFragment == null) {
				verifyFragment = new RegVerifyFragment();
				transaction.add(R.id.content, verifyFragment);
			} else {
				transaction.show(verifyFragment);
				//再次点击后根据是否计时器是否启动决定是否重新计时
				verifyFragment.startCounter(mobile);
			}
			break;
		case 2:
			if (infoFragment == null) {
				infoFragment = new RegInfoFragment();
				transaction.add(R.id.content, infoFragment);
			} else {
				transaction.show(infoFragment);
			}
			break;

		}
		transaction.commit();
	}
	@Override
	public void onResume() {
		super.onResume();
		// Umeng session tracking requires onResume and onPause to be called in pairs.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * 将所有的Fragment都置为隐藏状态。
	 * 
	 * @param transaction
	 *            用于对Fragment执行操作的事务
	 */
	private void hideFragments(FragmentTransaction transaction) {
		if (mobileFragment != null) {
			transaction.hide(mobileFragment);
		}
		if (verifyFragment != null) {
			transaction.hide(verifyFragment);
		}
		if (infoFragment != null) {
			transaction.hide(infoFragment);
		}
	}
}
