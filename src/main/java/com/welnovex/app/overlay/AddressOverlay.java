/*
 * Lets the user pick a location on the map and turns it into an address. A tap on empty map
 * replaces the single marker with one at the tapped point, centres the map there and shows a pin
 * popup. A reverse-geocoding lookup runs on a worker thread, and its reply fills the caller's
 * selectedAddress object and the button text. Tapping the address label then hands that address
 * back to the calling Activity as its result and finishes it. The poiItems list is shared with the
 * caller and rewritten on each tap.
 */
package com.welnovex.app.overlay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.ItemizedOverlay;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.api.sdk.model.LatLng;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.ui.SelectAddress;

import java.util.List;

public class AddressOverlay extends ItemizedOverlay<PoiItem> {
	private Context context;
	private AppContext appContext;
	private List<PoiItem> poiItems;
	private MapView mapView;
	private View popView;
	private LinearLayout llSearchBar;
	private Button btnSelectedAddress;
	/**
	 * When false, the popup's select row is hidden, so the pin only marks the location.
	 */
	private Boolean selectAddres;
	/**
	 * Caller-owned object updated in place; its LatLng also identifies the latest tap, so replies
	 * to older taps can be dropped.
	 */
	private Address selectedAddress;

	public AddressOverlay(Context context, Drawable drawable, List<PoiItem> poiItems, MapView mapView, Address selectedAddress,
						  AppContext appContext, LinearLayout llSearchBar, Button btnSelectedAddress, Boolean selectAddress) {
		super(drawable);
		this.context = context;
		this.appContext = appContext;
		this.poiItems = poiItems;
		this.mapView = mapView;
		this.selectedAddress = selectedAddress;
		this.llSearchBar = llSearchBar;
		this.btnSelectedAddress = btnSelectedAddress;
		this.selectAddres = selectAddress;

		// One popup view is inflated and added to the map once, reused for every tap, and kept
		// hidden until the first one.
		popView = LayoutInflater.from(this.context).inflate(
				R.layout.map_address_pin, null);
		this.mapView.addView(popView, new MapView.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null,
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		popView.setVisibility(View.GONE);

		// Makes the overlay pick up any items already in the list passed in.
		populate();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shoadow) {
		super.draw(canvas, mapView, shoadow);
	}

	@Override
	public boolean onTap(GeoPoint point, MapView mapView) {
		// The base class returns false when no existing marker was hit; the tapped point then
		// becomes the only item and is handled as index 0. Returning false in both cases lets the
		// map keep handling the event.
		if (!super.onTap(point, mapView)) {
			PoiItem overlayItem = new PoiItem("", point, "", "");
			addOverlayItem(overlayItem);
			mapView.getController().animateTo(point);
			onTap(0);
		}
		return false;
	}

	private void addOverlayItem(PoiItem overlay) {
		// Clearing before adding keeps at most one marker; populate must follow so size and
		// createItem see the new list.
		poiItems.clear();
		poiItems.add(overlay);
		populate();
	}

	@Override
	protected boolean onTap(int index) {
		super.onTap(index);

		PoiItem item = poiItems.get(index);
		TextView tvAddress = (TextView) popView.findViewById(R.id.tvAddress);
		LinearLayout llSelectedAddress = (LinearLayout) popView
				.findViewById(R.id.llSelectedAddress);
		llSearchBar.setVisibility(View.GONE);
		btnSelectedAddress.setVisibility(View.VISIBLE);
		// The button shows this loading text until a successful geocoder reply replaces it.
		btnSelectedAddress.setText("获取中…");
		LatLng latLng = new LatLng();
		// The point stores microdegrees, e.g. 39904200 / 1E6 = 39.9042 degrees.
		latLng.Latitude = item.getPoint().getLatitudeE6() / 1E6;
		latLng.Longitude = item.getPoint().getLongitudeE6() / 1E6;
		selectedAddress.LatLng = latLng;
		// Blanking these stops a previous tap's address from being returned; the label's click
		// handler refuses while FullAddress is empty.
		selectedAddress.Area = "";
		selectedAddress.FullAddress = "";
		loadAddr(item.getPoint(), tvAddress);

		// 将PopupView 显示在对应的OverlayItem的位置
		setFocus(item);
		MapView.LayoutParams geoLP = (MapView.LayoutParams) popView
				.getLayoutParams();
		// Anchoring the popup's layout params to the point keeps it on the marker as the map pans.
		geoLP.point = item.getPoint();
		mapView.updateViewLayout(popView, geoLP);
		popView.setVisibility(View.VISIBLE);
		// 将对应的OverlayItem移动到地图中央
		MapController mapContro = mapView.getController();
		mapContro.animateTo(poiItems.get(index).getPoint());
		if (!selectAddres) {
			llSelectedAddress.setVisibility(View.GONE);
		}
		return true;
	}

	private void loadAddr(final GeoPoint point, final TextView tvAddress) {
		// The Handler is bound to the looper of the thread calling loadAddr, which lets
		// handleMessage touch views while the lookup runs elsewhere.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// Only what == 0 carries an address; on failure (-1) the button keeps its loading
				// text. A reply for an earlier tap than the latest one is dropped.
				if (msg.what == 0 && selectedAddress.LatLng.Latitude == point.getLatitudeE6() / 1E6
						&& selectedAddress.LatLng.Longitude == point.getLongitudeE6() / 1E6) {
					try {
						android.location.Address address = (android.location.Address) msg.obj;
						selectedAddress.City = address.getLocality();
						selectedAddress.Area = address.getSubLocality();
						// A part the geocoder left out (null) is left out here too.
						selectedAddress.FullAddress = new StringBuilder()
								.append(address.getSubLocality() == null ? "" : address.getSubLocality())
								.append(address.getFeatureName() == null ? "" : address.getFeatureName()).toString();
						// The listener is only set after a successful reply, so a first tap's
						// label does nothing until then. Later taps reuse it and get the waiting
						// message while FullAddress is blank.
						tvAddress.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								if (!StringUtils
										.isEmpty(selectedAddress.FullAddress)) {
									Intent data = new Intent(context,
											SelectAddress.class);
									// These extra keys are what the calling Activity reads from
									// the result.
									data.putExtra("city", selectedAddress.City);
									data.putExtra("area", selectedAddress.Area);
									data.putExtra("fulladdress",
											selectedAddress.FullAddress);
									data.putExtra("latitude",
											selectedAddress.LatLng.Latitude);
									data.putExtra("longitude",
											selectedAddress.LatLng.Longitude);
									((Activity) context).setResult(
											Activity.RESULT_OK, data);
									((Activity) context).finish();
								} else {
									UIHelper.showMessage(context, "等待获取地址…");
								}
							}
						});
						btnSelectedAddress
								.setText(selectedAddress.FullAddress);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		// Each tap starts its own thread, so replies may arrive out of order; the coordinate check
		// in handleMessage handles that.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.obj = appContext.getAddressFromLocation(
							point.getLatitudeE6() / 1E6,
							point.getLongitudeE6() / 1E6);
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	protected PoiItem createItem(int i) {
		return poiItems.get(i);
	}

	@Override
	public int size() {
		return poiItems.size();
	}

	public void dismiss() {
		// Empties the shared list and detaches the popup; the overlay is not repopulated here.
		poiItems.clear();
		mapView.removeView(popView);
	}
}
