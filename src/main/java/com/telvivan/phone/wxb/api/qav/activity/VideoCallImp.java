package com.telvivan.phone.wxb.api.qav.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivan.base.AnlBitmap;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.api.hx.domain.User;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.qav.libs.QavService;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

/**
 * This class also listens for chat messages, so a hangup from the peer closes the call screens.
 */
public class VideoCallImp implements IVideoCall, EMEventListener{
	public static final String TAG = "VideoCallImp";
	private Context mContext;
	private String mPeerIdentifier;
	private boolean mCallEnded = false;
	
	private final AnlBitmap anlBitmap;
	
	public VideoCallImp(Context context){
		mContext = context;
		anlBitmap = AnlBitmap.create(mContext);
	} 
	
	@Override
	public void initCallerID(ImageView pic, TextView info, String peerIdentifier) {
		try{
			// Any failure to look up the user or display them is ignored, and the views keep their
			// layout defaults.
			anlBitmap.display(pic, UserUtils.getUserInfo(peerIdentifier).getAvatar());
			info.setText(UserUtils.getUserInfo(peerIdentifier).getName() + "\n邀请你视频通通话...");
		}catch(Exception e){
		}
	}

	@Override
	public void initCalledID(ImageView pic, TextView info, String peerIdentifier) {
		// Only the dialing side registers for new messages here, once per call; the listener is
		// unregistered when the call ends (refuse, the peer's hangup, or the close of the dial
		// screen or, once answered, of the in-call screen).
		mPeerIdentifier = peerIdentifier;
		initNewMessageListener();
		try{
			User user = UserUtils.getUserInfo(peerIdentifier);
			//头像
			anlBitmap.display(pic, user.getAvatar());
			info.setText("你邀请\n" + user.getName() + "视频通...");
		}catch(Exception e){
			e.printStackTrace();
		}
		
	}
	

	@Override
	public void refuse(String to_username) {
		// A hangup is a plain text message of two parts joined by "####", and onEvent parses that
		// same form.
		YXBApplication.hxSDKHelper.SendMessage(to_username, "ANL####VIDEO_HANGUP");
		EMChatManager.getInstance().unregisterEventListener(this);
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
		case EventNewMessage:
			EMMessage message = (EMMessage) event.getData();
			if(message.getType() == EMMessage.Type.TXT){
				TextMessageBody txtBody = (TextMessageBody) message.getBody();
				String msg = txtBody.getMessage();
				Log.e(TAG, "==>>" + msg);
				// For example, "ANL####VIDEO_HANGUP" splits into "ANL" and "VIDEO_HANGUP". Any
				// two-part text whose second part is VIDEO_HANGUP matches, whatever its prefix, but
				// only from the peer of this call.
				String sp[] = msg.split("####");
				if(sp.length == 2 && sp[1].equals("VIDEO_HANGUP") && message.getFrom().equals(mPeerIdentifier)) {
					// IS_PHONE_CALL set to true makes an invite screen also refuse through the
					// control.
					mContext.sendBroadcast(new Intent()
					.setAction("com.telvivan.phone.wxb.TO_AV_ACTIVITY_CLOSE_ACTIVITY")
					.putExtra("IS_PHONE_CALL",true));
					// The hangup message is removed from the sender's conversation, so it does not
					// stay in the chat as text.
					EMConversation conversation = EMChatManager.getInstance().getConversation(message.getFrom());
					conversation.removeMessage(message.getMsgId());
					EMChatManager.getInstance().unregisterEventListener(this);
				}
			}
			break;
		default:
			break;
		}
	}
	
	private void initNewMessageListener(){
		EMChatManager.getInstance().registerEventListener(this,
              new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage });
		IntentFilter intentFilter = new IntentFilter("com.telvivan.phone.wxb.ACTION_DIAL_ACTIVITY_CLOSE");
		intentFilter.addAction("com.telvivan.phone.wxb.ACTION_AV_ACTIVITY_CLOSE");
		mContext.getApplicationContext().registerReceiver(mCallEndReceiver, intentFilter, QavService.BROADCAST_PERMISSION, null);
	}

	/**
	 * Stops listening when the dial screen closes or, after an answer, the in-call screen closes.
	 * Both closes can come from one call, so only the first is taken.
	 */
	private final BroadcastReceiver mCallEndReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!mCallEnded) {
				mCallEnded = true;
				EMChatManager.getInstance().unregisterEventListener(VideoCallImp.this);
				mContext.getApplicationContext().unregisterReceiver(this);
			}
		}
	};

}
