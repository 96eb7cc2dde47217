/*
 * ListView adapter over a list of Tip items supplied by the caller; each row shows time, content,
 * repeat mode and start text. The list is stored by reference, not copied, so changes the caller
 * makes appear after notifyDataSetChanged.
 */
package com.telvivan.phone.wxb.ui.alarmclock;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvivan.phone.wxb.R;

import java.util.ArrayList;

/**
 * 温馨提示列表的适配器
 */
public class AlarmClockAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<Tip> list;

	public AlarmClockAdapter(Context context, ArrayList<Tip> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// New rows are inflated once and their child views cached in a ViewHolder tag; recycled
		// rows reuse that holder instead of calling findViewById again.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_alarmclock, parent, false);
			holder = new ViewHolder();
			holder.time = (TextView) convertView.findViewById(R.id.adapter_alarmclock_time);
			holder.content = (TextView) convertView.findViewById(R.id.adapter_alarmclock_content);
			holder.repeat = (TextView) convertView.findViewById(R.id.adapter_alarmclock_repeat);
			holder.start = (TextView) convertView.findViewById(R.id.adapter_alarmclock_start);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Any repeat value other than exactly "day", including null, is shown as 不重复.
		Tip tip = list.get(position);
		holder.time.setText(tip.time);
		holder.content.setText(tip.content);
		// 重复方式："no" 不重复，"day" 每天
		holder.repeat.setText("day".equals(tip.repeat) ? "每天" : "不重复");
		holder.start.setText(tip.start);
		return convertView;
	}

	/**
	 * Caches the four text views of one row so recycled rows can skip the view lookups.
	 */
	private static class ViewHolder {
		TextView time;
		TextView content;
		TextView repeat;
		TextView start;
	}
}
