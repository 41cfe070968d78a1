/*
 * Shows suppliers on a map around a position passed in the starting intent, and lets the user
 * filter them by channel and tag. Each search takes the map's visible bounds plus the current
 * channelUrlName and tagUrlName and runs on a worker thread in loadSupplier. The handler from
 * getSuppliersHandler then swaps the supplier overlay for markers built from the result. Searches
 * are started by the first location fix, by the end of each touch on the map, and by each filter
 * choice. Tapping the title opens a popup: its left list holds channels fetched once by
 * loadChannels, and its right list holds the chosen channel's tags.
 */
package com.welnovex.app.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.PoiOverlay;
import com.amap.mapapi.poisearch.PoiSearch;
import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.FilterbarChannelAdapter;
import com.welnovex.app.adapter.FilterbarTagAdapter;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.overlay.MapSupplierOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近供应商地图选址 界面
 *
 */
public class MapSuppliers extends MapActivity {
	
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	
	private AppContext appContext;
	private Intent intent;
	
	private LinearLayout llMyLocation;
	private TextView tvMyAddress;
	private String address;
	private double lat;
	private double lng;
	private MapView mapView;
	
	private MapController mapController;
	private GeoPoint centerPoint;
	private MyLocationOverlay locationOverlay;
	private PoiOverlay poiOverlay;
	private Handler suppliersHandler;
	/**
	 * Holds the last result the suppliers handler accepted, meaning the latest search and not a
	 * failure.
	 */
	private ListResult<SummarySupplier> suppliersResult;
	private int supplierSearches;// 最近一次搜索的序号
	private Handler channelsHanlder;
	private LinearLayout llSelectedSupplier;
	private ImageView ivAvatar;					// 供应商Logo
	private TextView tvShopName;				// 供应商名
	private TextView tvTags;
	private TextView tvShopAddress;
	private ImageView ivDepositPaided;
	private ImageView ivAcceptGold;
	private ImageView ivRealName;
	private ImageView ivEnterprise;
	
	private View channelPopView;
	private ListView channelPopViewLeft;
	private ListView channelPopViewRight;
	private PopupWindow channelPopupWindow;
	/**
	 * Shared by the channel adapter and the channels handler. Index 0 is always the "all channels"
	 * entry with id 0, added before the fetch, so fetched channels are appended after it.
	 */
	private List<Channel> channels = new ArrayList<Channel>();
	/**
	 * Both stay null until a tag is picked, and are reset to null when "all channels" is chosen;
	 * they are passed as-is to every search.
	 */
	private String channelUrlName;
	private String tagUrlName;
	
