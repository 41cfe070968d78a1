/*
 * Shows the user's orders in a pull-to-refresh list filtered by one of four categories, loading
 * pages of ten on background threads. Creation, the filter buttons, pulling down and scrolling to
 * the footer all call loadData. loadData starts a thread that calls appContext.userCenterOrders
 * and posts the result to ordersHandler. The handler drops any result whose category no longer
 * matches the static AppConfig.activeOrders, merges the page into tasks through handleOrders, and
 * updates the footer text and the list tag. A second thread fetches per-category counts for the
 * button labels, and onDestroy resets the shared category to all.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.api.sdk.model.PostsCount;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.api.sdk.result.SingleResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.UserCenterOrdersAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 用户中心-订单
 * 订单类型: 0 全部, 2 待成交, 3 待执行, 4 待评价
 * 加载动作: 1 初始化, 2 刷新/切换分类, 3 滚动加载
 * 列表状态(tag): 1 可加载更多, 3 已全部加载, 4 无数据
 */
public class UserCenterOrders extends Activity {
	
	private AppContext appContext;//全局Context
	
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight,btnAll,btnContract,btnComplete,btnGrade;
	private ProgressBar pbTopRight;
	
	private PullToRefreshListView lvData;
	/**
	 * The same list instance is handed to the adapter, and handleOrders changes it in place, so
	 * the rows change only once notifyDataSetChanged runs.
	 */
	private List<Task> tasks = new ArrayList<Task>();
	private UserCenterOrdersAdapter tasksAdapter;
	private View lvData_foot;//底部
	private TextView lvData_foot_more;//加载更多
	private ProgressBar lvData_foot_progress;//加载进度条
	private Handler ordersHandler;
	
