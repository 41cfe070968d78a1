// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.geocoder;

import android.content.Context;
import android.location.Address;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for the AMap SDK's Geocoder: hands reverse geocoding on to android.location.Geocoder.
 */
public class Geocoder {
	private final android.location.Geocoder geocoder;

	public Geocoder(Context context) {
		this.geocoder = new android.location.Geocoder(context);
	}

	public List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws IOException {
		return geocoder.getFromLocation(latitude, longitude, maxResults);
	}
}
