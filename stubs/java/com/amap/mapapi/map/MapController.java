// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import com.amap.mapapi.core.GeoPoint;

/**
 * Stand-in for the AMap SDK's MapController: moves and zooms its MapView (moves are immediate).
 */
public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	public int setZoom(int zoomLevel) {
		mapView.zoomTo(zoomLevel);
		return zoomLevel;
	}
}
