// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import com.amap.mapapi.core.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's MyLocationOverlay: takes the device position from Android's
 * LocationManager (last known position on enabling, then updates from every enabled provider),
 * runs the first-fix runnables on the first position, and draws a dot there.
 */
public class MyLocationOverlay extends Overlay implements LocationListener {
	private final LocationManager locationManager;
	private final MapView mapView;
	private final List<Runnable> firstFixRunnables = new ArrayList<Runnable>();
	private GeoPoint myLocation;

	public MyLocationOverlay(Context context, MapView mapView) {
		this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.mapView = mapView;
	}

	public boolean enableMyLocation() {
		List<String> providers = locationManager.getProviders(true);
		for (String provider : providers) {
			locationManager.requestLocationUpdates(provider, 2000, 10, this);
		}
		for (String provider : providers) {
			Location last = locationManager.getLastKnownLocation(provider);
			if (last != null) {
				onLocationChanged(last);
				break;
			}
		}
		return !providers.isEmpty();
	}

	public void disableMyLocation() {
		locationManager.removeUpdates(this);
	}

	public GeoPoint getMyLocation() {
		return myLocation;
	}

	/**
	 * Runs the runnable now when a position is known (true), else on the first position (false).
	 */
	public boolean runOnFirstFix(Runnable runnable) {
		if (myLocation != null) {
			runnable.run();
			return true;
		}
		firstFixRunnables.add(runnable);
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		boolean first = myLocation == null;
		myLocation = new GeoPoint((int) (location.getLatitude() * 1E6), (int) (location.getLongitude() * 1E6));
		mapView.invalidate();
		if (first) {
			for (Runnable runnable : firstFixRunnables) {
				runnable.run();
			}
			firstFixRunnables.clear();
		}
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (myLocation != null && !shadow) {
			Point at = mapView.getProjection().toPixels(myLocation, null);
			Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			paint.setColor(0xFF2A7DE1);
			canvas.drawCircle(at.x, at.y, 8, paint);
		}
	}
}