	/**
	 * Receives what 1 from the runOnFirstFix callback, so that recentring the map and starting the
	 * search happen on the thread that created this activity.
	 */
	private Handler locationHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				mapController.setCenter(locationOverlay.getMyLocation());// 设置成系统获取的地图坐标
				mapController.animateTo(locationOverlay.getMyLocation()); // 移动地图到当前经纬度
				loadSupplier(suppliersHandler, new PoiSearch.SearchBound(mapView), 
						channelUrlName, tagUrlName);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_suppliers);
		
		appContext = (AppContext) getApplication();
		intent = getIntent();
		// A missing lat or lng reads as 0, which initMap treats as "no position" and replaces with
		// the default centre.
		address = intent.getStringExtra("address");
		lat = intent.getDoubleExtra("lat", 0);
		lng = intent.getDoubleExtra("lng", 0);
		
		tvMyAddress = (TextView) this.findViewById(R.id.tvAddress);
		llMyLocation = (LinearLayout) this.findViewById(R.id.llMyLocation);
		tvMyAddress.setText(address);

		// The selected-supplier views must be looked up before initMap, because any search result
		// hands them to the overlay.
		initHeader();
		initSelectedSupplier();
		initMap();
	}
	
	private void initSelectedSupplier() {
		llSelectedSupplier = (LinearLayout) this.findViewById(R.id.llSelectedSupplier);
		ivAvatar = (ImageView) this.findViewById(R.id.ivAvatar);
		tvShopName = (TextView) this.findViewById(R.id.tvShopName);
		tvTags = (TextView) this.findViewById(R.id.tvTags);
		tvShopAddress = (TextView) this.findViewById(R.id.tvShopAddress);
		ivAcceptGold = (ImageView) this.findViewById(R.id.ivAcceptGold);
		ivDepositPaided = (ImageView) this.findViewById(R.id.ivDepositPaided);
		ivEnterprise = (ImageView) this.findViewById(R.id.ivEnterprise);
		ivRealName = (ImageView) this.findViewById(R.id.ivRealName);
	}
	
	// 加载当前地图范围内的供应商信息
	private void loadSupplier(final Handler handler, final PoiSearch.SearchBound searchBound, 
			final String channelUrlName, final String tagUrlName) {
		// The search runs on a worker thread; the result goes back through the handler as what 0
		// with the list, or what -1 on any exception, and arg1 the search's number.
		final int search = ++supplierSearches;
		// search is captured before the thread starts, so each thread reports the number that was
		// current when it was launched. Later searches bump the counter and make this answer
		// stale.
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				ListResult<SummarySupplier> lst = null;
				try {
					// The bounds are integer microdegrees, the E6 form of latitude and longitude:
					// 31.215617 degrees becomes 31215617.
					lst = appContext.supplierSearchMap(
							searchBound.getLowerLeft().getLatitudeE6(),
							searchBound.getLowerLeft().getLongitudeE6(),
							searchBound.getUpperRight().getLatitudeE6(),
							searchBound.getUpperRight().getLongitudeE6(),
							channelUrlName, tagUrlName);
					msg.what = 0;
					msg.obj = lst;
				} catch (Exception e) {
					msg.what = -1;
				}
				// arg1 is set on both the success and the failure path, so the handler can always
				// compare it with supplierSearches.
				msg.arg1 = search;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	// 获得地图坐标搜索供应商返回消息处理类
	private Handler getSuppliersHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Failures (what -1) are dropped here, so the markers from the last successful
				// search stay on the map; so is the answer to any search but the latest.
				if (msg.what == 0 && msg.arg1 == supplierSearches) {
					try {
						suppliersResult = (ListResult<SummarySupplier>) msg.obj;
						if (suppliersResult != null && suppliersResult.isSuccess()) {
							List<PoiItem> poiItems = new ArrayList<PoiItem>();
							// poiItems is built in the same order as getDatas(), and both lists go
							// to MapSupplierOverlay together. The int cast truncates the
							// degrees-times-1E6 value toward zero.
							for (SummarySupplier supplier : suppliersResult.getDatas()) {
								PoiItem poiItem = new PoiItem(
										supplier.MonkeyId + "",								// uid
										new GeoPoint((int) (supplier.Latitude * 1E6), 		//lat
												(int) (supplier.Longitude * 1E6)),			//lng
										"",													//TODO: address
										""													//TODO: phone
								); 
								poiItems.add(poiItem);
							}
							// The previous overlay is removed first so that markers from older
							// searches do not pile up on the map.
							if (poiOverlay != null) {
								poiOverlay.removeFromMap();
							}
							poiOverlay = new MapSupplierOverlay(
									MapSuppliers.this, 
									getResources().getDrawable(R.drawable.ico_map_supplier), 
									poiItems, 
									suppliersResult.getDatas(),
									ivAvatar,
									tvShopName,
									tvShopAddress,
									ivDepositPaided,
									ivAcceptGold,
									ivRealName,
									ivEnterprise,
									llSelectedSupplier);
							// The markers are only attached when the map view exists; invalidate
							// forces a redraw with the new overlay.
							if (mapView != null) {
								poiOverlay.addToMap(mapView);
								mapView.invalidate();
							}
						} 
					} catch (Exception e) {
						e.printStackTrace();
					}
				} 

			}
		};
	}
	
	private void initMap() {
		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setBuiltInZoomControls(false);
		mapController = mapView.getController();
		// Only a strictly positive lat and lng count as a given position. Zero or negative values
		// fall back to the default centre.
		if (lat > 0 && lng > 0) {
			centerPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		} else {
			centerPoint = new GeoPoint(31215617, 121552551); // 默认地图中心点：上海
		}
		llMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recentres on the intent position or the default, not on the device's location
				// fix.
				mapController.animateTo(centerPoint); // 移动地图到当前经纬度
			}
		});
		
		mapController.setCenter(centerPoint);
		mapController.setZoom(AppConfig.MAP_ZOOM); 

		locationOverlay = new MyLocationOverlay(this, mapView);
		// 添加我的位置图层
		mapView.getOverlays().add(locationOverlay);
		// The callback fires once, on the first location fix, and only forwards a message. The map
		// work itself runs in locationHandler.
		locationOverlay.runOnFirstFix(new Runnable() {
			@Override
			public void run() {
				locationHandler.sendMessage(Message.obtain(locationHandler, 1));
			}
		});
		mapView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Searches again after each gesture ends, for example after a pan or zoom, using
				// the bounds visible at that moment. Returning false leaves the event to the map
				// so it can still scroll.
				if(event.getAction() == MotionEvent.ACTION_UP) {
					loadSupplier(suppliersHandler, new PoiSearch.SearchBound(mapView), 
							channelUrlName, tagUrlName);
				}
				return false;
			}
		});
		
		// Assigned last, but every path that reads it (the first fix, touches and filter picks)
		// only runs after onCreate has returned.
		suppliersHandler = getSuppliersHandler();
	}

	@Override
	protected void onPause() {
		// Location updates are stopped while the activity is paused and restarted in onResume. The
		// active ids go back to 0, the value of the "all" entries.
		locationOverlay.disableMyLocation();
		AppConfig.activeChannelId = 0;
		AppConfig.activeTagId = 0;
		super.onPause();
	}

	@Override
	protected void onResume() {
		locationOverlay.enableMyLocation();
		super.onResume();
	}
	
	private void  initHeader() {
		btnBack = (Button) this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this)); 
		
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("附近商家▼");
		tvTitle.setOnClickListener(new View.OnClickListener() { 
			@Override
			public void onClick(View v) {
				showChannels();
			}
		});
		
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
	}

	private void showChannels() {
		// The popup and its lists are built once, on first use; later calls only show it again
		// with the same channel data.
		if (channelPopupWindow == null) {
			LayoutInflater layoutInflater 
				= (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			channelPopView = layoutInflater.inflate(R.layout.filterbar_pop_center, null);
			channelPopViewLeft = (ListView) channelPopView.findViewById(R.id.lvFilterbarDistrict);
			channelPopViewRight = (ListView) channelPopView.findViewById(R.id.lvFilterbarLandmark);
			final FilterbarChannelAdapter channelAdapter = new FilterbarChannelAdapter(this, channels);
			channelPopViewLeft.setAdapter(channelAdapter);
			channelPopViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Only the rows currently on screen are cleared, since the loop goes over the
					// ListView's child views.
					for (int i = 0; i < channelPopViewLeft.getChildCount(); ++i) {
						channelPopViewLeft.getChildAt(i).setBackgroundColor(
								getResources().getColor(android.R.color.transparent));
					}
					view.setBackgroundColor(getResources().getColor(R.color.filter_bar_bg_n));
					// The row id is narrowed to int for AppConfig.activeChannelId. showTags treats
					// id 0 as the "all channels" entry.
					AppConfig.activeChannelId = (int) id;
					showTags(view, id);
				}
			});
			channelsHanlder = getChannelsHandler(channelAdapter);
			// channels is only empty on the first build, so the fetch runs once for this activity.
			if (channels.isEmpty()) {
				// 加入全部分类
				Channel channelAll = new Channel();
				channelAll.ChannelId = 0;
				channelAll.ChannelName = getString(R.string.all_channels);
				channels.add(channelAll);
				loadChannels(channelsHanlder);
			}
			
			// The popup is focusable and touchable outside, and has a background drawable, so that
			// a tap outside it closes it.
			channelPopupWindow = new PopupWindow(channelPopView, 
					LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			channelPopupWindow.setFocusable(true); 
			channelPopupWindow.setOutsideTouchable(true);
			channelPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		channelPopupWindow.showAsDropDown(tvTitle, 0, 0);
	}

	// 加载分类列表(异步方法)
	private void loadChannels(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				ListResult<Channel> lst;
				try {
					lst = appContext.getChannels();
					// what 1 carries the channel list and what -1 carries the exception. The
					// handler only checks the sign.
					msg.what = 1;
					msg.obj = lst;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	// 获得类型列表处理类
	private Handler getChannelsHandler(final BaseAdapter adapter) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					@SuppressWarnings("unchecked")
					ListResult<Channel> lst = (ListResult<Channel>) msg.obj;
					// A result that arrives but reports failure shows the same toast as an
					// exception, and leaves only the "all" entry in the list.
					if (lst.isSuccess()) {
						channels.addAll(lst.getDatas());
						adapter.notifyDataSetChanged();
					} else {
						UIHelper.ToastMessage(MapSuppliers.this, R.string.channel_load_error);
					}
				} else if(msg.what == -1) {
					UIHelper.ToastMessage(MapSuppliers.this, R.string.channel_load_error);
				} 
			}
		};
	}
	
	private void showTags(View anchor, long id) {
		// Choosing "all channels" clears both filters and the title, reruns the search without
		// filters, closes the popup and hides the tag list.
		if (id == 0) {
			channelUrlName = null;
			tagUrlName = null;
			tvTitle.setText("附近商家▼");
			AppConfig.activeTagId = 0;
			loadSupplier(suppliersHandler, 
					new PoiSearch.SearchBound(mapView), 
					channelUrlName, tagUrlName);
			channelPopupWindow.dismiss();
			channelPopViewRight.setVisibility(View.GONE);
			return;
		}
		
		// The channel comes from the clicked row's view tag, not from the channels list by
		// position.
		final Channel channel = (Channel) anchor.getTag();
		List<Tag> tags = new ArrayList<Tag>();
		// The tag list always starts with an "all" entry with TagId 0, followed by the channel's
		// own tags.
		Tag tagAll = new Tag();
		tagAll.TagId = 0;
		tagAll.TagName = getString(R.string.all);
		tags.add(tagAll);
		tags.addAll(channel.Tags);
		final FilterbarTagAdapter tagAdapter = new FilterbarTagAdapter(this, tags);
		channelPopViewRight.setAdapter(tagAdapter);
		channelPopViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i = 0; i < channelPopViewRight.getChildCount(); ++i) {
					((TextView)channelPopViewRight.getChildAt(i).findViewById(R.id.tvCategoryName))
						.setTextColor(getResources().getColor(R.color.gray));
				}
				((TextView) view.findViewById(R.id.tvCategoryName))
					.setTextColor(getResources().getColor(R.color.orange));
				final Tag tag = (Tag) view.getTag();
				AppConfig.activeTagId = tag.TagId;
				// Both url names are set together, so a tag filter is always sent with the channel
				// it belongs to.
				channelUrlName = channel.ChannelUrlName;
				tagUrlName = tag.TagUrlName;
				// The title shows the tag's name, or the channel's name when the "all" tag (TagId
				// 0) was picked.
				if (tag.TagId != 0) {
					tvTitle.setText("附近商家（" + tag.TagName + "▼）");
				} else {
					tvTitle.setText("附近商家（" + channel.ChannelName + "▼）");
				}
				loadSupplier(suppliersHandler, 
						new PoiSearch.SearchBound(mapView), 
						channelUrlName, tagUrlName);
				channelPopupWindow.dismiss();
			}
		});
		// The tag list only becomes visible after a channel other than "all" has been picked.
		channelPopViewRight.setVisibility(View.VISIBLE);
	}
}
