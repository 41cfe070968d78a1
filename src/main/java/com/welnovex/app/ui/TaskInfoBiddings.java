/*
 * Shows the bids placed on one task as a paged, pull-to-refresh list with a load-more footer and a
 * total-count button. Every load goes through loadBiddings, which calls taskBidList on a worker
 * thread. It posts a Message whose what holds the item count (or -1 on error) and whose arg1 holds
 * the list action. biddingsHandler then merges the page through handleBiddings and sets the list
 * tag that allows scroll loading. pbTopRight doubles as a busy flag so only one load runs at a
 * time. onResume reloads page 1, and so does a successful cancel reported by the adapter.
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
import android.widget.TextView;

import com.welnovex.api.sdk.model.Bidding;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.BiddingAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TaskInfoBiddings extends Activity{

	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	private ProgressBar pbTopRight;
	private Button btnBidCount;

	private View lvBiddings_foot;
	private TextView lvBiddings_foot_more;
	private ProgressBar lvBiddings_foot_progress;
	private PullToRefreshListView lvBiddings;
	private BiddingAdapter biddingsAdapter;
	/**
	 * handleBiddings clears and appends to this same list rather than replacing it.
	 */
	private List<Bidding> biddings = new ArrayList<Bidding>();
	/**
	 * Last page index reported by the server pager; a scroll load asks for pageIndex + 1.
	 */
	private int pageIndex;
	private int pageSize = AppContext.PAGE_SIZE;
	
	private Handler biddingsHandler;
	private AppContext appContext;
	private Intent intent;
	private Task task;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.task_info_biddings);
		
		appContext = (AppContext) getApplication();
        if(!appContext.isNetworkConnected())
        	UIHelper.ToastMessage(this, R.string.network_not_connected);
        
        intent = getIntent();
        // Every load and the adapter use this task, and its Id selects which bids are fetched.
        task = (Task)intent.getSerializableExtra("task");
		
        initHeader();
        initBiddings();
	}

	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(UIHelper.finish(this));
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.bid_list);
        
        btnTopRight = (Button) findViewById(R.id.ibtnTopRight);
        btnTopRight.setVisibility(View.GONE);
        pbTopRight = (ProgressBar) findViewById(R.id.pbTopRight);
	}
	
	/**
	 * Receives cancel results from the adapter. what 0 with a successful NoDataResult reloads page
	 * 1 as INIT, which replaces the list, and shows a confirmation. A failed result shows its
	 * server message, and any other what value is ignored.
	 */
	private Handler cancelBidHandler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 0) {
				NoDataResult result = (NoDataResult)msg.obj;
				if(result != null && result.isSuccess()) {

					// Goes through the same busy guard, so it is skipped while a load still shows
					// pbTopRight.
					loadBiddings(task.Id, 1, pageSize, false, biddingsHandler, UIHelper.LISTVIEW_ACTION_INIT);
					
					UIHelper.showMessage(TaskInfoBiddings.this, "报价已撤销");
				} else if(result != null) {
					UIHelper.showMessage(TaskInfoBiddings.this, result.getMessage());
				}
			}
		}
	};
	
	private void initBiddings() {
		btnBidCount = (Button) findViewById(R.id.btnBidCount);
		// Shows zero until the first page arrives; handleBiddings then writes the pager's Total.
		btnBidCount.setText(getString(R.string.bid_list_count, 0));

		biddingsAdapter = new BiddingAdapter(this, appContext, task, biddings, cancelBidHandler);
		
		//初始化底部视图
    	lvBiddings_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
    	lvBiddings_foot_more = (TextView)lvBiddings_foot.findViewById(R.id.listview_foot_more);
    	lvBiddings_foot_progress = (ProgressBar)lvBiddings_foot.findViewById(R.id.listview_foot_progress);
    	
    	//初始化listview控件
    	lvBiddings = (PullToRefreshListView)findViewById(R.id.plvBiddings);
    	lvBiddings.addFooterView(lvBiddings_foot);//加入底部视图必须在setAdapter前
    	lvBiddings.setAdapter(biddingsAdapter);

        lvBiddings.setOnScrollListener(new AbsListView.OnScrollListener() { 
			public void onScrollStateChanged(AbsListView view, int scrollState) { 
				// Forwarded first so the pull-to-refresh widget keeps track of its own scroll
				// state.
				lvBiddings.onScrollStateChanged(view, scrollState);
				
				// With no rows there is nothing to page past, so load-more is never triggered.
				if(biddings.isEmpty())
					return;
				
				boolean scrollEnd = false;
				try {
					// The footer is the last visible position only when the list is scrolled to
					// the bottom; any exception here is treated as not at the end.
					if(view.getPositionForView(lvBiddings_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch(Exception e) {
					scrollEnd = false;
				}
				
				// 标签 1: 还有更多数据
				int lvDataState = StringUtils.toInt(lvBiddings.getTag());
				// The next page is requested only when the tag is MORE, meaning the last response
				// filled a whole page; FULL and EMPTY stop paging.
				if(scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					lvBiddings_foot_more.setText(R.string.load_ing);
					lvBiddings_foot_progress.setVisibility(View.VISIBLE);
					
					loadBiddings(task.Id, pageIndex + 1, pageSize, false, biddingsHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			} 
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
				lvBiddings.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			} 
		} );    					
        
    	lvBiddings.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener(){
			public void onRefresh() {
		        // Offline only warns; the load is still attempted and a thrown error arrives as
		        // what -1.
		        if(!appContext.isNetworkConnected())
		        	UIHelper.ToastMessage(TaskInfoBiddings.this, R.string.network_not_connected);
				
		        loadBiddings(task.Id, 1, pageSize, false, biddingsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
    	});
    	
    	// Assigned after the listeners that read biddingsHandler, which only use it when they
    	// fire, so the field is set by then.
    	biddingsHandler = this.getBiddingsHandler(lvBiddings, biddingsAdapter, lvBiddings_foot_more, lvBiddings_foot_progress, pageSize);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every resume, including the first one after onCreate, so returning from another
		// screen reloads the bids.
		loadBiddings(task.Id, 1, pageSize, false, biddingsHandler, UIHelper.LISTVIEW_ACTION_INIT);
	}
	
	/**
	 * what >= 0 is the page's item count, -1 is an error and arg1 is the action. With pageSize 20,
	 * a page of 20 items sets MORE and a page of 7 sets FULL. An error keeps MORE so scrolling can
	 * retry, and an empty adapter overrides either with EMPTY.
	 */
	private Handler getBiddingsHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize) {
		return new Handler() {
			public void handleMessage(Message msg) {
				// 标签 1: 还有更多, 3: 已全部加载, 4: 无数据
				if(msg.what >= 0) {
					handleBiddings(msg.obj, msg.arg1);
					
					if(msg.what < pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);	
					}
					else if(msg.what == pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}					
					adapter.notifyDataSetChanged();
				} else if(msg.what == -1) {
					//错误
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				if(adapter.getCount() == 0){
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				// Clears pbTopRight, which releases the busy guard in loadBiddings for the next
				// load.
				progress.setVisibility(ProgressBar.GONE);
				pbTopRight.setVisibility(View.GONE);
				// Only a pull refresh needs its header closed and the list returned to the top.
				if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};			
	}
	
	private void handleBiddings(Object obj, int actiontype) {
	    try{
		    // Unchecked cast; the handler calls this only for what >= 0, so an error Exception
		    // never reaches it.
		    PageResult<Bidding> result = (PageResult<Bidding>)obj;
			
			// Stored so the next scroll load can ask for the page after it.
			pageIndex = result.getPager().PageIndex;
			btnBidCount.setText(getString(R.string.bid_list_count, result.getPager().Total));
			
			// 1: 初始化, 2: 刷新, 3: 滚动加载
			switch (actiontype) {
			// INIT and REFRESH replace the list with page 1, while SCROLL appends, so pages pile
			// up in order.
			case UIHelper.LISTVIEW_ACTION_INIT:
			case UIHelper.LISTVIEW_ACTION_REFRESH:
				biddings.clear();
				biddings.addAll(result.getDatas());
				break;
			case UIHelper.LISTVIEW_ACTION_SCROLL:
				biddings.addAll(result.getDatas());
				break;
			}		
	    }catch(Exception e){
	    	e.printStackTrace();				
	    }
	}
	
	private void loadBiddings(final int taskId, final Integer pageIndex, final Integer pageSize, final boolean isSelectAll, final Handler handler, final int action){
		// A visible pbTopRight means a load is running, so this request is dropped; a pull refresh
		// still gets its header closed so it is not left open.
		if(pbTopRight.getVisibility() == View.VISIBLE) {
			if(action == UIHelper.LISTVIEW_ACTION_REFRESH)
				lvBiddings.onRefreshComplete();
			return;
		}
		
		// Set on the UI thread before the worker starts, so a second call cannot get past the
		// guard.
		pbTopRight.setVisibility(View.VISIBLE);
		
		new Thread() {
			public void run() {
				Message msg = new Message();			
	    		
				try {
					PageResult<Bidding> pageResult = appContext.taskBidList(taskId, pageIndex, pageSize, isSelectAll);
					// An unsuccessful result counts as 0 items but is still passed on as the page.
					msg.what = pageResult.isSuccess() ? pageResult.getDatas().size() : 0;
					msg.obj = pageResult;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				msg.arg1 = action;//告知handler当前action
				handler.sendMessage(msg);
			}
		}.start();		
	}
	
}
