// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.graphics.Canvas;

import com.amap.mapapi.core.GeoPoint;

/**
 * Stand-in for the AMap SDK's Overlay: a layer a MapView draws and offers taps to.
 */
public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * Returns true when the tap is handled, which stops it reaching the overlays below.
	 */
	public boolean onTap(GeoPoint point, MapView mapView) {
		return false;
	}
}
