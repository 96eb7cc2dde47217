/*
 * Lets the user bind a device by typing an 11-character number. On a tap of the bind button, the
 * number is checked against the EquipmentBean rows in a database opened for the logged-in user's
 * username. If it is not already there, a command text message is sent to that number as a chat
 * recipient. A successful send shows a toast and closes the screen, and a failed send shows a
 * toast and leaves it open. mUserInfo is set in onCreate and must exist before any click, because
 * searchNumber reads its username.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlDb;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.EquipmentBean;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import java.util.ArrayList;
import java.util.List;

public class EquipmentActivity extends AnlActivity{

	@ViewInject(id = R.id.equipment_actionbar)
	YXBActionbar actionbar;
	
	@ViewInject(id = R.id.bind_num)
	EditText bind_num;
	
	/**
	 * The click attribute names the onClick method below as the handler for this button.
	 */
	@ViewInject(id = R.id.equip_bind_btn, click = "onClick")
	Button bindBtn;
	
	
	
	
	private UserInfo mUserInfo;
	
	private List<EquipmentBean> listEquipmentBean = new ArrayList<EquipmentBean>();
	
	/**
	 * Rebuilt from the database rows on every search and used only for the duplicate check.
	 */
	private List<String> listNumber = new ArrayList<String>();
	
	private AnlDb db;

	
	public void onClick(View v)
	{
		switch (v.getId()) {
		case R.id.equip_bind_btn:
			String num = bind_num.getText().toString();
			// Any other length is ignored with no feedback; a 10-character entry, for example,
			// does nothing.
			if(num.length() == 11)
			{
				searchNumber(num);
			}
			break;

		default:
			break;
		}
	}
	
	private void searchNumber(String num)
	{
		// The database is opened per search and keyed by the current username, so each user has a
		// separate set of bound devices.
		db = AnlDb.create(EquipmentActivity.this,mUserInfo.getUsername());
		 listEquipmentBean = db.findAll(EquipmentBean.class);
		 // Clearing first keeps numbers from an earlier search from piling up in the list.
		 if(listNumber != null && listNumber.size() > 0 )
			listNumber.clear();
		
		for(int i =0 ;i< listEquipmentBean.size();i++)
		{
			listNumber.add(listEquipmentBean.get(i).getNumber());
		}
		
		// An exact string match counts as already bound, so only an unbound number reaches
		// bindCMD.
		if(listNumber.contains(num))
		{
			Toast.makeText(EquipmentActivity.this, "已经绑定的设备", Toast.LENGTH_LONG).show();
		}else
		{
			bindCMD(num);
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equipment_bind);
		mUserInfo = new UserInfo(EquipmentActivity.this);
		actionbar.setLeft(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
		actionbar.setTitle("添加设备");
	}
	
	/**
	 * The typed number is used directly as the chat recipient id and conversation key.
	 */
	private void bindCMD(String username){
		EMConversation conversation = EMChatManager.getInstance().getConversation(username);
        final EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.Chat);
		// The CMD attribute marks this text message as a command rather than ordinary chat.
		message.setAttribute("CMD", true);
		TextMessageBody txtBody = new TextMessageBody("ANL####ACTION####BIND");
		message.addBody(txtBody);
		message.setReceipt(username);
		// The message is stored in the local conversation before the send is started.
		conversation.addMessage(message);
		EMChatManager.getInstance().sendMessage(message, new EMCallBack() {
			
			@Override
			public void onSuccess() {
				System.out.println("发送成功");
				// The toast is posted through runOnUiThread so it is shown on the UI thread
				// whatever thread runs the callback.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(EquipmentActivity.this, "已向"+username + "发送绑定申请", Toast.LENGTH_SHORT).show();
					}
				});
				// The screen closes only on success; on error it stays open so the user can try
				// again.
				finish();
			}
			
			@Override
			public void onProgress(int arg0, String arg1) {
				
			}
			
			@Override
			public void onError(int arg0, String arg1) {
				System.out.println("发送失败");
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(EquipmentActivity.this, "向"+username + "发送绑定申请失败", Toast.LENGTH_SHORT).show();
					}
				});
			}
		});
	}
	
	
}
