/*
 * Shows one location on a map. When the from extra is "task" the data comes from a serialized
 * Task; otherwise it comes from the shop name, address and lat/lng extras. The title, address and
 * coordinates read in onCreate then feed the header text, the address label and a single-pin
 * PoiOverlay centered on that point.
 */
package com.welnovex.app.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.PoiOverlay;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.AppConfig;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 地图单点页面：显示一个供应商门店（from "supplier"：lat/lng/address/shopName）或一个任务（from "task"：task）的位置
 */
public class SingleMap extends MapActivity {
	private Intent intent;

	private Button btnBack;
	private TextView tvTitle;
	private Button ibtnTopRight;
	private TextView tvAddress;

	private MapView mapView;
	private MapController mapController;
	private PoiOverlay poiOverlay;

	private String title;
	private String address;
	private double lat;
	private double lng;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_map);

		intent = getIntent();
		// Anything but "task", including a missing from extra, takes the supplier branch.
		if ("task".equals(intent.getStringExtra("from"))) {
			Task task = (Task) intent.getSerializableExtra("task");
			title = task.Title;
			// A task without an Address shows an empty address line.
			address = task.Address != null ? task.Address.FullAddress : "";
			lat = task.Latitude;
			lng = task.Longitude;
		} else {
			title = intent.getStringExtra("shopName");
			address = intent.getStringExtra("address");
			// Missing coordinates default to 0 and are drawn as given, with no fallback center.
			lat = intent.getDoubleExtra("lat", 0);
			lng = intent.getDoubleExtra("lng", 0);
		}

		tvAddress = (TextView) findViewById(R.id.tvAddress);
		tvAddress.setText(address);

		// initHeader sets the title, so the extras must be read before it runs.
		initHeader();
		initMap();
	}

	private void initMap() {
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapController = mapView.getController();

		// Degrees become microdegrees, e.g. 22.5 becomes 22500000.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		mapController.setCenter(point);
		mapController.setZoom(AppConfig.MAP_ZOOM);

		List<PoiItem> poiItems = new ArrayList<PoiItem>();
		// The pin has an empty id and is labelled with the title and address.
		poiItems.add(new PoiItem("", point, title, address));
		poiOverlay = new PoiOverlay(getResources().getDrawable(R.drawable.ico_map_pin_big), poiItems);
		poiOverlay.addToMap(mapView);
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(title);
		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setVisibility(View.GONE);
	}
}
