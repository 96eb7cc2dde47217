// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.BaiduMap: keeps the overlays, the centre and
// the info window shown (its view placed over the middle of the MapView).
package com.baidu.mapapi.map;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {
	public static final int MAP_TYPE_NORMAL = 1;

	private final MapView mapView;
	private final List<OverlayOptions> overlays = new ArrayList<OverlayOptions>();
	private InfoWindow infoWindow;
	private LatLng center;

	BaiduMap(MapView mapView) {
		this.mapView = mapView;
	}

	/**
	 * Ignores the type in this stub, where the Baidu SDK switches the map's tiles.
	 */
	public void setMapType(int mapType) {
	}

	public void clear() {
		overlays.clear();
		hideInfoWindow();
	}

	public void addOverlay(OverlayOptions options) {
		overlays.add(options);
	}

	/**
	 * Sets the centre at once and ignores the duration, where the Baidu SDK animates the move.
	 */
	public void animateMapStatus(MapStatusUpdate update, int durationMs) {
		center = update.target;
	}

	public void showInfoWindow(InfoWindow window) {
		hideInfoWindow();
		infoWindow = window;
		window.view.setTranslationY(window.yOffset);
		mapView.addView(window.view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
	}

	private void hideInfoWindow() {
		if (infoWindow != null) {
			mapView.removeView(infoWindow.view);
			infoWindow = null;
		}
	}

	public List<OverlayOptions> getOverlays() {
		return overlays;
	}

	public InfoWindow getInfoWindow() {
		return infoWindow;
	}

	public LatLng getCenter() {
		return center;
	}
}
