/*
 * Shows a paged list of health measurement records for the user id passed in the launching intent.
 * Pull-down resets page to 1 and empties the shared list, pull-up bumps page, and both then call
 * fillData. fillData sends user_id, page and limit in a GET request and appends each record parsed
 * from the reply's "list" array to that list. The first successful reply also adds the header view
 * and attaches MyAdapter, and later replies only notify it. MyAdapter reads the same list to
 * render each record's avatar, time, level, progress, advice and up to four results.
 */
package com.telvivan.phone.wxb.ui.health;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telvivan.base.AnlActivity;
import com.telvivan.base.AnlHttp;
import com.telvivan.base.annotation.view.ViewInject;
import com.telvivan.base.http.AjaxCallBack;
import com.telvivan.base.http.AjaxParams;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.HealthBean;
import com.telvivan.phone.wxb.models.HealthResult;
import com.telvivan.phone.wxb.utils.WebAddr;
import com.telvivan.phone.wxb.widgets.YXBActionbar;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthActivity extends AnlActivity{

	@ViewInject(id = R.id.login_actionbar)
	YXBActionbar actionbar;
	@ViewInject(id = R.id.pull_refresh_list)
	PullToRefreshListView pull_refresh_list;
	@ViewInject(id = R.id.health_empty_iv)
	ImageView emptyIV;

	private Context ctx;
	private String user_id;
	/**
	 * Filled by fillData across pages and read by MyAdapter by position; it is emptied only on
	 * pull-down.
	 */
	private List<HealthBean> list = new ArrayList<HealthBean>();
	private MyAdapter adapter = null;
	private int ll_femaleWidth = 0;
	private int iv_femaleWidth = 0;
	/**
	 * One-based page number sent with each request, paired with limit as the page size.
	 */
	private int page = 1;
	private int limit = 10;
	private ListView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set before super.onCreate, and the injected actionbar is used right after
		// it, so keep this order.
		setContentView(R.layout.activity_health);
		super.onCreate(savedInstanceState);
		actionbar.setLeft(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		}, -1);
		actionbar.setTitle("健康数据");
		ctx = getApplicationContext();
		// BOTH enables pull-down refresh and pull-up load-more, which are handled by the two
		// callbacks below.
		pull_refresh_list.setMode(PullToRefreshBase.Mode.BOTH);
		pull_refresh_list.setOnRefreshListener( new PullToRefreshBase.OnRefreshListener2<ListView>(){

			//刷新最新的数据
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Resetting and clearing before the request, then notifying, keeps the list view
				// from holding stale rows while the first page is fetched again.
				page = 1;
				list.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				fillData();
			
			}

			//加载更多数据
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Advanced before the request; onFailure steps it back.
				page++;
				System.out.println("当前更新的页数："+page);
				fillData();
			}
			
			
		});
		lv=pull_refresh_list.getRefreshableView();
		// Sent as user_id with every request; EquipmentAdapter puts the device's user id under
		// this key.
		user_id = getIntent().getStringExtra("user_id");
		fillData();
	}

	public void fillData() {
		AnlHttp ah=new AnlHttp();
		AjaxParams params=new AjaxParams();
		params.put("user_id", user_id);
		params.put("page", String.valueOf(page));
		params.put("limit", String.valueOf(limit));
		ah.get(WebAddr.HEALTH_DATA, params, new AjaxCallBack<String>(){

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				Toast.makeText(HealthActivity.this, "链接服务器失败", Toast.LENGTH_SHORT).show();
				// The page asked for was not loaded, so the next pull-up asks for it again.
				page--;
				pull_refresh_list.onRefreshComplete();
				super.onFailure(t, errorNo, strMsg);
			}

			@Override
			public void onSuccess(String t) {
				try {
					JSONObject obj = new JSONObject(t);
					// Only code 0 is parsed; any other code just ends the refresh and leaves the
					// list unchanged.
					if (obj.getInt("code")==0) {
						JSONArray array=obj.getJSONArray("list");
						for(int i=0;i<array.length();i++){
							HealthBean hb=new HealthBean();
							// Each array element must be an object. getString throws JSONException
							// for a missing key, which stops parsing the rest of this page, while
							// rows already added stay in the list.
							JSONObject jsonObject=(JSONObject) array.opt(i);
							hb.setId(jsonObject.getString("id"));
							hb.setUser_id(jsonObject.getString("user_id"));
							hb.setDevice_id(jsonObject.getString("device_id"));
							hb.setMan(jsonObject.getString("man"));
							String type=jsonObject.getString("type");
							hb.setType(type);
							hb.setConclusion(jsonObject.getString("conclusion"));
							hb.setPercent(jsonObject.getString("percent"));
							hb.setAdvice(jsonObject.getString("advice"));
							hb.setHealth(jsonObject.getString("health"));
							hb.setCreated(jsonObject.getString("created"));
							// The raw result string is handed to the bean, and getView later reads
							// it back as a list of HealthResult.
							hb.setHrList(jsonObject.getString("result"));
							list.add(hb);
						}
						// Checks the whole accumulated list, not this page: an empty page 2 after
						// a full page 1 keeps the list visible.
						if (list.size()==0) {
							emptyIV.setVisibility(View.VISIBLE);
							pull_refresh_list.setVisibility(View.GONE);
						} else {
							emptyIV.setVisibility(View.GONE);
							pull_refresh_list.setVisibility(View.VISIBLE);
						}
						// The header is added before setAdapter and only on the first success, so
						// it appears once. The list view passes the adapter positions that start
						// after the header, so getView indexes list directly.
						if (adapter == null) {
							adapter = new MyAdapter();
							lv.addHeaderView(LayoutInflater.from(HealthActivity.this).inflate(
									R.layout.list_header_health, null));
							lv.setAdapter(adapter);
						} else {
							adapter.notifyDataSetChanged();
						}
					} 
				} catch (JSONException e) {
					Toast.makeText(HealthActivity.this,"获取数据错误" , Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}finally{
					// Runs after both a parsed reply and a JSONException, so the refresh indicator
					// stops in either case.
					pull_refresh_list.onRefreshComplete();
				}
				super.onSuccess(t);
				
			}
			
		});
	}

	/**
	 * Renders list rows; getCount follows the shared list, so clearing the list and notifying
	 * empties the view.
	 */
	class MyAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return list.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
			System.out.println("position" + position);
			ViewHolder holder;
			// A new row inflates the layout and caches its views in a ViewHolder tag; a recycled
			// row reuses that holder.
			if (convertView == null) {
				convertView = View.inflate(HealthActivity.this,
						R.layout.list_item_health, null);
				holder = new ViewHolder();
				holder.man = (TextView) convertView.findViewById(R.id.man);
				holder.created = (TextView) convertView
						.findViewById(R.id.created);
				holder.type = (TextView) convertView.findViewById(R.id.type);
				holder.health = (TextView) convertView
						.findViewById(R.id.health);
				holder.pb = (ProgressBar) convertView
						.findViewById(R.id.progressBar1);

				holder.tv_result1 = (TextView) convertView
						.findViewById(R.id.tv_result1);
				holder.tv_result2 = (TextView) convertView
						.findViewById(R.id.tv_result2);
				holder.tv_result3 = (TextView) convertView
						.findViewById(R.id.tv_result3);
				holder.tv_result4 = (TextView) convertView
						.findViewById(R.id.tv_result4);
				holder.iv_head = (ImageView) convertView
						.findViewById(R.id.iv_head);
				holder.advice = (TextView) convertView
						.findViewById(R.id.tv_advice);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HealthBean hb = list.get(position);
			String type=hb.getType();
			String man=hb.getMan();
			// The avatar follows the man label; a label that matches none of these leaves the
			// drawable the recycled row already had.
			if(man.equals("爷爷")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.g_father));
			}else if(man.equals("奶奶")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.g_mother));
			}else if(man.equals("爸爸")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.dad));
			}else if(man.equals("妈妈")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.mom));
			}else if(man.equals("儿子")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.son));
			}else if(man.equals("女儿")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.daughter));
			}else if(man.equals("男访客")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.guest_male));
			}else if(man.equals("女访客")){
				holder.iv_head.setImageDrawable(getResources().getDrawable(R.drawable.guest_female));
			}
			holder.man.setText(hb.getMan());
			String createdStr=hb.getCreated();
			// created holds Unix seconds, and multiplying by 1000 gives the milliseconds that
			// format expects, e.g. 1500000000 becomes 1500000000000. A non-numeric value throws
			// NumberFormatException.
			long createL=Long.parseLong(createdStr);
			DateFormat df=new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
			createdStr=df.format(createL*1000);
			holder.created.setText(createdStr);
			holder.type.setText(type);
			String healthStr = hb.getHealth();
			// Health codes -1, 0 and 1 become the low, normal and high labels; any other value is
			// shown as received.
			if (healthStr.equals("-1")) {
				healthStr = "偏低";
			} else if (healthStr.equals("0")) {
				healthStr = "正常";
			} else if (healthStr.equals("1")) {
				healthStr = "偏高";
			}
			holder.health.setText(healthStr);
			// percent must be an integer string, and it sets the progress bar directly.
			holder.pb.setProgress(Integer.parseInt(hb.getPercent()));
			holder.advice.setText("建议："+hb.getAdvice());
			ArrayList<HealthResult> hrList = hb.getHrList();
			// All four result slots are hidden first so a recycled row shows only this record's
			// results; results past the fourth are not shown.
			holder.tv_result1.setVisibility(View.GONE);
			holder.tv_result2.setVisibility(View.GONE);
			holder.tv_result3.setVisibility(View.GONE);
			holder.tv_result4.setVisibility(View.GONE);
			for (int i = 0; i < hrList.size(); i++) {
				HealthResult hr = hrList.get(i);
				String value=hr.getValue();
				// Values longer than six characters are cut to their first five, e.g. 36.54321
				// becomes 36.54, while a six-character value stays whole.
				if(value.length()>6){
					value=value.substring(0, 5);
				}
				System.out.println("HeathResult:" + hr.getKey() + hr.getValue()
						+ hr.getUnit());
				if (i == 0) {
					holder.tv_result1.setText(hr.getKey() + value
							+ hr.getUnit());
					holder.tv_result1.setVisibility(View.VISIBLE);
				} else if (i == 1) {
					holder.tv_result2.setText(hr.getKey() + value
							+ hr.getUnit());
					holder.tv_result2.setVisibility(View.VISIBLE);
				} else if (i == 2) {
					holder.tv_result3.setText(hr.getKey() + value
							+ hr.getUnit());
					holder.tv_result3.setVisibility(View.VISIBLE);
				} else if (i == 3) {
					holder.tv_result4.setText(hr.getKey() + value
							+ hr.getUnit());
					holder.tv_result4.setVisibility(View.VISIBLE);
				}
			}
			return convertView;
		}

	}

	/**
	 * Caches one row's views, so findViewById runs only once per inflated row.
	 */
	class ViewHolder {
		private TextView man;
		private TextView created;
		private TextView type;
		private TextView health;
		private ProgressBar pb;

		private TextView tv_result1;
		private TextView tv_result2;
		private TextView tv_result3;
		private TextView tv_result4;
		
		private ImageView iv_head;
		private TextView advice;
	}
}
