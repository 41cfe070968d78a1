// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.location;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationListener;
import android.location.LocationManager;

/**
 * Stand-in for the AMap SDK's LocationManagerProxy: hands each call on to Android's
 * LocationManager.
 */
public class LocationManagerProxy {
	private final LocationManager locationManager;

	private LocationManagerProxy(LocationManager locationManager) {
		this.locationManager = locationManager;
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
	}

	public String getBestProvider(Criteria criteria, boolean enabledOnly) {
		return locationManager.getBestProvider(criteria, enabledOnly);
	}

	public void requestLocationUpdates(String provider, long minTime, float minDistance, LocationListener listener) {
		locationManager.requestLocationUpdates(provider, minTime, minDistance, listener);
	}

	public void removeUpdates(LocationListener listener) {
		locationManager.removeUpdates(listener);
	}

	/**
	 * (The SDK's spelling.) The system LocationManager needs no release, so this does nothing.
	 */
	public void destory() {
	}
}
