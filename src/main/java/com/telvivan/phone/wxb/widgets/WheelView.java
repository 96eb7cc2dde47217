/*
 * Draws a vertical wheel of adapter items, with the current item centred on a highlighted band and
 * its neighbours above and below, and moves the current item as the user drags. Touch handling
 * adds up drag distance in offset and steps currentItem by one each time the offset passes half an
 * item height. Items are drawn shifted by the offset that remains, and the offset is cleared on
 * release. Changing the current item notifies change listeners synchronously, and scroll listeners
 * hear the start and end of each drag. Item height is twice the text size, so setTextSize also
 * changes the measured size.
 */
package com.telvivan.phone.wxb.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * 滚轮选择控件：显示5项，中间一项为当前项，上下拖动切换
 */
public class WheelView extends View {
	private static final int VISIBLE_ITEMS = 5;

	private WheelAdapter adapter;
	/**
	 * This is an index into the adapter; setAdapter does not change it.
	 */
	private int currentItem = 0;
	private int textSize;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float lastY;
	/**
	 * This is drag distance in pixels not yet turned into an item step, held within half an item
	 * height either way during a move.
	 */
	private float offset;
	private List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The default of 18sp is converted to pixels for this display.
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18,
				getResources().getDisplayMetrics());
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setAdapter(WheelAdapter adapter) {
		this.adapter = adapter;
		requestLayout();
		invalidate();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		requestLayout();
		invalidate();
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * The index is clamped to the adapter's range; for example, 40 on a 31-item adapter becomes
	 * 30. Listeners run only on a real change and before the redraw, and a listener may change
	 * other wheels, as WheelMain does when it rebuilds the days.
	 */
	public void setCurrentItem(int index) {
		if (adapter == null || adapter.getItemsCount() == 0) {
			return;
		}
		index = Math.max(0, Math.min(index, adapter.getItemsCount() - 1));
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
			invalidate();
		}
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	private int getItemHeight() {
		return textSize * 2;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width allows textSize pixels per character plus two characters of margin; for example,
		// 40px text and 5 characters give 280px. Without an adapter, 2 characters are assumed.
		int length = adapter == null ? 2 : adapter.getMaximumLength();
		int width = textSize * (length + 2);
		int height = getItemHeight() * VISIBLE_ITEMS;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec),
				resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int itemHeight = getItemHeight();
		float centerY = getHeight() / 2f;
		paint.setColor(Color.rgb(0xE3, 0xF2, 0xFD));
		canvas.drawRect(0, centerY - itemHeight / 2f, getWidth(), centerY + itemHeight / 2f, paint);
		if (adapter == null) {
			return;
		}
		paint.setTextSize(textSize);
		// half is 3, so seven rows are drawn, one beyond each visible edge, which keeps items
		// already painted as they slide in during a drag.
		int half = VISIBLE_ITEMS / 2 + 1;
		for (int i = -half; i <= half; i++) {
			int index = currentItem + i;
			if (index < 0 || index >= adapter.getItemsCount()) {
				continue;
			}
			// Adding textSize / 3 puts the baseline below the row centre, so the glyphs sit
			// roughly in the middle of the row.
			float y = centerY + i * itemHeight + offset;
			paint.setColor(i == 0 ? Color.BLACK : Color.GRAY);
			canvas.drawText(adapter.getItem(index), getWidth() / 2f, y + textSize / 3f, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (adapter == null) {
			return false;
		}
		int itemHeight = getItemHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastY = event.getY();
			offset = 0;
			if (getParent() != null) {
				// Stops parent containers from intercepting the rest of this vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			offset += event.getY() - lastY;
			lastY = event.getY();
			// 拖过半项即切换到相邻项
			while (offset > itemHeight / 2f && currentItem > 0) {
				offset -= itemHeight;
				setCurrentItem(currentItem - 1);
			}
			while (offset < -itemHeight / 2f && currentItem < adapter.getItemsCount() - 1) {
				offset += itemHeight;
				setCurrentItem(currentItem + 1);
			}
			// At the first or last item the loops above stop, so this clamp keeps the offset from
			// growing past half an item.
			offset = Math.max(-itemHeight / 2f, Math.min(offset, itemHeight / 2f));
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			offset = 0;
			invalidate();
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			break;
		}
		return true;
	}
}
