// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.graphics.Point;

import com.amap.mapapi.core.GeoPoint;

/**
 * Stand-in for the AMap SDK's Projection: Web Mercator between GeoPoints and the MapView's pixels,
 * 256 << zoom pixels around the world, the map's centre at the middle of the view.
 */
public class Projection {
	private final MapView mapView;

	Projection(MapView mapView) {
		this.mapView = mapView;
	}

	public Point toPixels(GeoPoint point, Point out) {
		if (out == null) {
			out = new Point();
		}
		GeoPoint center = mapView.getMapCenter();
		out.x = (int) Math.round(worldX(point) - worldX(center) + mapView.mapWidth() / 2.0);
		out.y = (int) Math.round(worldY(point) - worldY(center) + mapView.mapHeight() / 2.0);
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		GeoPoint center = mapView.getMapCenter();
		double world = worldSize();
		double wx = worldX(center) + x - mapView.mapWidth() / 2.0;
		double wy = worldY(center) + y - mapView.mapHeight() / 2.0;
		double lng = (wx / world - 0.5) * 360;
		double lat = Math.toDegrees(2 * Math.atan(Math.exp((0.5 - wy / world) * 2 * Math.PI)) - Math.PI / 2);
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lng * 1E6));
	}

	private double worldSize() {
		return 256.0 * Math.pow(2, mapView.getZoomLevel());
	}

	private double worldX(GeoPoint point) {
		return (point.getLongitudeE6() / 1E6 / 360 + 0.5) * worldSize();
	}

	private double worldY(GeoPoint point) {
		double lat = Math.toRadians(point.getLatitudeE6() / 1E6);
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize();
	}
}
