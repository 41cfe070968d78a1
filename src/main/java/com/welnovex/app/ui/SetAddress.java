/*
 * Map screen for choosing an address. It centers on the latitude and longitude passed in, or on a
 * fixed default point when they are missing. It adds an AddressOverlay that is given poiItems,
 * selectedAddress, the search bar and the selected-address button. When an address extra is
 * present, the search bar is hidden and the button shows that address.
 */
package com.welnovex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.overlay.AddressOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图设置地址页面：点击地图选点，AddressOverlay 取得地址后点击气泡把 city/area/fulladdress/latitude/longitude
 * 交回给 SelectAddress（startActivityForResult）；从 AddressAdapter 打开时带 address/latitude/longitude 显示该地址
 */
public class SetAddress extends MapActivity {
	private AppContext appContext;
	private Intent intent;

	private Button btnBack;
	private TextView tvTitle;
	private Button ibtnTopRight;

	private LinearLayout llSearchBar;
	private Button btnSelectedAddress;

	private MapView mapView;
	private MapController mapController;
	private AddressOverlay addressOverlay;
	private List<PoiItem> poiItems = new ArrayList<PoiItem>();
	private Address selectedAddress = new Address();

	private String address;
	private double lat;
	private double lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_address);

		appContext = (AppContext) getApplication();
		intent = getIntent();
		address = intent.getStringExtra("address");
		// Missing coordinate extras default to 0, which initMap treats as no location.
		lat = intent.getDoubleExtra("latitude", 0);
		lng = intent.getDoubleExtra("longitude", 0);

		llSearchBar = (LinearLayout) findViewById(R.id.llSearchBar);
		btnSelectedAddress = (Button) findViewById(R.id.btnSelectedAddress);

		initHeader();
		initMap();
	}

	private void initMap() {
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapController = mapView.getController();

		GeoPoint centerPoint;
		// Both values must be positive; zero or negative coordinates fall back to the default
		// center.
		if (lat > 0 && lng > 0) {
			// The map API takes whole microdegrees as ints, e.g. 31.2 becomes 31200000, and the
			// cast truncates any digits beyond six decimals.
			centerPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		} else {
			centerPoint = new GeoPoint(31215617, 121552551); // 默认地图中心点：上海
		}
		mapController.setCenter(centerPoint);
		mapController.setZoom(AppConfig.MAP_ZOOM);

		// 点击地图选点，取得地址后点击气泡返回
		addressOverlay = new AddressOverlay(this, getResources().getDrawable(R.drawable.ico_map_pin_big),
				poiItems, mapView, selectedAddress, appContext, llSearchBar, btnSelectedAddress, true);
		mapView.getOverlays().add(addressOverlay);

		// 查看已有地址
		if (address != null) {
			llSearchBar.setVisibility(View.GONE);
			btnSelectedAddress.setVisibility(View.VISIBLE);
			btnSelectedAddress.setText(address);
		}
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("设置地址");
		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setVisibility(View.GONE);
	}
}
