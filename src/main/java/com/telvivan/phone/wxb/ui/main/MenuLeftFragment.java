/*
 * Builds the side menu that shows the logged-in user's name, nickname, avatar and unread message
 * count, and routes taps to other screens or to logout. View fields are bound after inflation in
 * onCreateView. The context, user record and a receiver for the "user_set" broadcast are set up in
 * onActivityCreated, so initView runs again whenever user data changes. The avatar is read from a
 * saved file when one exists and is otherwise downloaded, after which the saved path is stored for
 * next time. The unread badge is recomputed on resume and whenever the fragment is hidden or
 * shown.
 */
package com.telvivan.phone.wxb.ui.main;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.db.table.TableInfo;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.ui.account.LoginActivity;
import com.telvivan.phone.wxb.ui.equipment.ShopWebViewActivity;
import com.telvivan.phone.wxb.utils.ImageTool;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.io.File;

public class MenuLeftFragment extends Fragment {
	private View mView;
	private Context mContext;
	private YXBProgressDialog mProgressDialog;
	private UserInfo mUserInfo;
	/**
	 * Each annotation gives a view id and, where present, names this class's onClick method as the
	 * click handler. The binding is done by initInjectedView in onCreateView.
	 */
	@ViewInject(click = "onClick", id = R.id.fragment_menu_rlayout_info)
	RelativeLayout infoLayout;
	@ViewInject(click = "onClick", id = R.id.fragment_menu_rlayout_pwd)
	RelativeLayout pwdLayout;
	@ViewInject(click = "onClick", id = R.id.fragment_menu_rlayout_about)
	RelativeLayout aboutLayout;
	@ViewInject(id = R.id.fragment_menu_tv_username)
	TextView usernameTV;
	@ViewInject(id = R.id.fragment_menu_tv_nickname)
	TextView nickTV;
	@ViewInject(id = R.id.fragment_menu_iv_avatar)
	ImageView avatarIV;
	@ViewInject(click = "onClick", id = R.id.fragment_menu_btn_exit)
	Button exitBtn;

	@ViewInject(click = "onClick", id = R.id.fragment_menu_rlayout_msg)
	RelativeLayout msgLayout;
	@ViewInject(click = "onClick", id = R.id.fragment_menu_rlayout_shop)
	RelativeLayout shopLayout;
	@ViewInject(click = "onClick", id = R.id.fragment_menu_rlayout_list)
	RelativeLayout listLayout;
	@ViewInject(id = R.id.fragment_menu_tv_msg_num)
	TextView msgNumTV;
	

