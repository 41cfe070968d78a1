/*
 * Shows the user's saved addresses and, depending on the "from" intent extra, lets the user either
 * return one of them or the device's current location to the calling screen as result extras.
 * Saved addresses load on a worker thread and are appended on the UI thread. Addresses are added
 * through SetAddress and removed by long-press, and each change is persisted through AppContext.
 * When the current location is shown, onResume starts location updates. The first fix stops them
 * and is reverse-geocoded on a worker thread into currentAddress, and the resulting text is posted
 * back to the UI thread for display.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.location.LocationManagerProxy;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.api.sdk.model.LatLng;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.AddressAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.YouQiuListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择地址页面
 */
public class SelectAddress extends Activity implements LocationListener {
	/**
	 * Backing list shared by reference with addressAdapter. It is filled by loadAddresses,
	 * appended by onActivityResult and shrunk by long-press, and the last two also save it.
	 */
	private List<Address> addresses;
	private Geocoder coder;
	private Handler addrHandler;
	private Handler locationHandler;
	private LocationManagerProxy locationManager;
	/**
	 * Written on the geocoding thread in loadAddr and read on the UI thread by setCurrentAddress.
	 * Its fields stay empty until the first location fix has been geocoded.
	 */
	private Address currentAddress;
	private Location currentLocation;
	private AppContext appContext;
	private AddressAdapter addressAdapter;
	private LinearLayout llCurrentLocation;
	private RadioButton rbSelectCurrent;
	private Button btnAdd;
	private Intent intent;
	private Button ibtnTopRight;

	private Button btnBack;
	private TextView tvTitle;

	private YouQiuListView lvAddresses;
	private TextView tvCurrentLocation;
	private String from;
	private boolean showRadioButton;
	/**
	 * Derived in onCreate from "from". For example, "buynow" gives showCurrentLocation true and
	 * showRadioButton false, while "usercenter" gives both false.
	 */
	private boolean showCurrentLocation;

