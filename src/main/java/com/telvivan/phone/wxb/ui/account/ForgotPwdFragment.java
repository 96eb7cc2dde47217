/*
 * Runs the last step of a password reset: it reads a new password typed twice, checks it locally,
 * and posts it to ForgotActivity.PWD together with the mobile and token that ForgotActivity holds.
 * onCreateView binds the annotated views first. onActivityCreated then sets up the host activity,
 * context and progress dialog, so clicks only work after both have run. A successful reply stores
 * the returned token in ForgotActivity.loginToken and closes the whole activity.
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

public class ForgotPwdFragment extends Fragment {

    @ViewInject(id = R.id.forgot_pwd_actionbar)
    YXBActionbar actionbar;
    @ViewInject(id = R.id.forgot_pwd_et_pwd_new)
    EditText newET;
    @ViewInject(id = R.id.forgot_pwd_et_pwd_repeat)
    EditText repeatET;
    /**
     * The click attribute names onClick as this button's handler, so that method's name and public
     * signature are part of the binding.
     */
    @ViewInject(click = "onClick", id = R.id.forgot_pwd_btn_next)
    Button nextBtn;

    private ForgotActivity forgotActivity;
    private Context mContext;
    private View mView;
    private YXBProgressDialog mProgressDialog;

    /**
     * Filled by checkPwd on every Next tap; setPassword reads newET again instead of using these
     * fields.
     */
    private String newPwd, repeatPwd;

    /**
     * The request is sent only when checkPwd returns true; the toast for a failed check comes from
     * checkPwd itself.
     */
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.forgot_pwd_btn_next:
            if (checkPwd()) {
                setPassword();
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_forgot_pwd, container, false);
        // Fills the @ViewInject fields from the inflated view; actionbar and the EditTexts are
        // null until this has run.
        AnlActivity.initInjectedView(this, mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The cast needs the host to be ForgotActivity, whose mobile and token fields carry state
        // between the reset steps.
        forgotActivity = (ForgotActivity) getActivity();
        mContext = getActivity();
        mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
        actionbar.setTitle("密码设置");
        // The back arrow finishes the whole activity rather than returning to the earlier step.
        actionbar.setLeft(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        }, -1);
    }

    /**
     * Passes only when both inputs have at least 8 characters and are equal: "abcd1234" twice
     * passes, while "abc" fails the first branch. All three failures show the same toast.
     */
    private boolean checkPwd() {
        boolean flag = false;
        newPwd = newET.getText().toString();
        repeatPwd = repeatET.getText().toString();

        if (newPwd.length() < 8) {
            Toast.makeText(mContext, "新密码设置有误", Toast.LENGTH_SHORT).show();
        } else if (repeatPwd.length() < 8) {
            Toast.makeText(mContext, "新密码设置有误", Toast.LENGTH_SHORT).show();
        } else if (!newPwd.equals(repeatPwd)) {
            Toast.makeText(mContext, "新密码设置有误", Toast.LENGTH_SHORT).show();
        } else {
            flag = true;
        }

        return flag;
    }

    /**
     * The token posted here was stored in ForgotActivity by the verify step after the code was
     * accepted.
     */
    private void setPassword() {
        AjaxParams params = new AjaxParams();
        params.put("mobile", forgotActivity.mobile);
        params.put("token", forgotActivity.token);
        params.put("password", newET.getText().toString());

        AnlHttp ah = new AnlHttp();
        ah.post(ForgotActivity.PWD, params, new AjaxCallBack<String>() {

            @Override
            public void onStart() {
                super.onStart();
                mProgressDialog.show();
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                // Both callbacks guard the dismiss, so a dialog that is already closed is left
                // alone.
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
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A reply of ret "0" counts as success. A reply without ret or token throws
                    // JSONException, which is only printed, so the user sees no toast.
                    if (jsonObject.getString("ret").equals("0")) {
                        forgotActivity.loginToken = jsonObject
                                .getString("token");
                        getActivity().finish();
                        // The toast uses mContext, captured in onActivityCreated, because
                        // getActivity() is not relied on after finish().
                        Toast.makeText(mContext, "密码设置成功", Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        Toast.makeText(mContext, "密码设置失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
