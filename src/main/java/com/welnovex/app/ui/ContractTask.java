/*
 * Confirms a deal with one bid: it shows the task title, amount, shop and service approach,
 * collects a service or shop address and a note, and submits the contract. init fills the views
 * from the Bidding extra and seeds the address fields from the bid or the user's saved address,
 * and onActivityResult replaces them with an address picked on another screen. contractTask checks
 * that an address is present when the approach needs one and asks for confirmation;
 * contractTaskHandler then sends the request on a worker thread behind a progress dialog. Its
 * UI-thread Handler opens UserCenterPosts on success or shows the failure.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.math.BigDecimal;

public class ContractTask extends Activity {

	private TextView tvTaskTitle;

	private TextView tvAmount;

	private TextView tvShopAddressLbl;

	private TextView tvShopAddress;

	private TextView tvServiceApproach;

	private TextView tvShopName;

	private Button btnOk;

	private Button btnTopRight;

	private ProgressBar pbTopRight;

	private ImageView imgAddress;

	private TextView lblAddress;

	private Button btnAddress;

	private Button btnPhone;

	private Button btnBack;

	private TextView tvTitle;

	private EditText etDcrp;

	// 任务基本信息
	private String taskTitle;

	private int taskId;

	private ProgressDialog progDialog;

	private Intent intent;

	/**
	 * Supplies the amount, shop, approach, bidder, Id and Version sent with the contract.
	 */
	private Bidding bidding;

	// 服务地址
	private String city;

	private String area;

	private String fullAddress;

	private BigDecimal latitude;

	private BigDecimal longitude;

	/**
	 * The address picker and the shop picker both use this request code, so onActivityResult reads
	 * their results the same way.
	 */
	private static int RESULT_CODE_SET_ADDRESS = 1;

	private AppContext appContext;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.contract_task);

		appContext = (AppContext) getApplication();

		// finish only schedules closing, so the rest of onCreate still runs after the login screen
		// is opened.
		if (!appContext.isLogin()) {
			UIHelper.showLogin(this);
			finish();
		}

		// No network gives only a toast; the screen still opens.
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}

		intent = getIntent();
		bidding = (Bidding) intent.getSerializableExtra("bidding");
		taskTitle = intent.getStringExtra("taskTitle");
		taskId = intent.getIntExtra("taskId", 0);

		initHeader();
		init();
	}

	private void contractTask() {
		// Passes when city, area and fullAddress are all non-empty, or when the approach is
		// neither home nor to-shop. With the home approach and an empty fullAddress it fails, and
		// the else branch shows the address-required prompt; with the to-shop approach it shows
		// the choose-a-shop prompt.
		if ((!StringUtils.isEmpty(city) && !StringUtils.isEmpty(area) && !StringUtils
				.isEmpty(fullAddress))
				|| (bidding.ServiceApproach != UIHelper.SERVICE_APPROACH_HOME && bidding.ServiceApproach != UIHelper.SERVICE_APPROACH_TOSHOP)) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle("您确定要与该商家成交？");
			builder.setPositiveButton(R.string.sure,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							// The dialog is closed first, then the request starts, so the progress
							// dialog is the only one on screen.
							contractTaskHandler();
						}
					});

			builder.setNegativeButton(R.string.cancle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			UIHelper.showMessage(this,
					bidding.ServiceApproach == UIHelper.SERVICE_APPROACH_HOME ? "服务地址不能为空" : "请选择门店");
		}
	}

	private void contractTaskHandler() {

		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				// 停止进度条
				progDialog.dismiss();

				if (msg.what == 0) {

					NoDataResult result = (NoDataResult) msg.obj;

					// On success the posts screen is started and this one is finished, so Back
					// does not return to an already contracted bid.
					if (result.isSuccess()) {

						// Reset to 0 before UserCenterPosts is started.
						AppConfig.activePosts = 0;

						Intent posts = new Intent(ContractTask.this,
								UserCenterPosts.class);
						startActivity(posts);

						UIHelper.ToastMessage(ContractTask.this, "您已与 "
								+ bidding.ShopName + " 达成交易！");
						finish();
					} else {
						UIHelper.ToastMessage(ContractTask.this,
								result.getMessage());
					}
				} else {
					UIHelper.ToastMessage(ContractTask.this, "提交失败");
				}
			}
		};

		// 页面显示读取进度条
		progDialog = UIHelper.getProgressDialog(ContractTask.this, ProgressDialog.STYLE_SPINNER, false,
				false, "正在提交…");
		progDialog.show();

		new Thread() {
			public void run() {

				Message msg = new Message();

				try {
					msg.what = 0;
					// Sends the bid's Id and Version, the note text and the current address
					// fields, with 0 and null in the fixed positions; any exception becomes what
					// -1 and a failure toast.
					msg.obj = appContext.taskContract(bidding.Id, 0, etDcrp
							.getText().toString(), fullAddress, null, city,
							area, latitude, longitude, bidding.Version);
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private void init() {

		tvTaskTitle = (TextView) findViewById(R.id.tvTaskTitle);

		tvAmount = (TextView) findViewById(R.id.tvAmount);

		tvServiceApproach = (TextView) findViewById(R.id.tvServiceApproach);

		tvShopName = (TextView) findViewById(R.id.tvShopName);

		tvShopAddress = (TextView) findViewById(R.id.tvShopAddress);

		tvShopAddressLbl = (TextView) findViewById(R.id.tvShopAddressLbl);

		btnAddress = (Button) findViewById(R.id.btnAddress);

		lblAddress = (TextView) findViewById(R.id.lblAddress);

		btnPhone = (Button) findViewById(R.id.btnPhone);

		etDcrp = (EditText) findViewById(R.id.etDcrp);

		btnOk = (Button) findViewById(R.id.btnOk);

		imgAddress = (ImageView) findViewById(R.id.imgAddress);

		tvTaskTitle.setText(taskTitle);

		// With no bid, only the title and the OK button are set up.
		if (bidding != null) {
			if (bidding.RealSettlement) {
				tvAmount.setText("按实结算");
			} else {
				tvAmount.setText("￥" + bidding.Amount);
			}

			tvShopName.setText(bidding.ShopName);

			tvServiceApproach.setText(UIHelper
					.getServiceApproachString(bidding.ServiceApproach));

			final SummaryUser user = appContext.getLoginUser().User;

			// The address row depends on the approach: home lets the user pick a service address,
			// to-shop shows or picks a shop, and any other approach hides the row.
			switch (bidding.ServiceApproach) {
			case UIHelper.SERVICE_APPROACH_HOME:
				lblAddress.setText("服务地址：");
				// The bid's own address is preferred, then the user's saved address; when neither
				// exists the fields stay null and contractTask refuses to submit.
				if (!StringUtils.isEmpty(bidding.FullAddress)) {
					btnAddress.setText(StringUtils
							.shortAddress(bidding.FullAddress));
					city = bidding.City;
					area = bidding.Area;
					fullAddress = bidding.FullAddress;
					latitude = new BigDecimal(bidding.Latitude);
					longitude = new BigDecimal(bidding.Longitude);
				} else {
					if (user.Address != null) {
						btnAddress.setText(StringUtils
								.shortAddress(user.Address.FullAddress));
						city = user.Address.City;
						area = user.Address.Area;
						fullAddress = user.Address.FullAddress;
						latitude = new BigDecimal(user.Address.LatLng.Latitude);
						longitude = new BigDecimal(
								user.Address.LatLng.Longitude);
					}
				}

				// Opens the address picker marked with "from" = "contract"; its result comes back
				// through onActivityResult.
				btnAddress.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent selectLocation = new Intent(ContractTask.this,
								SelectAddress.class);
						selectLocation.putExtra("from", "contract");
						startActivityForResult(selectLocation,
								RESULT_CODE_SET_ADDRESS);
					}
				});
				break;
			case UIHelper.SERVICE_APPROACH_TOSHOP:
				lblAddress.setText("门店地址：");

				// When the bid already has a shop address, it is shown read-only and the picker is
				// hidden; otherwise the button opens the bidder's shop list.
				if (!StringUtils.isEmpty(bidding.FullAddress)) {
					lblAddress.setVisibility(View.GONE);
					btnAddress.setVisibility(View.GONE);
					imgAddress.setVisibility(View.GONE);
					tvShopAddress.setText(bidding.FullAddress);
					tvShopAddress.setVisibility(View.VISIBLE);
					tvShopAddressLbl.setVisibility(View.VISIBLE);
				} else {
					btnAddress.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent supplierShops = new Intent(ContractTask.this,
									SupplierInfoShops.class);
							supplierShops.putExtra("from", "contract");
							supplierShops.putExtra("monkeyId", bidding.BidderId);
							startActivityForResult(supplierShops,
									RESULT_CODE_SET_ADDRESS);
						}
					});
				}
				// Copied from the bid in both branches, so when the bid has no shop address
				// fullAddress stays empty until a shop is picked.
				city = bidding.City;
				area = bidding.Area;
				fullAddress = bidding.FullAddress;
				latitude = new BigDecimal(bidding.Latitude);
				longitude = new BigDecimal(bidding.Longitude);
				break;
			// Approaches without an address hide the row, and contractTask lets them through
			// without one.
			default:
				lblAddress.setVisibility(View.GONE);
				btnAddress.setVisibility(View.GONE);
				imgAddress.setVisibility(View.GONE);
				break;
			}

			btnPhone.setText(user.Cellphone);
		}

		btnOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contractTask();
			}
		});
	}

	// 返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A missing latitude or longitude becomes 0, so the coordinates are then BigDecimal 0.
		if (resultCode == RESULT_OK && requestCode == RESULT_CODE_SET_ADDRESS) {
			city = data.getStringExtra("city");
			area = data.getStringExtra("area");
			fullAddress = data.getStringExtra("fullAddress");
			// new BigDecimal(double) keeps the exact binary value, so a latitude of 0.1 becomes
			// 0.1000000000000000055511151231257827021181583404541015625 rather than 0.1.
			latitude = new BigDecimal(data.getDoubleExtra("latitude", 0d));
			longitude = new BigDecimal(data.getDoubleExtra("longitude", 0d));

			// The button shows the shortened form while fullAddress keeps the full text that is
			// submitted.
			btnAddress.setText(StringUtils.shortAddress(fullAddress));
		}
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));

		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("成交说明");

		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setText("成交");
		// The header button runs the same check and confirmation as the OK button.
		btnTopRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				contractTask();
			}
		});

	}
}
