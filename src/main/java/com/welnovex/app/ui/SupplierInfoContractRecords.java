/*
 * Shows a supplier's contract records as a paged pull-to-refresh list below an operation bar for
 * that supplier. onCreate reads the supplier id and summary from the Intent, builds the header and
 * the list, then loads the first page. Every load goes through loadContracts, which fetches one
 * page on a background thread and posts the outcome to the Handler from getContractsHandler. That
 * handler runs on the main thread: it passes the page to handleContracts, then sets the list tag
 * and footer text. The scroll listener checks that tag before asking for the next page, and
 * pageIndex holds the last page number the server reported.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.ContractRecord;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.ContractRecordAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SupplierInfoContractRecords extends Activity {
	
	private PullToRefreshListView lvContracts;
	private ContractRecordAdapter contractsAdapter;
	/**
	 * Backing list handed to the adapter; handleContracts only clears and appends to this same
	 * list, and the handler then calls notifyDataSetChanged.
	 */
	private List<ContractRecord> contracts = new ArrayList<ContractRecord>();
	private Handler contractsHandler;				
	/**
	 * pageIndex comes from the server's pager after each accepted page, not from the number
	 * requested; a scroll load asks for pageIndex+1.
	 */
	private int pageIndex, pageSize = AppContext.PAGE_SIZE;	//页码、页容量		
	private View lvContracts_foot;
	private TextView lvContracts_foot_more;
	private ProgressBar lvContracts_foot_progress;
	
	private Button btnBack;
	private Button btnTopRight;
	private TextView tvTitle;
	private ProgressBar pbTopRight;
	
	private RelativeLayout rlOperateBar;
	//当前访问的个人信息
	private SummarySupplier supplier;
	
	private AppContext appContext;	//全局Context
	private Intent intent;	
	/**
	 * Supplier id sent with every load request; it is 0 when the Intent has no such extra.
	 */
	private int monkeyId;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contract_records);
		appContext = (AppContext)getApplication();
        //network not connected
        if(!appContext.isNetworkConnected())
        	UIHelper.ToastMessage(this, R.string.network_not_connected);
        
        intent = getIntent();
        monkeyId = intent.getIntExtra("monkeyId", 0);
        supplier = (SummarySupplier)intent.getSerializableExtra("supplier");
        
        rlOperateBar = (RelativeLayout)findViewById(R.id.rlOperateBar);
        // The operation bar is built from the Serializable "supplier" extra, so callers must put
        // one in the Intent.
        rlOperateBar.addView(UIHelper.initSupplierInfoOprBar(this, appContext, supplier.MonkeyId, supplier.ShopName, supplier.Cellphone));
        
        
		initHeader();
		initContracts();
	}
	
	/**
     * 头部按钮展示
     */
    private void initHeader(){
    	btnBack = (Button)findViewById(R.id.btnBack);
    	btnBack.setOnClickListener(UIHelper.finish(this));
    	tvTitle = (TextView)findViewById(R.id.tvTitle);
    	tvTitle.setText(R.string.contract_record);
    	btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
    	btnTopRight.setVisibility(View.GONE);		//隐藏刷新按钮
    	pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
    }
    
    /**
     * ContractRecord 列表初始化
     */
    private void initContracts(){
    	contractsAdapter = new ContractRecordAdapter(this, contracts);
    	lvContracts_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
    	lvContracts_foot_more = (TextView) lvContracts_foot.findViewById(R.id.listview_foot_more);
		lvContracts_foot_progress = (ProgressBar) lvContracts_foot.findViewById(R.id.listview_foot_progress);
    	lvContracts = (PullToRefreshListView) findViewById(R.id.plvContractRecords);
    	// The footer is added before setAdapter; its text and progress bar show the load state,
    	// and the scroll listener uses its position to detect the bottom.
    	lvContracts.addFooterView(lvContracts_foot);
    	lvContracts.setAdapter(contractsAdapter);
    	lvContracts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				//点击头部、底部栏无效
				if(id<=0)
					return;
				//跳转到任务详情
				UIHelper.showTaskInfo(SupplierInfoContractRecords.this, (int)id);
			}
		});
    	lvContracts.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {		
				// Forwarded first so the pull-to-refresh list still gets the event even when the
				// early return below fires.
				lvContracts.onScrollStateChanged(view, scrollState);	
				//数据为空--不用继续下面代码了
				if(contracts.isEmpty()) return;
								
				//判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer's position equals the last visible position only when the footer
					// is on screen at the end; any exception leaves scrollEnd false, so no load
					// starts.
					if(view.getPositionForView(lvContracts_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
				}
				
				// Only the handler writes this tag, so a next-page load starts only after a reply
				// marked the list as possibly having more. Example: a full first page for which
				// the server reported page 1 means reaching the footer requests page 2.
				int lvDataState = StringUtils.toInt(lvContracts.getTag());
				if(scrollEnd && lvDataState==UIHelper.LISTVIEW_DATA_MORE)	//1：可能还有数据
				{
					lvContracts_foot_more.setText(R.string.load_ing);
					lvContracts_foot_progress.setVisibility(View.VISIBLE);
					//当前pageIndex
					loadContracts(monkeyId, pageIndex+1, pageSize, false, contractsHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}
			
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvContracts.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		});
    	lvContracts.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				if(!appContext.isNetworkConnected())
					UIHelper.ToastMessage(SupplierInfoContractRecords.this, R.string.network_not_connected);
				// A refresh always asks for page 1; the network check only warns, and the request
				// is still sent.
				loadContracts(monkeyId, 1, pageSize, false, contractsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
    	
    	//初始化获取数据的处理句柄
    	contractsHandler = this.getContractsHandler(lvContracts,contractsAdapter,lvContracts_foot_more,lvContracts_foot_progress,pageSize);
    	//初始化集合
    	if(contracts.isEmpty()) 
    		loadContracts(monkeyId, 1, pageSize, false, contractsHandler, UIHelper.LISTVIEW_ACTION_INIT);
    }
    
    /**
     * 为每个List处理数据
     */
    private Handler getContractsHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize){
    	// A Handler created with no Looper argument is bound to the creating thread, here the main
    	// thread from onCreate, so handleMessage may touch views.
    	return new Handler(){
    		public void handleMessage(Message msg) {	
    			// Hiding the top bar first clears the busy flag that loadContracts checks, so a
    			// new request may start once any reply arrives.
    			pbTopRight.setVisibility(View.GONE);
    			
    			// msg.what is the row count on success, and -1 when the server reports failure or
    			// the call threw. With pageSize 10, 7 rows sets the tag to 3 and 10 rows sets
    			// it to 1.
    			if(msg.what >=0){
    				//处理listview数据
    				handleContracts(msg.obj, msg.arg1);
    				if(msg.what < pageSize){	//返回小于请求数目，则表示无数据了
    					lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
    					more.setText(R.string.load_full);
    				}
    				else if(msg.what == pageSize){	//返回相等--->表示可能还有数据
    					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
        				more.setText(R.string.load_more);
    				}
    				adapter.notifyDataSetChanged();
    			}else if(msg.what==-1){	//有问题了
    				// After an error the tag goes back to the more state, so reaching the footer
    				// again retries the next page.
    				lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
    				more.setText(R.string.load_error);
    			}
    			// Checked after the branches so an empty list overrides both the full and the
    			// error states; with the list empty the scroll listener returns early, leaving
    			// pull-to-refresh as the only way to reload.
    			if(adapter.getCount()==0){
    				lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
    				more.setText(R.string.load_empty);
    			}
    			progress.setVisibility(View.GONE);
    			if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH){	//下拉刷新
    				// Ends the pull header with the update time and jumps back to the top of the
    				// refreshed list.
    				lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());		
        			lv.setSelection(0);
    			}
    		}
    	};
    }
    
    /**
     * 处理返回的交易记录数据
     */
    private void handleContracts(Object obj,int actiontype){
    	
    	// Any exception thrown here is swallowed; the handler still sets the tag and footer from
    	// msg.what afterwards.
    	try{
    		//获取对象
    		PageResult<ContractRecord> result = (PageResult<ContractRecord>) obj;
			if(result!=null){				
				
				pageIndex = result.getPager().PageIndex;
				// The title shows the total record count from the pager, e.g. 交易记录（25） for 25
				// records.
				tvTitle.setText("交易记录"+"（"+result.getPager().Total+"）");
				
				// INIT and REFRESH replace the list with this page, SCROLL appends it, and any
				// other action leaves the list untouched.
				switch(actiontype){
					case UIHelper.LISTVIEW_ACTION_INIT:	//初始化
					case UIHelper.LISTVIEW_ACTION_REFRESH:	//刷新
						//先清空
						contracts.clear();
						contracts.addAll(result.getDatas());
						break;
					case UIHelper.LISTVIEW_ACTION_SCROLL:	//滚动
						contracts.addAll(result.getDatas());
						break;
				}
			}
		}catch(Exception e){
			//None Result
		}
    	
    }

    /**
     * 线程加载交易记录数据
     */
    private void loadContracts(final int monkeyId, final Integer pageIndex, final Integer pageSize, final boolean isSelectAll,
			final Handler handler, final int action) {
    	
    	// The top progress bar doubles as a busy flag: while it is visible, any new load is
    	// dropped, so only one request runs at a time; a dropped refresh still ends its header.
    	if(pbTopRight.getVisibility() != View.VISIBLE)
    		pbTopRight.setVisibility(View.VISIBLE);
    	else{
    		if(action == UIHelper.LISTVIEW_ACTION_REFRESH)	//下拉刷新
    			lvContracts.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
    		return;
    	}
		// The request runs on a new thread and reaches the UI only through the handler's message.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {					
					PageResult<ContractRecord> pageResult = appContext.supplierContracts(monkeyId, pageIndex, pageSize, isSelectAll);
					// On success msg.what is the size of the returned page. When the server
					// reports failure it is -1, so the handler shows the load error.
					msg.what = pageResult.isSuccess() ? pageResult.getDatas().size()
							: -1;
					msg.obj = pageResult;
				} catch (Exception e) {
					// On an exception msg.obj holds it, but the handler never reads obj when what
					// is -1.
					msg.what = -1;
					msg.obj = e;
				}
				// Set outside the try so that success and failure replies both carry the action,
				// which the handler uses to replace or append and to end a refresh.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
}
