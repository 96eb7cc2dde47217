/*
 * First registration step: reads the typed phone number, posts it to WebAddr.VERIFY_MOBILE with
 * isVoice "0", and on a "ret" of "0" stores it in RegisterActivity.mobile and asks the host to
 * show step 1. Views are bound in onCreateView, while context, host and progress dialog are
 * fetched in onActivityCreated, so onClick relies on both having run. The progress dialog is shown
 * when the request starts and dismissed on failure or success.
 */
package com.telvivan.phone.wxb.ui.account;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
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
 * @see 注册第一步填写手机号
 */
public class RegMobileFragment extends Fragment {
	/** 顶部actionbar */
	@ViewInject(id = R.id.reg_mobile_actionbar)
	YXBActionbar actionbar;
	/** 手机号码输入框 */
	@ViewInject(id = R.id.reg_mobile_et_mobile)
	EditText mobileET;
	/** 下一步按钮 */
	@ViewInject(id = R.id.reg_mobile_btn_next, click = "onClick")
	Button nextBtn;

	private Context mContext;
	private View mView;
	private RegisterActivity registActivity;
	/** 进度条 */
	private YXBProgressDialog mProgressDialog;

	/**
	 * Reached through the click attribute on nextBtn's injection, the only view here wired to it.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_mobile_btn_next:
			// "0" requests a text code; the verify step sends "1" for a voice code.
			getVerifyCode("0");
			break;

		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the FragmentManager adds the returned view to the
		// container itself.
		mView = inflater.inflate(R.layout.fragment_reg_mobile, container, false);
		// Fills the @ViewInject fields from mView and wires their click handlers; those fields are
		// null before this call.
		AnlActivity.initInjectedView(this, mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionbar.setTitle("注册账号");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The back arrow on step 0 closes the whole registration activity instead of
				// switching steps.
				getActivity().finish();
			}
		}, -1);
		mContext = getActivity();
		// The cast requires the host to be RegisterActivity, whose mobile field and
		// setTabSelection the request callback uses.
		registActivity = (RegisterActivity)getActivity();
		mProgressDialog = YXBProgressDialog.getInstance(mContext,"");
	}
	
	/**
	 * 点击下一步时获取验证码 
	 * @param isVoice
	 * 是否需要语音验证码  0：不需要
	 */
	private void getVerifyCode(String isVoice){
		final String mobile = mobileET.getText().toString();
		// Only the length is checked, so any 11 characters pass: "12345678901" is sent, while
		// "1234567890" (10) shows the toast and sends nothing.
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
					// Only a "ret" of "0" advances; any other value shows the server's "msg". A
					// missing key or a non-JSON body throws JSONException, which is only printed.
					if(jsonObject.getString("ret").equals("0")){
						// The number is stored before the switch so the verify step can show it
						// and resend to it; later returns to step 1 pass it to startCounter.
						registActivity.mobile = mobile;
						//跳转到验证码填写
						registActivity.setTabSelection(1);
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
	
}
