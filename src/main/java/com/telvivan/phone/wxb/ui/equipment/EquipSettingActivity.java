/*
 * Shows settings for one device, identified by the username extra, and handles its deletion. The
 * delete button sends the removal request right away, with a progress dialog shown while it runs.
 * On a success code it clears the stored last-updated device and broadcasts the unbind action. It
 * also sends the device an unbind text message through the chat SDK and closes the screen.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.json.JSONObject;

public class EquipSettingActivity extends AnlActivity {
	@ViewInject(id = R.id.equip_setting_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.equip_setting_rl_username)
    RelativeLayout usernameLayout;
    @ViewInject(id = R.id.equip_setting_rl_sn)
    RelativeLayout snLayout;
    @ViewInject(id = R.id.equip_setting_rl_version)
    RelativeLayout versionLayout;
    @ViewInject(id = R.id.equip_setting_rl_update,click = "onClick")
    RelativeLayout updateLayout;
	@ViewInject(id = R.id.equip_setting_btn_delete,click = "onClick")
	Button deleteBtn;
	private UserInfo mUserInfo;
	private Context mContext;
	/**
	 * The device number from the intent. It is both the delete request's number and the recipient
	 * of the unbind message.
	 */
	private String username;
	private YXBProgressDialog mProgressDialog;
	
	/**
	 * There is no confirmation step here, so a tap on delete sends the request at once.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.equip_setting_btn_delete:
			deleteEquip(username, mUserInfo.getToken());
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equip_setting);
		mContext = EquipSettingActivity.this;
		mUserInfo = new UserInfo(mContext);
        // One progress dialog per screen. It is shown when the request starts and dismissed first
        // in both the success and failure callbacks.
        mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
		username = getIntent().getStringExtra("username");
		actionbar.setTitle("设备信息");
		actionbar.setLeft(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EquipSettingActivity.this.finish();
			}
		}, -1);
	}
	
	/**
	 * 删除易孝宝
	 */
	private void deleteEquip(String number,String token){
		AjaxParams params = new AjaxParams();
		params.put("number", number);
		params.put("token", token);
		AnlHttp ah = new AnlHttp();
		final UserInfo userInfo = new UserInfo(this);
		ah.get(WebAddr.FRIENDS_DELETE, params, new AjaxCallBack<String>(){
			@Override
			public void onStart() {
				super.onStart();
				mProgressDialog.show();
			}
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
				d(s);
				JSONObject json;
				try {
					json = new JSONObject(s);
					int code = json.getInt("code");
					// getInt accepts 0 or "0". A parse error is only logged, which leaves the
					// screen open with the dialog already closed.
					if (code == 0) {
						Toast.makeText(mContext, "删除成功", Toast.LENGTH_SHORT).show();
						userInfo.setLast_update_equip(null);
						// The broadcast closes the device info screen if it is running, through
						// that screen's receiver.
						sendBroadcast(new Intent("ANL####ACTION####UNBIND"));
						unbindEquiment();
						finish();
					}else {
						Toast.makeText(mContext, "删除失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
				Toast.makeText(mContext, "链接服务器失败", Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
     * 向设备发送解绑消息
     */
    private void unbindEquiment() {
    	// Builds a text message flagged with the CMD attribute and adds it to the local
    	// conversation with the device. Only then does it hand the message to the chat manager to
    	// send.
    	EMConversation conversation = EMChatManager.getInstance().getConversation(username);
    	EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
    	message.setChatType(EMMessage.ChatType.Chat);
    	message.setAttribute("CMD", true);
    	TextMessageBody txtBody = new TextMessageBody("ANL####ACTION####UNBIND");
    	message.addBody(txtBody);
    	message.setReceipt(username);
    	conversation.addMessage(message);
    	EMChatManager.getInstance().sendMessage(message,new EMCallBack() {
			@Override
			public void onError(int code, String error) {
				System.out.println("发送失败");
				// SDK callbacks may arrive off the main thread, so toasts are posted through
				// runOnUiThread.
				EquipSettingActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(EquipSettingActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
			@Override
			public void onProgress(int val, String msg) {
				
			}
			@Override
			public void onSuccess() {
				System.out.println("发送成功");
				EquipSettingActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(EquipSettingActivity.this,"已向"+ username+ "发送解除绑定申请", Toast.LENGTH_SHORT).show();									
					}
				});
				EquipSettingActivity.this.finish();
			}
    	});
    }
}
