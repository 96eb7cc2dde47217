// Stand-in for the SwipeMenuListView library's com.baoyz.swipemenulistview.SwipeMenuListView: a ListView
// whose row, dragged to the left, slides aside to show the menu the creator built (dragged to the
// right, it closes); tapping a menu item calls the listener with the row's position and the item's index.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class SwipeMenuListView extends ListView {
	public interface OnMenuItemClickListener {
		boolean onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator creator;
	private OnMenuItemClickListener listener;
	private final int slop;
	private float downX, downY;
	private boolean swiping;
	private Row openRow;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		slop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		this.creator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new BaseAdapter() {
			public int getCount() {
				return adapter.getCount();
			}

			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			public View getView(int position, View convertView, ViewGroup parent) {
				Row row = convertView instanceof Row ? (Row) convertView : new Row();
				row.bind(position, adapter.getView(position, row.content, parent));
				return row;
			}
		});
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping) {
			float dx = ev.getX() - downX;
			View row = getChildAt(pointToPosition((int) downX, (int) downY) - getFirstVisiblePosition());
			if (row instanceof Row && Math.abs(dx) > slop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
				((Row) row).setOpen(dx < 0);
			}
		}
		return swiping || super.dispatchTouchEvent(ev);
	}

	private class Row extends FrameLayout {
		final SwipeMenu menu = new SwipeMenu();
		final LinearLayout menuLayout;
		int menuWidth;
		View content;
		int position;

		Row() {
			super(SwipeMenuListView.this.getContext());
			if (creator != null) {
				creator.create(menu);
			}
			menuLayout = new LinearLayout(getContext());
			for (int i = 0; i < menu.items.size(); i++) {
				final int index = i;
				SwipeMenuItem item = menu.items.get(i);
				// In this stub a button shows only the item's icon; the library's SwipeMenuItem
				// can also carry a title.
				ImageView button = new ImageView(getContext());
				button.setBackground(item.background);
				button.setImageResource(item.icon);
				button.setScaleType(ImageView.ScaleType.CENTER);
				button.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (listener == null || !listener.onMenuItemClick(position, menu, index)) {
							setOpen(false);
						}
					}
				});
				menuLayout.addView(button, new LinearLayout.LayoutParams(item.width, LayoutParams.MATCH_PARENT));
				menuWidth += item.width;
			}
			addView(menuLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		}

		void bind(int position, View view) {
			this.position = position;
			if (view != content) {
				removeView(content);
				content = view;
				addView(view);
			}
			setOpen(false);
		}

		/**
		 * Moves the row to its open or closed place at once, where the library slides it with an
		 * animation.
		 */
		void setOpen(boolean open) {
			if (open && openRow != null && openRow != this) {
				openRow.setOpen(false);
			}
			if (open || openRow == this) {
				openRow = open ? this : null;
			}
			content.setTranslationX(open ? -menuWidth : 0);
			menuLayout.setVisibility(open ? VISIBLE : INVISIBLE);
		}
	}
}