	/**
	 * Refreshes the name, nickname and avatar when the "user_set" broadcast arrives. It is
	 * registered in onActivityCreated and unregistered in onDestroy.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("user_set")) {
				initView();
			}
		}
	};

	public void onClick(View v) {
		// Dispatches on the clicked view's id. The shop and order entries open the same web view
		// screen with a different title and a URL that carries the current login token.
		switch (v.getId()) {
		case R.id.fragment_menu_rlayout_info:
			startActivity(new Intent(mContext, UserInfoActivity.class));
			break;
		case R.id.fragment_menu_rlayout_msg:
			startActivity(new Intent(mContext,CoversationHistoryActivity.class));
			break;
		case R.id.fragment_menu_rlayout_shop:
			Intent intent = new Intent();
			intent.putExtra("title", "孝心商城");
			intent.putExtra("url",
					"https://m.mall.example/product/list?token="+ mUserInfo.getToken());
			intent.setClass(mContext, ShopWebViewActivity.class);
			startActivity(intent);
			break;
		case R.id.fragment_menu_rlayout_list:
			Intent intentlist = new Intent();
			intentlist.putExtra("title", "我的订单");
			intentlist.putExtra("url",
					"https://m.mall.example/member/order-list?token="+ mUserInfo.getToken());
			intentlist.setClass(mContext, ShopWebViewActivity.class);
			startActivity(intentlist);
			break;
		case R.id.fragment_menu_rlayout_pwd:
			startActivity(new Intent(mContext, SetPwdActivity.class));
			break;
		case R.id.fragment_menu_rlayout_about:
			startActivity(new Intent(mContext, AboutActivity.class));
			break;
		case R.id.fragment_menu_btn_exit:
			exitDialog();
			break;
		default:
			break;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_menu_left, container, false);
		// Must follow inflation, because the ViewInject fields are filled from mView and initView
		// later relies on them.
		AnlActivity.initInjectedView(this, mView);
		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mContext and mUserInfo are first set here, after onCreateView; the receiver, onClick and
		// initView all depend on them.
		mContext = getActivity();
		mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
		mUserInfo = new UserInfo(mContext);
		initView();
		IntentFilter filter = new IntentFilter();
		filter.addAction("user_set");
		mContext.registerReceiver(mReceiver, filter);
		
	}

	@Override
	public void onResume() {
		super.onResume();
		// Recomputed each time the fragment returns to the foreground, since messages may arrive
		// while it is not shown.
		updateUnreadLabel();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding or showing the fragment does not trigger onResume, so the badge is refreshed here
		// as well.
		updateUnreadLabel();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(mReceiver);
	}

	private void initView() {
		usernameTV.setText(mUserInfo.getUsername());
		String nickname = mUserInfo.getNickname();
		// A stored nickname that is the literal text "null" counts as missing, and the previous
		// text stays in place.
		if (!TextUtils.isEmpty(nickname) && !"null".equals(nickname)) {
			nickTV.setText(nickname);
		}

		String path = mUserInfo.getAvatarPath();
		System.out.println("路径" + path);
		// The saved avatar file is used only if its path is set and the file still exists. In both
		// other cases the avatar is downloaded from its URL.
		if (!TextUtils.isEmpty(path)) {
			File f = new File(path);
			if (f.exists()) {
				Bitmap bm = BitmapFactory.decodeFile(path);
				avatarIV.setImageBitmap(ImageTool.getRoundedCornerBitmap(bm, 30));
			} else {
				downloadImg(mUserInfo.getUsername(), mUserInfo.getAvatar());
			}
		} else {
			downloadImg(mUserInfo.getUsername(), mUserInfo.getAvatar());
		}
	}

	private void downloadImg(String username, String avatar) {
		// The folder on external storage is created first, and the avatar is then saved inside it
		// as the username followed by ".png".
		File tf = new File(Environment.getExternalStorageDirectory().getPath()
				+ "/yxb/headImg");
		if (!tf.exists()) {
			tf.mkdirs();
		}
		final String path = Environment.getExternalStorageDirectory().getPath()
				+ "/yxb/headImg/" + username + ".png";
		AjaxParams params = new AjaxParams();
		params.put("u", username);
		AnlHttp ah = new AnlHttp();
		ah.download(avatar, path, new AjaxCallBack<File>() {

			@Override
			public void onStart() {
				super.onStart();
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Failure leaves the avatar view unchanged and stores no path, so the next
				// initView tries the download again.
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				// The saved file is decoded, passed through getRoundedCornerBitmap with 30 and
				// shown. Its path is stored so the next initView reads the file locally instead of
				// downloading it again.
				Bitmap bm = BitmapFactory.decodeFile(path);
				avatarIV.setImageBitmap(ImageTool.getRoundedCornerBitmap(bm, 30));
				mUserInfo.setAvatarPath(path);
			}
		});
	}

	private void exitDialog() {
		new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
				.setTitleText("退出易孝宝").setContentText("退出后将收不到任何消息，确认退出吗？")
				.setCancelText("取消").setConfirmText("确定").showCancelButton(true)
				.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
					@Override
					public void onClick(SweetAlertDialog sDialog) {
						// Logout runs in this order: saved login data and the table map are
						// cleared, the IM session logout is requested, a logout service is
						// started, and the login screen then replaces this activity.
						mUserInfo.clearLoginInfo();
						TableInfo.clearMap();
						YXBApplication.hxSDKHelper.logout(new EMCallBack() {
							@Override
							public void onSuccess() {
								System.out.println("IM logout success");
							}
							@Override
							public void onProgress(int i, String s) {
							}
							@Override
							public void onError(int i, String s) {
							}
						});
						// The service is started by action name, so setPackage limits the intent
						// to this app's own package.
						getActivity().startService(
								new Intent("com.telvivan.phone.wxb.ACTION_QAV_SDK_LOGOUT")
										.setPackage(mContext.getPackageName()));
						sDialog.cancel();
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						getActivity().startActivity(intent);
						getActivity().finish();

					}
				})
				.setCancelClickListener(
						new SweetAlertDialog.OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								sDialog.cancel();
							}
						}).show();
	}
	/**
	 * 刷新未读消息数
	 */
	public void updateUnreadLabel() {
		int count = getUnreadMsgCountTotal();
		if (count > 0) {
			// Counts above 99 show as "99+": 120 gives "99+" and 7 gives "7". Zero or less hides
			// the badge but keeps its space in the layout.
			if (count>99) {
				msgNumTV.setText("99+");
			}else{
				msgNumTV.setText(String.valueOf(count));
			}
			msgNumTV.setVisibility(View.VISIBLE);
		} else {
			msgNumTV.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 获取未读消息数（不含聊天室）
	 */
	public int getUnreadMsgCountTotal() {
		int unreadMsgCountTotal = 0;
		int chatroomUnreadMsgCount = 0;
		// Starts from the overall unread count and subtracts unread messages in chat-room
		// conversations; 10 in total with 3 in chat rooms gives 7.
		unreadMsgCountTotal = EMChatManager.getInstance().getUnreadMsgsCount();
		for (EMConversation conversation : EMChatManager.getInstance()
				.getAllConversations().values()) {
			if (conversation.getType() == EMConversation.EMConversationType.ChatRoom)
				chatroomUnreadMsgCount = chatroomUnreadMsgCount
						+ conversation.getUnreadMsgCount();
		}
		return unreadMsgCountTotal - chatroomUnreadMsgCount;
	}

}
