// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.core;

/**
 * Stand-in for the AMap SDK's GeoPoint (no registry serves the SDK): a point in integer
 * microdegrees.
 */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
