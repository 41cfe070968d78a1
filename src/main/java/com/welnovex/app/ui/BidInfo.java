/*
 * Shows one bid on a task: the bidder's supplier summary, the bid's date, description, service
 * approach, shop address and price, plus an action bar chosen by whether the viewer owns the task.
 * onCreate reads the Bidding, Task and owner flag from the launching Intent, then runs initHeader,
 * initShop, initBidding and initOptBar in that order. initHeader must come first because the
 * supplier load toggles the progress bar that initHeader looks up. The supplier summary is fetched
 * on a background thread and delivered to a Handler created on the UI thread, which fills the
 * avatar, grade, rate and badge icons. The bidder's bar can withdraw the bid through AppContext,
 * and the outcome arrives at cancelBidHandler.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;

public class BidInfo extends Activity {
	private Task task;
	private Intent intent;
	private boolean isTaskOwner;
	private Bidding bidding;
	private AppContext appContext;
	private LinearLayout llBidderOptBar;
	private Button btnCall;
	private Button btnSendMsg;
	private Button btnCancel;
	private Button btnModify;
	private Button btnOk;
	private LinearLayout llOwnerOptBar;
	private BitmapManager bitmapManager;
	private ProgressBar pbTopRight;
	private TextView tvBidDate;
	private TextView tvShopName;
	private TextView tvGrade;
	private ImageView ivAvatar;
	private ImageView ivDepositPaided;
	private ImageView ivAcceptGold;
	private ImageView ivRealName;
	private ImageView ivEnterprise;
	private TextView tvPraiseRate;
	private RelativeLayout rlSupplierInfo;
	private TextView tvBidDcrp;
	private TextView tvServiceApproach;
	private TextView tvAmount;
	private LinearLayout llShopAddress;
	private TextView tvShopAddress;
	private ImageView ivMapPin;
	
	/**
	 * Bidder's user id, copied from the bid; it is used both to fetch the supplier summary and as
	 * the chat partner.
	 */
	private int monkeyId;
	
	private Button btnTopRight,btnBack;
	private TextView tvTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bid_info);
		
		appContext = (AppContext)getApplication();
		
        // Only warns when offline; setup continues and the background load still starts.
        if (!appContext.isNetworkConnected()) {
            UIHelper.ToastMessage(this, R.string.network_not_connected);
        }
		
    	// The 96x96 thumbnail resource is decoded once and handed to the manager as its default
    	// bitmap.
    	bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.thumbnail_96_96));
		
		intent = getIntent();
		bidding = (Bidding)intent.getSerializableExtra("bidding");
		task = (Task)intent.getSerializableExtra("task");
		// A missing flag counts as not the owner, so the bidder's bar with cancel and modify is
		// shown.
		isTaskOwner = intent.getBooleanExtra("isTaskOwner", false);
		
		// The bidding extra must be present, because its BidderId is read here with no null check,
		// before initBidding's own null guard.
		monkeyId = bidding.BidderId;
		
		initHeader();
		initShop(bidding);
		initBidding(bidding);
		initOptBar(bidding.Id, task , isTaskOwner);
	}
	
	/**
	 * Wires exactly one of the two action bars and makes it visible; the other bar stays as the
	 * layout declares it. biddingId and task are final so the click listeners can capture them.
	 */
	private void initOptBar(final int biddingId,final Task task,boolean isTaskOwner){
		if (isTaskOwner){
			llOwnerOptBar = (LinearLayout)findViewById(R.id.llOwnerBar);
			btnCall =(Button)  findViewById(R.id.btnCall);
			btnCall.setOnClickListener(UIHelper.dial(this, bidding.Phone));
			btnSendMsg = (Button) findViewById(R.id.btnSendMsg);
			rlSupplierInfo = (RelativeLayout) findViewById(R.id.rlSupplierInfo);
			btnSendMsg.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// The sender id falls back to 0 when no user is logged in; the chat target is
					// the bidder, and the bid's shop name is passed along with it.
					UIHelper.showChat(BidInfo.this,
							appContext,
							appContext.isLogin()?appContext.getLoginUser().User.UserId:0,
							0,
							monkeyId,
							1,
							bidding.ShopName);
				}
			});
			btnOk = (Button) findViewById(R.id.btnOk);
			btnOk.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Finishing after opening the contract screen keeps Back from returning to
					// this bid.
					UIHelper.showContractTask(BidInfo.this,bidding,task.Title,task.Id);
					BidInfo.this.finish();
				}
			});
			rlSupplierInfo.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					UIHelper.showSupplierInfo(BidInfo.this, bidding.BidderId);
				}
			});
			llOwnerOptBar.setVisibility(View.VISIBLE);
		}
		else{
			llBidderOptBar = (LinearLayout)findViewById(R.id.llBidderBar);
			btnCancel = (Button) findViewById(R.id.btnCancel);
			btnCancel.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					// Cancelling needs confirmation; only the positive button sends the request,
					// and its result arrives at cancelBidHandler.
					AlertDialog.Builder builder = new AlertDialog.Builder(BidInfo.this);
					builder.setIcon(android.R.drawable.ic_dialog_info);
			        builder.setTitle(R.string.sure_cancel_bid);
			        builder.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							appContext.taskCancelBid(biddingId, cancelBidHandler);	
							
						}});
			        builder.setNegativeButton(R.string.cancle, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
			        builder.show();
					
				}
				
			});
			btnModify = (Button)findViewById(R.id.btnModify);
			btnModify.setOnClickListener(new View.OnClickListener(){
				@Override 
				public void onClick(View v) {
					// The bid form opens prefilled with this bid for editing.
					UIHelper.showBid(BidInfo.this,appContext,task, bidding);
				}
			});
			llBidderOptBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Fills the bid details; a null bid leaves every field as laid out. The shop address row is
	 * made visible only for the to-shop service approach.
	 */
	private void initBidding(final Bidding bidding){
		tvBidDate = (TextView)findViewById(R.id.tvBidDate);
		tvBidDcrp = (TextView)findViewById(R.id.tvBidDcrp);
		tvServiceApproach = (TextView)findViewById(R.id.tvServiceApproach);
		tvAmount = (TextView)findViewById(R.id.tvAmount);
		ivMapPin = (ImageView)findViewById(R.id.ivMapPin);
		if (bidding != null){
			tvBidDate.setText(StringUtils.friendly_time(bidding.BidDate));
			tvBidDcrp.setText(bidding.Description);
			tvServiceApproach.setText(UIHelper.getServiceApproachString(bidding.ServiceApproach));
			
			if (bidding.ServiceApproach == UIHelper.SERVICE_APPROACH_TOSHOP){
				llShopAddress = (LinearLayout)findViewById(R.id.llShopAddress);
				llShopAddress.setVisibility(View.VISIBLE);
				tvShopAddress = (TextView)findViewById(R.id.tvShopAddress);
				
				// With an address, tapping the row opens a single-point map of the bidder's shop;
				// without one, the row shows fixed placeholder text, the map pin is hidden and no
				// click handler is set.
				if (!StringUtils.isEmpty(bidding.FullAddress)){
					tvShopAddress.setText(StringUtils.shortAddress(bidding.FullAddress));
					llShopAddress.setOnClickListener(new View.OnClickListener(){

						@Override
						public void onClick(View v) {
							UIHelper.showSingleMap(BidInfo.this, bidding.BidderId, bidding.Latitude, bidding.Longitude, bidding.FullAddress, bidding.ShopName);
						}
						
					});
				}
				else {
					tvShopAddress.setText("不限");
					ivMapPin.setVisibility(View.GONE);
				}
			}
			
			// A real-settlement bid shows fixed text in place of a price; otherwise the amount is
			// prefixed with a currency sign, e.g. Amount 150 shows as ￥150.
			if (bidding.RealSettlement){
				tvAmount.setText("按实结算");
			}
			else{
				tvAmount.setText("￥"+ bidding.Amount);
			}
		}
	}
	/**
	 * Binds the supplier views and starts the async load; the bidding argument is not read here,
	 * because the supplier id comes from monkeyId.
	 */
	private void initShop(Bidding bidding){
		ivAvatar = (ImageView)findViewById(R.id.ivAvatar);
		tvGrade = (TextView)findViewById(R.id.tvGrade);
		tvPraiseRate = (TextView)findViewById(R.id.tvPraiseRate);
		ivDepositPaided = (ImageView)findViewById(R.id.ivDepositPaided);
		ivAcceptGold = (ImageView)findViewById(R.id.ivAcceptGold);
		ivRealName = (ImageView)findViewById(R.id.ivRealName);
		ivEnterprise = (ImageView)findViewById(R.id.ivEnterprise);
		tvShopName = (TextView)findViewById(R.id.tvShopName);
		tvBidDate = (TextView)findViewById(R.id.tvBidDate);
		
		loadShop();
	}
	private void loadShop(){
		// Created on the UI thread, so handleMessage runs there and may touch views. The spinner
		// is hidden for every outcome, and a failure (what -1) changes nothing else.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				pbTopRight.setVisibility(View.GONE);
				if (msg.what == 0){
					SingleResult<SummarySupplier> result = (SingleResult<SummarySupplier>)msg.obj;
					// All three checks must pass before the data is read; a failed or empty result
					// leaves the supplier views at their layout defaults.
					if (result!= null && result.isSuccess() && result.getData()!=null){
						SummarySupplier supplier = result.getData();
						if (!StringUtils.isEmpty(supplier.Avatar48)){
							bitmapManager.loadBitmap("http://www.appsite.example/ImageWareHouse/Content/" + supplier.Avatar48, ivAvatar);
						}
						tvGrade.setText(supplier.Grade + "");
						// A rate of zero or less leaves the text view as laid out rather than
						// showing 0%.
						if (supplier.PraiseRate>0){
							tvPraiseRate.setText("满意度：" + supplier.PraiseRate + "%");
						}
						// Each badge shows only when its flag is true and is removed from layout
						// (GONE) otherwise.
						ivDepositPaided.setVisibility(supplier.DepositPaided?View.VISIBLE:View.GONE);
						ivAcceptGold.setVisibility(supplier.AcceptGold?View.VISIBLE:View.GONE);
						ivRealName.setVisibility(supplier.RealNameCertification?View.VISIBLE:View.GONE);
						ivEnterprise.setVisibility(supplier.EnterpriseCertification?View.VISIBLE:View.GONE);
						
						tvShopName.setText(supplier.ShopName);
					}
				}
			}
		};
		// The spinner is shown before the thread starts, so pbTopRight must already be bound by
		// initHeader.
		pbTopRight.setVisibility(View.VISIBLE);
		new Thread(){
			public void run() {
				Message msg = new Message();
				// Any exception from the network call is caught and forwarded as what -1 with the
				// exception as payload, so the handler receives exactly one message per load.
				try {
					msg.what = 0;
					msg.obj = appContext.supplierInfo(monkeyId);
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();	
	}
	
	private void initHeader(){
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("报价详情");
		// The top-right button is hidden on this screen; only the progress bar beside it is used,
		// by loadShop.
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
	}
	/**
	 * Receives the cancel outcome from taskCancelBid. Success shows a confirmation and closes the
	 * screen, and a failed result shows the server's message. A null result, or any what other
	 * than 0, is ignored.
	 */
	private Handler cancelBidHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0){
				NoDataResult result = (NoDataResult)msg.obj;
				if (result != null && result.isSuccess()){
					UIHelper.showMessage(BidInfo.this, "报价已撤销");
					BidInfo.this.finish();
				}else{
					if (result != null)
						UIHelper.showMessage(BidInfo.this, result.getMessage());
				}
			}	
		}
	};
}
