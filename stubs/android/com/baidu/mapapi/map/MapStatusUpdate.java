// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate: a new centre (the zoom changes nothing on a map without tiles).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapStatusUpdate {
	final LatLng target;

	MapStatusUpdate(LatLng target) {
		this.target = target;
	}
}
