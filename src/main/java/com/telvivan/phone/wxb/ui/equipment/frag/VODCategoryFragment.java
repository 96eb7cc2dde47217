/*
 * Loads up to six programs for each of the three video categories, and shows each category as a
 * row with a title, a grid of posters and an enter button. loadData starts three requests. Each
 * answer is parsed into a list of maps, and index counts the answers. When the third answer
 * arrives, the lists are sorted by category and handed to a new VodAdapter. Taps on a search
 * submit, an enter button or a poster are passed on to the VodSearchFragListener. That listener
 * also shows and hides the progress dialog.
 */
package com.telvivan.phone.wxb.ui.equipment.frag;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlHttp;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.ui.equipment.VodGridViewAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class VODCategoryFragment extends Fragment {
	private LayoutInflater mInflater;
	VodAdapter vodAdapter = null;
	private List<List<Map<String, String>>> listData = null;
	private VodSearchFragListener vodSearchFragListener = null;
	private EditText searchEditText;
	private ListView mListView;
	private ComparatorCategory compare;
	/**
	 * Counts answers from 1 to 3 across the three requests. It is set back to 1 after the third
	 * answer, so a later loadData counts from the start again.
	 */
	int index = 1;
	/**
	 * Indexed by category_id minus one, so category "1" shows vodTitle[0].
	 */
	public static String[] vodTitle = new String[] { "电视剧", "电影", "综艺节目" };
	public void setVodSearchFragListener(VodSearchFragListener vodSearchFragListener){
		this.vodSearchFragListener = vodSearchFragListener;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mInflater = inflater;
		View view = inflater.inflate(R.layout.vod_fragmet_search, container, false);
		searchEditText = (EditText) view.findViewById(R.id.vod_ed_search);
		mListView = (ListView) view.findViewById(R.id.vod_listView);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action sends the text on. Afterwards the keyboard is
				// hidden and the field is cleared.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					if (vodSearchFragListener != null) {
						vodSearchFragListener.onSearchListener(v.getText().toString());
					}
					InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
									Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
					v.setText("");
				}
				// Returning false lets the editor do its own handling of the action as well.
				return false;
			}
		});
		compare = new ComparatorCategory();
		loadData();
		return view;
	}
	class ComparatorCategory implements Comparator{
		@Override
		public int compare(Object list1, Object list2) {
			List<Map<String, String>> l1 = (List<Map<String, String>>) list1;
			List<Map<String, String>> l2 = (List<Map<String, String>>) list2;
			// Only the first entry of each list is compared. Empty lists are never added to
			// listData, so get(0) has an entry. The ids are compared as strings, so "1" comes
			// before "2" and "2" before "3".
			return l1.get(0).get("category_id").compareTo(l2.get(0).get("category_id"));
		}
	}
	/**
	 * Must run after onCreateView, because it sets the adapter on mListView.
	 */
	public void updateView() {
		vodAdapter = new VodAdapter(listData);
		mListView.setAdapter(vodAdapter);
	}
	private static class ViewHolder {
		TextView vodTitle;
		GridView gridView;
		Button btnEnter;
	}

	/**
	 * One row per category list. Each row builds its own poster grid from that list.
	 */
	private class VodAdapter extends BaseAdapter {
		private List<List<Map<String, String>>> data;
		public void setData(List<List<Map<String, String>>> data) {
			this.data = data;
		}

		private VodAdapter(List<List<Map<String, String>>> data) {
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size() > 0 ? data.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.include_vod_listview_item, parent, false);
				viewHolder.vodTitle = (TextView) convertView.findViewById(R.id.vod_title);
				viewHolder.gridView = (GridView) convertView.findViewById(R.id.vod_gridView);
				viewHolder.btnEnter = (Button) convertView.findViewById(R.id.vod_btn_enter);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			if (data.get(position) != null) {
				List<Map<String, String>> list = data.get(position);
				// Converts the category id into a title. For example, a list whose first entry has
				// category_id "3" gets vodTitle[2], and the button text is built from that same
				// title.
				String title = vodTitle[Integer.parseInt(list.get(0).get("category_id")) - 1];
				viewHolder.vodTitle.setText(title);
				viewHolder.btnEnter.setText("进入" + title + "频道");
				// A new grid adapter is made on each bind, so the grid always shows the list for
				// the current position.
				VodGridViewAdapter vodGridViewAdapter = new VodGridViewAdapter(VODCategoryFragment.this.getActivity(),
						list);
				viewHolder.gridView.setAdapter(vodGridViewAdapter);
			}
			// Listeners are set again on every bind, so a recycled row reports the category of
			// its current position (as an index into vodTitle), not the one it was inflated for.
			viewHolder.btnEnter.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (vodSearchFragListener != null) {
						vodSearchFragListener.onEnterChannelListener(Integer.parseInt(data.get(position).get(0).get("category_id")) - 1);
					}
				}
			});
			viewHolder.gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					if (vodSearchFragListener != null) {
						// The grid's pos picks the entry inside this row's list. The listener gets
						// a string of the form "id,category_id" and the title.
						Map<String, String> map = data.get(position).get(pos);
						vodSearchFragListener.onGridViewClickListener(map.get("id") + "," + map.get("category_id"),
								map.get("title"));
					}
				}
			});
			return convertView;
		}
	}
	/**
	 * Replaces listData with an empty list before the requests start. Answers then add to it in
	 * whatever order they arrive.
	 */
	private void loadData(){
		AnlHttp ah = new AnlHttp();
		listData = new ArrayList<List<Map<String, String>>>();
		// The page size is filled in once. The category number is filled in for each request
		// below.
		String temp = "http://gvod.togic.com/api/programs/###?package=com_togic_livevideo&versionCode=55&deviceId=YOUR_DEVICE_ID&access_token=YOUR_ACCESS_TOKEN&u_token=&versionName=2.8.3&model=X801&distributor=vendor&resolution=720&orderBy=0&pageSize=#SIZE#&pageNo=1"
				.replace("#SIZE#", "6");
		// Sends one request for each of categories 1, 2 and 3, all on the same AnlHttp.
		for (int i = 1; i < 4; i++) {
				ah.get(temp.replace("###", String.valueOf(i)), new AjaxCallBack<String>() {
				@Override
				public void onStart() {
					super.onStart();
					// The progress dialog is shown only while no answer has been counted yet.
					if (index == 1 && vodSearchFragListener != null) {
						vodSearchFragListener.onShowProgressDialog(true);
					}
				}

				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					// An answer with an empty array adds nothing, so that category has no row.
					List<Map<String, String>> item = new ArrayList<Map<String, String>>();
					try {
						JSONArray jArray = new JSONArray(response);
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
							listData.add(item);
						}
					} catch (Exception e) {
						e.printStackTrace();
						// A parse error adds no list but still counts as one of the three answers.
						Toast.makeText(getActivity(), "加载数据失败", Toast.LENGTH_LONG).show();
					}
					// all three categories answered: sort and show them
					if (index == 3) {
						if (vodSearchFragListener != null) {
							vodSearchFragListener.onShowProgressDialog(false);
						}
						Collections.sort(listData,compare);
						updateView();
						// Set to 0 because the increment below brings it back to 1 for the next
						// round.
						index = 0;
					}
					index++;
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					super.onFailure(t, errorNo, strMsg);
					// Counted like an answer that cannot be read, so the other categories still show.
					onSuccess("");
				}
			});
		}
	}

	/**
	 * Implemented by the host. It receives the search text, the index of the chosen category, a
	 * chosen program as "id,category_id" plus its title, and the show or hide state of the
	 * progress dialog.
	 */
	public interface VodSearchFragListener {
		void onSearchListener(String search);

		void onEnterChannelListener(int categoryIndex);

		void onGridViewClickListener(String id, String title);

		void onShowProgressDialog(boolean isShow);
	}
}
