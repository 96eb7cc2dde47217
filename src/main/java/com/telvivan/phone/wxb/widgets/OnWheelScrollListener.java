/*
 * Callbacks fired when a WheelView's scrolling starts and when it finishes.
 */
package com.telvivan.phone.wxb.widgets;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
