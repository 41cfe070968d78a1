/*
 * Shows a product detail screen: the product id comes from an int extra or from the last segment
 * of the intent's data string, and the product, its first grade and its supplier are fetched on
 * background threads whose results reach Handlers on the main thread. The product load drives the
 * rest: on success it copies tag and channel into the shared task, sets the concern button, and
 * renders either the supplier passed in the intent or one fetched by the product's MonkeyId. A
 * supplier with more than one shop makes the activity listen for location, and the first fix
 * starts a nearest-shop lookup that fills the nearest-shop button. A follow tapped before login is
 * remembered in a global flag and carried out when the product next loads while logged in.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.mapapi.location.LocationManagerProxy;
import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.Product;
import com.welnovex.api.sdk.model.Shop;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

public class ProductInfo extends Activity implements LocationListener {

	private AppContext appContext;// 全局Context

	private Intent intent;
	private Handler locationHandler;
	private LocationManagerProxy locationManager;

	/**
	 * Last product response; it stays null until the load returns, and the buy and description
	 * buttons do nothing until it holds successful data.
	 */
	private SingleResult<Product> productrResult;
	private SingleResult<SummarySupplier> supplierResult;
	private PageResult<EmployerGrade> gradePageResult;
	/**
	 * Shared with the post-task and description screens; TagId, TagName and ChannelId are copied
	 * in only after the product loads, so a tap before that passes the task's initial field
	 * values.
	 */
	private Task task=new Task();
	
	private BitmapManager bitmapManager;
	
	/**
	 * Zero when neither the int extra nor the data string gives an id.
	 */
	private int productId;
	/**
	 * Taken from the intent when present, otherwise filled by loadSupplier; buying needs it
	 * non-null.
	 */
	private SummarySupplier supplier;

	private ProgressDialog progDialog; // 加载数据进度框

	private TextView tvSupplierName;
	private ImageView ivAcceptGold;
	private ImageView ivDepositPaided;
	private ImageView ivEnterprise;
	private ImageView ivRealName;

	private TextView tvPraiseRate;
	private ImageView ivNearestShopDivider;
	private ImageView ivShopCountDivider;
	private Button btnNearestShop;
	private Button btnShopCount;
	private TextView tvTags;
	private LinearLayout llSupplier;

	private TextView tvGradeDcrp;
	private TextView tvEmployerName;
	private TextView tvGradeLevel;
	private TextView tvGradeDate;
	private Button btnGradeTitle;
	private LinearLayout llGradeBody;
	
	private Button btnProductTitle;
	private ImageView ivTitlePage;
	private Button btnShowDcrp;
	private TextView tvEndPrice;
	private TextView tvServiceApproach;
	private TextView tvUnit;

	private Button btnBuyNow;
	private Button btnPost;

	private Button btnTopRight;
	private Button btnBack;// 返回按钮
	private TextView tvTitle;// Activity标题

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);// 必须在最前
		setContentView(R.layout.product_info);
		appContext = (AppContext) getApplication();
		if (!appContext.isNetworkConnected())
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		// Placeholder bitmap that the manager uses for images it has not loaded yet.
		this.bitmapManager = new BitmapManager(BitmapFactory.decodeResource(this.getResources(),R.drawable.thumbnail_96_96));
		intent = getIntent();
		productId = intent.getIntExtra("productId", 0);
		// The id falls back to the data string's last path segment, e.g. "a/b/123" gives the
		// substring "123" and then 123; with no slash lastIndexOf is -1, so the whole string is
		// parsed.
		if (productId == 0 && !StringUtils.isEmpty(intent.getDataString())) {
			String productUri = intent.getDataString();
			productId = StringUtils.toInt(productUri.substring(productUri.lastIndexOf("/") + 1, productUri.length()));
		}
		supplier = (SummarySupplier) intent.getSerializableExtra("supplier");

		// The header runs first because the product handler later relabels and rebinds
		// btnTopRight; each init looks up its views before its load starts, and the handlers that
		// use them run later on the main thread.
		initHeader();
		
		initOperateBar();
		
		initGrade();
		
		initProduct();
	}

	/**
	 * Builds a handler bound to one supplier and its nearest-shop views; onLocationChanged posts
	 * it a Location with what 0, which starts the shop lookup at those coordinates.
	 */
	private Handler getLocationHandler(final SummarySupplier supplier, final ImageView ivDivider, final Button btn) {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Location location = (Location) msg.obj;
					loadNearestShop(supplier, location.getLatitude(), location.getLongitude(), ivDivider, btn);
				}
			}
		};
	}

	private void loadNearestShop(final SummarySupplier supplier, final double latitude, final double longitude, final ImageView ivDivider,
			final Button btn) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					@SuppressWarnings("unchecked")
					SingleResult<Shop> res = (SingleResult<Shop>) msg.obj;
					// A failed call (what -1) or an empty result is ignored, so the nearest-shop
					// divider and button stay hidden.
					if (res == null || !res.isSuccess() || res.getData() == null)
						return;
					final Shop shop = res.getData();
					ivDivider.setVisibility(View.VISIBLE);
					btn.setVisibility(View.VISIBLE);
					btn.setText(StringUtils.shortAddress(shop.FullAddress));
					btn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							UIHelper.showSingleMap(ProductInfo.this, supplier, shop.Latitude.doubleValue(), shop.Longitude.doubleValue(), shop.FullAddress, shop.Name);
						}
					});
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// The network call runs on this worker thread; only the Handler touches views.
					SingleResult<Shop> shopRes = appContext.supplierNearestShop(supplier.MonkeyId, latitude, longitude);
					msg.obj = shopRes;
					msg.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initOperateBar() {
		btnBuyNow = (Button) findViewById(R.id.btnBuyNow);
		btnBuyNow.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (appContext.isLogin()) {
					// Buying needs a login, a successful product load and a supplier; if data is
					// still missing the tap does nothing.
					if (productrResult != null && productrResult.isSuccess() && productrResult.getData() != null&&supplier!=null) {
						Product productInfo = productrResult.getData();
						UIHelper.showBuyNow(ProductInfo.this, appContext,
								productInfo.Id, productInfo.Title, productInfo.ServiceApproach, productInfo.EndPrice, supplier.ShopName, supplier.MonkeyId);
					}
				} else {
					UIHelper.showLogin(ProductInfo.this);
				}
			}
		});

		btnPost = (Button) findViewById(R.id.btnPost);
		btnPost.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Passes productId and the shared task as they stand, even if the product has not
				// loaded.
				UIHelper.showPostTask(ProductInfo.this,appContext,productId,task);
			}
		});
	}

	/**
	 * Fetches supplier details by MonkeyId when the intent carried none; on success it stores the
	 * supplier for the buy button and renders it.
	 */
	private void loadSupplier(final int monkeyId) {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					supplierResult = (SingleResult<SummarySupplier>) msg.obj;
					if (supplierResult == null || !supplierResult.isSuccess() || supplierResult.getData() == null)
						return;
					supplier = supplierResult.getData();
					initSupplier(supplier);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					msg.obj = appContext.supplierInfo(monkeyId);
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Looks the views up on every call, so it works whether it runs right after the product load
	 * or after loadSupplier returns.
	 */
	private void initSupplier(final SummarySupplier supplier) {
		tvSupplierName = (TextView) findViewById(R.id.tvSupplierName);
		ivAcceptGold = (ImageView) findViewById(R.id.ivAcceptGold);
		ivDepositPaided = (ImageView) findViewById(R.id.ivDepositPaided);
		ivEnterprise = (ImageView) findViewById(R.id.ivEnterprise);
		ivRealName = (ImageView) findViewById(R.id.ivRealName);
		tvPraiseRate = (TextView) findViewById(R.id.tvPraiseRate);
		ivNearestShopDivider = (ImageView) findViewById(R.id.ivNearestShopDivider);
		ivShopCountDivider = (ImageView) findViewById(R.id.ivShopCountDivider);
		btnNearestShop = (Button) findViewById(R.id.btnNearestShop);
		btnShopCount = (Button) findViewById(R.id.btnShopCount);
		tvTags = (TextView) findViewById(R.id.tvTags);
		llSupplier = (LinearLayout) findViewById(R.id.llSupplier);

		tvSupplierName.setText(supplier.ShopName);
		// A rate of zero or less leaves the view's layout text unchanged.
		if (supplier.PraiseRate > 0)
			tvPraiseRate.setText("满意度：" + supplier.PraiseRate + "%");
		ivDepositPaided.setVisibility(supplier.DepositPaided ? View.VISIBLE : View.GONE);
		ivAcceptGold.setVisibility(supplier.AcceptGold ? View.VISIBLE : View.GONE);
		ivRealName.setVisibility(supplier.RealNameCertification ? View.VISIBLE : View.GONE);
		ivEnterprise.setVisibility(supplier.EnterpriseCertification ? View.VISIBLE : View.GONE);

		if (supplier.Tags != null && !supplier.Tags.isEmpty()) {
			// Joins tag names with "、" and no trailing separator, e.g. tags A, B, C give "A、B、C".
			String tags = "";
			for (int i = 0; i < supplier.Tags.size(); i++) {
				tags += supplier.Tags.get(i).TagName;
				if (i != supplier.Tags.size() - 1)
					tags += "、";
			}
			tvTags.setText(tags);
		}
		// One shop is shown directly from Shops index 0 with no location lookup; more than one
		// shows the count button plus a location-based nearest shop; zero shops shows neither.
		if (supplier.ShopCount == 1) {
			ivNearestShopDivider.setVisibility(View.VISIBLE);
			btnNearestShop.setVisibility(View.VISIBLE);
			btnNearestShop.setText(StringUtils.shortAddress(supplier.Shops.get(0).FullAddress));
			btnNearestShop.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showSingleMap(ProductInfo.this, supplier, supplier.Shops.get(0).Latitude.doubleValue(), supplier.Shops.get(0).Longitude.doubleValue(), supplier.Shops.get(0).FullAddress, supplier.ShopName);
				}
			});
		} else if (supplier.ShopCount > 1) {
			ivShopCountDivider.setVisibility(View.VISIBLE);
			btnShopCount.setVisibility(View.VISIBLE);
			// The count excludes one shop, e.g. ShopCount 4 formats the string with 3.
			btnShopCount.setText(getString(R.string.shop_count, supplier.ShopCount - 1));
			btnShopCount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showShops(ProductInfo.this, supplier.MonkeyId);
				}
			});

			// The handler is set before updates are requested, because onLocationChanged drops the
			// fix when locationHandler is null.
			locationHandler = getLocationHandler(supplier, ivNearestShopDivider, btnNearestShop);
			enableMyLocation();
		}

		llSupplier.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				UIHelper.showSupplierInfo(ProductInfo.this, supplier.MonkeyId);
			}
		});
	}

	/**
	 * The worker sends the grade total in msg.what, so a positive value means at least one grade,
	 * 0 means none, and -1 means the call threw.
	 */
	private void loadGrade() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what > 0) {
					gradePageResult = (PageResult<EmployerGrade>) msg.obj;
					// Index 0 is reached only when the total is positive; e.g. a total of 7 shows
					// this first grade and titles the section "用户评价（7）".
					final EmployerGrade grade = gradePageResult.getDatas().get(0);// 参数pageSize=请求加载评价的指定数量

					tvGradeDcrp.setText(grade.Description);
					tvEmployerName.setText(grade.EmployerName + ":");
					tvGradeLevel.setText(UIHelper.getEmployerGradeLevel(grade.Grade));
					tvGradeDate.setText(StringUtils.friendly_time(grade.GradeDate));
					btnGradeTitle.setText("用户评价（" + gradePageResult.getPager().Total + "）");
					// The title and body become tappable only once a grade exists, and both open
					// the full grade list for productId.
					btnGradeTitle.setEnabled(true);

					btnGradeTitle.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							UIHelper.showProductInfoGrades(ProductInfo.this,productId);
						}
					});
					llGradeBody.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							UIHelper.showProductInfoGrades(ProductInfo.this,productId);
						}
					});
				} else if (msg.what == 0) {
					tvGradeDcrp.setText(R.string.load_empty);
				} else {
					tvGradeDcrp.setText(R.string.load_error);
				}
			}
		};
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					PageResult<EmployerGrade> gradePageResult = appContext.productGrades(productId, null, 1, 1, false);
					msg.what = gradePageResult.getPager().Total;
					msg.obj = gradePageResult;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initGrade() {
		tvGradeDcrp = (TextView) findViewById(R.id.tvGradeDcrp);
		tvEmployerName = (TextView) findViewById(R.id.tvEmployerName);
		tvGradeLevel = (TextView) findViewById(R.id.tvGradeLevel);
		tvGradeDate = (TextView) findViewById(R.id.tvGradeDate);
		btnGradeTitle = (Button) findViewById(R.id.btnGradeTitle);
		llGradeBody = (LinearLayout) findViewById(R.id.llGradeBody);

		// Loads only when no grades are held; in onCreate the field is always null, so the load
		// always starts.
		if (gradePageResult == null) {
			loadGrade();
		}
	}

	private void loadProduct() {
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The dialog is dismissed for every outcome, including errors, before the result
				// is checked.
				progDialog.dismiss();
				if (msg.what == 0) {
					productrResult = (SingleResult<Product>) msg.obj;
					if (productrResult == null || !productrResult.isSuccess() || productrResult.getData() == null)
						return;
					Product product = productrResult.getData();
					task.TagId=product.TagId;
					task.TagName=product.TagName;
					task.ChannelId=product.ChannelId;
					
					btnProductTitle.setText(product.Title);
					
					if (!StringUtils.isEmpty(product.TitlePage))
						bitmapManager.loadBitmap("http://images.example/ImageWareHouse/Content/" + product.TitlePage, ivTitlePage);
					
					tvEndPrice.setText("￥"+product.EndPrice);
					tvServiceApproach.setText(UIHelper.getServiceApproachString(product.ServiceApproach));
					tvUnit.setText(product.Unit);
					
					// An already followed product gets the "concerned" label and a click that
					// cancels; otherwise a follow tapped before login is sent now if the user is
					// logged in.
					if (product.Concerned) {
						btnTopRight.setText(R.string.concerned);
						btnTopRight.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								concernProduct(productId, true);
							}
						});
					} else if (AppConfig.concernAfterLogin && appContext.isLogin()) {
						concernProduct(productId, false);
					}
					// Cleared on every successful load so that a remembered follow is sent at most
					// once.
					AppConfig.concernAfterLogin = false;
					// A supplier from the intent is used as is; only without one is it fetched by
					// the product's MonkeyId.
					if (supplier == null)
						loadSupplier(product.MonkeyId);
					else
						initSupplier(supplier);
				}
			}
		};
		// The dialog is created once and reused on later loads.
		if (progDialog == null)
			progDialog = UIHelper.getProgressDialog(this, ProgressDialog.STYLE_SPINNER, false, false, getString(R.string.load_ing));
		progDialog.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					SingleResult<Product> productResult = appContext.productInfo(productId);
					msg.what = 0;
					msg.obj = productResult;
				} catch (Exception e) {
					// On an exception nothing but the dismissal happens, so the screen keeps its
					// layout defaults.
					msg.what = -1;
				}

				handler.sendMessage(msg);
			}
		}.start();
	}

	private void initProduct() {
		btnProductTitle = (Button) findViewById(R.id.btnProductTitle);
		ivTitlePage = (ImageView) findViewById(R.id.ivTitlePage);
		tvEndPrice = (TextView) findViewById(R.id.tvEndPrice);
		tvServiceApproach = (TextView) findViewById(R.id.tvServiceApproach);
		tvUnit = (TextView) findViewById(R.id.tvUnit);
		
		btnShowDcrp = (Button) findViewById(R.id.btnShowDcrp);
		btnShowDcrp.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (productrResult != null && productrResult.isSuccess() && productrResult.getData() != null) {
					Product productInfo = productrResult.getData();
					UIHelper.showProductDescription(ProductInfo.this,productInfo.Id, productInfo.Description, productInfo.Title, task);
				}
			}
		});
		
		if (productrResult == null) {
			loadProduct();
		}
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.product_info);

		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setText(R.string.concern);
		btnTopRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (appContext.isLogin()) {
					concernProduct(productId, false);
				} else {
					// Remembers the follow across the login screen; loadProduct reads and clears
					// this flag.
					AppConfig.concernAfterLogin = true;
					UIHelper.showLogin(ProductInfo.this);
				}
			}
		});
	}

	/**
	 * Sends a follow or unfollow and, on success, flips the label and rebinds the click to the
	 * opposite action, e.g. a follow (isCancel false) that succeeds shows "concerned" and the next
	 * tap calls with true; a failure shows the server message and keeps the old binding.
	 */
	private void concernProduct(final int productId, final boolean isCancel) {
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					NoDataResult result = (NoDataResult) msg.obj;
					if (result != null && result.isSuccess()) {
						btnTopRight.setText(isCancel ? R.string.concern : R.string.concerned);
						btnTopRight.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								concernProduct(productId, !isCancel);
							}
						});
					} else if (result != null) {
						UIHelper.showMessage(ProductInfo.this, result.getMessage());
					}
				}
			}
		};
		appContext.concernProduct(productId, isCancel, handler);
	}

	@Override
	public void onLocationChanged(Location location) {
		// Updates are removed at the first non-null fix, so the nearest-shop lookup runs once per
		// enableMyLocation.
		if (location != null) {
			locationManager.removeUpdates(this);
			Message msg = new Message();
			msg.obj = location;
			msg.what = 0;
			if (locationHandler != null) {
				locationHandler.sendMessage(msg);
			}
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

	@Override
	protected void onPause() {
		// Stops location updates while the screen is not visible. The listener is removed only if
		// the location manager was ever set up.
		disableMyLocation();
		super.onPause();
	}

	private void disableMyLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
	}

	/**
	 * Asks for a low-accuracy provider that needs no altitude, bearing or cost, choosing only
	 * among enabled ones; the method returns true whether or not a provider was found.
	 */
	private boolean enableMyLocation() {
		boolean locationupdate = true;
		locationManager = LocationManagerProxy.getInstance(this);

		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_LOW);
		cri.setAltitudeRequired(false);
		cri.setBearingRequired(false);
		cri.setCostAllowed(false);
		String bestProvider = locationManager.getBestProvider(cri, true);

		// Updates are requested at most every 2000 ms or 10 metres of movement. In practice only
		// the first fix is used. With every provider disabled there is none, and no lookup runs.
		if (bestProvider != null)
			locationManager.requestLocationUpdates(bestProvider, 2000, 10f, this);

		return locationupdate;
	}
}
