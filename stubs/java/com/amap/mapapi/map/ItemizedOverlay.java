// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AMap SDK's ItemizedOverlay: keeps the items read by populate() from size() and
 * createItem(int), draws the marker with its bottom centre on each item, and turns a tap on a marker
 * into onTap(index).
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public void setFocus(Item item) {
		// Every marker is drawn alike here, so the focus changes nothing.
	}

	/**
	 * Called for a tap on the marker of the item at index; true when handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		Point tap = mapView.getProjection().toPixels(point, null);
		Point at = new Point();
		int w = defaultMarker.getIntrinsicWidth(), h = defaultMarker.getIntrinsicHeight();
		// The topmost (last drawn) marker wins.
		for (int i = items.size() - 1; i >= 0; i--) {
			mapView.getProjection().toPixels(items.get(i).getPoint(), at);
			if (Math.abs(tap.x - at.x) <= w / 2 && tap.y <= at.y && tap.y >= at.y - h) {
				return onTap(i);
			}
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) {
			return;
		}
		Point at = new Point();
		int w = defaultMarker.getIntrinsicWidth(), h = defaultMarker.getIntrinsicHeight();
		for (Item item : items) {
			mapView.getProjection().toPixels(item.getPoint(), at);
			defaultMarker.setBounds(at.x - w / 2, at.y - h, at.x + w / 2, at.y);
			defaultMarker.draw(canvas);
		}
	}
}
