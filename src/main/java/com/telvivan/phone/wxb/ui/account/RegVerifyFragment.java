/*
 * Second registration step: shows the number held in RegisterActivity.mobile, runs a 60-second
 * countdown that blocks the resend layout, and posts the typed code with that number to
 * WebAddr.SMS_VERIFY. A "ret" of "0" stores the returned token in the host, moves it to step 2 and
 * cancels the countdown. Resend asks WebAddr.VERIFY_MOBILE again for a text ("0") or voice ("1")
 * code. The timer's isStart flag is state shared between its callbacks and startCounter, which the
 * host calls each time it shows this step again.
 */
package com.telvivan.phone.wxb.ui.account;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @see 注册第二步填写验证码
 */
public class RegVerifyFragment extends Fragment {
	/** 顶部actionbar */
	@ViewInject(id = R.id.reg_verify_actionbar)
	YXBActionbar actionbar;
	/** 验证码输入框 */
	@ViewInject(id = R.id.reg_verify_et_verifycode)
	EditText verifyET;
	/** 下一步按钮 */
	@ViewInject(id = R.id.reg_verify_btn_next, click = "onClick")
	Button nextBtn;
	/** 手机号展示 */
	@ViewInject(id = R.id.reg_verigy_tv_mobile)
	TextView mobileTV;
	/** 重新获取验证码layout */
	@ViewInject(id = R.id.reg_verify_llayout_resend, click = "onClick")
	LinearLayout resendBtn;
	/** 倒计时 */
	@ViewInject(id = R.id.reg_verify_tv_time)
	TextView timeTV;
	/** 获取语音验证码 */
	@ViewInject(id = R.id.reg_verify_tv_voicecode, click = "onClick")
	TextView voiceTV;
	
	/**
	 * 60000 ms in 1000 ms steps gives about 60 ticks; the timer exists with the fragment and is
	 * first started in onActivityCreated.
	 */
	private TimeCounter timer = new TimeCounter(60000, 1000);
	private Context mContext;
	private View mView;
	private RegisterActivity registerActivity;
	/** 进度条 */
	private YXBProgressDialog mProgressDialog;


