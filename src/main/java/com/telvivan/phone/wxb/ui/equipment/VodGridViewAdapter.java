/*
 * Shows a list of video entries as grid cells, each with a title and a poster image. Each entry is
 * a map, and the adapter reads only its "title" and "poster" keys. Callers pass in a new list or
 * replace it through setList, which also redraws the grid.
 */
package com.telvivan.phone.wxb.ui.equipment;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivan.base.AnlBitmap;
import com.telvivan.phone.wxb.R;

import java.util.List;
import java.util.Map;

public class VodGridViewAdapter extends BaseAdapter{
	private List<Map<String, String>> list = null;
	private AnlBitmap ab = null;
	private Context cxt;
	/**
	 * The context must be an Activity, because getView casts it to one to get a layout inflater.
	 */
	public VodGridViewAdapter (Context cxt, List<Map<String, String>> list){
		this.list = list;
		// One image loader is made per adapter and is used for every poster this adapter shows.
		ab = AnlBitmap.create(cxt);
		this.cxt = cxt;
	}
	public void setList(List<Map<String, String>> list){
		this.list = list;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}
	
	/**
	 * No item object or stable id is returned, so click handlers look up the tapped entry by its
	 * position in their own list.
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}
	@Override
	public long getItemId(int position) {
		return 0;
	}
	@Override
	public View getView(int position, View view, ViewGroup parent) { 
		GridViewHolder vHolder;
		if (view == null){
			vHolder = new GridViewHolder();
			view = ((Activity)cxt).getLayoutInflater().inflate(R.layout.vod_gridview_item, parent, false);
			vHolder.pic = (ImageView) view.findViewById(R.id.vod_gridview_image);
			vHolder.label = (TextView) view.findViewById(R.id.vod_gridview_label);
			view.setTag(vHolder);
		}else{
			vHolder = (GridViewHolder) view.getTag();
		}
		// The position is used directly as an index into list, so list must still hold the entries
		// the grid was drawn from.
		Map<String ,String > map = list.get(position);
		vHolder.label.setText(map.get("title"));
		ab.display(vHolder.pic, map.get("poster"));
		return view;
	}
	private static class GridViewHolder{
		TextView label;
		ImageView pic;
	}
}
