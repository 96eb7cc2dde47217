/*
 * First step of the recovery flow: it reads an 11-character mobile number and posts it to
 * ForgotActivity.MOBILE. On a reply whose ret is "0", it stores the number in the host activity
 * and switches to step 1. Views and the next-button click are bound from the annotated fields by
 * AnlActivity.initInjectedView. The host must be a ForgotActivity, because onActivityCreated casts
 * to it.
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
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 填写手机号码
 */
public class ForgotMobileFragment extends Fragment {
	@ViewInject(id = R.id.forgot_mobile_et_mobile)
	EditText mobileET;
	@ViewInject(id = R.id.forgot_mobile_actionbar)
	YXBActionbar actionbar;
	private ForgotActivity forgotActivity;
	@ViewInject(click = "onClick", id = R.id.forgot_mobile_btn_next)
	Button nextBtn;

	private View mView;
	private Context mContext;
	private YXBProgressDialog mProgressDialog;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forgot_mobile_btn_next:
			// The argument is sent as isVoice; this button always requests "0".
			getVerifyCode("0");
			break;
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_forgot_mobile, container,
				false);
		// Fills the annotated fields from mView; it must run here because onActivityCreated
		// already uses actionbar.
		AnlActivity.initInjectedView(this, mView);

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		actionbar.setTitle("找回密码");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Finishes the host activity, leaving the whole flow rather than returning to an
				// earlier step.
				getActivity().finish();
			}
		}, -1);
		mContext = getActivity();
		forgotActivity = (ForgotActivity) getActivity();
		mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
	}

	private void getVerifyCode(String isVoice) {
		final String mobile = mobileET.getText().toString();
		// Only the length is checked: "12345" shows the toast, while any 11 characters, digits or
		// not, are sent.
		if (mobile.length() != 11 || mobile == null) {
			Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
			return;
		}
		AjaxParams params = new AjaxParams();
		params.put("mobile", mobile);
		params.put("isVoice", isVoice);

		AnlHttp ah = new AnlHttp();
		ah.post(ForgotActivity.MOBILE, params, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				mProgressDialog.show();
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// The failure path only closes the dialog; no message is shown and the flow stays
				// on this step.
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
			public void onSuccess(String t) {
				super.onSuccess(t);
				System.out.println(t);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try {
					JSONObject json = new JSONObject(t);

					// getString throws JSONException when ret is absent or the body is not JSON;
					// the catch only prints it, so the user sees no toast and stays on this step.
					if (json.getString("ret").equals("0")) {

						forgotActivity.mobile = mobile;
						forgotActivity.setTabSelection(1);

					} else {
						Toast.makeText(mContext, "获取验证码失败", Toast.LENGTH_SHORT)
								.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

		});

	}
}
