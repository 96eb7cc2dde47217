/*
 * Shows one paired device, whose name, number and friend id come from the launching intent, and
 * turns each tapped row into an action: a phone call, a video invite, a chat, the map, health,
 * music, playback, alarms, contacts or an order page. Renaming goes through a dialog to a server
 * request. Only after a success code does it update the label, the phone contacts and the local
 * equipment table. Deleting asks for confirmation, calls the server, and on success broadcasts the
 * unbind action and messages the device. This screen's own receiver closes it when that broadcast
 * arrives, whichever screen sent it.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlDb;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.api.hx.activity.ChatActivity;
import com.telvivan.phone.wxb.api.hx.utils.UserUtils;
import com.telvivan.phone.wxb.api.im.IMSDKHelper;
import com.telvivan.phone.wxb.models.EquipmentBean;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.ui.alarmclock.AlarmClockActivity;
import com.telvivan.phone.wxb.ui.health.HealthActivity;
import com.telvivan.phone.wxb.ui.main.MapActivity;
import com.telvivan.phone.wxb.ui.music.MusicActivity;
import com.telvivan.phone.wxb.utils.Constant;
import com.telvivan.phone.wxb.utils.EquipCMDHelper;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import java.lang.ref.WeakReference;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipInfoActivity extends AnlActivity {
	@ViewInject(id = R.id.equip_info_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.equip_info_tv_name)
	TextView nameTV;
	@ViewInject(id = R.id.equip_info_tv_userid)
	TextView useridTV;
	@ViewInject(id = R.id.equip_info_iv_avatar,click = "onClick")
	ImageView avatarIV;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_voice_call)
	RelativeLayout voice_callLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_video_call)
	RelativeLayout video_callLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_tips)
	RelativeLayout tipsLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_music)
	RelativeLayout musicLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_video)
	RelativeLayout videoLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_llayout_linkman)
	RelativeLayout linkmanLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_msg)
	RelativeLayout msgLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_location)
	RelativeLayout locationLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_health)
	RelativeLayout healthLayout;
	@ViewInject(click = "onClick",id = R.id.equip_info_rlayout_list)
	RelativeLayout listLayout;
	@ViewInject(id = R.id.equip_setting_btn_delete,click = "onClick")
	Button deleteBtn;
	@ViewInject(click = "onClick",id = R.id.equip_info_llayout_name)
	LinearLayout nameLayout;
	/**
	 * Read once from the launching intent in initView. num is the device number, used as the call
	 * target, the chat and map peer and the delete key. user_id is the friend id sent with rename,
	 * linkman and health requests.
	 */
	private String nickname,num,user_id;
	/**
	 * Static, and set to the current instance in onCreate. Dialogs, toasts, started intents and
	 * the handler's intent all use it.
	 */
	private static Context mContext;
	private UserInfo mUserInfo;
	private EquipCMDHelper mEquipCMDHelper;
    private Handler mHandler;
    /**
     * Closes this screen when the unbind action is broadcast, whether it comes from this screen's
     * own delete or from another screen.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ANL####ACTION####UNBIND")) {
                finish();
            }
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_equip_info);
		mContext = EquipInfoActivity.this;
		// UserInfo is built from mContext, so mContext has to be assigned first.
		mUserInfo = new UserInfo(mContext);
		mEquipCMDHelper = new EquipCMDHelper();
		// initView reads views from this layout, so it must follow setContentView.
		initView();
		mHandler = new MyHandler(EquipInfoActivity.this);
		IntentFilter filter = new IntentFilter();
		filter.addAction("ANL####ACTION####UNBIND");
		// Registered here and unregistered in onDestroy, so the pair matches once per instance.
		// Unregistering a receiver that was never registered throws IllegalArgumentException.
		registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    unregisterReceiver(mReceiver);
	}
	
	private void initView(){
		actionbar.setTitle("易孝宝设备");
		actionbar.setLeft(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EquipInfoActivity.this.finish();
			}
		}, -1);
		// A missing extra leaves the value null, and setText then shows empty text.
		nickname = getIntent().getStringExtra("name");
		num = getIntent().getStringExtra("number");
		user_id = getIntent().getStringExtra("user_id");
		nameTV.setText(nickname);
		useridTV.setText(num);
	}
	
	/*
	 * 修改名字dialog
	 */
	private void nickDialog(final String oldName){
		// Inflates the rename layout into a dialog with a custom style. oldName is the label shown
		// when the row was tapped, and it later selects which contacts get renamed.
		LayoutInflater inflater =((Activity) mContext).getLayoutInflater();
		View layout = inflater.inflate(R.layout.dialog_nick,(ViewGroup)((Activity)mContext).findViewById(R.id.dialog_nick));
		final Dialog dialog = new Dialog(mContext,R.style.dialog);
		dialog.setContentView(layout);
		dialog.show();
		final EditText et = (EditText) layout.findViewById(R.id.dialog_nick_et);
		Button btn = (Button) layout.findViewById(R.id.dialog_nick_btn);
		btn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				String newName = et.getText().toString();
				// An empty entry leaves the dialog open. A non-empty one starts the request and
				// closes the dialog at once, before the server answers.
				if(!TextUtils.isEmpty(newName)){
					if(newName.length() > 0){
						setName(oldName, newName);
					}
					dialog.dismiss();
				}
			}
		});
	}
	
	/*
	 * 更改名称
	 */
	private void setName(final String oldName,final String newName){
		// Sends the new name with the session token and friend id as a GET request. The label,
		// contacts and local table change only on a success code, so a failed request leaves all
		// three as they were.
		AnlHttp ah = new AnlHttp();
		AjaxParams params = new AjaxParams();
		System.out.println("set equipname:" + newName + "|||" + user_id);
		params.put("token", mUserInfo.getToken());
		params.put("user_id", user_id);
		params.put("name", newName);
		ah.get(Constant.ANL_BASE_API_PATH + "api/friends/update", params, new AjaxCallBack<String>(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				d(response);
				JSONObject json;
				try {
					json = new JSONObject(response);
					// Android's JSONObject.getString coerces a numeric code to text, so both 0 and
					// "0" match. A missing "code" throws, and the catch below shows the failure
					// toast.
					if(json.getString("code").equals("0")){
						nameTV.setText(newName);
						ContentResolver cr = getContentResolver();
						ContentValues contentValues = new ContentValues(); 
						contentValues.put("display_name",newName);
						// Renames every raw contact whose display name equals the old label, not
						// just one. A contact saved under any other name is left alone.
						cr.update(ContactsContract.RawContacts.CONTENT_URI, contentValues, "display_name"
						        + " = ?", new String[] { oldName });
						Toast.makeText(mContext, "设置名字成功", Toast.LENGTH_SHORT).show();
						// Opens the local database keyed by the signed-in username.
						AnlDb db = AnlDb.create(mContext, mUserInfo.getUsername());
						// 转义单引号，避免拼接查询条件出错
						String where = "number = '" + String.valueOf(num).replace("'", "''") + "'";
						List<EquipmentBean> equipmentBeans = db.findAllByWhere(EquipmentBean.class, where);
						// Only the first matching row is written back, with the new name.
						if (equipmentBeans.size() != 0) {
							equipmentBeans.get(0).setName(newName);
							db.update(equipmentBeans.get(0), where);
						}
					}else {
						Toast.makeText(mContext, "设置名字失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(mContext, "设置名字失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
	
	/**
	 * Routes the injected rows and the delete button to their actions by view id.
	 */
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.equip_info_rlayout_voice_call:
			// ACTION_CALL dials the device number at once instead of opening the dialer, and it
			// needs the call-phone permission.
			Intent inAccount = new Intent(Intent.ACTION_CALL,Uri.parse("tel:" + num));
			startActivity(inAccount);
			break;
		case R.id.equip_info_rlayout_video_call:
			try {
				// A device reported online over 3G gets a prompt instead of an invite. Otherwise
				// the invite service in this package is started with the device number as the
				// peer.
				if (IMSDKHelper.online.get(num) == IMSDKHelper.IS_3G_ONLINE) {
					notice(getString(R.string.VIDEO_CALL_3G_PROMPT));
				}else {
					startService(new Intent("com.telvivan.phone.wxb.ACTION_INVITE_VIDEO_CALL").putExtra("INVITE_PEER_ID", num).setPackage(getPackageName()));
				}
			} catch (Exception e) {
				startService(new Intent("com.telvivan.phone.wxb.ACTION_INVITE_VIDEO_CALL").putExtra("INVITE_PEER_ID", num).setPackage(getPackageName()));
				finish();
				e.printStackTrace();
			}
			break;
		case R.id.equip_info_rlayout_msg://文字消息
			Intent intent = new Intent(mContext,ChatActivity.class);
			intent.putExtra("chatType", 1);
			intent.putExtra("userId",num);
			startActivity(intent);
			break;
		case R.id.equip_info_llayout_linkman:
			Intent intentmy = new Intent(mContext,LinkManActivity.class);
			intentmy.putExtra("user_id", user_id);
			startActivity(intentmy);
			break;
		case R.id.equip_info_llayout_name:
			// The current label is passed, not the intent's name. After one rename, a second
			// rename then matches the contacts that the first one already changed.
			String oldName = nameTV.getText().toString();
			nickDialog(oldName);
			break;
		case R.id.equip_info_rlayout_location:
			Intent inlocal = new Intent(mContext,MapActivity.class);
			inlocal.putExtra("userId", num);
			// Coordinates come from the cached user record for the device number and travel to the
			// map as an extra.
			String coodr = UserUtils.getUserInfo(num).getCoodr();
			inlocal.putExtra("coodr", coodr);
			startActivity(inlocal);
			break;
		case R.id.equip_info_rlayout_health:
			Intent inhealth = new Intent(mContext,HealthActivity.class);
			inhealth.putExtra("user_id", user_id);
			startActivity(inhealth);
			break;
		case R.id.equip_info_rlayout_music:
			Intent musicintent = new Intent(mContext,MusicActivity.class);
			musicintent.putExtra("userId", num);
			startActivity(musicintent);
			break;
		case R.id.equip_info_rlayout_video:
			// Same status lookup as the video call. No entry counts as not on 3G.
			if (Integer.valueOf(IMSDKHelper.IS_3G_ONLINE).equals(IMSDKHelper.online.get(num))) {
				notice(getString(R.string.VIDEO_CALL_3G_PLAY));
			}else {
				startActivity(new Intent(mContext,VODActivity.class).putExtra("userId", num));
			}
			break;
		case R.id.equip_info_rlayout_list:
			Intent intentlist = new Intent();
			intentlist.putExtra("title", "亲情订单");
			// The order page URL carries the device number as username and the session token as
			// query parameters.
			intentlist.putExtra("url", ("https://m.shop.example/friend/order-list" + "?username="+num+"&token="+mUserInfo.getToken()));
			intentlist.setClass(mContext, ShopWebViewActivity.class);
			startActivity(intentlist);
			break;
		case R.id.equip_info_rlayout_tips:
			startActivity(new Intent(mContext,AlarmClockActivity.class).putExtra("username",num));
			break;
		case R.id.equip_setting_btn_delete:
			// Deletion needs an explicit confirm. Cancel only dismisses the dialog, while confirm
			// starts deleteEquip and then closes the dialog.
			new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
			.setTitleText("删除易孝宝？")
			.setContentText("确定要删除" + nickname + "的设备？")
			.setCancelText("取消")
			.setConfirmText("删除")
			.showCancelButton(true)
			.setConfirmClickListener(
					new SweetAlertDialog.OnSweetClickListener() {

						@Override
						public void onClick(
								SweetAlertDialog sDialog) {
							deleteEquip(num, mUserInfo.getToken());
							sDialog.cancel();
						}
					})
			.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
				
				@Override
				public void onClick(SweetAlertDialog sDialog) {
					sDialog.dismissWithAnimation();
				}
			}).show();
			break;
		}
	}
	
	/**
	 * Static, with a weak reference, so a queued message does not keep a finished activity alive.
	 * A message that arrives after the activity is collected is dropped.
	 */
	private static class MyHandler extends Handler {
        private final WeakReference<EquipInfoActivity> mActivity;

        public MyHandler(EquipInfoActivity activity){
            mActivity = new WeakReference<EquipInfoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            EquipInfoActivity activity = mActivity.get();
            if (activity == null) {
                return;
            }
            super.handleMessage(msg);       
            switch (msg.what) {
            // what 0 opens the location screen with the url carried in the message data. Every
            // other value is ignored.
            case 0:
            	System.out.println("start LocalActivity");
            	String url = msg.getData().getString("url");
            	System.out.println("location url：" + url);
            	activity.startActivity(new Intent(mContext,LocationActivity.class).putExtra("url", url));
            	break;
            default:
            	break;
            }
        }
	}
	
	/**
	 * 删除易孝宝
	 */
	private void deleteEquip(String number,String token){
		// The progress dialog cannot be cancelled and is shown from onStart. Each outcome below
		// reuses it by switching its type instead of opening a new dialog.
		final SweetAlertDialog pDialog = new SweetAlertDialog(EquipInfoActivity.this, SweetAlertDialog.PROGRESS_TYPE);
        pDialog.getProgressHelper().setBarColor(Color.parseColor("#A5DC86"));
        pDialog.setTitleText("正在删除...");
        pDialog.setCancelable(false);
		AjaxParams params = new AjaxParams();
		params.put("number", number);
		params.put("token", token);
		AnlHttp ah = new AnlHttp();
		final UserInfo userInfo = new UserInfo(this);
		ah.get(WebAddr.FRIENDS_DELETE, params, new AjaxCallBack<String>(){
			@Override
			public void onStart() {
				super.onStart();
				pDialog.show();
			}
			@Override
			public void onSuccess(String s) {
				super.onSuccess(s);
				JSONObject json;
				try {
					json = new JSONObject(s);
					// Android's getInt also accepts a numeric string, so both "0" and 0 count as
					// success. A missing code throws into the catch and shows the failure state.
					int code = json.getInt("code");
					if (code == 0) {
						// The unbind broadcast and finish wait until the user confirms the success
						// dialog. The broadcast also reaches this screen's own receiver.
						pDialog.setTitleText("删除成功")
		                .setConfirmText("确定")
		                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
		                    @Override
		                    public void onClick(SweetAlertDialog sDialog) {
		                    	sDialog.dismissWithAnimation();
		                        sendBroadcast(new Intent("ANL####ACTION####UNBIND"));
		                        finish();
		                    }
		                })
		                .changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
						// Clearing the stored last-updated device and messaging the device happen
						// right away, without waiting for that confirm.
						userInfo.setLast_update_equip(null);
						YXBApplication.getInstance().hxSDKHelper.SendMessage(num,"ANL####ACTION####UNBIND");
					}else {
						pDialog.setTitleText("删除失败")
		                .setContentText("易孝宝设备删除失败")
		                .setConfirmText("确定")
		                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
					}
				} catch (Exception e) {
					e.printStackTrace();
					pDialog.setTitleText("删除失败")
	                .setContentText("易孝宝设备删除失败")
	                .setConfirmText("确定")
	                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				pDialog.setTitleText("删除失败")
                .setContentText("网络问题导致的请求错误")
                .setConfirmText("确定")
                .changeAlertType(SweetAlertDialog.ERROR_TYPE);
			}
		});
	}
	
	/**
	 * 提示对话框
	 */
	private void notice(String title){
		// One-button warning used for the 3G prompts. Confirming only dismisses it.
		new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
        .setTitleText("提示")
        .setContentText(title)
        .setConfirmText("我知道了")
        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sDialog) {
            	sDialog.dismissWithAnimation();
            }
        })
        .show();
	}
}
