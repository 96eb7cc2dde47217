/*
 * Binds contact rows for the choose-link-man screen. Each row shows a name and number, a sort-key
 * header on the first row of its section only, and a button that hands the row's ContactManBean to
 * AddLinkManActivity. Row views are recycled through ViewHolder tags. Section lookup depends on a
 * SectionIndexer supplied through setIndexer.
 */
package com.telvivan.phone.wxb.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.telvivan.base.AnlDb;
import com.telvivan.phone.wxb.R;
import com.telvivan.phone.wxb.models.ContactManBean;
import com.telvivan.phone.wxb.models.MyDbEntity;
import com.telvivan.phone.wxb.ui.equipment.AddLinkManActivity;
import com.telvivan.phone.wxb.ui.equipment.ChooseLinkManActivity;

import java.util.ArrayList;
import java.util.List;

public class ContactAdapter extends ArrayAdapter<ContactManBean> 
{
	private ChooseLinkManActivity chooseLinkManActivity;
	private List<MyDbEntity> listMyDbEntity = new ArrayList<MyDbEntity>();
	private List<String> listNumber = new ArrayList<String>();
	private int resource;
	private AnlDb db;
	/**
	 * Read for every row in loadContent, so setIndexer must be called before the list first asks
	 * for views. The indexer must follow the same order as the adapter's items.
	 */
	private SectionIndexer mIndexer;

	public ContactAdapter(Context context, int textViewResourceId,
			List<ContactManBean> objects, ChooseLinkManActivity chooseLinkManActivity) 
	{
		super(context, textViewResourceId, objects);
		this.chooseLinkManActivity = chooseLinkManActivity;
		// Kept because getView inflates this layout itself, using the activity as context.
		resource = textViewResourceId;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ContactManBean contactManBean = getItem(position);
		ViewHolder viewHolder = null;
		if (convertView == null)
		{
			// Only new rows are inflated. Recycled rows reuse the views that their ViewHolder
			// found once and stored as the row's tag.
			convertView = View.inflate(chooseLinkManActivity, resource, null);
			viewHolder = new ViewHolder(convertView);

			convertView.setTag(viewHolder);
		} else
		{
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		loadContent(position, viewHolder, contactManBean);

		return convertView;
	}

	// set content
	private void loadContent(int position, ViewHolder viewHolder,
			ContactManBean contactManBean) 
	{
		viewHolder.tvName.setText(contactManBean.getName());
		viewHolder.tvNumber.setText(contactManBean.getNumber());

		// Show the sort key header only on the first item of its section
		int section = mIndexer.getSectionForPosition(position);
		// Example: if rows 0 to 2 share header A, row 1 maps to A's section, whose first position
		// is 0. Since 1 is not 0, row 1 hides its header and only row 0 shows it.
		if (position == mIndexer.getPositionForSection(section))
		{
			viewHolder.sortKey.setText(contactManBean.getSortKey());
			viewHolder.sortKeyLayout.setVisibility(View.VISIBLE);
		}
		else
		{
			viewHolder.sortKeyLayout.setVisibility(View.GONE);
		}

		// Skip to add
		skipActivity(viewHolder, contactManBean);

	}
	// Opens AddLinkManActivity for the contact when the add button is clicked
	private void skipActivity(ViewHolder viewHolder,
			final ContactManBean contactManBean) 
	{
		// The listener is set again on every bind because a recycled row still carries the
		// listener of the contact it showed before. Replacing it makes the click send this row's
		// bean.
		viewHolder.btnIsAdd.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putSerializable("contactmanbean", contactManBean);
				intent.putExtras(bundle);
				intent.setClass(chooseLinkManActivity,
						AddLinkManActivity.class);
				// 先关闭本页，singleTop的AddLinkManActivity才会在onNewIntent收到联系人
				chooseLinkManActivity.finish();
				chooseLinkManActivity.startActivity(intent);

			}
		});

	}
	public class ViewHolder 
	{
		public TextView tvName;
		public TextView tvNumber;
		public Button btnIsAdd;
		public TextView sortKey;
		public LinearLayout sortKeyLayout;

		public ViewHolder(View view) 
		{
			tvName = (TextView) view.findViewById(R.id.name);
			sortKey = (TextView) view.findViewById(R.id.sort_key);
			tvNumber = (TextView) view.findViewById(R.id.number);
			btnIsAdd = (Button) view.findViewById(R.id.btn_add_is_or_not);
			sortKeyLayout = (LinearLayout) view.findViewById(R.id.sort_key_layout);
		}
	}
	
	public void setIndexer(SectionIndexer indexer)
	{  
		mIndexer = indexer;
	}  
}
