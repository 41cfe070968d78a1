// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.core;

/**
 * Stand-in for the AMap SDK's PoiItem: an OverlayItem made from a point of interest (the id is not
 * read by the app).
 */
public class PoiItem extends OverlayItem {

	public PoiItem(String poiId, GeoPoint point, String title, String snippet) {
		super(point, title, snippet);
	}
}
