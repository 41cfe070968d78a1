/*
 * Shows one task's details and offers the actions that fit the viewer's role. onCreate resolves
 * the task id, builds the result handlers and shows a progress dialog; each onResume re-binds the
 * views and starts the task and comment loads again. Loads run through AppContext, whose replies
 * arrive as Messages on Handlers that fill in the UI: the task reply fills the summary, bids,
 * contract and grades, then builds the operate bar. The loaded Task is kept in a field shared by
 * the delay, cancel and map handlers, so those must run only after a load has succeeded.
 */
package com.welnovex.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.Comment;
import com.welnovex.api.sdk.model.ContractInfo;
import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.MonkeyGrade;
import com.welnovex.api.sdk.model.Relationship;
import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.BiddingInTaskInfoAdapter;
import com.welnovex.app.common.BitmapManager;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.TimeUtils;
import com.welnovex.app.common.UIHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TaskInfo extends Activity {	
	
	/**
	 * Selector passed to getHandler so that one Handler factory can react differently to
	 * apply-complete, confirm-complete and cancel replies.
	 */
	private static final int HANDLER_APPLY_COMPLETE = 1;
	private static final int HANDLER_CONFIRM_COMPLETE = 2;
	private static final int HANDLER_CANCEL_TASK = 3;
	/**
	 * Relation codes compared against Relationship.Relation; checkBidder tests a reply against
	 * REL_BIDDER.
	 */
	private static final int REL_OWNER = 1;
	private static final int REL_SUPPLIER = 2;
	private static final int REL_BIDDER = 3;
	private static final int REL_OTHER = 4;
			
	private AppContext appContext;
	private Intent intent;
	/**
	 * Task id from the intent extra or the data URI; 0 means neither gave one, and every load uses
	 * this value.
	 */
	private int taskId;
	/**
	 * Set only in initOperateBar when the logged-in user's id equals task.OwnerId.
	 */
	private boolean isOwner;
	/**
	 * Set by the checkBidder reply handler from the relation returned by the server.
	 */
	private boolean isBidder;
	private Handler applyCompleteHandler;
	private Handler confirmCompleteHandler;
	private Handler cancelTaskHandler;
	private ProgressDialog progDialog;
	private TextView tvTitle;
	private Button btnBack;
	private RelativeLayout rlOperateBar;
	/**
	 * The operate bar view built for the current role; onPause and initOperateBar both reset it so
	 * that no stale bar is added again.
	 */
	private View contentView;
    private Button btnTopRight;
    
    private TextView tvTaskTitle;
    private TextView tvPostDate;
    private TextView tvStatus;    
    
    private TextView tvTaskDcrp;
    private ImageView ivTaskDcrpDivider;
    private ImageView ivUnfold;
    private LinearLayout llImages;
    private LinearLayout llTaskInfoAmount;
    private ImageView ivImage1;
    private ImageView ivImage2;
    private ImageView ivImage3;
    private BitmapManager bitmapManager;
    
    private TextView tvAmount;
    private TextView tvDeadline;
    private TextView tvAddress;
    private ImageView ivTaskAddrPin;
    
    private LinearLayout llOwner;
    private TextView tvOwnerName;
    private TextView tvOwnerPhone;
    private Button btnCallOwner;
    private Button btnSendMsg2Owner;
    private ImageView ivOwnerContactDivider;
    private LinearLayout llOwnerContact;
    private Button btnDelay;
    private Button btnBidCount;
    private Button btnBidList;
    private LinearLayout llBidList;
    private ListView lvBidList;
    /**
     * Built on first use in showDelayDialog and reused for later shows.
     */
    private AlertDialog.Builder delayDialog;
    
    private LinearLayout llContract;
    private TextView tvContractAmount;
    private TextView tvContractGold;
    private TextView tvServiceApproach;
    private LinearLayout llShopAddress;
    private TextView tvShopAddressLbl;
    private TextView tvShopAddress;
    private ImageView ivContractAddrPin;
    private TextView tvBidDcrp;
    private TextView tvContractDcrp;
    private TextView tvContractDate;
    
    private LinearLayout llSupplier;
    private RelativeLayout rlSupplierInfo;
    private TextView tvShopName;
    private Button btnCallSupplier;
    private Button btnSendMsg2Supplier;
    private TextView tvSupplierPhone;
    private ImageView ivSupplierContactDivider;
    private LinearLayout llSupplierContact;
    
    private ImageView ivGradesDivider;
    private LinearLayout llGrade;
    
    private LinearLayout llMonkeyGrade;
    private TextView tvEmployerName;
    private ImageView ivMonkeyGradeIco;
    private TextView tvMonkeyGradeLevel;
    private TextView tvMonkeyGradeStar;
    private TextView tvMonkeyGradeDcrp;
    private TextView tvMonkeyGradeDate;
    
    private LinearLayout llEmployerGrade;
    private TextView tvSupplierName;
    private ImageView ivEmployerGradeIco;
    private TextView tvEmployerGradeLevel;
    private TextView tvEmployerGradeStar;
    private TextView tvEmployerGradeDcrp;
    private TextView tvEmployerGradeDate;
    
    private Button btnCommentTitle;
    private LinearLayout llCommentBody;
    private TextView tvCommentDate;
    private TextView tvAuthorName;
    private TextView tvContent;
	
    /**
     * Last task reply; task holds its data once the reply succeeds and is read by the cancel,
     * delay and map listeners.
     */
    private SingleResult<Task> taskResult;
    private Task task;
    
    /**
     * Whether the amount panel is expanded; loadTask forces it open for posted or canceled tasks,
     * and the fold icon toggles it.
     */
    private boolean isUnfold = false;
    
    /**
     * Counts the grade panels shown during one load, so the divider appears only when both the
     * employer grade and the monkey grade are present; onPause resets it.
     */
    private int gradesCount = 0;
    private PageResult<Comment> commentResult;
	
    BiddingInTaskInfoAdapter biddingAdapter;
    /**
     * List backing biddingAdapter; the bid reply handler clears it and refills it in place, so the
     * adapter keeps the same list object.
     */
    List<Bidding> biddings = new ArrayList<Bidding>();
    

	
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById call below, or those calls return null.
		setContentView(R.layout.task_info);
		
		appContext = (AppContext)getApplication();
		// Only warns; the loads still start in onResume, and their handlers report failures.
		if(!appContext.isNetworkConnected())
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		
		//获得从其它Activity传来的参数 
  		intent = getIntent(); 
  		// 获取taskId值
  		taskId = intent.getIntExtra("taskId", 0);
  		
  		//如果还是没有，以收到的URL去解析参数
  		if (taskId == 0&& !StringUtils.isEmpty(intent.getDataString())) { 
  			// Fallback for links: the text after the last '/' is the id, so a data string ending
  			// in "/task/42" gives "42", and toInt turns that into 42.
  			String data = intent.getDataString(); 
  			taskId = StringUtils.toInt(data.substring(data.lastIndexOf("/")+1, data.length())); 
  			
  		}
		//申请接单
		applyCompleteHandler = getHandler(HANDLER_APPLY_COMPLETE); 
		//取消任务
		cancelTaskHandler = getHandler(HANDLER_CANCEL_TASK); 
		//确认任务完成
		confirmCompleteHandler = getHandler(HANDLER_CONFIRM_COMPLETE); 
		
		
		// Header is bound once here; the concern button it sets up may be rebound later by
		// loadTask or concernTask.
		initHeader();
		
		//Grades
		llGrade = (LinearLayout) findViewById(R.id.llGrade);
		// Bound here rather than in the grade methods, so both initEmployerGrade and
		// initMonkeyGrade can show the shared divider.
		ivGradesDivider = (ImageView) findViewById(R.id.ivGradesDivider);
				
		//进度条
  		progDialog = UIHelper.getProgressDialog(this, 
  				ProgressDialog.STYLE_SPINNER, false, false, 
  				getString(R.string.load_ing));
		// Dismissed by the loadTask reply handler, whatever the reply is.
		progDialog.show();
								
	}
		
	@Override
	protected void onResume() {
		// Views and loads are rebuilt on each resume, so a task changed on another screen, such as
		// after grading, shows fresh data on return.
		super.onResume();
		
		// Also starts loadTask, so the progress dialog from onCreate is dismissed when that first
		// reply arrives.
		initTaskSummary();
		
		initComment();
		
	}
	

	@Override
	protected void onPause() {
		super.onPause();
		// Reset so that the next resume's grade count starts at zero and the divider rule of count
		// greater than 1 stays correct.
		gradesCount = 0;
		if(rlOperateBar!=null)
			rlOperateBar.removeAllViews();
		contentView = null;
		
	}

	/**
	 * 根据操作类型获取处理操作结果的Handler
	 * @param type
	 * @return
	 */
	@SuppressLint("HandlerLeak") 
	private Handler getHandler(final int type){
		// One Handler per action type; the type is captured from the final parameter and picks the
		// branch in handleMessage.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A what of 0 is the only case acted on; other values are ignored without any
				// message.
				if(msg.what == 0){
					NoDataResult result = (NoDataResult) msg.obj;
					if(result != null && result.isSuccess()){
						switch (type) {
						case HANDLER_CONFIRM_COMPLETE:
							// When confirm-complete succeeds, opens the employer grading screen
							// for this task, with from set to "task".
							Intent egradeIntent = new Intent(TaskInfo.this, AddEmployerGrade.class);
							egradeIntent.putExtra("taskId", taskId);
							egradeIntent.putExtra("from", "task");
							startActivity(egradeIntent);
							break;
						case HANDLER_APPLY_COMPLETE:
							// When apply-complete succeeds, opens the monkey grading screen for
							// this task in the same way.
							Intent intent = new Intent(TaskInfo.this, AddMonkeyGrade.class);
							intent.putExtra("taskId", taskId);
							intent.putExtra("from", "task");
							startActivity(intent);
							break;
						case HANDLER_CANCEL_TASK:
							// Updates the local task instead of reloading it: the status becomes
							// canceled, the delay button is hidden, and the status text and
							// operate bar are rebuilt from the changed object.
							task.Status = Task.STATUS_CANCELED;
							btnDelay.setVisibility(View.GONE);
							
							String message = "任务已撤销";

							tvStatus.setText(StringUtils.getStatus(task));
							initOperateBar(task);
							UIHelper.showMessage(TaskInfo.this, message);
							break;
						}
						
					}else if(result != null){
						// A failed result shows the server message; a null result shows nothing.
						UIHelper.showMessage(TaskInfo.this, result.getMessage());
					}
				}
			}
		};
		return handler;
	}
	
	
	private void initOperateBar(Task task){
		// Looked up again on each call because onPause clears its children, and the previous bar
		// must be removed before a new one is added.
		rlOperateBar = (RelativeLayout) findViewById(R.id.rlOperateBar);
		rlOperateBar.removeAllViews();
		contentView = null;

		if(appContext.isLogin()){
			SummaryUser loginUser = appContext.getLoginUser().User;
			// Role order matters: the owner is checked first, then the contract supplier, and only
			// then is the server asked whether the user is a bidder.
			if(task.OwnerId == loginUser.UserId){
				isOwner = true;
				// The owner bar also receives btnDelay, so UIHelper can decide the delay button's
				// visibility for the owner.
				contentView = UIHelper.getTaskInfoOperatebarByOwner(this, appContext, cancelTaskHandler, confirmCompleteHandler, btnDelay, task);
			}
			else if(task.ContractInfo != null && task.ContractInfo.SupplierUserId == loginUser.UserId){
				contentView = UIHelper.getTaskInfoOperatebarBySupplier(this, appContext, applyCompleteHandler, task);
			}
			else{
				// Asynchronous: contentView is still null when this returns, so the check below
				// adds nothing, and the reply handler in checkBidder adds the bar itself.
				checkBidder(task);
			}
		}
		else{
			// Users who are not logged in always get the generic bar.
			contentView = UIHelper.getTaskInfoOperatebarByOther(this, appContext, task);
		}
		if(contentView != null){
			rlOperateBar.addView(contentView);
			rlOperateBar.setVisibility(View.VISIBLE);
		}		
	}
	
	

	
	
	/**
	 * After a bid is withdrawn, reloads the whole task, so the bid count, bid list and operate bar
	 * all reflect the change.
	 */
	private Handler cancelBidHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 0){
				NoDataResult result = (NoDataResult) msg.obj;
				if(result != null && result.isSuccess()){
					loadTask(taskId);
					UIHelper.showMessage(TaskInfo.this, "报价已撤销");
				}else if(result != null){
					UIHelper.showMessage(TaskInfo.this, result.getMessage());
				}
			}
		}
	};
	
	private void checkBidder(final Task task){
		// Runs on the reply to the relationship query; if the reply fails or the relation is not
		// bidder, the generic bar is used.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					SingleResult<Relationship> result = (SingleResult<Relationship>) msg.obj;
					if(result != null && result.isSuccess() && result.getData() != null){
						Relationship relationship = result.getData();
						isBidder = (relationship.Relation == REL_BIDDER);
						if(isBidder)
							contentView = UIHelper.getTaskInfoOperatebarByBidder(TaskInfo.this, appContext, task, cancelBidHandler, relationship);
					}
				}
				// contentView may have been set by an earlier path; only a null value falls back
				// to the generic bar.
				if(contentView == null)
					contentView = UIHelper.getTaskInfoOperatebarByOther(TaskInfo.this, appContext, task);
				rlOperateBar.addView(contentView);
				rlOperateBar.setVisibility(View.VISIBLE);
			}
		};
		appContext.getRelationshipBetweenTask(task.Id, handler);
	}
	
	/**
	 * Fills the contract and supplier panels from the task's contract; loadTask calls it only for
	 * statuses between posted and canceled.
	 */
	private void initContractInfo(final ContractInfo cinfo){
    
		llContract = (LinearLayout) findViewById(R.id.llContract);
		tvContractAmount = (TextView) findViewById(R.id.tvContractAmount);
		
		tvContractGold = (TextView) findViewById(R.id.tvContractGold) ;
		tvServiceApproach = (TextView) findViewById(R.id.tvServiceApproach);
		
		llShopAddress = (LinearLayout) findViewById(R.id.llShopAddress); 
		tvShopAddressLbl = (TextView) findViewById(R.id.tvShopAddressLbl);
	    tvShopAddress = (TextView) findViewById(R.id.tvShopAddress);
	    ivContractAddrPin = (ImageView) findViewById(R.id.ivContractAddrPin);
	   
	    tvBidDcrp = (TextView) findViewById(R.id.tvBidDcrp);
		tvContractDcrp = (TextView) findViewById(R.id.tvContractDcrp);	
		tvContractDate = (TextView) findViewById(R.id.tvContractDate);
		
		llSupplier = (LinearLayout) findViewById(R.id.llSupplier);
		btnCallSupplier = (Button) findViewById(R.id.btnCallSupplier);
		btnSendMsg2Supplier = (Button) findViewById(R.id.btnSendMsg2Supplier);
		tvSupplierPhone = (TextView) findViewById(R.id.tvSupplierPhone);
		tvShopName= (TextView) findViewById(R.id.tvShopName);	
		ivSupplierContactDivider = (ImageView) findViewById(R.id.ivSupplierContactDivider);
		llSupplierContact = (LinearLayout) findViewById(R.id.llSupplierContact);
		rlSupplierInfo = (RelativeLayout) findViewById(R.id.rlSupplierInfo);

		// For the contract supplier, the supplier contact row is hidden, since it would point at
		// the viewer themselves.
		if(appContext.isLogin() && 
				cinfo.SupplierUserId == appContext.getLoginUser().User.UserId){			
			llOwner.setVisibility(View.VISIBLE);
			
			ivSupplierContactDivider.setVisibility(View.GONE);
			llSupplierContact.setVisibility(View.GONE);
		}
		
		llContract.setVisibility(View.VISIBLE);
	
		// Real settlement shows a fixed label instead of the paid amount; otherwise ActuallyPaid
		// follows a yen sign, so 120 shows as "￥120".
		if(cinfo.RealSettlement){
			tvContractAmount.setText("按实结算");
		}else{
			tvContractAmount.setText("￥" + cinfo.ActuallyPaid);
		}
		
		// The gold line stays hidden unless Gold is positive; 0 or a negative value shows nothing.
		if(cinfo.Gold > 0){
			tvContractGold.setVisibility(View.VISIBLE);
			tvContractGold.setText(getString(R.string.contract_gole, cinfo.Gold));
		}
		
		tvServiceApproach.setText(UIHelper.getServiceApproachString(cinfo.ServiceApproach));		
		// The address row appears only for to-shop or home service with a non-empty address; other
		// approaches, or an empty address, leave it hidden.
		if((cinfo.ServiceApproach == UIHelper.SERVICE_APPROACH_TOSHOP || cinfo.ServiceApproach == UIHelper.SERVICE_APPROACH_HOME) && !StringUtils.isEmpty(cinfo.ShopAddress)){
			llShopAddress.setVisibility(View.VISIBLE);
			tvShopAddress.setText(StringUtils.shortAddress(cinfo.ShopAddress));			
			
			// Home service maps the task's own location; to-shop maps the shop by its coordinates,
			// address and name from the contract.
			if(cinfo.ServiceApproach == UIHelper.SERVICE_APPROACH_HOME){
				tvShopAddressLbl.setText("服务地址：");
				tvShopAddress.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						// Reads the task field at click time, which holds the task loaded by
						// loadTask.
						UIHelper.showSingleMap(TaskInfo.this, task);
					}
					
				});
				ivContractAddrPin.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						UIHelper.showSingleMap(TaskInfo.this, task);
					}
					
				});
			}else{
				tvShopAddressLbl.setText("门店地址：");
				tvShopAddress.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						UIHelper.showSingleMap(TaskInfo.this, cinfo.SupplierId, cinfo.Latitude, cinfo.Longitude, cinfo.ShopAddress,cinfo.ShopName);
					}					
				});
				ivContractAddrPin.setOnClickListener(new OnClickListener(){
					@Override
					public void onClick(View v) {
						UIHelper.showSingleMap(TaskInfo.this, cinfo.SupplierId, cinfo.Latitude, cinfo.Longitude, cinfo.ShopAddress,cinfo.ShopName);
					}					
				});
			}
		}
		
		tvBidDcrp.setText(cinfo.BidDcrp);
		tvContractDcrp.setText(cinfo.ContractDcrp);
		tvContractDate.setText(StringUtils.friendly_time(cinfo.ContractDate));
		
		llSupplier.setVisibility(View.VISIBLE);		
		rlSupplierInfo.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				UIHelper.showSupplierInfo(TaskInfo.this, cinfo.SupplierId);
			}			
		});
		tvSupplierPhone.setText(cinfo.Phone);
		tvShopName.setText(cinfo.ShopName);	
		btnCallSupplier.setOnClickListener(UIHelper.dial(this, cinfo.Phone));		
		btnSendMsg2Supplier.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Sender is the logged-in user's id, or 0 when logged out; the target is the
				// supplier, with 1 as the fourth numeric argument where the owner chat passes 0.
				UIHelper.showChat(TaskInfo.this, appContext, 
						appContext.isLogin() ? appContext.getLoginUser().User.UserId : 0, 
						0, 
						cinfo.SupplierId, 
						1, 
						cinfo.ShopName);
			}			
		});
	}
	
	/**
	 * Runs the bid request off the main thread and posts one Message back: what is the number of
	 * bids on success, 0 on failure, or -1 with the exception as obj.
	 */
	private void loadAllBidding(final int taskId, final Handler handler){
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					PageResult<Bidding> pageResult = appContext.taskBidList(
							taskId, 1, AppContext.PAGE_SIZE, true);
					msg.what = pageResult.isSuccess() ? pageResult.getDatas()
							.size() : 0;
					msg.obj = pageResult;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	
	private void initBidCount(final Task task){		
		btnBidList = (Button) findViewById(R.id.btnBidList);
		llBidList = (LinearLayout) findViewById(R.id.llBidList);
		lvBidList = (ListView) findViewById(R.id.lvBidList);
		
		btnBidCount = (Button) findViewById(R.id.btnBidCount);
		
		// A posted task with bids shows the inline list and its header button; any other status,
		// or zero bids, shows only the count button.
		if(task.Status == Task.STATUS_POSTED && task.BidCount > 0){
			btnBidList.setVisibility(View.VISIBLE);
			llBidList.setVisibility(View.VISIBLE);
			btnBidCount.setVisibility(View.GONE);
			btnBidList.setText(getString(R.string.bid_count, task.BidCount));			
			btnBidList.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					UIHelper.showBiddings(TaskInfo.this, task);
				}				
			});
			lvBidList.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
					UIHelper.showBiddings(TaskInfo.this, task);
				}				
			});
			
			biddingAdapter = new BiddingInTaskInfoAdapter(this, biddings);
			lvBidList.setAdapter(biddingAdapter);
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					// Accepts every non-negative what, including the failure value 0; the try
					// block catches any error from the cast or the list copy and only logs it.
					if(msg.what >= 0){
						try{
						PageResult<Bidding> result = (PageResult<Bidding>)msg.obj;					
						biddings.clear();
						biddings.addAll(result.getDatas());
						biddingAdapter.notifyDataSetChanged();
						UIHelper.setListViewHeightBasedOnChildren(lvBidList);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			};
			// Reloaded each time the task is shown; the handler replaces the rows, so repeated
			// resumes never list the same bids twice.
			loadAllBidding(taskId, handler);
		}
		else{
			btnBidList.setVisibility(View.GONE);
			llBidList.setVisibility(View.GONE);
			btnBidCount.setVisibility(View.VISIBLE);
			btnBidCount.setText(getString(R.string.bid_count, 
					task.BidCount));
			btnBidCount.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					UIHelper.showBiddings(TaskInfo.this, task);
				}				
			});
			// Disabled when there are no bids, so a click cannot open an empty bid screen.
			btnBidCount.setEnabled(task.BidCount > 0);
		}
	}
	
	
	/**
	 * Shows the grade given by the employer (EmployerName, payment and cooperation stars) and
	 * counts one grade panel.
	 */
	private void initMonkeyGrade(MonkeyGrade monkeyGrade){
		llMonkeyGrade = (LinearLayout) findViewById(R.id.llMonkeyGrade);
		tvEmployerName = (TextView) findViewById(R.id.tvEmployerName);
		ivMonkeyGradeIco = (ImageView) findViewById(R.id.ivMonkeyGradeIco);
		tvMonkeyGradeLevel = (TextView) findViewById(R.id.tvMonkeyGradeLevel);
		tvMonkeyGradeStar = (TextView) findViewById(R.id.tvMonkeyGradeStar);
		
		tvMonkeyGradeDcrp = (TextView) findViewById(R.id.tvMonkeyGradeDcrp);		
		tvMonkeyGradeDate = (TextView) findViewById(R.id.tvMonkeyGradeDate);
		
		llGrade.setVisibility(View.VISIBLE);
		llMonkeyGrade.setVisibility(View.VISIBLE);
		
		tvEmployerName.setText(monkeyGrade.EmployerName);
		ivMonkeyGradeIco.setImageResource(UIHelper.getMonkeyGradeIcoId(monkeyGrade.Grade));
		tvMonkeyGradeLevel.setText(UIHelper.getMonkeyGradeLevel(monkeyGrade.Grade));
		tvMonkeyGradeStar.setText(UIHelper.getMonkeyStar(monkeyGrade.PaymentTimely, monkeyGrade.CooperationHappy, this));
		// The description line stays hidden when the text is empty.
		if(!StringUtils.isEmpty(monkeyGrade.Description)){
			tvMonkeyGradeDcrp.setVisibility(View.VISIBLE);
			tvMonkeyGradeDcrp.setText(monkeyGrade.Description);
		}
		tvMonkeyGradeDate.setText(StringUtils.friendly_time(monkeyGrade.GradeDate));
		
		// Example: with both grades present the count goes 1 then 2, and the divider shows at 2;
		// with a single grade it stays hidden.
		gradesCount++;
		if(gradesCount > 1)
			ivGradesDivider.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the grade naming the supplier (speed, attitude and quality stars) and counts one grade
	 * panel, in the same way as initMonkeyGrade.
	 */
	private void initEmployerGrade(EmployerGrade employerGrade){
		llEmployerGrade = (LinearLayout) findViewById(R.id.llEmployerGrade);
		tvSupplierName = (TextView) findViewById(R.id.tvSupplierName);
		ivEmployerGradeIco = (ImageView) findViewById(R.id.ivEmployerGradeIco);
		tvEmployerGradeLevel = (TextView) findViewById(R.id.tvEmployerGradeLevel);
		tvEmployerGradeStar = (TextView) findViewById(R.id.tvEmployerGradeStar);
		
		tvEmployerGradeDcrp = (TextView) findViewById(R.id.tvEmployerGradeDcrp);	
		tvEmployerGradeDate = (TextView) findViewById(R.id.tvEmployerGradeDate);
		
		llGrade.setVisibility(View.VISIBLE);
		llEmployerGrade.setVisibility(View.VISIBLE);
		
		tvSupplierName.setText(employerGrade.SupplierName);
		ivEmployerGradeIco.setImageResource(UIHelper.getEmployerGradeIcoId(employerGrade.Grade));
		tvEmployerGradeLevel.setText(UIHelper.getEmployerGradeLevel(employerGrade.Grade));
		tvEmployerGradeStar.setText(UIHelper.getEmployerStar(employerGrade.WorkingSpeed, employerGrade.ServiceAttitude, employerGrade.CompleteQuality, this));
		if(!StringUtils.isEmpty(employerGrade.Description)){
			tvEmployerGradeDcrp.setVisibility(View.VISIBLE);
			tvEmployerGradeDcrp.setText(employerGrade.Description);
		}
		tvEmployerGradeDate.setText(StringUtils.friendly_time(employerGrade.GradeDate));
		
		gradesCount++;
		if(gradesCount > 1)
			ivGradesDivider.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Requests page 1 with page size 1, so only the newest comment is shown, while the header
	 * shows the pager's total, for example "留言（7）" for seven comments.
	 */
	private void loadComments(int taskId){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// A positive what means data arrived, 0 means no comments and a negative value
				// means an error; each case sets the content text differently.
				if(msg.what > 0){
					//读取数据
					commentResult 
	                    = (PageResult<Comment>)msg.obj; 
                    // Even with a positive what, the views change only if the result succeeded and
                    // the list is non-empty.
                    if(commentResult != null && commentResult.isSuccess() && !commentResult.getDatas().isEmpty()){
	                    	tvCommentDate.setVisibility(View.VISIBLE);
	                    	tvAuthorName.setVisibility(View.VISIBLE);
	                    	tvCommentDate.setText(StringUtils.friendly_time(commentResult.getDatas().get(0).CommentDate)); 
	                    	tvAuthorName.setText(commentResult.getDatas().get(0).AuthorName); 
	                    	tvContent.setText(commentResult.getDatas().get(0).Content);	                    	
	        				btnCommentTitle.setText("留言（" + commentResult.getPager().Total +"）");
	        			}				                   
	            } else if(msg.what == 0){
	            	tvContent.setText(R.string.load_empty);
	            } else{
	            	tvContent.setText(R.string.load_error);
	            }
	        }
		};
		// The fourth argument is false here, while loadAllBidding passes true for the same
		// position in its own request.
		appContext.getTaskComments(taskId, 1, 1, false, handler);	
	}
	
	private void initComment(){		
		btnCommentTitle = (Button) findViewById(R.id.btnCommentTitle);
		llCommentBody = (LinearLayout) findViewById(R.id.llCommentBody);
		tvCommentDate = (TextView) findViewById(R.id.tvCommentDate);
		tvAuthorName = (TextView) findViewById(R.id.tvAuthorName);
		tvContent = (TextView) findViewById(R.id.tvContent);
		
		// Both the header and the comment body open the full comment list for this task id.
		btnCommentTitle.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				UIHelper.showComments(TaskInfo.this, taskId);
			}
			
		});
		llCommentBody.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				UIHelper.showComments(TaskInfo.this, taskId);
			}
			
		});
		
		loadComments(taskId);
	}
	
	private void loadTask(final int taskId){		
		
		// The reply handler fills every task view; nearly all later UI state, such as the operate
		// bar and concern state, is derived here from the loaded task.
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Dismissed first, so the dialog closes on success, on a failed result and on a
				// load error alike.
				progDialog.dismiss();
				if(msg.what == 0){
					//读取数据
					taskResult = (SingleResult<Task>)msg.obj; 
                    if(taskResult != null && taskResult.isSuccess() && taskResult.getData() != null){
                    	task = taskResult.getData();
                    	tvTaskTitle.setText(task.Title);
                    	
                    	tvPostDate.setText("发布于 " + StringUtils.friendly_time(task.PostDate));
                    	tvStatus.setText(StringUtils.getStatus(task));
                    	//状态为0或5时默认展开金额栏
                    	if(task.Status == Task.STATUS_POSTED || task.Status == Task.STATUS_CANCELED){
                    		llTaskInfoAmount.setVisibility(View.VISIBLE);	
                    		ivUnfold.setImageResource(R.drawable.ico_fold);
                    		isUnfold = true;
            			}
	                    
                    	if(!StringUtils.isEmpty(task.Description)){
                    		tvTaskDcrp.setText(task.Description);
                    		tvTaskDcrp.setVisibility(View.VISIBLE);
                    		ivTaskDcrpDivider.setVisibility(View.VISIBLE);
        				}                    	

                    	// The amount text is chosen in order: negotiated price ("议价") first, then
                    	// real settlement, otherwise "￥" followed by Amount.
                    	if(task.HeBid)
                			tvAmount.setText("议价");
                		else if(task.RealSettlement)
                			tvAmount.setText("按实结算");
                		else			
                			tvAmount.setText("￥" + task.Amount);
                    	// Shows the date only; the time part of Deadline is dropped.
                    	tvDeadline.setText(new SimpleDateFormat("yyyy-MM-dd").format(task.Deadline));
                    	tvAddress.setText(task.Address != null? StringUtils.shortAddress(task.Address.FullAddress):"");
                    	
                    	tvAddress.setOnClickListener(new OnClickListener(){
                			@Override
                			public void onClick(View v) {
                				UIHelper.showSingleMap(TaskInfo.this, task);
                			}			
                		});
                		
                		ivTaskAddrPin.setOnClickListener(new OnClickListener(){
                			@Override
                			public void onClick(View v) {
                				UIHelper.showSingleMap(TaskInfo.this, task);
                			}			
                		});
                    	
                    	// The owner sees the owner panel without the call and message row, because
                    	// those would contact the viewer themselves.
                    	if(appContext.isLogin() && 
                				appContext.getLoginUser().User.UserId == task.OwnerId){
                			
                			llOwner.setVisibility(View.VISIBLE);
                			
                			ivOwnerContactDivider.setVisibility(View.GONE);
                			llOwnerContact.setVisibility(View.GONE);
                		}
                    	
                    	tvOwnerName.setText(task.OwnerName);
                    	tvOwnerPhone.setText(task.Phone);
                    	
                    	// Click listeners for all three slots are set whenever there is at least
                    	// one image; the switch makes slots visible and loads a thumbnail for 1 to
                    	// 3 images.
                    	if(task.Images.size() > 0){
	            			llImages.setVisibility(View.VISIBLE);
	            			ivImage1.setOnClickListener(UIHelper.showImageGallery(TaskInfo.this, task.Images, 0));
	            			ivImage2.setOnClickListener(UIHelper.showImageGallery(TaskInfo.this, task.Images, 1));
	            			ivImage3.setOnClickListener(UIHelper.showImageGallery(TaskInfo.this, task.Images, 2));
	            			// Appended to each image string to ask the bitmap manager for the
	            			// thumbnail form instead of the full image.
	            			String imageType = "#Thumbnail";
	            			switch(task.Images.size()){
		            			case 1:
		            				ivImage1.setVisibility(View.VISIBLE);
		            				bitmapManager.loadBitmap(task.Images.get(0)+imageType, ivImage1);
		            				break;
		            			case 2:
		            				ivImage1.setVisibility(View.VISIBLE);
		                        	ivImage2.setVisibility(View.VISIBLE);
		                        	bitmapManager.loadBitmap(task.Images.get(0)+imageType, ivImage1);
		                        	bitmapManager.loadBitmap(task.Images.get(1)+imageType, ivImage2);
		                        	break;
		            			case 3:
		            				ivImage1.setVisibility(View.VISIBLE);
		                        	ivImage2.setVisibility(View.VISIBLE);
		                        	ivImage3.setVisibility(View.VISIBLE);	
		                        	bitmapManager.loadBitmap(task.Images.get(0)+imageType, ivImage1);
			            			bitmapManager.loadBitmap(task.Images.get(1)+imageType, ivImage2);
			            			bitmapManager.loadBitmap(task.Images.get(2)+imageType, ivImage3);
		            				break;
		            		}
            			}
                    	
                    	initBidCount(task);
                    	
                    	// Contract and grades exist only between posted and canceled; each part is
                    	// shown only if the task carries it.
                    	if(task.Status > Task.STATUS_POSTED && task.Status < Task.STATUS_CANCELED){
                    		if(task.ContractInfo != null)
                    			initContractInfo(task.ContractInfo);                    	
                    		if(task.EmployerGrade != null)
                    			initEmployerGrade(task.EmployerGrade);
                    		if(task.MonkeyGrade != null)
                    			initMonkeyGrade(task.MonkeyGrade);                    		
                    	}           
                    	
                    	btnCallOwner.setOnClickListener(UIHelper.dial(TaskInfo.this, task.Phone));
                    	btnSendMsg2Owner.setOnClickListener(new OnClickListener(){
                			@Override
                			public void onClick(View v) {
                				UIHelper.showChat(TaskInfo.this, appContext, 
                						appContext.isLogin() ? appContext.getLoginUser().User.UserId : 0, 
                						0, 
                						task.OwnerId, 
                						0, 
                						task.OwnerName);
                			}			
                		});
                		
                    	// A concerned task gets a button that cancels the concern; otherwise, if
                    	// the user asked to concern before logging in, that request runs now.
                    	if(task.Concerned){
                    		btnTopRight.setText(R.string.concerned);
    				        btnTopRight.setOnClickListener(new OnClickListener(){
    							@Override
    							public void onClick(View v) {
    								concernTask(taskId, true);
    							}			
    				        });
                    	}       
                    	else if(AppConfig.concernAfterLogin){
                    		concernTask(taskId, false);
                    	}
                    	// Cleared after every successful load, so a pending concern request runs
                    	// at most once.
                    	AppConfig.concernAfterLogin = false;
                    	// Runs last because it depends on the task's owner, contract and status,
                    	// which were all read above.
                    	initOperateBar(task);
	        		}
                    else if(taskResult != null)
                    	UIHelper.ToastMessage(TaskInfo.this, taskResult.getMessage());
                }
                else{
                	UIHelper.ToastMessage(TaskInfo.this, R.string.load_error);
                }
            }
        };
        // The reply arrives on the handler above; until then task may be null or still hold the
        // previous load.
        appContext.getTaskInfo(taskId, handler);		
	}
	
	/**
	 * Maps delay types 1 to 10 onto offsets from 30 minutes up to 1 month, and changes only the
	 * local deadline; for example type 3 adds 2 hours.
	 */
	private void updateTaskDeadline(int delayType){
		switch(delayType){
			case 1:
				task.Deadline = TimeUtils.addMinutes(task.Deadline, 30);
				break;
			case 2:
				task.Deadline = TimeUtils.addHours(task.Deadline, 1);
				break;
			case 3:
				task.Deadline = TimeUtils.addHours(task.Deadline, 2);
				break;
			case 4:
				task.Deadline = TimeUtils.addHours(task.Deadline, 4);
				break;
			case 5:
				task.Deadline = TimeUtils.addHours(task.Deadline, 12);
				break;
			case 6:
				task.Deadline = TimeUtils.addDays(task.Deadline, 1);
				break;
			case 7:
				task.Deadline = TimeUtils.addDays(task.Deadline, 3);
				break;
			case 8:
				task.Deadline = TimeUtils.addWeeks(task.Deadline, 1);
				break;
			case 9:
				task.Deadline = TimeUtils.addDays(task.Deadline, 15);
				break;
			case 10:
				task.Deadline = TimeUtils.addMonths(task.Deadline, 1);
				break;
		}
		// Only the date is shown, so a 30-minute delay within the same day leaves the text
		// unchanged.
		tvDeadline.setText(new SimpleDateFormat("yyyy-MM-dd")
			.format(task.Deadline));
	}
	
	private void delayTask(int taskId, int delayType){
		// The reply goes to delayTaskHandler, which updates the deadline shown on screen.
		appContext.taskDelay(taskId, delayType, delayTaskHandler);
	}
	
	private Handler delayTaskHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A positive what is treated as the delay type and passed to updateTaskDeadline; zero
			// or negative is reported as a delay error.
			if(msg.what > 0){
				NoDataResult result = (NoDataResult)msg.obj;
				if(result != null && result.isSuccess()){
					updateTaskDeadline(msg.what);
					UIHelper.showMessage(TaskInfo.this, "延期成功");
				}else if(result != null)
					UIHelper.showMessage(TaskInfo.this, result.getMessage());
			}else{
				UIHelper.showMessage(TaskInfo.this, "延期出现异常");
			}
		}
	};	
	
	
	private void showDelayDialog(){
    	if(delayDialog == null){
    		delayDialog = new AlertDialog.Builder(this);
	    	delayDialog.setTitle("设置延期");
	    	
	    	delayDialog.setSingleChoiceItems(
	    			R.array.delay_time, 
	    			-1, 
	    			new DialogInterface.OnClickListener() {
	    	            @Override 
	    	            public void onClick(DialogInterface dialog, int which) {	    	                
	    	            	// Dialog rows are 0-based while delay types start at 1, so choosing
	    	            	// the third row (which = 2) sends type 3, that is 2 hours.
	    	            	delayTask(taskId, which+1);
	    	            	dialog.dismiss();
            	        } 
	    	        });
	    	
	    	delayDialog.setNegativeButton(R.string.cancle, null);
    	}		
    	delayDialog.show();		
	}
	
	
	/**
	 * 初始化任务概要
	 */
	private void initTaskSummary(){	
		
		// All summary views are bound again on each resume before loadTask, because the reply
		// handler writes to these fields.
		tvTaskTitle = (TextView) findViewById(R.id.tvTaskTitle);
		tvPostDate = (TextView) findViewById(R.id.tvPostDate);
		tvStatus = (TextView) findViewById(R.id.tvStatus);		
		
		tvTaskDcrp = (TextView) findViewById(R.id.tvTaskDcrp);
		ivTaskDcrpDivider = (ImageView) findViewById(R.id.ivTaskDcrpDivider);
		
		ivUnfold = (ImageView) findViewById(R.id.ivUnfold);
		
		// A new bitmap manager is created on each resume, with the default avatar as its
		// placeholder image.
		bitmapManager = new BitmapManager(BitmapFactory.decodeResource(
				this.getResources(), R.drawable.default_avatar));
		llImages = (LinearLayout) findViewById(R.id.llImages);
		ivImage1 = (ImageView) findViewById(R.id.ivImage1);
		ivImage2 = (ImageView) findViewById(R.id.ivImage2);
		ivImage3 = (ImageView) findViewById(R.id.ivImage3);
		
		llTaskInfoAmount = (LinearLayout) findViewById(R.id.llTaskInfoAmount);
		tvAmount = (TextView) findViewById(R.id.tvAmount);
		tvDeadline = (TextView) findViewById(R.id.tvDeadline);
		tvAddress = (TextView) findViewById(R.id.tvAddress);
		ivTaskAddrPin = (ImageView) findViewById(R.id.ivTaskAddrPin);
		
		btnDelay = (Button) findViewById(R.id.btnDelay);
		// Hidden until the owner operate bar, which receives this button, decides whether to show
		// it.
		btnDelay.setVisibility(View.GONE);
		btnDelay.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showDelayDialog();				
			}			
		});		
	
		llOwner = (LinearLayout) findViewById(R.id.llOwner);
		tvOwnerName = (TextView) findViewById(R.id.tvOwnerName);
		tvOwnerPhone = (TextView) findViewById(R.id.tvOwnerPhone);
		// The id is spelled btnCallOwnwer in the layout, so the lookup must use that spelling.
		btnCallOwner = (Button) findViewById(R.id.btnCallOwnwer);
		btnSendMsg2Owner = (Button)findViewById(R.id.btnSendMsg2Owner);
		ivOwnerContactDivider = (ImageView) findViewById(R.id.ivOwnerContactDivider);
		llOwnerContact = (LinearLayout) findViewById(R.id.llOwnerContact);
		
		ivUnfold.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Toggles the amount panel and icon together, so isUnfold always matches what is
				// visible.
				if(isUnfold == false){
					ivUnfold.setImageResource(R.drawable.ico_fold);
					llTaskInfoAmount.setVisibility(View.VISIBLE);
					isUnfold = true;
				}
				else{
					ivUnfold.setImageResource(R.drawable.ico_unfold);
					llTaskInfoAmount.setVisibility(View.GONE);
					isUnfold = false;
				}				
			}			
		});
		//加载任务
  		loadTask(taskId);
	}
	
	/**
	 * 初始化标题栏
	 */
	private void initHeader(){				
		btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(UIHelper.finish(this));
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.task_info);
        // Defaults to "concern"; loadTask relabels it when the task is already concerned.
        btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
        btnTopRight.setText(R.string.concern);        
        btnTopRight.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// A logged-out click sets concernAfterLogin and opens login; the next task load
				// then performs the concern.
				if(appContext.isLogin()){
					concernTask(taskId, false);
				}
				else{
	        		AppConfig.concernAfterLogin = true;
					UIHelper.showLogin(TaskInfo.this);
				}				
			}
        });
	}
	
	/**
	 * Sends a concern or un-concern request; isCancel true means remove the concern.
	 */
	private void concernTask(final int taskId, final boolean isCancel){
		Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.what == 0){
					NoDataResult result = (NoDataResult) msg.obj;
					if(result != null && result.isSuccess()){
						// On success the label flips and the click is rebound to the opposite
						// action, so concern (isCancel false) makes the next click cancel it, and
						// back again.
						btnTopRight.setText(isCancel ? R.string.concern : R.string.concerned);        
				        btnTopRight.setOnClickListener(new OnClickListener(){
							@Override
							public void onClick(View v) {
								concernTask(taskId, !isCancel);
							}
				        });
					}else if(result != null){
						// On failure the button keeps its label and listener, and only the server
						// message is shown.
						UIHelper.showMessage(TaskInfo.this, result.getMessage());
					}
				}
			}
		};
		appContext.concernTask(taskId, isCancel, handler);
	}
		
}
