/*
 * Draws a rounded track with a circular knob whose left edge sits offset pixels from the start,
 * and lets the user drag the knob sideways. A touch that starts to the right of the knob is
 * refused. Releasing with the knob at the far end calls the listener's onDone; any other release
 * or a cancel animates offset back to 0. resetDelayed does the same after 500 ms.
 */
package com.telvivan.phone.wxb.widgets;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * 滑动呼叫条：把滑块拖到最右端时回调onDone，松手未到底则滑回
 */
public class SlideView extends View {

	public interface SlideListener {
		void onDone(SlideView s);
	}

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF track = new RectF();
	private ListView listView;
	private SlideListener listener;
	private float downX;
	/**
	 * Ranges from 0 to width minus height, because the knob's diameter equals the view height.
	 */
	private int offset;

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(14 * getResources().getDisplayMetrics().density);
	}

	/**
	 * 拖动时不让列表拦截滑动
	 */
	public void setListView(ListView listView) {
		this.listView = listView;
	}

	public void setSlideListener(SlideListener listener) {
		this.listener = listener;
	}

	public void resetDelayed() {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				slideBack();
			}
		}, 500);
	}

	private void slideBack() {
		ValueAnimator animator = ValueAnimator.ofInt(offset, 0);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator a) {
				offset = (Integer) a.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Last offset the knob can reach: with width 600 and height 100, end is 500, and the knob
		// touches the right edge at offset 500.
		int end = getWidth() - getHeight();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Any press at or left of the knob's right edge starts a drag, including a press on
			// the empty track to the knob's left.
			if (event.getX() > offset + getHeight()) {
				return false;
			}
			if (listView != null) {
				listView.requestDisallowInterceptTouchEvent(true);
			}
			// downX stores the finger position minus offset, so the knob keeps its grab point.
			// With offset 50 and a touch at 80, downX is 30; moving to 230 gives offset 200.
			downX = event.getX() - offset;
			return true;
		case MotionEvent.ACTION_MOVE:
			offset = (int) Math.max(0, Math.min(end, event.getX() - downX));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			// With no listener set, a knob that reaches the end still slides back.
			if (offset >= end && listener != null) {
				listener.onDone(this);
			} else {
				slideBack();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			slideBack();
			return true;
		}
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float r = getHeight() / 2f;
		track.set(0, 0, getWidth(), getHeight());
		paint.setColor(0xFFE0E0E0);
		canvas.drawRoundRect(track, r, r, paint);
		paint.setColor(0xFF616161);
		canvas.drawText("滑动呼叫", getWidth() / 2f, r + paint.getTextSize() / 3, paint);
		paint.setColor(0xFF43A047);
		canvas.drawCircle(offset + r, r, r, paint);
	}
}
