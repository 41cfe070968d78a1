/*
 * Lets the user place a new bid on a task or change an existing one. onCreate copies the existing
 * bid out of the "relationship" extra into fields, and the views show those fields. The amount and
 * the shop address are edited in child screens started with request codes 3 and 5, and
 * onActivityResult writes their results back into the same fields. The service approach is picked
 * in a dialog that changes relationship.ServiceApproach directly. Both submit buttons run
 * validate() and then bid(), which calls appContext.taskBid on a worker thread and hands the
 * result back through a Handler.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Relationship;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

import java.math.BigDecimal;

//报价
public class Bid extends Activity {
	private AppContext appContext;
	private Intent intent;  
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private TextView tvTaskTitle;
	private TextView tvTaskAmount;
	private Button btnAmount;
	private Button btnServiceApproach;
	private EditText etDcrp;
	private LinearLayout llShopAddress;
	private Button btnShopAddress;
	private Button btnPhone;
	private Button btnOk;
	private ProgressDialog progDialog;
	
	private Relationship relationship;
	private Task task;

	/**
	 * Zero means a new bid, and any other value means an existing bid is being changed; this picks
	 * the title, the success toast and the starting service approach label.
	 */
	private int biddingId;
	private int bidAmount;
	private String bidDcrp;
	/**
	 * When true, the bid is "按实结算" and bidAmount is not checked; when false, bidAmount must be
	 * nonzero.
	 */
	private boolean bidRealStm;
	
	private String fullAddress;//来自btnShopAddress，提交到后台
	private String city;
	private String area;
	
	/**
	 * Sent to taskBid as a BigDecimal built from this double; validate() resets it to 0 when the
	 * approach is not to-shop.
	 */
	private double latitude;
	private double longitude;
	
	/**
	 * Set only by validate() from btnPhone's text, so bid() depends on validate() having run
	 * first.
	 */
	private String phone;
	
	/**
	 * Built once and reused; setSingleChoiceItems is applied again on each show so the checked
	 * item follows the current approach.
	 */
	private AlertDialog.Builder serviceApproachDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bid);
		appContext = (AppContext) getApplication();
		intent = getIntent();
		relationship = (Relationship) intent.getSerializableExtra("relationship");
		task = (Task) intent.getSerializableExtra("task");
		// Both extras are required, since these fields are read straight from relationship.
		biddingId = relationship.BidId;	
		bidAmount = relationship.BidAmount;
		bidDcrp = relationship.Description;
		bidRealStm = relationship.RealSettlement;	
		fullAddress = relationship.FullAddress;
		city = relationship.City;
		area = relationship.Area;	
		latitude = relationship.Latitude;
		longitude = relationship.Longitude;
		// biddingId must already be set here, because initHeader picks the title from it.
		initHeader();
		initViews();
	}

	private void initViews() {
		tvTaskTitle = (TextView)findViewById(R.id.tvTaskTitle);
		tvTaskAmount = (TextView)findViewById(R.id.tvTaskAmount);
		btnAmount = (Button)findViewById(R.id.btnAmount);
		btnServiceApproach = (Button)findViewById(R.id.btnServiceApproach);
		etDcrp = (EditText)findViewById(R.id.etDcrp);
		llShopAddress = (LinearLayout)findViewById(R.id.llShopAddress);
		btnShopAddress = (Button)findViewById(R.id.btnShopAddress);
		btnPhone = (Button)findViewById(R.id.btnPhone);
		btnOk = (Button)findViewById(R.id.btnOk);	
		tvTaskTitle.setText(task.Title);
		// HeBid wins over RealSettlement, which wins over the fixed amount.
		if(task.HeBid){
			tvTaskAmount.setText("议价");
		}else if(task.RealSettlement){
			tvTaskAmount.setText("按实结算");
		}else{
			tvTaskAmount.setText("￥"+task.Amount);
		}
		etDcrp.setText(bidDcrp);
		// For example, amount 200 with real settlement off shows "200元", and amount 0 shows an
		// empty label.
		btnAmount.setText(bidRealStm?"按实结算":(bidAmount>0?(bidAmount+"元"):""));
		btnAmount.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
		    	Intent intent = new Intent(Bid.this, BidAmount.class);
		    	intent.putExtra("realSettlement",bidRealStm);
		    	intent.putExtra("amount",bidAmount);
		    	// Request code 3 is matched in onActivityResult, which reads back the same two
		    	// extras.
		    	startActivityForResult(intent, 3);
			}
		});
		// A new bid shows an empty label even if relationship already carries an approach.
		btnServiceApproach.setText(biddingId>0? UIHelper.getServiceApproachString(relationship.ServiceApproach):"");
		btnServiceApproach.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				showServiceApproachDialog();
			}
		});	
		btnShopAddress.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {		
				Intent intent = new Intent(Bid.this, SupplierInfoShops.class);
				intent.putExtra("from", "bid");
				// Passes 0 as userId when nobody is logged in.
				intent.putExtra("userId", appContext.isLogin()?appContext.getLoginUser().User.UserId:0);
				startActivityForResult(intent, 5);
			}
		});
		// The address row is shown only for the to-shop approach; for any other approach it keeps
		// the layout's visibility.
		if(relationship.ServiceApproach==UIHelper.SERVICE_APPROACH_TOSHOP){
			llShopAddress.setVisibility(View.VISIBLE);
			btnShopAddress.setText(StringUtils.isEmpty(fullAddress)? "不限":StringUtils.shortAddress(fullAddress));
		}	
		// When not logged in the phone button keeps its layout text, which validate() then
		// submits.
		if(appContext.isLogin()){
			btnPhone.setText(appContext.getLoginUser().User.Cellphone);
		}
		btnOk.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if(validate()){
					bid();
				}
			}
		});
	}
	
	private void showServiceApproachDialog(){
		if(serviceApproachDialog==null){
			serviceApproachDialog = new AlertDialog.Builder(this);
			serviceApproachDialog.setTitle("选择服务方式");
			serviceApproachDialog.setNegativeButton(R.string.cancle, null);
		}                         
		// Approaches 1 to 3 map to indices 0 to 2, so ServiceApproach 2 checks "到店服务"; an approach
		// of 0 gives -1, which checks no item.
		serviceApproachDialog.setSingleChoiceItems(new String[]
				{"上门服务","到店服务","远程服务"}
            ,relationship.ServiceApproach - 1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				relationship.ServiceApproach = which + 1;	
				btnServiceApproach.setText(UIHelper.getServiceApproachString(relationship.ServiceApproach));
				if(relationship.ServiceApproach==UIHelper.SERVICE_APPROACH_TOSHOP){
					llShopAddress.setVisibility(View.VISIBLE);
				}else{
					llShopAddress.setVisibility(View.GONE);
				}
				dialog.dismiss();
			}
		});
		serviceApproachDialog.show();
	}
	
	private void bid(){
		// Created on the UI thread, so handleMessage runs there and may touch views after the
		// worker thread finishes.
		final Handler handler = new Handler() {      
			public void handleMessage(Message msg) {
				// Dismissed before any branch, so the spinner closes whether the call succeeded,
				// failed or threw.
				progDialog.dismiss();
				// what is -1 when taskBid threw; that path only closes the spinner and shows no
				// toast.
				if (msg.what == 0) {
					NoDataResult result = (NoDataResult)msg.obj;
					if(result!=null && result.isSuccess()){
						UIHelper.ToastMessage(Bid.this, biddingId==0?"报价成功":"报价已更改");
						// Finishes without setResult, so the caller gets no result data.
						finish();
					}else{
						if(result!=null) UIHelper.ToastMessage(Bid.this, result.getMessage());
					}								
				}
			}
		};
		progDialog = UIHelper.getProgressDialog(this, ProgressDialog.STYLE_SPINNER,false,false,"正在提交…");
		progDialog.show();
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
						msg.what = 0;
						// Every value comes from fields that validate() has just refreshed.
						msg.obj = appContext.taskBid(task.Id, biddingId, bidAmount, bidRealStm, 
								0, bidDcrp, relationship.ServiceApproach, phone, null, new BigDecimal(longitude), new BigDecimal(latitude), city, area, 
								fullAddress, task.Version);
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Copies the description and phone out of the views. If the approach is not to-shop (for
	 * example 1), it nulls the city, area and address and zeroes the coordinates, so they are sent
	 * empty.
	 */
	private boolean validate(){
		bidDcrp = etDcrp.getText().toString();
		phone = btnPhone.getText().toString();
		if(relationship.ServiceApproach!=UIHelper.SERVICE_APPROACH_TOSHOP){
			city = null;
			area = null;
			fullAddress=null;
			latitude=0;
			longitude=0;
		}		
		// A real-settlement bid passes with amount 0; a fixed bid of 0 is rejected.
		if(!bidRealStm && bidAmount==0){
			UIHelper.ToastMessage(Bid.this, "报价无效");
			return false;
		}
		return true;
	}
	
	private void initHeader(){
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(biddingId==0? "报价":"修改报价");
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		btnTopRight.setText("提交");
		btnTopRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(validate()){
					bid();
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled child screen leaves every field unchanged.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case 3:
				bidRealStm = intent.getBooleanExtra("realSettlement",false);
				bidAmount = intent.getIntExtra("amount",0);
				if(bidRealStm){
					btnAmount.setText("按实结算");
				}else{
					// A returned amount of 0 shows as "0元".
					btnAmount.setText(bidAmount+"元");
				}
				break;
			case 5:
				// Any missing extra gives a null string or a 0 coordinate.
				city = intent.getStringExtra("city");
				area = intent.getStringExtra("area");
				fullAddress = intent.getStringExtra("fullAddress");
				latitude = intent.getDoubleExtra("latitude", 0);
				longitude = intent.getDoubleExtra("longitude", 0);
				btnShopAddress.setText(StringUtils.isEmpty(fullAddress)? "不限":StringUtils.shortAddress(fullAddress));
				break;
			}
		}
	}
}
