/*
 * Music-request screen: it fetches titles and URLs from the music endpoint, shows the titles, and
 * on a tap sends a text chat message carrying the chosen URL to the device user given in the
 * userId extra. titles and urls are parallel lists filled in the same loop, so one position
 * indexes both. A confirmed send shows a toast and closes the screen; a failed send only shows a
 * toast.
 */
package com.telvivan.phone.wxb.ui.music;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.YXBApplication;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.easemob.EMCallBack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功    能：点播音乐
 */
public class MusicActivity extends AnlActivity {

	@ViewInject(id = R.id.music_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.music_lv)
	ListView lv;

	private String userId;
	/**
	 * Parallel to urls, kept at the same index for each track.
	 */
	private List<String> titles = new ArrayList<String>();
	private List<String> urls = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_music);
		actionbar.setTitle("点播音乐");
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
		// May be null when the extra is absent; this is checked only when a track is chosen.
		userId = getIntent().getStringExtra("userId");
		// The adapter wraps the titles list itself, so appending to it and notifying is enough to
		// show new rows.
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				sendCmdToEquipment(urls.get(position), titles.get(position));
			}
		});
		fillData();
	}

	/** 获取音乐列表：{"code":0,"list":[{"title":..,"url":..}]} */
	private void fillData() {
		// Runs once, from onCreate; results are appended without clearing the lists first.
		new AnlHttp().get(WebAddr.MUSIC_API, new AjaxCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				Toast.makeText(MusicActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onSuccess(String t) {
				super.onSuccess(t);
				try {
					JSONObject obj = new JSONObject(t);
					// A non-zero code leaves the list empty with no message to the user.
					if (obj.getInt("code") == 0) {
						JSONArray array = obj.getJSONArray("list");
						// A missing title or url key throws JSONException, which skips the notify
						// and shows the data error toast.
						for (int i = 0; i < array.length(); i++) {
							JSONObject jo = array.getJSONObject(i);
							titles.add(jo.getString("title"));
							urls.add(jo.getString("url"));
						}
						adapter.notifyDataSetChanged();
					}
				} catch (JSONException e) {
					Toast.makeText(MusicActivity.this, "获取数据错误", Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		});
	}

	/** 发送点播的cmd */
	void sendCmdToEquipment(String url, final String title) {
		// Covers both a missing and an empty userId, so no message is sent without a target.
		if (TextUtils.isEmpty(userId)) {
			Toast.makeText(this, "获取设备信息失败", Toast.LENGTH_LONG).show();
			return;
		}
		// The command is a fixed prefix followed by the URL: url "u" produces the text
		// "ANL####MUSIC####u".
		YXBApplication.hxSDKHelper.SendMessage(userId, "ANL####MUSIC####" + url, new EMCallBack() {

			@Override
			public void onSuccess() {
				// UI work in the send callbacks is posted with runOnUiThread; the screen closes
				// only after a confirmed send.
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MusicActivity.this, "成功点播音乐：" + title, Toast.LENGTH_SHORT).show();
						finish();
					}
				});
			}

			@Override
			public void onProgress(int progress, String status) {

			}

			@Override
			public void onError(int code, String desc) {
				runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(MusicActivity.this, "音乐点播失败", Toast.LENGTH_LONG).show();
					}
				});
			}
		});
	}
}
