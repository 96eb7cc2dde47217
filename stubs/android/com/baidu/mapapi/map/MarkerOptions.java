// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MarkerOptions: a marker's position, icon, z order and title.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
	private LatLng position;
	private BitmapDescriptor icon;
	private int zIndex;
	private String title;

	public MarkerOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public MarkerOptions icon(BitmapDescriptor icon) {
		this.icon = icon;
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	public MarkerOptions title(String title) {
		this.title = title;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}
}
