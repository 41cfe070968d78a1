/*
 * Shows one supplier's profile screen, built from a summary fetched on a background thread and
 * passed back to the UI thread through a Handler. The supplier id comes from an int extra, or else
 * from the tail of the launching data URI. Each onResume refetches the summary and, on success,
 * fills the shop block and then starts separate one-item loads for description, products, grades
 * and contract records. Each load sends its result back through its own Handler. The top-right
 * button toggles a follow state through concernMonkey, and a follow requested while logged out is
 * completed when the screen resumes after login.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.ContractRecord;
import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.Product;
import com.welnovex.api.sdk.model.Shop;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.SupplierDescription;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

public class SupplierInfo extends Activity {
	
	private AppContext appContext;
	private int monkeyId;// 供应商id
	private BitmapManager bitmapManager;
	/**
	 * Set only by a successful summary load; the section handlers and click listeners read it
	 * later, so they assume that load finished first.
	 */
	private SummarySupplier supplier;
	/**
	 * Launch intent, kept so initShop can read the list-supplied shop name, address and
	 * coordinates.
	 */
	private Intent intent;
	/**
	 * Shown once in onCreate and dismissed by the summary handler whatever the outcome, including
	 * a failed fetch.
	 */
	private ProgressDialog progDialog;
	// 顶部
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	// 服务商信息
	private Button btnShopName;
	private ImageView ivAvatar;
	private TextView tvGrade;
	private TextView tvPraiseRate;
	private ImageView ivDepositPaided;
	private ImageView ivAcceptGold;
	private ImageView ivRealName;
	private ImageView ivEnterprise;
	private TextView tvTags;
	private TextView tvShopAddress;
	private ImageView ivAddrPin;
	private LinearLayout llShopCount;
	private TextView tvShopCount;
	private LinearLayout llShopDcrp;
	private TextView tvShopDcrp;
	private ImageView ivUnfold;
	/**
	 * Tracks whether the description is expanded; flipped by the unfold icon and starts collapsed.
	 */
	private boolean isUnfold = false;
	private SingleResult<SupplierDescription> shopDcrpResult;
	private Handler shopDcrpHandler;
	// 服务产品信息
	private TextView tvProductTitle;
	private TextView tvProductEndPrice;
	private TextView tvProductServiceApproach;
	/**
	 * Stays null until products load with a positive total, so later initProduct calls skip the
	 * refetch once a result is held; grades and contracts use the same pattern.
	 */
	private PageResult<Product> productPageResult;
	private Handler productHandler;
	private Button btnProductTitle;
	private LinearLayout llProductBody;
	// 雇主评价
	private TextView tvGradeTip;
	private LinearLayout llGradeInfo;
	private TextView tvGradeDcrp;
	private TextView tvEmployerName;
	private TextView tvGradeLevel;
	private TextView tvGradeDate;
	private PageResult<EmployerGrade> gradePageResult;
	private Handler gradeHandler;
	private Button btnGradeTitle;
	private LinearLayout llGradeBody;
	private ImageView ivGradeIco;
	private TextView tvStar;
	// 交易情况
	private TextView tvContractTitle;
	private TextView tvContractEmployerName;
	private TextView tvContractAmount;
	private TextView tvContractDate;
	private PageResult<ContractRecord> contractResult;
	private Handler contractHandler;
	private Button btnContractTitle;
	private LinearLayout llContractBody;
	// 最下部
	private RelativeLayout rlOperateBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.supplier_info);
		appContext = (AppContext) getApplication();
		// Only warns; the loads below still start and report failure through their handlers.
		if (!appContext.isNetworkConnected()){
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}
		bitmapManager = new BitmapManager(
				BitmapFactory.decodeResource(getResources(),
						R.drawable.thumbnail_96_96));
		intent = this.getIntent();
		initHeader();
		// An id of 0 means no extra was given, so the URI fallback below is tried.
		monkeyId = intent.getIntExtra("monkeyId", 0);
		if (monkeyId == 0 && !StringUtils.isEmpty(intent.getDataString())) {
			// 取最后一个"/"之后的部分作为供应商id
			String data = intent.getDataString();
			// Takes the text after the last slash, so a data string ending in "/123" yields 123;
			// StringUtils.toInt does the conversion.
			monkeyId = StringUtils.toInt(data.substring(
					data.lastIndexOf("/") + 1, data.length()));
		}
		progDialog = UIHelper.getProgressDialog(this, ProgressDialog.STYLE_SPINNER, false, false, getString(R.string.load_ing));
		// Not dismissed here; onResume runs after onCreate and its summary handler closes it.
		progDialog.show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from login or another screen refreshes the summary
		// and reruns initShop, which is how a deferred follow is sent.
		loadSupplier(monkeyId);
	}

	private void loadSupplier(final int monkeyId) {
		// Created on the UI thread, so handleMessage runs there and may touch views even though
		// the fetch runs on a worker thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				progDialog.dismiss();
				// A what of -1 comes from an exception on the worker; then only the dialog is
				// dismissed and the page keeps its current content.
				if (msg.what == 0) {
					@SuppressWarnings("unchecked")
					SingleResult<SummarySupplier> result = (SingleResult<SummarySupplier>) msg.obj;
					if (result != null && result.isSuccess()
							&& result.getData() != null) {
						supplier = result.getData();
						initShop(supplier);
						initProduct();
						initGrade();
						initContract();
						
						// 最下面操作栏
						rlOperateBar = (RelativeLayout) findViewById(R.id.rlOperateBar);
						// Cleared first because this handler runs on each resume, and re-adding
						// without clearing would stack operation bars.
						rlOperateBar.removeAllViews();
						rlOperateBar
								.addView(UIHelper.initSupplierInfoOprBar(SupplierInfo.this, appContext, supplier.MonkeyId, supplier.ShopName, supplier.Cellphone));
						rlOperateBar.setVisibility(View.VISIBLE);
					}
				}
			}
		};

		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					// The network call runs off the UI thread; any exception is turned into what
					// -1 rather than crashing the thread.
					msg.obj = appContext.supplierInfo(monkeyId);
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 初始化页头
	private void initHeader() {
		// 返回
		btnBack = (Button) findViewById(R.id.btnBack);
		// The back button only finishes this activity.
		btnBack.setOnClickListener(UIHelper.finish(this));
		// 标题
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.supplier_info);
		// 顶右关注
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setText(R.string.concern);
		btnTopRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Logged-out taps set a flag and open login; initShop sends the follow once the
				// summary reloads while logged in.
				if(appContext.isLogin()) {
					concernMonkey(monkeyId, false);
				} else {
					AppConfig.concernAfterLogin = true;
					UIHelper.showLogin(SupplierInfo.this);
				}
			}
		});
	}
	
	/**
	 * isCancel false follows, true unfollows; after success the button is rebound so the next tap
	 * sends the opposite request.
	 */
	private void concernMonkey(final int monkeyId, final boolean isCancel){
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					NoDataResult result = (NoDataResult) msg.obj;
					if (result != null && result.isSuccess()) {

						// Shows the state just reached: after a cancel the button offers to follow
						// again, otherwise it shows the followed label.
						btnTopRight.setText(isCancel ? R.string.concern : R.string.concerned);
						btnTopRight.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								concernMonkey(monkeyId, !isCancel);
							}
						});
					} else {
						// A failed result shows the server message; a null result or a non-zero
						// what shows nothing.
						if(result!=null)
							UIHelper.showMessage(SupplierInfo.this, result.getMessage());
					}
				}
			}
		};
		// The request is sent by appContext, which reports back through the given handler; only
		// what 0 with a NoDataResult is handled above.
		appContext.concernSupplier(monkeyId, isCancel, handler);
	}

	// 初始化服务商信息
	private void initShop(final SummarySupplier supplier) {
		btnShopName = (Button) findViewById(R.id.btnShopName);
		ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		tvGrade = (TextView) findViewById(R.id.tvGrade);
		tvPraiseRate = (TextView) findViewById(R.id.tvPraiseRate);
		ivDepositPaided = (ImageView) findViewById(R.id.ivDepositPaided);
		ivAcceptGold = (ImageView) findViewById(R.id.ivAcceptGold);
		ivRealName = (ImageView) findViewById(R.id.ivRealName);
		ivEnterprise = (ImageView) findViewById(R.id.ivEnterprise);
		tvTags = (TextView) findViewById(R.id.tvTags);
		tvShopAddress = (TextView) findViewById(R.id.tvShopAddress);
		ivAddrPin = (ImageView) findViewById(R.id.ivAddrPin);
		llShopCount = (LinearLayout) findViewById(R.id.llShopCount);
		tvShopCount = (TextView) findViewById(R.id.tvShopCount);
		llShopDcrp = (LinearLayout) findViewById(R.id.llShopDcrp);
		tvShopDcrp = (TextView) findViewById(R.id.tvShopDcrp);
		ivUnfold = (ImageView) findViewById(R.id.ivUnfold);

		// 先显示外面列表传过来的数据
		if (!StringUtils.isEmpty(intent.getStringExtra("shopName"))) {
			supplier.ShopName = intent.getStringExtra("shopName");
		}
		btnShopName.setText(supplier.ShopName);

		if (!StringUtils.isEmpty(supplier.Avatar48)) {
			// Avatar48 is a path relative to the image host; without it the placeholder from
			// onCreate stays.
			String avatarUrl = "http://images.example/ImageWareHouse/Content/" + supplier.Avatar48;
			bitmapManager.loadBitmap(avatarUrl, ivAvatar);
		}

		tvGrade.setText(supplier.Grade + "");
		// A rate of 0 or less leaves the label unchanged instead of showing zero.
		if (supplier.PraiseRate > 0) {
			tvPraiseRate.setText("满意度：" + supplier.PraiseRate + "%");
		}

		ivDepositPaided.setVisibility(supplier.DepositPaided ? View.VISIBLE
				: View.GONE);
		ivAcceptGold.setVisibility(supplier.AcceptGold ? View.VISIBLE
				: View.GONE);
		ivRealName.setVisibility(supplier.RealNameCertification ? View.VISIBLE
				: View.GONE);
		ivEnterprise
				.setVisibility(supplier.EnterpriseCertification ? View.VISIBLE
						: View.GONE);
		// ShopCount counts the shop shown here, so 3 shops show as two other branches; a count of
		// 1 leaves the row hidden.
		if (supplier.ShopCount > 1) {
			llShopCount.setVisibility(View.VISIBLE);
			tvShopCount.setText("共有" + (supplier.ShopCount - 1) + "家分店");
			tvShopCount.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showShops(SupplierInfo.this, supplier.MonkeyId, supplier, "supplierInfo");
				}
			});
		}
		// Joins tag names with the enumeration comma, so tags A, B and C become "A、B、C"; a null or
		// empty list leaves the view untouched.
		if (supplier.Tags != null && !supplier.Tags.isEmpty()) {
			String temp = "";
			for (int i = 0; i < supplier.Tags.size(); i++) {
				temp += supplier.Tags.get(i).TagName;
				if (i != supplier.Tags.size() - 1)
					temp += "、";
			}
			tvTags.setText(temp);
		}
		// Address extras from the list take priority, with lat and lng defaulting to 0 if absent;
		// otherwise the first shop from the fetched summary supplies address and coordinates.
		if (!StringUtils.isEmpty(intent.getStringExtra("shopAddress"))) {
			tvShopAddress.setText(StringUtils.shortAddress(intent.getStringExtra("shopAddress")));
			tvShopAddress.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showSingleMap(SupplierInfo.this, supplier,
							intent.getDoubleExtra("lat", 0),
							intent.getDoubleExtra("lng", 0),
							intent.getStringExtra("shopAddress"),
							intent.getStringExtra("shopName"));
				}
			});
			ivAddrPin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showSingleMap(SupplierInfo.this, supplier,
							intent.getDoubleExtra("lat", 0),
							intent.getDoubleExtra("lng", 0),
							intent.getStringExtra("shopAddress"),
							intent.getStringExtra("shopName"));
				}
			});
		} else if (supplier.Shops != null && !supplier.Shops.isEmpty()) {
			// Only the first shop is used for the address line; other shops are reached through
			// the branch count link.
			final Shop shop = supplier.Shops.get(0);
			tvShopAddress.setText(StringUtils.shortAddress(shop.FullAddress));
			tvShopAddress.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showSingleMap(SupplierInfo.this, supplier,
							shop.Latitude.doubleValue(), shop.Longitude.doubleValue(), shop.FullAddress,
							shop.Name);
				}
			});
			ivAddrPin.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					UIHelper.showSingleMap(SupplierInfo.this, supplier,
							shop.Latitude.doubleValue(), shop.Longitude.doubleValue(), shop.FullAddress,
							shop.Name);
				}
			});
		}

		// 加载服务商描述
		shopDcrpHandler = getShopDcrpHandler();
		loadShopDcrp(shopDcrpHandler);

		// Expanded shows every line with no ellipsis; collapsed returns to two lines ending in an
		// ellipsis.
		ivUnfold.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (!isUnfold) {
					ivUnfold.setImageResource(R.drawable.ico_fold);
					tvShopDcrp.setMaxLines(Integer.MAX_VALUE);
					tvShopDcrp.setEllipsize(null);
					isUnfold = true;
				} else {
					ivUnfold.setImageResource(R.drawable.ico_unfold);
					tvShopDcrp.setMaxLines(2);
					tvShopDcrp.setEllipsize(TextUtils.TruncateAt.END);
					isUnfold = false;
				}
			}
		});

		// An existing concern makes the next tap a cancel. Otherwise a concern deferred by login
		// is sent now, once the user has logged in.
		if(supplier.Concerned){
			btnTopRight.setText(R.string.concerned);
			btnTopRight.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					concernMonkey(monkeyId, true);
				}
			});
		}else if(AppConfig.concernAfterLogin && appContext.isLogin()){
			concernMonkey(monkeyId, false);
		}
		// Cleared on every summary load, so a deferred follow is tried at most once whether or not
		// it was sent.
		AppConfig.concernAfterLogin = false;
	}

	// 初始化服务产品
	private void initProduct() {
		tvProductTitle = (TextView) findViewById(R.id.tvProductTitle);
		tvProductEndPrice = (TextView) findViewById(R.id.tvProductEndPrice);
		tvProductServiceApproach = (TextView) findViewById(R.id.tvProductServiceApproach);
		btnProductTitle = (Button) findViewById(R.id.btnProductTitle);
		llProductBody = (LinearLayout) findViewById(R.id.llProductBody);

		productHandler = getProductHandler();
		// A null result means no successful load yet; on a later resume a loaded section is kept,
		// though its views are looked up again.
		if (productPageResult == null) {
			loadProduct(productHandler);
		}
	}
	
	// 服务产品处理器
	private Handler getProductHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				// what carries the pager total from loadProduct, so any positive total means at
				// least one item to show; 0 means none and -1 means the fetch threw.
				if (msg.what > 0) {
					productPageResult = (PageResult<Product>) msg.obj;

					// The request asks for page 1 with a page size of 1, so only this first
					// product is shown as a preview.
					Product product = productPageResult.getDatas().get(0);
					tvProductTitle.setText(product.Title);
					tvProductEndPrice.setText("￥" + product.EndPrice);
					tvProductServiceApproach.setText(" ，"
							+ UIHelper.getServiceApproachString(product.ServiceApproach));
					// The header shows the full total from the pager, for example 12 products
					// gives "服务产品（12）", and becomes clickable only now.
					btnProductTitle.setText("服务产品（" + productPageResult.getPager().Total + "）");
					btnProductTitle.setEnabled(true);
					btnProductTitle.setOnClickListener(UIHelper.showProducts(SupplierInfo.this, monkeyId,
							supplier));
					llProductBody.setOnClickListener(UIHelper.showProducts(SupplierInfo.this, monkeyId, supplier));
				} else if (msg.what == 0) {
					tvProductTitle.setText(R.string.load_empty);
				} else {
					tvProductTitle.setText(R.string.load_error);
				}
			}
		};
	}

	private void loadProduct(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					PageResult<Product> result = appContext.supplierProducts(
							monkeyId, 1, 1, false);
					// The total doubles as the message code, which is what lets the handler tell
					// empty from loaded without opening the result.
					msg.what = result.getPager().Total;
					msg.obj = result;
				} catch (Exception e) {
					// The exception is attached as obj, but the handler only checks what.
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 初始化雇主评价
	private void initGrade() {
		tvGradeTip = (TextView) findViewById(R.id.tvGradeTip);
		tvGradeDcrp = (TextView) findViewById(R.id.tvGradeDcrp);
		tvEmployerName = (TextView) findViewById(R.id.tvEmployerName);
		tvGradeLevel = (TextView) findViewById(R.id.tvGradeLevel);
		tvGradeDate = (TextView) findViewById(R.id.tvGradeDate);
		btnGradeTitle = (Button) findViewById(R.id.btnGradeTitle);
		llGradeBody = (LinearLayout) findViewById(R.id.llGradeBody);
		llGradeInfo = (LinearLayout) findViewById(R.id.llGradeInfo);
		ivGradeIco = (ImageView) findViewById(R.id.ivGradeIco);
		tvStar = (TextView) findViewById(R.id.tvStar);
		
		gradeHandler = getGradeHandler();
		if (gradePageResult == null) {
			loadGrade(gradeHandler);
		}
	}

	// 评论处理器
	private Handler getGradeHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				// Hides the placeholder tip and reveals the review block only when the total is
				// positive; for 0 or -1 the tip text is changed instead.
				if (msg.what > 0) {
					tvGradeTip.setVisibility(View.GONE);
					llGradeInfo.setVisibility(View.VISIBLE);

					gradePageResult = (PageResult<EmployerGrade>) msg.obj;

					// Like products, grades are fetched one per page, so this is the single
					// preview review.
					EmployerGrade employerGrade = gradePageResult.getDatas().get(0);
					ivGradeIco.setImageResource(UIHelper.getEmployerGradeIcoId(employerGrade.Grade));
					tvStar.setText(UIHelper.getEmployerStar(employerGrade.WorkingSpeed, employerGrade.ServiceAttitude, employerGrade.CompleteQuality, SupplierInfo.this));
					// The description view is shown only when text exists, so reviews without text
					// keep it in its layout default state.
					if (!StringUtils.isEmpty(employerGrade.Description)) {
						tvGradeDcrp.setVisibility(View.VISIBLE);
						tvGradeDcrp.setText(employerGrade.Description);
					}
					tvEmployerName.setText(employerGrade.EmployerName);
					tvGradeLevel.setText(UIHelper.getEmployerGradeLevel(employerGrade.Grade));
					tvGradeDate.setText(StringUtils
							.friendly_time(employerGrade.GradeDate));
					btnGradeTitle.setText("用户评价（" + gradePageResult.getPager().Total + "）");
					btnGradeTitle.setEnabled(true);
					btnGradeTitle.setOnClickListener(UIHelper.showEmployerGrades(SupplierInfo.this, monkeyId,
							supplier));
					llGradeBody.setOnClickListener(UIHelper.showEmployerGrades(SupplierInfo.this, monkeyId, supplier));
				} else if (msg.what == 0) {
					tvGradeTip.setText(R.string.load_empty);
				} else {
					tvGradeTip.setText(R.string.load_error);
				}
			}
		};
	}

	private void loadGrade(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					PageResult<EmployerGrade> result = appContext
							.supplierGrades(monkeyId, null, 1, 1, false);
					msg.what = result.getPager().Total;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void loadShopDcrp(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					SingleResult<SupplierDescription> result = appContext
							.supplierDcrp(supplier.MonkeyId);
					// Success is always reported as 0; emptiness is decided in the handler from
					// the result itself.
					msg.what = 0;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	// 描述处理器
	private Handler getShopDcrpHandler() {
		return new Handler() {
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					shopDcrpResult = (SingleResult<SupplierDescription>) msg.obj;
					// Any other what, a failed result or blank text leaves llShopDcrp in its
					// layout default state.
					if (shopDcrpResult.isSuccess()
							&& shopDcrpResult.getData() != null) {
						String dcrp = shopDcrpResult.getData().Description;
						if (!StringUtils.isEmpty(dcrp)) {
							llShopDcrp.setVisibility(View.VISIBLE);
							// The leading spaces indent the first line, likely so text does not
							// sit under an element drawn over that line.
							tvShopDcrp.setText("                     " + dcrp);
							// Descriptions of 28 characters or fewer are treated as fitting in the
							// collapsed view, so the unfold icon is hidden for them.
							ivUnfold.setVisibility(dcrp.length() > 28 ? View.VISIBLE
									: View.GONE);
						}
					}
				}
			}
		};
	}
	
	// 交易情况
	private void initContract() {
		tvContractTitle = (TextView) findViewById(R.id.tvContractTitle);
		tvContractEmployerName = (TextView) findViewById(R.id.tvContractEmployerName);
		tvContractAmount = (TextView) findViewById(R.id.tvContractAmount);
		tvContractDate = (TextView) findViewById(R.id.tvContractDate);
		btnContractTitle = (Button) findViewById(R.id.btnContractTitle);
		llContractBody = (LinearLayout) findViewById(R.id.llContractBody);
		
		contractHandler = getContractHandler();
		// Same caching rule as products and grades: only fetched while no positive-total result is
		// held.
		if (contractResult == null) {
			loadContract(contractHandler);
		}
	}
	private void loadContract(final Handler handler) {
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					PageResult<ContractRecord> result = appContext.supplierContracts(
							monkeyId, 1, 1, false);
					// Page 1 with size 1 again; the pager total becomes the message code for the
					// handler.
					msg.what = result.getPager().Total;
					msg.obj = result;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	// 交易情况处理器
	private Handler getContractHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what > 0) {
					contractResult = (PageResult<ContractRecord>) msg.obj;

					ContractRecord contractRecord = contractResult.getDatas().get(0);
					tvContractTitle.setText(contractRecord.Title);
					tvContractEmployerName.setText("雇主：" + contractRecord.EmployerName);
					// A fixed-price record shows the amount plus gold only when gold is positive,
					// so Amount 200 and Gold 50 give "成交：￥200+50有求币" and Gold 0 gives "成交：￥200";
					// real-settlement records show "按实结算" instead.
					if(!contractRecord.RealSettlement){
						tvContractAmount.setText("成交：￥" + contractRecord.Amount + (contractRecord.Gold>0? "+" + contractRecord.Gold + "有求币" : ""));
					}else{
						tvContractAmount.setText("按实结算");
					}
					tvContractDate.setText(StringUtils.friendly_time(contractRecord.ContractDate));
					// The header shows the total record count and becomes clickable, opening the
					// full records list just as tapping the preview body does.
					btnContractTitle.setText("交易记录（" + contractResult.getPager().Total + "）");
					btnContractTitle.setEnabled(true);
					btnContractTitle.setOnClickListener(UIHelper.showContractRecords(SupplierInfo.this, monkeyId, supplier));
					llContractBody.setOnClickListener(UIHelper.showContractRecords(SupplierInfo.this, monkeyId, supplier));
				} else if (msg.what == 0) {
					tvContractTitle.setText(R.string.load_empty);
				} else {
					tvContractTitle.setText(R.string.load_error);
				}
			}
		};
	}
}
