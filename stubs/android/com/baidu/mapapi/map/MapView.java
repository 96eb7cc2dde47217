// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapView: draws no tiles; it holds the
// BaiduMap and shows the map's info window view as its child.
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}
}
