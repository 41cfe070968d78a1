// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.poisearch;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;

/**
 * Stand-in for the AMap SDK's PoiSearch: only its SearchBound is used (no search over the network).
 */
public class PoiSearch {

	/**
	 * The area a MapView shows now, by its lower-left and upper-right corners.
	 */
	public static class SearchBound {
		private final GeoPoint lowerLeft;
		private final GeoPoint upperRight;

		public SearchBound(MapView mapView) {
			int w = mapView.mapWidth(), h = mapView.mapHeight();
			lowerLeft = mapView.getProjection().fromPixels(0, h);
			upperRight = mapView.getProjection().fromPixels(w, 0);
		}

		public GeoPoint getLowerLeft() {
			return lowerLeft;
		}

		public GeoPoint getUpperRight() {
			return upperRight;
		}
	}
}