	/**
	 * Holds the page index last reported by the server's pager, not the one requested; a scroll
	 * load asks for this plus one, and a reply without a pager leaves it unchanged.
	 */
	private int pageIndex;
	private int pageSize = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_center_orders);
		appContext = (AppContext) getApplication();
		// Only warns; the list still attempts its initial load.
		if (!appContext.isNetworkConnected()) {
			UIHelper.ToastMessage(this, R.string.network_not_connected);
		}
		// 初始化顶部标题栏
		this.initHeader();
		// 初始化订单导航栏
		this.initFilterbar();
		// 初始化订单列表
		this.initOrders();
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		
		// AppConfig.activeOrders is static and outlives this activity, and initFilterbar reads it
		// on the next creation, so unless it is set again the screen reopens on the all category.
		AppConfig.activeOrders = AppConfig.TASKS_ALL;
	}
	
	/**
	 * 初始化顶部标题栏
	 */
	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText("订单管理");
		btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		// The button stays hidden, while its progress bar pbTopRight doubles as the busy flag that
		// loadData checks.
		btnTopRight.setVisibility(View.GONE);
		pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}
	
	private void initFilterbar() {
		btnAll = (Button) findViewById(R.id.btnAll);
		btnContract = (Button) findViewById(R.id.btnContract);
		btnComplete = (Button) findViewById(R.id.btnComplete);
		btnGrade = (Button) findViewById(R.id.btnGrade);
		
		// If activeOrders matches none of the four constants, no button is highlighted, but loads
		// still request that value.
		if(AppConfig.activeOrders == AppConfig.TASKS_ALL)
			UIHelper.setActiveFilterBtn(this, btnAll, btnContract, btnComplete, btnGrade, btnAll);
		else if(AppConfig.activeOrders == AppConfig.TASKS_TO_CONTRACT)
			UIHelper.setActiveFilterBtn(this, btnAll, btnContract, btnComplete, btnGrade, btnContract);
		else if(AppConfig.activeOrders == AppConfig.TASKS_TO_COMPLETE)
			UIHelper.setActiveFilterBtn(this, btnAll, btnContract, btnComplete, btnGrade, btnComplete);
		else if(AppConfig.activeOrders == AppConfig.TASKS_TO_GRADE)
			UIHelper.setActiveFilterBtn(this, btnAll, btnContract, btnComplete, btnGrade, btnGrade);
		
		//订单数量统计
		this.loadOrdersCount();
		
		// Each filter sets the shared category before loading, so the handler will discard any
		// late reply for the old category. Hiding pbTopRight first stops loadData's busy check
		// from skipping this request while an older load is still running. Page 1 with the refresh
		// action clears the list.
		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppConfig.activeOrders = AppConfig.TASKS_ALL;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(UserCenterOrders.this, btnAll, btnContract, btnComplete, btnGrade, btnAll);
				loadData(AppConfig.TASKS_ALL , 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
		btnContract.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppConfig.activeOrders = AppConfig.TASKS_TO_CONTRACT;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(UserCenterOrders.this, btnAll, btnContract, btnComplete, btnGrade, btnContract);
				loadData(AppConfig.TASKS_TO_CONTRACT , 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
		btnComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppConfig.activeOrders = AppConfig.TASKS_TO_COMPLETE;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(UserCenterOrders.this, btnAll, btnContract, btnComplete, btnGrade, btnComplete);
				loadData(AppConfig.TASKS_TO_COMPLETE , 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
		btnGrade.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AppConfig.activeOrders = AppConfig.TASKS_TO_GRADE;
				pbTopRight.setVisibility(View.GONE);
				UIHelper.setActiveFilterBtn(UserCenterOrders.this, btnAll, btnContract, btnComplete, btnGrade, btnGrade);
				loadData(AppConfig.TASKS_TO_GRADE , 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
	}
	
	/**
	 * 初始化订单列表
	 */
	private void initOrders() {
		// 订单列表
		tasksAdapter = new UserCenterOrdersAdapter(this,tasks);
		
		lvData = (PullToRefreshListView) findViewById(R.id.plvData);
		// 底部加载
		lvData_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvData_foot_more = (TextView) lvData_foot.findViewById(R.id.listview_foot_more);
		lvData_foot_progress = (ProgressBar) lvData_foot.findViewById(R.id.listview_foot_progress);
		lvData.addFooterView(lvData_foot);
		lvData.setAdapter(tasksAdapter);
		
		// 点击事件
		lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// 点击头部、底部栏无效
				if(id>0)
					UIHelper.showTaskInfo(UserCenterOrders.this, (int)id);
			}
		});
		// 滚动条事件
		lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded so the pull-to-refresh widget keeps tracking its own scroll state.
				lvData.onScrollStateChanged(view, scrollState);
				
				// 数据为空--不用继续下面代码
				if(tasks.isEmpty())
					return;
						
				boolean scrollEnd = false;
				// If getPositionForView throws, the exception is swallowed and scrollEnd stays
				// false, so no page is requested.
				try {
					if (view.getPositionForView(lvData_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				
				// Only LISTVIEW_DATA_MORE lets a scroll load the next page; the full and empty
				// tags stop further loading. After an error the tag is also MORE, so scrolling to
				// the footer retries.
				int lvDataState = StringUtils.toInt(lvData.getTag());
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					lvData_foot_more.setText(R.string.load_ing);
					lvData_foot_progress.setVisibility(View.VISIBLE);
					//当前pageIndex
					loadData(AppConfig.activeOrders, pageIndex + 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}	
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				lvData.onScroll(view, firstVisibleItem, visibleItemCount,totalItemCount);		
			}
		});
		lvData.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(UserCenterOrders.this, R.string.network_not_connected);
				}
				loadData(AppConfig.activeOrders, 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
		
		// The handler is built after the listeners, which read the field only when an event fires.
		// The initial load runs only while tasks is empty.
		ordersHandler = this.getOrdersHandler(lvData,tasksAdapter,lvData_foot_more,lvData_foot_progress,pageSize);

		if(tasks.isEmpty())
			this.loadData(AppConfig.activeOrders, 1, pageSize, false, ordersHandler, UIHelper.LISTVIEW_ACTION_INIT);
	}
		
	/**
	 * listview加载数据
	 */
	private Handler getOrdersHandler(final PullToRefreshListView lv,final BaseAdapter adapter,
			final TextView more,final ProgressBar progress,final int pageSize){
		
		return new Handler() {
			public void handleMessage(Message msg) {
				// 只处理当前订单类型的结果
				if(msg.arg2 != AppConfig.activeOrders)
					return;
				
				if(msg.what >= 0){
					
					//处理数据
					handleOrders(msg.obj,msg.arg1);
					//判断是否有下一页
					if(msg.what < pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);
					}else if(msg.what == pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}
					
					adapter.notifyDataSetChanged();
				}else if(msg.what == -1){
					//有异常—显示加载出错
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				// Runs after success and failure alike, so a failed first load shows the empty
				// text, not the error text.
				if(adapter.getCount()==0){
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				pbTopRight.setVisibility(ProgressBar.GONE);
				// Only a refresh closes the pull header and jumps to the top; the initial and
				// scroll loads leave the position unchanged.
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) +new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};
	}
	
	/**
	 * PageResult<Task> 处理
	 * @param obj
	 * @param actiontype
	 */
	private void handleOrders(Object obj,int actiontype){
		try{
			// The cast is unchecked. On failure msg.what is -1, so the exception object never
			// reaches this cast. Any exception here is printed and the list keeps whatever it
			// held.
			PageResult<Task> result = (PageResult<Task>)obj;
			//从返回值中获取pageIndex
			
			if(result.getPager()!=null)
				pageIndex = result.getPager().PageIndex;
			
			// INIT and REFRESH deliberately fall through to SCROLL's addAll, so they replace the
			// list while a scroll appends. Example: 10 rows shown, a page-2 scroll returning 10
			// gives 20 rows, and a refresh then gives 10 again.
			switch(actiontype){
			case UIHelper.LISTVIEW_ACTION_INIT:
			case UIHelper.LISTVIEW_ACTION_REFRESH:
				tasks.clear();
			case UIHelper.LISTVIEW_ACTION_SCROLL:
				tasks.addAll(result.getDatas());
				break;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * 加载数据
	 */
	private void loadData(final int type,final Integer pageIndex, final Integer pageSize, final boolean isSelectAll,final Handler handler,final int action){
		// A visible pbTopRight means a load is in flight, and the call then starts nothing. A
		// refresh still closes the pull header so it does not spin until the other load ends. It
		// must be called on the UI thread because it touches views.
		if(pbTopRight.getVisibility() != ProgressBar.VISIBLE){
			pbTopRight.setVisibility(ProgressBar.VISIBLE);
			
			new Thread(){
				public void run() {
					Message msg = new Message();
					msg.arg2 = type; //ordersType status
					//refreh
					boolean isRefresh = false;
					// isRefresh is false only for the initial load and is passed through to
					// userCenterOrders.
					if(action == UIHelper.LISTVIEW_ACTION_REFRESH || action == UIHelper.LISTVIEW_ACTION_SCROLL)
						isRefresh = true;
					
					try {
						PageResult<Task> pageResult = appContext.userCenterOrders(type, pageIndex, pageSize, isSelectAll,isRefresh);
						// what carries the number of items returned, or -1 when the server reports
						// failure or the call throws (set below); the handler then shows the
						// load error and keeps the list.
						msg.what = pageResult.isSuccess()?pageResult.getDatas().size() : -1;
						msg.obj = pageResult;
					} catch (Exception e) {
						msg.what = -1;
						msg.obj = e;
					}
					// Set after the try so both success and failure tell the handler whether to
					// clear, append or finish a refresh.
					msg.arg1 = action;
					// The handler was created with no Looper argument on the main thread in
					// onCreate, so handleMessage and its view updates run there.
					handler.sendMessage(msg);
				}
			}.start();
		}else if(action == UIHelper.LISTVIEW_ACTION_REFRESH){
			lvData.onRefreshComplete(getString(R.string.pull_to_refresh_update) +new Date().toLocaleString());
		}
	}
	
	/**
	 * 获取订单数量统计
	 */
	private void loadOrdersCount(){
		// what is 0 whenever the call returned, even with a server-side failure; -1 marks a thrown
		// exception, which this handler ignores without feedback.
		final Handler handler = new Handler(){
			public void handleMessage(Message msg) {
				if(msg.what==0){
					@SuppressWarnings("unchecked")
					SingleResult<PostsCount> result = (SingleResult<PostsCount>) msg.obj;
					if(result!=null && result.isSuccess() && result.getData()!=null){
						// Writes the three category counts into the labels; the all button is
						// never relabelled.
						btnContract.setText("待成交("+result.getData().ToContracts+")");
						btnComplete.setText("待执行("+result.getData().ToCompletes+")");
						btnGrade.setText("待评价("+result.getData().ToGrades+")");
					}else if(result!=null){
						// A server failure shows its message and leaves the labels as they were.
						UIHelper.showMessage(UserCenterOrders.this, result.getMessage());
					}
				}
			}
		};
		new Thread(){
			public void run() {
				Message msg = new Message();
				try {
					SingleResult<PostsCount> result = appContext.userCenterOrdersCount();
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
}
