/*
 * The host's part: the device's geocoder where Robolectric plays the device. Robolectric's own
 * ShadowGeocoder keeps its answer on each Geocoder object, and the app makes its own, so this
 * shadow answers every Geocoder with the address that the host gives the device's position.
 */
package com.welnovex.stubs.host;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class DeviceGeocoder {
	private static final List<Address> addresses = new ArrayList<Address>();

	/** Gives the device's position its address, with the fields the app reads. */
	public static void place(double latitude, double longitude, String locality, String subLocality, String featureName) {
		Address address = new Address(Locale.CHINA);
		address.setLatitude(latitude);
		address.setLongitude(longitude);
		address.setLocality(locality);
		address.setSubLocality(subLocality);
		address.setFeatureName(featureName);
		addresses.clear();
		addresses.add(address);
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		// Coordinates are ignored and unchecked; Android's Geocoder throws
		// IllegalArgumentException for out-of-range ones.
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}
}
