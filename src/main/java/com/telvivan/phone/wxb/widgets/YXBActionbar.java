/*
 * Custom title bar that inflates yxb_actionbar into itself and keeps references to its title, left
 * and right tap areas, and icons. Callers use the setters to show the title or either side area,
 * attach a click handler to it, and optionally replace its icon.
 */
package com.telvivan.phone.wxb.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvivan.phone.wxb.R;

public class YXBActionbar extends RelativeLayout {

	private TextView title;
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;

	private ImageView leftIV;
	private ImageView rightIV;

	/**
	 * This constructor does not inflate the layout, so every view field stays null.
	 */
	public YXBActionbar(Context context) {
		super(context);
	}

	/**
	 * The constructor used when the bar is declared in XML; it delegates with a default style of
	 * 0.
	 */
	public YXBActionbar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public YXBActionbar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.yxb_actionbar, this);

		title = (TextView) findViewById(R.id.actionbar_title);
		leftLayout = (RelativeLayout) findViewById(R.id.actionbar_rlayout_left);
		rightLayout = (RelativeLayout) findViewById(R.id.actionbar_rlayout_right);

		leftIV = (ImageView) findViewById(R.id.actionbar_iv_left);
		rightIV = (ImageView) findViewById(R.id.actionbar_iv_right);
	}

	public void setTitle(String title) {
		this.title.setVisibility(View.VISIBLE);
		this.title.setText(title);
	}

	/**
	 * The listener goes on the whole side layout rather than the ImageView, so the whole area
	 * responds to taps. Passing -1 as img keeps the icon already set in the layout, and any other
	 * value replaces the icon's background resource.
	 */
	public void setLeft(OnClickListener clickListener, int img) {
		leftLayout.setOnClickListener(clickListener);
		leftLayout.setVisibility(View.VISIBLE);
		if (img != -1) {
			leftIV.setBackgroundResource(img);
		}
	}

	/**
	 * Same rules as setLeft, applied to the right-hand area.
	 */
	public void setRight(OnClickListener clickListener, int img) {
		rightLayout.setOnClickListener(clickListener);
		rightLayout.setVisibility(View.VISIBLE);
		if (img != -1) {
			rightIV.setBackgroundResource(img);
		}
	}


}
