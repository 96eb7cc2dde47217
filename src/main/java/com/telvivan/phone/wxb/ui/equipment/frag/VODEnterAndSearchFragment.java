/*
 * Fetches one list of programs from a given URL and shows it as a poster grid, either as a
 * category's entries or as search results. loadEnterAndResult parses the answer into item, gives
 * item to a new grid adapter, and for a search shows a count in the hint. Poster taps and the
 * progress dialog are passed on to the onEnterAndSearchListener. onCreateView must run before any
 * load, because the answer updates views made there.
 */
package com.telvivan.phone.wxb.ui.equipment.frag;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlHttp;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.ui.equipment.VodGridViewAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VODEnterAndSearchFragment extends Fragment {
	private GridView mGridView;
	private VodGridViewAdapter vodGridViewAdapter = null;
	/**
	 * Holds the list the grid was last built from. The click handler reads from it by position.
	 */
	private List<Map<String ,String >> item;
	/**
	 * Set through setIsSearch before a load. When true, the number of results is shown after a
	 * successful answer.
	 */
	private boolean isSearch = false;
	private TextView hint;
	private onEnterAndSearchListener listener = null;
	public void setOnEndAndResultFragment(onEnterAndSearchListener  listener) {
		this.listener= listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.vod_frag_gridview, container, false);
		mGridView = (GridView) view.findViewById(R.id.vod_gridView);
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// Sends the tapped program as "id,category_id" along with its title.
					listener.onGridViewClickListener(item.get(position).get("id") + "," + item.get(position).get("category_id"), item.get(position).get("title"));
				}
			}
		});
		hint = (TextView) view.findViewById(R.id.hint);
		return view;
	}

	/**
	 * Makes a new adapter for each list instead of reusing the old one.
	 */
	public void updateView(List<Map<String, String>> list) {
		vodGridViewAdapter = new VodGridViewAdapter(getActivity(), list);
		mGridView.setAdapter(vodGridViewAdapter);
	}
	/**
	 * Makes the hint visible, since the layout may start with it hidden.
	 */
	public void setHint(String s) {
		hint.setVisibility(View.VISIBLE);
		hint.setText(s);
	}
	public void loadEnterAndResult(String url){
		AnlHttp ah = new AnlHttp();
		ah.get(url, new AjaxCallBack<String>() {
			@Override
			public void onStart() {
				super.onStart();
				if (listener!=null) {
					listener.onShowProgressDialog(true);
				}
			}
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				// Starts a new list for each answer, so results from an earlier load are not mixed
				// in.
				item = new ArrayList<Map<String ,String >>();
				try {
					JSONArray jArray = new JSONArray(response);
					// An empty array is shown too: an empty grid, a count of 0 for a search.
					if (jArray.length() > 0) {
						for (int j = 0; j < jArray.length(); j++) {
							JSONObject json = jArray.optJSONObject(j);
							Map<String, String> map = new HashMap<String, String>();
							map.put("title", json.optString("title"));
							map.put("poster", json.optString("poster"));
							map.put("id", json.optString("_id"));
							map.put("category_id", json.optString("category_id"));
							item.add(map);
						}
					}
					updateView(item);
					// For example, four parsed entries give a hint with the count 4.
					if (isSearch) {
						setHint("共找到" + item.size() + "个搜索结果");
					}
					if (listener!=null) {
						listener.onShowProgressDialog(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// The grid shows what item now holds, so a tap never indexes past it.
					updateView(item);
					if (listener!=null) {
						listener.onShowProgressDialog(false);
					}
					Toast.makeText(getActivity(), "搜索视频失败", Toast.LENGTH_LONG).show();
				}
			}
			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// On a failed request the grid and item keep their earlier contents. Only the
				// progress dialog is hidden and a message is shown.
				super.onFailure(t, errorNo, strMsg);
				if (listener!=null) {
					listener.onShowProgressDialog(false);
				}
				Toast.makeText(getActivity(), "搜索视频失败", Toast.LENGTH_LONG).show();
			}
		});
	}
	public void setIsSearch(boolean isSearch){
		this.isSearch = isSearch;
	}
	public interface onEnterAndSearchListener {
		void onShowProgressDialog(boolean isShow);
		void onGridViewClickListener(String id, String title);
	}
}
