// Stand-in for the AMap map SDK (not served by any registry), so the app runs here.
package com.amap.mapapi.map;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.mapapi.core.PoiItem;

import java.util.List;

/**
 * Stand-in for the AMap SDK's PoiOverlay: markers for a list of PoiItems; a tap on one shows the
 * popup view from getPopupView on the map (one at a time), with getPopupBackground and placed by
 * getLayoutParam.
 */
public class PoiOverlay extends ItemizedOverlay<PoiItem> {
	private final List<PoiItem> poiItems;
	private MapView mapView;
	private View popupView;

	public PoiOverlay(Drawable drawable, List<PoiItem> poiItems) {
		super(drawable);
		this.poiItems = poiItems;
		populate();
	}

	@Override
	protected PoiItem createItem(int i) {
		return poiItems.get(i);
	}

	@Override
	public int size() {
		return poiItems.size();
	}

	public void addToMap(MapView mapView) {
		this.mapView = mapView;
		mapView.getOverlays().add(this);
	}

	/**
	 * Takes the overlay and its popup off the map it was added to.
	 */
	public void removeFromMap() {
		if (mapView != null) {
			closePopup();
			mapView.getOverlays().remove(this);
			mapView.invalidate();
			mapView = null;
		}
	}

	@Override
	protected boolean onTap(int index) {
		closePopup();
		popupView = getPopupView(poiItems.get(index));
		Drawable background = getPopupBackground();
		if (background != null) {
			popupView.setBackgroundDrawable(background);
		}
		mapView.addView(popupView, getLayoutParam(index));
		return true;
	}

	private void closePopup() {
		if (popupView != null) {
			mapView.removeView(popupView);
			popupView = null;
		}
	}

	protected View getPopupView(PoiItem item) {
		TextView view = new TextView(mapView.getContext());
		view.setText(item.getTitle());
		return view;
	}

	protected Drawable getPopupBackground() {
		return null;
	}

	protected MapView.LayoutParams getLayoutParam(int index) {
		return new MapView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, poiItems.get(index).getPoint(), 0, 0,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
	}
}