	/**
	 * Handles the three views injected with click = "onClick": next, resend and voice.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_verify_btn_next:
			sendVerifyCode();
			break;
		case R.id.reg_verify_llayout_resend:
			getVerifyCode("0");
			// Resending restarts the countdown, and onTick makes resendBtn unclickable again until
			// onFinish.
			timer.start();
			break;
		case R.id.reg_verify_tv_voicecode:
			// A voice request leaves the countdown untouched.
			getVerifyCode("1");
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_reg_verify, container, false);
		AnlActivity.initInjectedView(this, mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Step 0 set the host's mobile before switching here, so the label below shows the number
		// the code went to.
		registerActivity = (RegisterActivity)getActivity();
		mContext = getActivity();
		mProgressDialog = YXBProgressDialog.getInstance(mContext,"");
		//设置标题
		actionbar.setTitle("填写验证码");
		actionbar.setLeft(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				((RegisterActivity) getActivity()).setTabSelection(0);
				// cancel() skips onFinish, so resendBtn stays unclickable until a restarted
				// countdown runs out.
				timer.cancel();
			}
		}, -1);
		mobileTV.setText("已向"+registerActivity.mobile+"发送短信验证码");
		// Runs on the first show only; a fragment that is merely hidden and shown again gets no
		// new onActivityCreated, so later returns go through startCounter.
		timer.start();
	}

	/** Going back from this step, by the back key too, stops the countdown; startCounter restarts it. */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (hidden) {
			timer.cancel();
		}
	}

	@Override
	public void onDestroy() {
		// Stops pending ticks that would otherwise write into timeTV and resendBtn after the
		// fragment is gone.
		timer.cancel();
		super.onDestroy();
	}
	/**
	 * 点击其他fragment后，再次点击时启动计时器
	 * @param cellPhoneNum
	 * 手机号
	 */
	public void startCounter(String cellPhoneNum){
		// isStart is set on the first tick and cleared only in onFinish, and cancel() leaves it as
		// is; either branch ends in a fresh 60-second start.
		if(timer.isStart){
			timer.cancel();
			timer.start();
		}else{
			timer.start();
		}
		mobileTV.setText("已向"+cellPhoneNum+"发送短信验证码");
	}
	
	/**
	 * 重新获取验证码 
	 * @param isVoice
	 * 是否需要语音验证码  0：不需要
	 */
	private void getVerifyCode(String isVoice){
		// Uses the number the host stored from step 0, with the same 11-character check.
		final String mobile = registerActivity.mobile;
		if(mobile.length() != 11||mobile==null){
			Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		//验证通过发送验证码
		AjaxParams params = new AjaxParams();
		params.put("mobile", mobile);
		params.put("isVoice", isVoice);
		AnlHttp ah = new AnlHttp();
		ah.post(WebAddr.VERIFY_MOBILE, params, new AjaxCallBack<String>() {
			
			@Override
			public void onStart() {
				mProgressDialog.show();
				super.onStart();
			}
			
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				super.onFailure(t, errorNo, strMsg);
			}
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				System.out.println(response);
				if(mProgressDialog!=null&&mProgressDialog.isShowing()){
					mProgressDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(response);
					if(jsonObject.getString("ret").equals("0")){
						// Re-stores the same number; unlike step 0, nothing switches, so the user
						// stays on this screen.
						registerActivity.mobile = mobile;
					}else{
						String msg = jsonObject.getString("msg");
						Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	
	/**
	 * 校验验证码
	 */
	private void sendVerifyCode() {
		//发送填写的验证码
		String code = verifyET.getText().toString();
		if(code!=null){
			//发送短信验证码
			AjaxParams params = new AjaxParams();
			// The number comes from the host, so it matches the one the code was sent to.
			params.put("mobile", registerActivity.mobile);
			params.put("verify_code", code);
			AnlHttp ah = new AnlHttp();
			ah.post(WebAddr.SMS_VERIFY, params, new AjaxCallBack<String>() {
				
				@Override
				public void onStart() {
					mProgressDialog.show();
					super.onStart();
				}
				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					super.onFailure(t, errorNo, strMsg);
				}
				@Override
				public void onLoading(long count, long current) {
					super.onLoading(count, current);
				}
				
				@Override
				public void onSuccess(String response) {
					// The dialog is dismissed before parsing, so it closes whether or not the body
					// parses.
					if(mProgressDialog!=null&&mProgressDialog.isShowing()){
						mProgressDialog.dismiss();
					}
					super.onSuccess(response);
					try {
						JSONObject jsonObject = new JSONObject(response);
						if(jsonObject.getString("ret").equals("0")){
							// Stored in the host before the switch so it is set when step 2
							// appears; a missing "token" key throws JSONException and the step
							// does not change.
							registerActivity.token = jsonObject.getString("token");
							//跳转
							registerActivity.setTabSelection(2);
							//停止计时器
							timer.cancel();
						}else{
							// Any "ret" other than "0" shows this fixed message; the server's
							// "msg" is not read here.
							Toast.makeText(mContext, "验证码不正确", Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	/**
	 * Non-static inner class, so its callbacks can write the fragment's injected resendBtn and
	 * timeTV.
	 */
	class TimeCounter extends CountDownTimer{
		public boolean isStart = false;
		public TimeCounter(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onTick(long millisUntilFinished) {
			resendBtn.setClickable(false);
			isStart = true;
			// Integer division drops the fraction, e.g. 59500 ms left shows "(59s)".
			timeTV.setText("("+millisUntilFinished / 1000 + "s)");
		}

		@Override
		public void onFinish() {
			resendBtn.setClickable(true);
			// Resets the label to the full 60 seconds that match the timer's 60000 ms.
			timeTV.setText("(60s)");
			isStart = false;
		}
	}
	
}
