/*
 * Shows a supplier's ratings as a paged pull-to-refresh list filtered by one of three grades, with
 * filter buttons labelled by per-grade counts. The selected grade lives in the static
 * AppConfig.activeGrade: initFilterbar reads it to highlight a button, the buttons and scrolling
 * pass it to requests, and onDestroy resets it to the good grade. loadGrades fetches a page on a
 * background thread and tags the reply with its grade. The handler from getGradesHandler drops
 * replies for a grade that is no longer selected, passes the rest to handleGrades, and sets the
 * list tag and footer. loadGradeCount and its handler fill in the counts once, on creation.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.EmployerGrade;
import com.welnovex.api.sdk.model.GradeCount;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.EmployerGradeAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SupplierInfoGrades extends Activity {
	
	private Button btnFilterbarBad,btnFilterbarGood,btnFilterbarNormal;
	private PullToRefreshListView lvGrades;
	private EmployerGradeAdapter gradesAdapter;
	private List<EmployerGrade> grades = new ArrayList<EmployerGrade>();
	private Handler gradesHandler;
	/**
	 * Receives the single grade-count reply; the count load does not use the list's busy flag.
	 */
	private Handler gradeCounthHandler;
	/**
	 * pageIndex comes from the server pager of the last accepted page; scroll loads ask for
	 * pageIndex+1 within the active grade.
	 */
	private int pageIndex,pageSize = AppContext.PAGE_SIZE;	//页码、页容量		
	private View lvGrades_foot;
	private TextView lvGrades_foot_more;
	private ProgressBar lvGrades_foot_progress;
	
	private Button btnBack;
	private Button btnTopRight;
	private TextView tvTitle;
	private ProgressBar pbTopRight;
	
	private RelativeLayout rlOperateBar;
	//当前访问的个人信息
	private SummarySupplier supplier;
	
	private AppContext appContext;
	private Intent intent;
	/**
	 * Supplier id used for the list and count requests; it is 0 when the Intent has no such extra.
	 */
	private int monkeyId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.employer_grades);
		appContext = (AppContext)getApplication();
        //network not connected
        if(!appContext.isNetworkConnected())
        	UIHelper.ToastMessage(this, R.string.network_not_connected);
        
        intent = getIntent();
        monkeyId = intent.getIntExtra("monkeyId", 0);
        supplier = (SummarySupplier)intent.getSerializableExtra("supplier");
        
        rlOperateBar = (RelativeLayout)findViewById(R.id.rlOperateBar);
        // The operation bar is built from the Serializable "supplier" extra, so callers must
        // supply one.
        rlOperateBar.addView(UIHelper.initSupplierInfoOprBar(this, appContext, supplier.MonkeyId, supplier.ShopName, supplier.Cellphone));
        
        //初始化控件
        
        initHeader();
        // initFilterbar runs before initGrades, while gradesHandler is still null; its click
        // listeners read that field only when tapped, by which time initGrades has set it.
        initFilterbar();
        initGrades();
	}
	
	/**
	 * AppConfig.activeGrade is static and outlives this Activity; resetting it here makes the next
	 * opening start on the good grade, while initFilterbar reads whatever value it holds.
	 */
	protected void onDestroy()
	{
		super.onDestroy();
		AppConfig.activeGrade = AppConfig.GRADE_GOOD;
	}
	
	/**
     * 头部按钮展示
     */
    private void initHeader(){
    	btnBack = (Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(UIHelper.finish(this));
    	tvTitle = (TextView)findViewById(R.id.tvTitle);
    	tvTitle.setText(R.string.user_grade);
    	btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
    	btnTopRight.setVisibility(View.GONE);		//隐藏刷新按钮
    	pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
    }
    
    /**
     * 顶部筛选按钮展示
     * */
    private void initFilterbar(){
    	btnFilterbarBad = (Button)findViewById(R.id.btnFilterbarBad);
    	btnFilterbarGood = (Button)findViewById(R.id.btnFilterbarGood);
    	btnFilterbarNormal = (Button)findViewById(R.id.btnFilterbarNormal);
    	
    	//评价等级：3满意、2一般、1不满意
    	if(AppConfig.activeGrade==AppConfig.GRADE_GOOD)
    		UIHelper.setActiveFilterBtn(this, btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad, btnFilterbarGood);
    	else if(AppConfig.activeGrade == AppConfig.GRADE_NORMAL)
    		UIHelper.setActiveFilterBtn(this, btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad, btnFilterbarNormal);
    	else if(AppConfig.activeGrade == AppConfig.GRADE_BAD)
    		UIHelper.setActiveFilterBtn(this, btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad, btnFilterbarBad);
    		
    	
    	// The count handler is created before loadGradeCount because the load thread posts to it.
    	this.gradeCounthHandler = this.getGradeCountHandler();
    	loadGradeCount(this.gradeCounthHandler);
    	//点击“满意”
    	btnFilterbarGood.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Set before loading so that the handler's grade check accepts only the reply for
				// this choice.
				AppConfig.activeGrade = AppConfig.GRADE_GOOD;
				// Hiding the top bar clears the busy flag, so switching grades always starts a new
				// first-page load even while another request runs; the older reply is then dropped
				// by the handler's grade check.
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(SupplierInfoGrades.this, btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad, btnFilterbarGood);
				// INIT replaces the list with page 1 of the newly selected grade.
				loadGrades(monkeyId, AppConfig.GRADE_GOOD, 1, pageSize, false, gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);
			}
		});
    	//点击“一般”
    	btnFilterbarNormal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.activeGrade = AppConfig.GRADE_NORMAL;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(SupplierInfoGrades.this, btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad, btnFilterbarNormal);
				loadGrades(monkeyId, AppConfig.GRADE_NORMAL, 1, pageSize, false, gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);
			}
		});
    	//点击“不满意”
    	btnFilterbarBad.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AppConfig.activeGrade = AppConfig.GRADE_BAD;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(SupplierInfoGrades.this, btnFilterbarGood, btnFilterbarNormal, btnFilterbarBad, btnFilterbarBad);
				loadGrades(monkeyId, AppConfig.GRADE_BAD, 1, pageSize, false, gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);
			}
		});
    }
    
    /**
     * SupplierGrade 列表初始化
     */
    private void initGrades(){
    	gradesAdapter = new EmployerGradeAdapter(this, grades);
    	lvGrades_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
    	lvGrades_foot_more = (TextView) lvGrades_foot.findViewById(R.id.listview_foot_more);
		lvGrades_foot_progress = (ProgressBar) lvGrades_foot.findViewById(R.id.listview_foot_progress);
    	lvGrades = (PullToRefreshListView) findViewById(R.id.plvGrades);
    	lvGrades.addFooterView(lvGrades_foot);
    	lvGrades.setAdapter(gradesAdapter);
    	
    	lvGrades.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {		
				// Forwarded before the early return so the pull-to-refresh list always sees the
				// scroll state.
				lvGrades.onScrollStateChanged(view, scrollState);	
				//数据为空--不用继续下面代码了
				if(grades.isEmpty()) return;
								
				//判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer's position equals the last visible position only when the footer
					// is shown at the end; any exception leaves scrollEnd false.
					if(view.getPositionForView(lvGrades_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				
				// The tag is written only by the handler; a next-page load uses activeGrade, so it
				// continues the list of the selected grade.
				int lvDataState = StringUtils.toInt(lvGrades.getTag());
				if(scrollEnd && lvDataState==UIHelper.LISTVIEW_DATA_MORE)	//1：可能还有数据
				{
					lvGrades_foot_more.setText(R.string.load_ing);
					lvGrades_foot_progress.setVisibility(View.VISIBLE);
					//当前pageIndex
					loadGrades(monkeyId, AppConfig.activeGrade, pageIndex+1, pageSize, false, gradesHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvGrades.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
    	lvGrades.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				if(!appContext.isNetworkConnected())
					UIHelper.ToastMessage(SupplierInfoGrades.this, R.string.network_not_connected);
				// A refresh reloads page 1 of the active grade; the network check only warns.
				loadGrades(monkeyId, AppConfig.activeGrade, 1,pageSize, false, gradesHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
    	
    	//初始化获取数据的处理句柄
    	gradesHandler = this.getGradesHandler(lvGrades,gradesAdapter,lvGrades_foot_more,lvGrades_foot_progress,pageSize);
    	//初始化集合
    	if(grades.isEmpty()){
    		// The first load uses the grade that activeGrade holds, which matches the button
    		// highlighted in initFilterbar.
    		loadGrades(monkeyId, AppConfig.activeGrade, 1, pageSize, false, gradesHandler, UIHelper.LISTVIEW_ACTION_INIT);
    	}
    		
    }
    
    /**
     * 为每个List处理数据
     */
    private Handler getGradesHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize){
    	
    	// Created on the main thread without a Looper argument, so handleMessage runs there and
    	// may update views.
    	return new Handler(){
    		public void handleMessage(Message msg) {	
    			//只处理当前选中评价等级的数据
    			if(msg.arg2!=AppConfig.activeGrade){
    				// A refresh whose reply is dropped still ends its header.
    				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH)
    					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
    				return;
    			}
    			
    			// msg.what is the row count on success, and -1 on server failure or an
    			// exception. A count equal to pageSize marks state 1 (more may exist); a smaller
    			// count marks state 3 (no more data).
    			if(msg.what >=0){
    				//处理listview数据
    				handleGrades(msg.obj, msg.arg1);
    				if(msg.what < pageSize){	//返回小于请求数目，则表示无数据了
    					lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
    					more.setText(R.string.load_full);
    				}
    				else if(msg.what == pageSize){	//返回相等--->表示可能还有数据
    					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
        				more.setText(R.string.load_more);
    				}
    				// A count above pageSize sets no tag, but the adapter is still notified after
    				// every successful reply.
    				adapter.notifyDataSetChanged();
    			}else if(msg.what==-1){	//有问题了
    				// After an error the tag returns to the more state, so reaching the footer
    				// again retries the next page.
    				lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
    				more.setText(R.string.load_error);
    			}
    			// Checked last so that an empty list overrides the full and error states; the
    			// scroll listener then returns early, leaving pull-to-refresh to reload.
    			if(adapter.getCount()==0){
    				lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
    				more.setText(R.string.load_empty);
    			}
    			progress.setVisibility(View.GONE);
    			
    			// Reached only for replies of the active grade; hiding the bar clears the busy
    			// flag that loadGrades checks.
    			pbTopRight.setVisibility(View.GONE);
    			
    			if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH){	//下拉刷新
    				// Ends the pull header with the update time and returns to the top of the
    				// list.
    				lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());		
        			lv.setSelection(0);
    			}
    		}
    	};
    }
    
    /**
     * 处理返回的评价数据
     */
    private void handleGrades(Object obj,int actiontype){
    	
    	// Exceptions are printed and swallowed; the handler still sets the tag and footer from
    	// msg.what.
    	try{
    		//获取对象
    		PageResult<EmployerGrade> result = (PageResult<EmployerGrade>) obj;
			if(result!=null){				
				// Keeping the server's page number makes the next scroll request follow what was
				// actually returned.
				pageIndex = result.getPager().PageIndex;

				// INIT and REFRESH replace the list with this page, SCROLL appends it, and other
				// actions change nothing.
				switch(actiontype){
					case UIHelper.LISTVIEW_ACTION_INIT:	//初始化
					case UIHelper.LISTVIEW_ACTION_REFRESH:	//刷新
						//先清空
						grades.clear();
						grades.addAll(result.getDatas());
						break;
					case UIHelper.LISTVIEW_ACTION_SCROLL:	//滚动
						grades.addAll(result.getDatas());
						break;
				}
			}
		}catch(Exception e){
			//None Result
			e.printStackTrace();
		}
    	
    }
    
    /**
     * 线程加载评价数据
     * */
    private void loadGrades(final int monkeyId,final Integer grade, final Integer pageIndex, final Integer pageSize,final boolean isSelectAll,
			final Handler handler, final int action) {
    	
    	// While the top progress bar is visible, the new request is dropped rather than queued; a
    	// dropped refresh still ends its header.
    	if(pbTopRight.getVisibility() != View.VISIBLE)
    		pbTopRight.setVisibility(View.VISIBLE);
    	else{
    		if(action == UIHelper.LISTVIEW_ACTION_REFRESH)	//下拉刷新
    			lvGrades.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
    		return;
    	}
		// The request runs on a new thread and returns only through the handler's message.
		new Thread() {
			public void run() {
				Message msg = new Message();
				// Both args are set before the call, so a failed reply still carries its action
				// and grade.
				msg.arg1 = action;
				// The grade travels with the reply so the handler can drop it if the selection
				// changed meanwhile. Example: a page requested for grade 2 that arrives after
				// grade 3 was tapped is discarded.
				msg.arg2 = grade;
				try {					
					PageResult<EmployerGrade> pageResult = appContext.supplierGrades(monkeyId, grade, pageIndex, pageSize, isSelectAll);
					msg.what = pageResult.isSuccess() ? pageResult.getDatas().size()
							: -1;
					msg.obj = pageResult;
				} catch (Exception e) {
					// On an exception obj holds it, but the handler does not read obj when what is
					// -1.
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

    /**
     * 加载 统计数量线程
     * */
    private void loadGradeCount(final Handler handler) {
    	
		// The count load does not check or set the top bar, so it can run alongside a list load.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {			
					SingleResult<GradeCount> result = appContext.supplierGradeCount(monkeyId);
					// 0 means a result came back, which may still report failure; -1 means the
					// call threw.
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
    
    private Handler getGradeCountHandler(){
    	return new Handler(){
    		public void handleMessage(Message msg) {	
    			// Only replies with what 0 are handled; after an exception the buttons keep their
    			// current text.
    			if(msg.what==0){
    				@SuppressWarnings("unchecked")
					SingleResult<GradeCount> result = (SingleResult<GradeCount>)msg.obj;
    				// Labels change only when the server reports success with data, e.g. 满意（12）
    				// when there are 12 good ratings.
    				if(result.isSuccess()&&result.getData()!=null){
    					btnFilterbarGood.setText("满意（"+result.getData().Good+"）");
    					btnFilterbarNormal.setText("一般（"+result.getData().Normal+"）");
    					btnFilterbarBad.setText("不满意（"+result.getData().Bad+"）");
    				}	    				
    			}
    		}
    	};
    }
}
