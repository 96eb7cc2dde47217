// Stand-in for the SwipeMenuListView library's com.baoyz.swipemenulistview.SwipeMenuItem: one button of a row's menu.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
	Drawable background;
	int width;
	int icon;

	public SwipeMenuItem(Context context) {
	}

	public void setBackground(Drawable background) {
		this.background = background;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}
}
