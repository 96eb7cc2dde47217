/*
 * Video-on-demand picker that sends the chosen video to a device as a chat command. It starts by
 * showing VODCategoryFragment. Choosing a category or submitting a search swaps in the one shared
 * VODEnterAndSearchFragment on the back stack and gives it a URL to load. Both fragments report
 * progress-dialog requests and grid clicks through listener fields. A grid click sends
 * "ANL####VIDEO####" plus the item's command to the device whose chat id is the "userId" extra,
 * and the screen closes once the send succeeds.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.api.hx.activity.BaseActivity;
import com.telvivan.phone.wxb.ui.equipment.frag.VODCategoryFragment;
import com.telvivan.phone.wxb.ui.equipment.frag.VODEnterAndSearchFragment;
import com.telvivan.phone.wxb.utils.YXBProgressDialog;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.easemob.EMCallBack;

/**
 * 功    能：点播视频
 */
public class VODActivity extends BaseActivity{
	/**
	 * Category list template: "###" is replaced by the category number and "#SIZE#" by the page
	 * size.
	 */
	public static final String VOD_REQUEST_URL = "http://gvod.togic.com/api/programs/###?package=com_togic_livevideo&versionCode=55&deviceId=YOUR_DEVICE_ID" +
			"&access_token=YOUR_ACCESS_TOKEN&u_token=&versionName=2.8.3&model=X801&distributor=vendor&resolution=720&orderBy=0&pageSize=#SIZE#&pageNo=1";

	/**
	 * Ends in "title=" so the encoded search text can be appended directly.
	 */
	public static final String VOD_SEARCH_URL = "http://gvod.togic.com/api/search?package=com_togic_livevideo&versionCode=55&deviceId=YOUR_DEVICE_ID&access_token=YOUR_ACCESS_TOKEN&u_token=&versionName=2.8.3" +
			"&model=X801&distributor=vendor&resolution=720&orderBy=0&pageSize=60&pageNo=1&title=";
	private Context mContext;
	private YXBProgressDialog mProgressDialog;
	private YXBActionbar actionbar;
	private VODCategoryFragment categoryFragment;
	/**
	 * One instance serves both category listings and search results and is swapped back into the
	 * container each time.
	 */
	private VODEnterAndSearchFragment enterAndResultFragment = null;
	private String userId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_on_demand_layout);
		mContext = VODActivity.this;
		mProgressDialog = YXBProgressDialog.getInstance(mContext, "");
		actionbar = (YXBActionbar) findViewById(R.id.vod_actionbar);
		actionbar.setTitle("点播视频");
		actionbar.setLeft(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				VODActivity.this.finish();
			}
		}, -1);
		
		categoryFragment = new VODCategoryFragment();
		// The listener fields are set by field initializers, which run before onCreate, so they
		// are non-null when passed here.
		categoryFragment.setVodSearchFragListener(vodSearchFragListener);
		enterAndResultFragment = new VODEnterAndSearchFragment();
		enterAndResultFragment.setOnEndAndResultFragment(onEnterAndSearchListener);
		// Added without a back-stack entry, so back from the category list closes the activity.
		getSupportFragmentManager().beginTransaction().add(R.id.frag_container, categoryFragment, "category").commit();
		
		userId = getIntent().getStringExtra("userId");
	}

	VODCategoryFragment.VodSearchFragListener vodSearchFragListener = new VODCategoryFragment.VodSearchFragListener() {
		
		@Override
		public void onShowProgressDialog(boolean isShow) {
			// Skips touching the dialog once the activity is finishing or the dialog is missing.
			if(!VODActivity.this.isFinishing() && mProgressDialog != null) {
				if(!isShow) {
					mProgressDialog.dismiss();
				} else {
					mProgressDialog.show();
				}
			}
		}
		
		@Override
		public void onSearchListener(String search) {
			actionbar.setTitle("搜索结果");
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frag_container, enterAndResultFragment, "enterAndResult");
			// Back-stack entry lets back return from the results to the category list.
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			
			// The mode flag is set before the load so the fragment knows the results come from a
			// search.
			enterAndResultFragment.setIsSearch(true);
			// Uri.encode escapes the search text before it is appended; a space becomes %20, for
			// example.
			enterAndResultFragment.loadEnterAndResult(VOD_SEARCH_URL+Uri.encode(search));
		}

		@Override
		public void onEnterChannelListener(int categoryIndex) {
			// categoryIndex indexes vodTitle directly, while the request uses index plus one.
			actionbar.setTitle(VODCategoryFragment.vodTitle[categoryIndex]);
			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.replace(R.id.frag_container, enterAndResultFragment);
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			
			// For categoryIndex 0, "###" becomes "1" and "#SIZE#" becomes "60", giving page 1 with
			// 60 items.
			String temp = VOD_REQUEST_URL.replace("###", (categoryIndex + 1)+"").replace("#SIZE#", "60");
			
			enterAndResultFragment.setIsSearch(false);
			enterAndResultFragment.loadEnterAndResult(temp);
		}
		
		@Override
		public void onGridViewClickListener(String cmd,String title) {
			sendCmdToEquipment(cmd,title);
		}
	};
	
	/** 发送点播的cmd */
	void sendCmdToEquipment(String cmd,final String title){
		// A null or empty device id stops here with a toast and nothing is sent.
		if(TextUtils.isEmpty(userId)){
			Toast.makeText(mContext, "获取设备信息失败", Toast.LENGTH_LONG).show();
			return ;
		}
		YXBApplication.hxSDKHelper.SendMessage(userId, "ANL####VIDEO####"+cmd, new EMCallBack() {
			
			@Override
			public void onSuccess() {
				// The toast and finish are posted to the UI thread, and the screen closes only
				// after a successful send.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "成功点播视频："+title,  Toast.LENGTH_SHORT).show();
						finish();
					}
				});
				
			}

			@Override
			public void onProgress(int progress, String status) {
				
			}
			
			@Override
			public void onError(int code, String desc) {
				// On failure the screen stays open so another video can be picked.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(mContext, "视频点播失败", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
	
	VODEnterAndSearchFragment.onEnterAndSearchListener onEnterAndSearchListener = new VODEnterAndSearchFragment.onEnterAndSearchListener() {
		
		@Override
		public void onShowProgressDialog(boolean isShow) {
			if(!VODActivity.this.isFinishing() && mProgressDialog != null) {
				if(!isShow) {
					mProgressDialog.dismiss();
				} else {
					mProgressDialog.show();
				}
			}
		}
		
		@Override
		public void onGridViewClickListener(String cmd,String title) {
			sendCmdToEquipment(cmd,title);
		}
	};
	
	/**
	 * Default handling pops the results fragment first when one is on the back stack, and
	 * otherwise closes the activity.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
}
