/*
 * Wraps a Context to report the display height in pixels, taken from its current display metrics.
 */
package com.telvivan.phone.wxb.widgets;

import android.content.Context;

/**
 * 屏幕尺寸信息
 */
public class ScreenInfo {
	private Context context;

	public ScreenInfo(Context context) {
		this.context = context;
	}

	/** 屏幕高度(px) */
	public int getHeight() {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
