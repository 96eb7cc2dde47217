/*
 * Lists the user's linked people, showing a display name, an avatar and a bind marker, and opens
 * DeleteLinManActivity for the tapped person. Every click's extras carry the user id, creation
 * time and token given to the constructor, unchanged, together with that row's LinkManBean. Rows
 * are recycled through ViewHolder tags.
 */
package com.telvivan.phone.wxb.ui.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvivan.base.AnlBitmap;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.LinkManBean;
import com.telvivan.phone.wxb.ui.equipment.DeleteLinManActivity;
import com.telvivan.phone.wxb.ui.equipment.LinkManActivity;

import java.util.List;

public class MyLinkAdapter extends BaseAdapter 
{
	private LinkManActivity activity;
	private List<LinkManBean> list;
	private String userId;
	private long creatTime;
	private String token;
	private AnlBitmap anlBitmap;

	public MyLinkAdapter(LinkManActivity linkManActivity,
			List<LinkManBean> lstLinkManBean, String userid, long creattime,
			String tokenid) 
	{
		this.activity = linkManActivity;
		this.list = lstLinkManBean;
		userId = userid;
		creatTime = creattime;
		token = tokenid;
	}

	@Override
	public int getCount() 
	{
		// A null list counts as empty, so the list view asks for no rows and never reaches
		// getItem's null result.
		return list != null ? list.size() : 0;
	}

	@Override
	public LinkManBean getItem(int position) 
	{
		return list != null ? list.get(position) : null;
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Assigned here because loadContent uses anlBitmap to load avatars and needs it set before
		// the row is filled.
		anlBitmap = AnlBitmap.create(activity);

		LinkManBean linkManBean = getItem(position); // 备注：list为null时getItem()返回null
		ViewHolder viewHolder = null;
		if (null == convertView)
		{
			convertView = View.inflate(activity, R.layout.adapter_linkman,
					null);
			viewHolder = new ViewHolder(convertView);
			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		loadContent(viewHolder, linkManBean, convertView);
		return convertView;

	}

	// set content
	private void loadContent(ViewHolder viewHolder,
			final LinkManBean linkManBean, View convertView) 
	{
		// A stored name of the literal text "null" falls back to the username. Because equals is
		// called on the result of getName, the name itself must not be null.
		if (linkManBean.getName().equals("null")) {
			viewHolder.tvName.setText(linkManBean.getUsername());
		} else {
			viewHolder.tvName.setText(linkManBean.getName());
		}

		if (linkManBean.getAvatar() != null && linkManBean.getAvatar().length()>0) {
			anlBitmap.display(viewHolder.igHead, linkManBean.getAvatar());
		} else {
			viewHolder.igHead.setImageDrawable(activity.getResources()
					.getDrawable(R.drawable.avatar));
		}

		// Only bind values 1 and 0 change the marker. Any other value leaves whatever visibility
		// the recycled row had before.
		if (linkManBean.getBind() == 1) 
		{
			viewHolder.btnBind.setVisibility(View.VISIBLE);
		} else if (linkManBean.getBind() == 0) 
		{
			viewHolder.btnBind.setVisibility(View.INVISIBLE);
		}
		
		// The whole row is the click target. The listener is replaced on each bind, so a recycled
		// row opens the person it now shows.
		convertView.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();

				bundle.putString("user_id", userId);
				bundle.putLong("creat_time", creatTime);
				bundle.putString("token", token);
				// Reads the name at click time. This holder belongs to the row whose listener is
				// set here, so the value is the name loadContent displayed, including the username
				// fallback.
				bundle.putString("username", viewHolder.tvName.getText().toString()); // 备注：此处将显示的名称传给下一个Activity
				bundle.putString("userphone", linkManBean.getNumber());
				
				bundle.putSerializable("linkmanbean", linkManBean); // 备注：此处传入的是一条完整的好友信息

				intent.putExtras(bundle);
				intent.setClass(activity, DeleteLinManActivity.class);
				activity.startActivity(intent);
			}
		});
		

	}

	public class ViewHolder 
	{
		public ImageView igHead;
		public TextView tvName;
		public Button btnBind;

		public ViewHolder(View view) 
		{
			this.igHead = (ImageView) view.findViewById(R.id.ig_head);
			this.tvName = (TextView) view.findViewById(R.id.tv_name);
			this.btnBind = (Button) view.findViewById(R.id.btn_bind);
		}
	}
}
