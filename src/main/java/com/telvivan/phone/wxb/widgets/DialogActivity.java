/*
 * Shows a contact panel at the bottom of the screen for the user named by the userId extra, filled
 * from the label, mLocation and picUrl extras. It offers three actions: open a chat, invite to a
 * video call, or place a phone call. onCreate reads the extras and fills the views, findViews
 * wires the three buttons to this activity, and onClick tells them apart by object identity. A
 * video call is blocked with a warning when IMSDKHelper reports the user as online over 3G.
 */
package com.telvivan.phone.wxb.widgets;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvivan.base.AnlBitmap;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.api.hx.activity.ChatActivity;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;

public class DialogActivity extends Activity implements View.OnClickListener {

    public final String TAG = this.getClass().getName();
    private Button mapMsgId, mapCallId, mapVideoCallId;
    private String userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Anchors the window to the bottom edge of the screen.
        window.setGravity(Gravity.BOTTOM);
        setContentView(R.layout.map_dialog_window);
        findViews();
        Intent _intent = getIntent();
        userId = _intent.getStringExtra("userId");
        // Without a userId none of the three actions has a target, so the activity is closed.
        if (TextUtils.isEmpty(userId)) {
            finish();
        }
        CircleImageView cImageView = (CircleImageView) findViewById(R.id.map_dialog_pic);
        TextView textView = (TextView) findViewById(R.id.map_dialog_label);
        textView.setText(_intent.getStringExtra("label"));
        TextView mLocationTxt =(TextView) findViewById(R.id.map_address);
        mLocationTxt.setText(_intent.getStringExtra("mLocation"));
        // Loads the avatar image from the picUrl extra into the circular view.
        AnlBitmap.create(this).display(cImageView,
                _intent.getStringExtra("picUrl"));
    }

    /**
     * Must run after setContentView, because the buttons are looked up in the inflated layout.
     */
    private void findViews() {
        mapMsgId = (Button) findViewById(R.id.map_msg_id);
        mapVideoCallId = (Button) findViewById(R.id.map_video_call_id);
        mapCallId = (Button) findViewById(R.id.map_call_id);
        mapMsgId.setOnClickListener(this);
        mapVideoCallId.setOnClickListener(this);
        mapCallId.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v == mapMsgId) {
            // Opens a chat with the user, passing chatType 1 and the same userId.
            startActivity(new Intent(this, ChatActivity.class).putExtra(
                    "chatType", 1).putExtra("userId",
                    userId));
        } else if (v == mapVideoCallId) { // 视频通话
            // Looks up the user's status in IMSDKHelper.online; an IS_3G_ONLINE status shows a
            // warning instead of sending an invite.
            if (IMSDKHelper.online.get(userId).intValue() == IMSDKHelper.IS_3G_ONLINE) {
                notice();
            } else {
                // The invite is an action-based service intent; setPackage limits it to services
                // in this app, and INVITE_PEER_ID carries the user to call.
                startService(new Intent("com.telvivan.phone.wxb.ACTION_INVITE_VIDEO_CALL").putExtra("INVITE_PEER_ID", userId)
                        .setPackage(getPackageName()));
            }
        } else if (v == mapCallId) { // 拨打电话
            // userId is also used directly as the phone number; ACTION_CALL dials straight away
            // instead of opening the dialer.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + userId)));
        }
    }

    /**
     * These lifecycle overrides only log, at error level, and add no other behavior.
     */
    @Override
    protected void onStop() {
        super.onStop();
        Log.e(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e(TAG, "onDestroy");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e(TAG, "onResume");
    }

    /**
     * Shows the 3G video call warning; confirming only dismisses the dialog, so no call is
     * started.
     */
    private void notice() {
        new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText("提示")
                .setContentText(
                        this.getString(R.string.VIDEO_CALL_3G_PROMPT))
                .setConfirmText("我知道了").setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {

            @Override
            public void onClick(SweetAlertDialog sDialog) {
                sDialog.dismissWithAnimation();

            }
        }).show();
    }
}