	private static final String FROM_BUYNOW = "buynow";
	private static final String FROM_POSTTASK = "posttask";
	private static final String FROM_CONTRACT = "contract";
	private static final String FROM_USERCENTER = "usercenter";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_address);

		addresses = new ArrayList<Address>();
		currentAddress = new Address();

		appContext = (AppContext) getApplication();

		intent = getIntent();
		from = intent.getStringExtra("from");

		// Posttask, buynow and contract all pick an address for a caller, so only they show the
		// current-location row. A null or "usercenter" value matches none of them.
		showCurrentLocation = FROM_POSTTASK.equals(from) || FROM_BUYNOW.equals(from)
				|| FROM_CONTRACT.equals(from);

		showRadioButton = FROM_POSTTASK.equals(from)
				|| FROM_CONTRACT.equals(from);

		coder = new Geocoder(this);

		addrHandler = getAddrHandler();

		locationHandler = getLocationHandler();

		// loadAddr writes currentAddress.LatLng and setCurrentAddress reads it, so it is assigned
		// here before onResume can start location updates.
		currentAddress.LatLng = new LatLng();

		initHeader();

		init();
	}

	private void init() {
		// The current-location views are looked up only in these modes. addrHandler writes
		// tvCurrentLocation only after a fix, and fixes are requested only under the same flag.
		if (showCurrentLocation) {
			llCurrentLocation = (LinearLayout) findViewById(R.id.llCurrentLocation);
			llCurrentLocation.setVisibility(View.VISIBLE);
			tvCurrentLocation = (TextView) findViewById(R.id.tvCurrentLocation);
			llCurrentLocation.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setCurrentAddress();
				}
			});
		}

		lvAddresses = (YouQiuListView) findViewById(R.id.lvAddresses);
		rbSelectCurrent = (RadioButton) findViewById(R.id.rbSelectCurrent);
		btnAdd = (Button) findViewById(R.id.btnAdd);

		btnAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SelectAddress.this, SetAddress.class);
				startActivityForResult(intent, 0);
			}
		});

		// The adapter holds the same list instance, so in-place changes to addresses followed by
		// notifyDataSetChanged refresh the rows.
		addressAdapter = new AddressAdapter(this, addresses, showRadioButton, from);
		lvAddresses.setAdapter(addressAdapter);
		lvAddresses.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent,
					final View itemView, final int position, final long id) {
				// In "usercenter" mode, or with no "from" extra, tapping an item does nothing.
				// Otherwise the tapped address is returned to the caller and its position is
				// recorded in AppConfig.activeAddress.
				if (FROM_POSTTASK.equals(from) || FROM_BUYNOW.equals(from)
						|| FROM_CONTRACT.equals(from)) {
					Address address = addresses.get(position);
					AppConfig.activeAddress = position;
					if (FROM_POSTTASK.equals(from)) {
						intent = new Intent(SelectAddress.this, PostTask.class);
					} else if (FROM_BUYNOW.equals(from)) {
						intent = new Intent(SelectAddress.this, BuyNow.class);
					} else if(FROM_CONTRACT.equals(from)) {
						intent = new Intent(SelectAddress.this, ContractTask.class);
					}

					// The same five extras are produced by setCurrentAddress, so the caller reads
					// either source the same way.
					intent.putExtra("city", address.City);
					intent.putExtra("area", address.Area);
					intent.putExtra("fullAddress", address.FullAddress);
					intent.putExtra("latitude", address.LatLng.Latitude);
					intent.putExtra("longitude", address.LatLng.Longitude);

					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});

		lvAddresses
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View itemView, final int position, long id) {
						// The item at position 0 is never offered for deletion. The handler
						// returns true for every position, which consumes the long-press.
						if (position > 0) {
							AlertDialog.Builder builder = new AlertDialog.Builder(
									SelectAddress.this);
							builder.setTitle("确定删除该地址吗？");
							builder.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Removes the entry at the position captured when the
											// dialog was built, then saves the shortened list and
											// refreshes the rows.
											addresses.remove(position);
											appContext
													.saveUserAddresses(addresses);
											addressAdapter
													.notifyDataSetChanged();
											dialog.dismiss();
										}
									});

							builder.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										// 取消按钮的响应事件
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											dialog.dismiss();
										}
									});

							// 创建对话框对象
							AlertDialog addressRemove = builder.create();
							addressRemove.show();
						}
						return true;
					}
				});

		rbSelectCurrent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setCurrentAddress();
			}
		});

		loadAddresses();
	}

	private void setCurrentAddress() {
		// The current address is accepted only when City, Area and FullAddress are all non-empty.
		// Before geocoding fills them, a toast is shown and the radio button is unchecked so it
		// does not stay selected.
		if (StringUtils.isEmpty(currentAddress.City)
				|| StringUtils.isEmpty(currentAddress.Area)
				|| StringUtils.isEmpty(currentAddress.FullAddress)) {
			UIHelper.ToastMessage(SelectAddress.this, "当前地址正在读取中...");
			rbSelectCurrent.setChecked(false);
		} else {
			Intent intent = null;
			if (FROM_POSTTASK.equals(from)) {
				intent = new Intent(SelectAddress.this, PostTask.class);
			} else if (FROM_BUYNOW.equals(from)) {
				intent = new Intent(SelectAddress.this, BuyNow.class);
			} else if(FROM_CONTRACT.equals(from)) {
				intent = new Intent(SelectAddress.this, ContractTask.class);
			}

			intent.putExtra("city", currentAddress.City);
			intent.putExtra("area", currentAddress.Area);
			intent.putExtra("fullAddress", currentAddress.FullAddress);
			intent.putExtra("latitude", currentAddress.LatLng.Latitude);
			intent.putExtra("longitude", currentAddress.LatLng.Longitude);

			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private Handler getAddrHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Only code 0 carries display text. Code -1 from a failed geocode is ignored, so
				// the label keeps its previous text.
				if (msg.what == 0) {
					String addr = (String) msg.obj;
					tvCurrentLocation.setText(addr);
				}
			}
		};
	}

	private void loadAddresses() {
		// The handler is built on the UI thread, so handleMessage runs there and can touch the
		// adapter, while the worker thread only reads storage.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					try {
						// An exception here, such as a null list, is caught and logged, and the
						// list is left as it was.
						addresses.addAll((List<Address>) msg.obj);
						addressAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		};
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// The local variable shadows the field, so the worker never touches the shared
					// list directly.
					List<Address> addresses = appContext.userAddresses();
					msg.obj = addresses;
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
					e.printStackTrace();
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initHeader() {
		// 返回按钮
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));

		// 标题
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		// The same screen serves as address management from the user centre and as an address
		// picker elsewhere.
		tvTitle.setText(FROM_USERCENTER.equals(from) ? "地址管理" : "选择地址");

		// 添加地址按钮
		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setText("添加地址");
		ibtnTopRight.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				Intent intent = new Intent(SelectAddress.this, SetAddress.class);
				// Request code 0 is the only code that onActivityResult accepts.
				startActivityForResult(intent, 0);
			}
		});
	}

	private Handler getLocationHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A non-zero code shows the location failure message and skips geocoding.
				if (msg.what != 0) {
					UIHelper.showMessage(SelectAddress.this,
							getString(R.string.location_fail));
					return;
				}
				currentLocation = (Location) msg.obj;
				loadAddr(addrHandler, currentLocation);
			}
		};
	}

	private void loadAddr(final Handler handler, final Location currentLocation) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					// Up to three candidates are requested, but only the first is used.
					List<android.location.Address> address = coder
							.getFromLocation(currentLocation.getLatitude(),
									currentLocation.getLongitude(), 3);
					if (null != address && address.size() > 0) {
						android.location.Address addres = address.get(0);
						// A missing locality or sub-locality stays null, so setCurrentAddress
						// does not accept it.
						currentAddress.City = addres.getLocality();
						currentAddress.Area = addres.getSubLocality();
						currentAddress.LatLng.Latitude = addres.getLatitude();
						currentAddress.LatLng.Longitude = addres.getLongitude();
						// The two parts are joined with no separator; for example, sub-locality
						// "A" and feature "B" give "AB".
						currentAddress.FullAddress = addres.getSubLocality()
								+ addres.getFeatureName();
						msg.obj = currentAddress.FullAddress + "附近";
					} else {
						msg.obj = "未知地址";
					}

					// Code 0 is set both when a match is found and when the placeholder text is
					// used, so both reach the label.
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
				}

				handler.sendMessage(msg);
			}
		}.start();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			// 去掉定位
			// * 当已经定位好了，以后就一直不变 *
			locationManager.removeUpdates(this);

			// Passes the fix to the UI thread, where locationHandler starts geocoding.
			Message msg = new Message();
			msg.obj = location;
			msg.what = 0;
			if (locationHandler != null)
				locationHandler.sendMessage(msg);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	private boolean enableMyLocation() {
		// 开启定位
		locationManager = LocationManagerProxy.getInstance(this);
		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_COARSE);// 较低精度
		cri.setAltitudeRequired(false);// 不要求海拔
		cri.setBearingRequired(false);// 不要求方位
		cri.setCostAllowed(false);// 不允许有话费
		String bestProvider = locationManager.getBestProvider(cri, true);
		// Updates are requested at most every 2000 ms or every 10 m of movement, on the best
		// enabled provider matching the criteria, if any is enabled.
		if (bestProvider != null)
			locationManager.requestLocationUpdates(bestProvider, 2000, 10, this);
		// Returns true even when no provider matched and no updates were requested.
		return true;
	}

	private void disableMyLocation() {
		if (showCurrentLocation) {
			// This runs under the same flag as enableMyLocation in onResume, so locationManager
			// has been assigned by then.
			locationManager.removeUpdates(this);
		}
	}

	@Override
	protected void onDestroy() {
		// 去掉定位
		if (null != locationManager) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}

		locationManager = null;
		// Resets these shared AppConfig selections whenever this screen is destroyed.
		AppConfig.activeTagId = 0;
		AppConfig.activeChannelId = 0;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// 关闭定位
		disableMyLocation();

		super.onPause();
	}

	// 重写onResume
	@Override
	protected void onResume() {
		super.onResume();

		// 开启定位
		if (showCurrentLocation) {
			enableMyLocation();
		}
	}

	// 接收地址管理页面返回的地址
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only results from SetAddress, started with request code 0 by either add button, are
		// taken.
		if (RESULT_OK == resultCode && 0 == requestCode) {
			Address address = new Address();
			address.City = data.getStringExtra("city");
			address.Area = data.getStringExtra("area");
			address.FullAddress = data.getStringExtra("fulladdress");
			LatLng latLng = new LatLng();
			// Missing coordinates default to 0.
			latLng.Latitude = data.getDoubleExtra("latitude", 0);
			latLng.Longitude = data.getDoubleExtra("longitude", 0);
			address.LatLng = latLng;
			addresses.add(address);
			addressAdapter.notifyDataSetChanged();
			// The new address is appended after the loaded ones and the whole list is saved.
			appContext.saveUserAddresses(addresses);
		}
	}
}
