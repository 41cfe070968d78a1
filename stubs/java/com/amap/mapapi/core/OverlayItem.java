// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.core;

/**
 * Stand-in for the AMap SDK's OverlayItem: a point on the map with a title.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
