/*
 * Callback for a WheelView's value change, receiving old and new values.
 */
package com.telvivan.phone.wxb.widgets;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
