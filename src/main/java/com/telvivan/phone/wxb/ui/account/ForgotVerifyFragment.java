/*
 * Runs the verification step of a password reset: it shows the target mobile, lets the user
 * request an SMS or voice code again, and submits the typed code to ForgotActivity.VERIFY. A
 * countdown keeps the resend link disabled. timeRunnable reposts itself through handler once a
 * second, and at zero it sends message 0, which resets the timer and re-enables the link. If the
 * code is accepted, the returned token goes into ForgotActivity and the activity switches to tab
 * 2. The password step later sends that token.
 */
package com.telvivan.phone.wxb.ui.account;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotVerifyFragment extends Fragment {

    @ViewInject(id = R.id.forgot_verify_actionbar)
    YXBActionbar actionbar;
    @ViewInject(id = R.id.forgot_verigy_tv_mobile)
    TextView mobileTV;
    @ViewInject(id = R.id.forgot_verify_et_verifycode)
    EditText verifyET;
    @ViewInject(id = R.id.forgot_verify_tv_time)
    TextView timeTV;
    @ViewInject(click = "onClick", id = R.id.forgot_verify_tv_voicecode)
    TextView voiceTV;
    @ViewInject(click = "onClick", id = R.id.forgot_verify_llayout_resend)
    LinearLayout resendBtn;
    @ViewInject(click = "onClick", id = R.id.forgot_verify_btn_next)
    Button nextBtn;

    private ForgotActivity forgotActivity;
    private Context mContext;
    private View mView;
    private YXBProgressDialog mProgressDialog;

    /**
     * Seconds left on the resend countdown; timeRunnable lowers it and message 0 sets it back to
     * 60.
     */
    private int mTimer = 60;

    public void onClick(View v) {
        switch (v.getId()) {
        // getVerifyCode sends this value as isVoice: "1" from the voice link, "0" from the resend
        // link.
        case R.id.forgot_verify_tv_voicecode:
            getVerifyCode("1");
            break;
        case R.id.forgot_verify_llayout_resend:
            getVerifyCode("0");
            // The resend link becomes unclickable only on the first tick, one second after this
            // post.
            handler.postDelayed(timeRunnable, 1000);
            break;
        case R.id.forgot_verify_btn_next:
            sendVerifyCode();
            break;
        }
    }

    /**
     * Handles only what == 0, the end of the countdown: it resets the timer, unlocks resend and
     * clears the seconds label.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 0:
                mTimer = 60;
                resendBtn.setClickable(true);
                timeTV.setText("");
                break;
            }
        }
    };

    /**
     * Starting from 60, the first run shows "(59s)". After 60 runs mTimer reaches 0, "(0s)" is
     * shown and message 0 stops the loop instead of posting another tick.
     */
    private Runnable timeRunnable = new Runnable() {

        @Override
        public void run() {
            mTimer -= 1;
            resendBtn.setClickable(false);
            timeTV.setText("(" + mTimer + "s)");
            if (mTimer == 0) {
                handler.sendEmptyMessage(0);
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_forgot_verify, container,
                false);
        AnlActivity.initInjectedView(this, mView);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        forgotActivity = (ForgotActivity) getActivity();
        mContext = getActivity();
        mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
        actionbar.setTitle("填写验证码");
        actionbar.setLeft(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                getActivity().finish();
            }
        }, -1);

        mobileTV.setText("已向" + forgotActivity.mobile + "发送短信验证码");
        // The countdown starts as soon as the screen is set up, so resend stays locked for the
        // first 60 seconds.
        handler.postDelayed(timeRunnable, 1000);
    }

    @Override
    public void onDestroy() {
        // Drops a pending tick so the runnable never touches this fragment's views after it is
        // destroyed.
        handler.removeCallbacks(timeRunnable);
        super.onDestroy();
    }

    /**
     * Accepts only an 11-character mobile and otherwise shows the input toast. A valid number is
     * posted to ForgotActivity.MOBILE with the isVoice flag.
     */
    private void getVerifyCode(String isVoice) {
        String mobile = forgotActivity.mobile;
        if (mobile.length() != 11 || mobile == null) {
            Toast.makeText(mContext, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
        } else {
            AjaxParams params = new AjaxParams();
            params.put("mobile", mobile);
            params.put("isVoice", isVoice);

            AnlHttp ah = new AnlHttp();
            ah.post(ForgotActivity.MOBILE, params,
                    new AjaxCallBack<String>() {

                        @Override
                        public void onStart() {
                            // The dialog appears before the request starts; failure and success
                            // both dismiss it.
                            mProgressDialog.show();
                            super.onStart();
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                String strMsg) {
                            if (mProgressDialog != null
                                    && mProgressDialog.isShowing()) {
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
                            // Writes the raw reply to standard output.
                            System.out.println(response);
                            if (mProgressDialog != null
                                    && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // A ret of "0" shows no message and only writes the same mobile
                                // back. Any other ret shows the failure toast.
                                if (jsonObject.getString("ret").equals("0")) {
                                    forgotActivity.mobile = mobile;
                                } else {
                                    Toast.makeText(mContext, "获取验证码失败",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
        }
    }

    /**
     * Sends whatever verifyET holds, an empty string included; the server decides whether it is
     * correct.
     */
    private void sendVerifyCode() {
        final String code = verifyET.getText().toString();
        if (code != null) {
            AjaxParams params = new AjaxParams();
            params.put("mobile", forgotActivity.mobile);
            params.put("verify_code", code);

            AnlHttp ah = new AnlHttp();
            ah.post(ForgotActivity.VERIFY, params,
                    new AjaxCallBack<String>() {

                        @Override
                        public void onStart() {
                            mProgressDialog.show();
                            super.onStart();
                        }

                        @Override
                        public void onFailure(Throwable t, int errorNo,
                                String strMsg) {
                            if (mProgressDialog != null
                                    && mProgressDialog.isShowing()) {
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
                            // The dialog closes before parsing, so a malformed reply leaves no
                            // dialog open and shows no toast.
                            if (mProgressDialog != null
                                    && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            super.onSuccess(response);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.getString("ret").equals("0")) {
                                    // setPassword in ForgotPwdFragment posts this token, so it
                                    // must be stored before the tab changes.
                                    forgotActivity.token = jsonObject
                                            .getString("token");
                                    forgotActivity.setTabSelection(2);
                                    // This step is not shown again, so its countdown stops.
                                    handler.removeCallbacks(timeRunnable);
                                } else {
                                    Toast.makeText(mContext, "验证码不正确",
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        }
    }
}
