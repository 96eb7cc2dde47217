/*
 * Final registration step, where the user sets a password. onCreateView inflates the layout and
 * injects the views; onActivityCreated then takes the hosting RegisterActivity. Its mobile and
 * token fields supply the request, so the host must be a RegisterActivity with those fields filled
 * before the button is pressed. A successful reply writes the returned token to
 * registerActivity.loginToken and finishes the host.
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
 * @see 注册第三步设置密码
 */
public class RegInfoFragment extends Fragment {
	@ViewInject(id = R.id.reg_info_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.reg_info_et_pwd_new)
	EditText newET;
	@ViewInject(id = R.id.reg_info_et_pwd_repeat)
	EditText repeatET;
	@ViewInject(id = R.id.reg_info_btn_next, click = "onClick")
	Button nextBtn;

	private RegisterActivity registerActivity;
	private Context mContext;
	private View mView;
	private YXBProgressDialog mProgressDialog;

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_info_btn_next:
			if (checkPwd()) {
				setPassword();
			}
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_reg_info, container, false);
		// A Fragment gets no automatic injection, so the annotated fields are bound here against
		// the inflated view; this has to happen before onActivityCreated uses actionbar.
		AnlActivity.initInjectedView(this, mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		registerActivity = (RegisterActivity) getActivity();
		mContext = getActivity();
		// Empty message, so the dialog shows no text while the request runs.
		mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
		actionbar.setTitle("设置密码");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				getActivity().finish();
			}
		}, -1);
	}

	private boolean checkPwd() {
		String newPwd = newET.getText().toString();
		String repeatPwd = repeatET.getText().toString();
		// Both entries need at least 8 characters and must be equal: "abcdefgh" twice passes,
		// while "abc" twice or "abcdefgh" with "abcdefgi" fails. Whitespace is not trimmed.
		if (newPwd.length() < 8 || repeatPwd.length() < 8 || !newPwd.equals(repeatPwd)) {
			Toast.makeText(mContext, "新密码设置有误", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	private void setPassword() {
		AjaxParams params = new AjaxParams();
		params.put("mobile", registerActivity.mobile);
		params.put("token", registerActivity.token);
		// Read again from the field; checkPwd has already confirmed it matches the repeat entry.
		params.put("password", newET.getText().toString());
		new AnlHttp().post(WebAddr.PASSWORD, params, new AjaxCallBack<String>() {

			@Override
			public void onStart() {
				super.onStart();
				mProgressDialog.show();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a network failure only the dialog is closed; the user sees no message.
				super.onFailure(t, errorNo, strMsg);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
			}

			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				if (mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				try {
					JSONObject jsonObject = new JSONObject(response);
					if (jsonObject.getString("ret").equals("0")) {
						// The token is stored on the host before finish so that RegisterActivity
						// holds it when it closes.
						registerActivity.loginToken = jsonObject.getString("token");
						getActivity().finish();
						Toast.makeText(mContext, "注册成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(mContext, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only logged and the screen stays open.
					e.printStackTrace();
				}
			}
		});
	}
}
