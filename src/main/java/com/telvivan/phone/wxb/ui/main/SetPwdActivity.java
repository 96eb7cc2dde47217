/*
 * Lets a signed-in user change their password. A click on the next button first runs a local check
 * of the new and repeated fields. Only if that check passes does it post the old, new and repeated
 * values, with the stored token, to the password-update endpoint. The async callback shows the
 * progress dialog when the request starts and dismisses it on failure or success. On success it
 * reads the JSON "ret" field: "0" shows a success toast and closes the screen, while any other
 * value, or JSON that cannot be parsed, shows the failure toast. onCreate creates mProgressDialog
 * and mUserInfo, so the click path relies on onCreate having run first.
 */
package com.telvivan.phone.wxb.ui.main;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置密码
 */
public class SetPwdActivity extends AnlActivity {

	private static final String URL = "https://user.example/api/user/updatePassword";
	
	@ViewInject(id = R.id.set_pwd_actionbar)
	YXBActionbar actionbar;
	
	@ViewInject(id = R.id.set_pwd_et_pwd_old)
	EditText oldET;
	
	@ViewInject(id = R.id.set_pwd_et_pwd_new)
	EditText newET;
	
	@ViewInject(id = R.id.set_pwd_et_pwd_repeat)
	EditText repeatET;
	
	/**
	 * The click attribute names onClick, the public method below that handles this button.
	 */
	@ViewInject(click = "onClick", id = R.id.set_pwd_btn_next)
	Button nextBtn;
	
	private Context mContext;
	
	private YXBProgressDialog mProgressDialog;
	
	private UserInfo mUserInfo;
	
	/**
	 * Only the next button is routed here, and setNewPwd runs only when checkPwd returns true, so
	 * input that fails the check never produces a request.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
 		case R.id.set_pwd_btn_next:
 			if (checkPwd()) {
 				setNewPwd();
			}
			break;

		default:
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		setContentView(R.layout.activity_set_pwd);
		
		mContext = this;

    	// 设置加载提示
        mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
        
        mUserInfo = new UserInfo(mContext);
		
		actionbar.setTitle("设置密码");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				finish();
			}
			
		}, -1);
	}
	
	/**
	 * The checks run in order and stop at the first failure, each showing a single toast: a new
	 * password under 8 characters, then a repeat under 8, then a mismatch. For example, "abcdefgh"
	 * with "abcdefgi" passes both length checks and fails on equals. The old password field is not
	 * checked here.
	 */
	private boolean checkPwd() {
		String newPwd = newET.getText().toString();
		String repeatPwd = repeatET.getText().toString();
		
		if (newPwd.length() < 8) {
            Toast.makeText(mContext, "请设置6位及以上的密码", Toast.LENGTH_SHORT).show();
            return false;
		}
		
		if (repeatPwd.length() < 8) {
            Toast.makeText(mContext, "请设置6位及以上的密码", Toast.LENGTH_SHORT).show();
            return false;
		}
		
		if (!newPwd.equals(repeatPwd)) {
            Toast.makeText(mContext, "两次密码不一致", Toast.LENGTH_SHORT).show();
            return false;
		}
		
		return true;
	}
	
	/**
	 * The server fields use bracketed User[...] keys, and the token from UserInfo identifies the
	 * session.
	 */
	private void setNewPwd() {
        AjaxParams params = new AjaxParams();
        params.put("token", mUserInfo.getToken());
        params.put("User[password]", oldET.getText().toString());
        params.put("User[new_password]", newET.getText().toString());
        params.put("User[re_password]", repeatET.getText().toString());
        AnlHttp ah = new AnlHttp();
        ah.post(URL, params, new AjaxCallBack<String>() {

        	@Override
        	public void onStart() {
        		super.onStart();
        		
        		mProgressDialog.show();
        	}
        	
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                
        		if (mProgressDialog != null && mProgressDialog.isShowing()) {
        			mProgressDialog.dismiss();
        		}
            }

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                
                System.out.println(response);
                
        		// The dialog is dismissed before parsing, so it closes whatever the response
        		// contains.
        		if (mProgressDialog != null && mProgressDialog.isShowing()) {
        			mProgressDialog.dismiss();
        		}
        		
        		try {
        			Log.d("response", response);
        			JSONObject json = new JSONObject(response);
					// getString throws JSONException when "ret" is missing, which sends control to
					// the catch and shows the same toast as a nonzero code.
					String flag = json.getString("ret");
					if (flag.equals("0")) {
						
			            Toast.makeText(mContext, "密码设置成功", Toast.LENGTH_SHORT).show();
						
						// The screen closes only on success, so after a failed attempt the fields
						// stay filled for a retry.
						finish();
					} else {
						Toast.makeText(mContext, "密码设置失败,请确认你的旧密码是否输入正确", Toast.LENGTH_SHORT).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "密码设置失败,请确认你的旧密码是否输入正确", Toast.LENGTH_SHORT).show();
				}
            }
        });
	}
	
}
