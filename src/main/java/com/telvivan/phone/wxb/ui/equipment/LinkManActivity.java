/*
 * Shows the contacts of the device whose id arrives as the "user_id" extra. onCreate reads that
 * extra, then GETs the contact list with the saved token and builds LinkManBean objects from the
 * "list" array when the response code is 0. The parsed list, the device id, the created time of
 * the logged-in user's own entry and the token go into a new MyLinkAdapter. The add row opens
 * AddLinkManActivity with the same token and id, and onRestart clears and refetches so changes
 * made there show on return.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.LinkManBean;
import com.telvivan.phone.wxb.models.MyDbEntity;
import com.telvivan.phone.wxb.models.UserInfo;
import com.telvivan.phone.wxb.ui.adapter.MyLinkAdapter;
import com.telvivan.phone.wxb.widgets.YXBActionbar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LinkManActivity extends AnlActivity implements View.OnClickListener{

	
	@ViewInject(click = "onClick",id = R.id.rl_add)
	RelativeLayout rlAdd;
	
	@ViewInject(id = R.id.linkman_bar)
	YXBActionbar linkmanBar;
	
	@ViewInject(id = R.id.lv_linkman)
	ListView lvLinkMan;	
	private MyLinkAdapter myLinkAdapter;
	private List<LinkManBean> linkManBeanList = new ArrayList<LinkManBean>();
	private List<MyDbEntity> listMyDbEntity = new ArrayList<MyDbEntity>();
	private String userId; //当前选择设备用户名
	/**
	 * Created value of the entry whose username is the logged-in user; stays 0 if no entry
	 * matches.
	 */
	private long creatTime;
	private UserInfo userInfo;
	/**
	 * Refreshed from UserInfo on every fetch and passed to both the add screen and the adapter.
	 */
	private String token;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_linkman);
		// Must run before the request, which reads userId and userInfo.
		getValue();
		findLinkEquiment();
		actionBarSetting();
	}
	
	/**
	 * 顶部导航设置
	 */
	private void actionBarSetting(){
		linkmanBar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		},-1);
		
		linkmanBar.setTitle("联系人管理");
	}
	
	/**
	 * 获取值
	 */
	private void getValue(){
		userId = getIntent().getStringExtra("user_id");
		userInfo = new UserInfo(LinkManActivity.this);
	}
	
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Without clearing, the new response would append a second copy of every contact to the
		// same list. The adapter exists here because the list is only filled in the callback that
		// also creates it.
		if(linkManBeanList.size()>0){
			linkManBeanList.clear();
			myLinkAdapter.notifyDataSetChanged();
		}
	   findLinkEquiment();
		
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Hands the token and device id on so the add screen can make its own request.
		case  R.id.rl_add:
			Intent intent = new Intent();
			intent.putExtra("token", token);
			intent.putExtra("user_id", userId);
			intent.setClass(LinkManActivity.this, AddLinkManActivity.class);
			startActivity(intent);
			break;
		
		}
	}
	
	
	/**
	 * 请求设备联系人数据
	 */
	private void findLinkEquiment() {
		AnlHttp anlHttp = new AnlHttp();
		AjaxParams params = new AjaxParams();
		token = userInfo.getToken();
		params.put("token", token);
		params.put("user_id", userId);
		anlHttp.get("https://api.carehub.example/api/friend-admin",
				params, new AjaxCallBack<String>() {
					@Override
					public void onFailure(Throwable error, int errorNo,
							String strMsg) {
						super.onFailure(error, errorNo, strMsg);
						Toast.makeText(LinkManActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onSuccess(String response) {
						super.onSuccess(response);
						try {
							JSONObject obj = new JSONObject(response);
							// Any code other than 0 leaves the list empty, but an adapter is still
							// built below.
							if (obj.getInt("code") == 0) {
								JSONArray dataObjectArray = obj.getJSONArray("list");
								for (int i = 0; i < dataObjectArray.length(); i++) {
									// Each key is read with a get call that throws if missing,
									// which stops the loop but keeps the entries already added.
									JSONObject jsonObject = (JSONObject) dataObjectArray.opt(i);
									LinkManBean linkManBean = new LinkManBean();
									linkManBean.setId(jsonObject.getInt("id"));
									linkManBean.setUser_id(jsonObject.getLong("user_id"));
									linkManBean.setName(jsonObject.getString("name"));
									linkManBean.setUsername(jsonObject.getString("username"));
									linkManBean.setBind(jsonObject.getInt("bind"));
									linkManBean.setCreated(jsonObject.getLong("created"));
									linkManBean.setNumber(jsonObject.getString("number"));
									linkManBean.setAvatar(jsonObject.getString("avatar"));
									linkManBean.setRegisted(jsonObject.getInt("registed"));
									linkManBeanList.add(linkManBean);
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// After the toast, control still falls through to build the adapter
							// from whatever was parsed.
							Toast.makeText(LinkManActivity.this, "请检查网络连接", Toast.LENGTH_LONG).show();
						}
						// creatTime has to be computed before the adapter is constructed, because
						// the adapter is given its value at that point.
						getCreatTime();
						myLinkAdapter = new MyLinkAdapter(LinkManActivity.this, linkManBeanList,userId,creatTime,token);
						lvLinkMan.setAdapter(myLinkAdapter);
					}
				});
	}
	
	/**
	 * Scans every entry, so if two entries match the logged-in username the later one's created
	 * value wins; with none matching, the previous value is kept.
	 */
	private void getCreatTime(){
		for(int i =0; i<linkManBeanList.size();i++){
			if(userInfo.getUsername().equals(linkManBeanList.get(i).getUsername()))
					creatTime = linkManBeanList.get(i).getCreated(); 				
		}
	}
}
