/*
 * Collects delivery details for an immediate purchase of a product and submits the order. onCreate
 * sends users who are not logged in to the login screen and reads the product id, supplier id,
 * title, price, shop name and service approach from the Intent. It then binds the header before
 * init, since init may start loadShop, which toggles the header's progress bar. The service
 * approach decides where the address comes from: the user's saved address (home service,
 * changeable through SelectAddress), the supplier's first shop (to-shop and none, with a shop
 * picker when more than one shop exists) or no address (remote). Both pickers return through
 * onActivityResult, and buyNow checks the address, asks for confirmation and posts the order on a
 * worker thread.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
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

import com.welnovex.api.sdk.model.Shop;
import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.math.BigDecimal;
import java.util.List;

public class BuyNow extends Activity {
	private Intent intent;
	private AppContext appContext;
	private int productId;
	private int monkeyId;
	/**
	 * Whole-number price from the Intent, 0 when absent; init shows it with a currency sign, e.g.
	 * 99 as ￥99.
	 */
	private int endPrice;
	private int serviceApproach;
	private String productTitle;
	private String shopName;
	
	/**
	 * Coordinates, city, area and full address of the chosen address; they are filled by init,
	 * loadShop or onActivityResult, whichever ran last, and sent as they are by buyNowHandler.
	 */
	private BigDecimal latitude;
	private BigDecimal longitude;
	private String city;
	private String area;
	private String fullAddress;
	private String phone;
	
	/**
	 * Request code used for both SelectAddress and SupplierInfoShops, so onActivityResult handles
	 * a chosen address and a chosen shop the same way.
	 */
	private static int RESULT_CODE_SET_ADDRESS = 1; 	//返回，设定地址
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_now);
		
		appContext = (AppContext) getApplication();
		
		if (!appContext.isLogin()){
			UIHelper.showLogin(this);
			this.finish();
		}
		
        if (!appContext.isNetworkConnected()) {
            UIHelper.ToastMessage(this, R.string.network_not_connected);
        }
        
		intent = getIntent();
		monkeyId = intent.getIntExtra("monkeyId", 0);
		productId = intent.getIntExtra("productId", 0);
		productTitle = intent.getStringExtra("productTitle");
		endPrice = intent.getIntExtra("endPrice", 0);
		shopName = intent.getStringExtra("shopName");
		// Defaults to 0 when absent; the switch in init matches it against the UIHelper constants.
		serviceApproach = intent.getIntExtra("serviceApproach",0);
		
		initHeader();
		init();
	}
	private void init(){
		tvProductTitle = (TextView)findViewById(R.id.tvProductTitle);
		tvPrice = (TextView)findViewById(R.id.tvPrice);
		tvServiceApproach = (TextView)findViewById(R.id.tvServiceApproach);
		tvShopName = (TextView)findViewById(R.id.tvShopName);
		btnAddress = (Button)findViewById(R.id.btnAddress);
		lblAddress = (TextView)findViewById(R.id.lblAddress);
		btnPhone = (Button)findViewById(R.id.btnPhone);
		etDcrp = (EditText)findViewById(R.id.etDcrp);
		btnOk = (Button)findViewById(R.id.btnOk);
		imgAddress = (ImageView)findViewById(R.id.imgAddress);
		tvProductTitle.setText(productTitle);
		tvPrice.setText("￥" + endPrice);
		tvShopName.setText(shopName);
		tvServiceApproach.setText(UIHelper.getServiceApproachString(serviceApproach));
		
		// The phone defaults to the logged-in user's cellphone and is sent with the order.
		SummaryUser user = appContext.getLoginUser().User;
		phone = user.Cellphone;
		// Approaches not listed leave the address row as laid out, with no click handler.
		switch (serviceApproach){
		case UIHelper.SERVICE_APPROACH_NONE://不关心
			loadShop();
			break;
		case UIHelper.SERVICE_APPROACH_HOME://到家
			lblAddress.setText("服务地址：");
			// Without a saved address the address fields stay null, and buyNow asks for a service
			// address unless the button shows the placeholder text.
			if (user.Address!=null){
				btnAddress.setText(StringUtils.shortAddress(user.Address.FullAddress));
				city = user.Address.City;
				area = user.Address.Area;
				fullAddress = user.Address.FullAddress;
				// The saved coordinates are converted to BigDecimal, the same type the shop and
				// picker paths store.
				latitude = new BigDecimal(user.Address.LatLng.Latitude);
				longitude = new BigDecimal(user.Address.LatLng.Longitude);
			}
			btnAddress.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BuyNow.this, SelectAddress.class);	
					intent.putExtra("from", "buynow");
					startActivityForResult(intent, RESULT_CODE_SET_ADDRESS);
				}					
			});
			break;
		case UIHelper.SERVICE_APPROACH_TOSHOP://自取
			loadShop();
			break;
		case UIHelper.SERVICE_APPROACH_REMOTE://网上交易
			// Remote trades need no address, so the label, button and arrow are all hidden.
			lblAddress.setVisibility(View.GONE);
			btnAddress.setVisibility(View.GONE);
			imgAddress.setVisibility(View.GONE);
			break;
		}
		btnPhone.setText(phone);
		btnOk.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				buyNow();
			} 
		
		});
	}
	/**
	 * Fetches the supplier's shops and preselects the first. A Pager.Total above 1 turns the
	 * address button into a link to SupplierInfoShops; with exactly one shop the button is
	 * disabled and its arrow removed. An empty or failed result leaves the address unset.
	 */
	private void loadShop(){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0){
					PageResult<Shop> result = (PageResult<Shop>)msg.obj;
					if (result != null && result.isSuccess() && !result.getDatas().isEmpty()){
						List<Shop> shops = result.getDatas();
						city = shops.get(0).City;
						area = shops.get(0).Area;
						fullAddress = shops.get(0).FullAddress;
						latitude = shops.get(0).Latitude;
						longitude = shops.get(0).Longitude;
						
						btnAddress.setText(StringUtils.shortAddress(fullAddress));
						
						if (result.getPager().Total > 1){//地址多于1个，供选择
							lblAddress.setText("选择门店：");
							btnAddress.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View v) {
									Intent intent = new Intent(BuyNow.this, SupplierInfoShops.class);
									intent.putExtra("from", "buyNow");
									intent.putExtra("monkeyId", monkeyId);
									startActivityForResult(intent,RESULT_CODE_SET_ADDRESS);
								}						
							});
						}
						else{//只有一个门店，显示。
							lblAddress.setText("门店地址：");
							btnAddress.setEnabled(false);
							btnAddress.setCompoundDrawables(null, null, null, null);//不显示右箭头
						}
					}
				}
				else {
					// Reached only on an exception; a successful call with an empty list shows no
					// error.
					UIHelper.ToastMessage(BuyNow.this, R.string.load_error);
				}
			}
		};
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					msg.obj = appContext.supplierShops(monkeyId, 0, false, 1, 1, false);
				} catch (Exception e) {
					// On failure msg.obj stays null; the handler hides the spinner and shows the
					// load error, and the address fields remain unset.
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();	
	}
	
	private void buyNow(){
		// The address is required only for the home and to-shop approaches, and only while the
		// button does not show the placeholder, which onActivityResult sets when a picker returns
		// an empty full address. Example: to-shop with a failed shop load leaves city null, so the
		// shop prompt appears; home with an empty picked address shows the placeholder and passes.
		if ((StringUtils.isEmpty(city) || StringUtils.isEmpty(area) || StringUtils.isEmpty(fullAddress)) 
				&& (serviceApproach == UIHelper.SERVICE_APPROACH_HOME || serviceApproach == UIHelper.SERVICE_APPROACH_TOSHOP) 
				&& !btnAddress.getText().equals("不限")){
			UIHelper.showMessage(this, serviceApproach==UIHelper.SERVICE_APPROACH_HOME?"服务地址不能为空":"请选择门店");
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
	        builder.setTitle("您确定要购买该服务产品？");
	        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					buyNowHandler();
				}});
	        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
	        builder.show();
		}
	}
	/**
	 * Posts the order on a worker thread and reports through a UI-thread Handler. Success toasts
	 * and closes the screen, a server refusal toasts its message, and any exception toasts a
	 * generic failure. The description is read from the text field at send time.
	 */
	private void buyNowHandler(){
		final Handler buyNowHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0){
					NoDataResult result = (NoDataResult)msg.obj;
					if (result.isSuccess()){
						UIHelper.ToastMessage(BuyNow.this, "购买成功");
						BuyNow.this.finish();
					}
					else{
						UIHelper.ToastMessage(BuyNow.this, result.getMessage());
					}
				}
				else {
					UIHelper.ToastMessage(BuyNow.this, "提交失败");
				}
			}
		};
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					msg.what = 0;
					msg.obj = appContext.productBuyNow(productId, city, area, fullAddress,
							latitude, longitude, etDcrp.getText().toString(), phone, null);
				} catch (Exception e) {
					msg.what = -1;
				}
				buyNowHandler.sendMessage(msg);
			}
		}.start();	
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only a confirmed pick for this request code updates the address; cancelling the picker
		// keeps the previous one. Missing coordinates default to 0, e.g. no latitude extra yields
		// a zero BigDecimal.
		if (resultCode == RESULT_OK && requestCode == RESULT_CODE_SET_ADDRESS){
			city = data.getStringExtra("city");
			area = data.getStringExtra("area");
			fullAddress = data.getStringExtra("fullAddress");
			latitude = new BigDecimal(data.getDoubleExtra("latitude", 0));
			longitude = new BigDecimal(data.getDoubleExtra("longitude", 0));
			btnAddress.setText(StringUtils.isEmpty(fullAddress)?"不限":StringUtils.shortAddress(fullAddress));
		}
	}
	//Header
	private Button btnTopRight,btnBack;
	private TextView tvTitle;
	private ProgressBar pbTopRight;
	private TextView tvProductTitle;
	private TextView tvPrice;
	private TextView tvServiceApproach;
	private TextView tvShopName;
	private Button btnAddress;
	private TextView lblAddress;
	private Button btnPhone;
	private EditText etDcrp;
	private Button btnOk;
	private ImageView imgAddress;
	/**
	 * Both the top-right button and btnOk call buyNow, so either one runs the same validation and
	 * confirmation.
	 */
	private void initHeader(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.buy_now);
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setText("成交");
		btnTopRight.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				buyNow();
			} 
		
		});
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
	}

}
