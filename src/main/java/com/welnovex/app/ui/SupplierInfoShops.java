/*
 * Lists a supplier's shops as a paged pull-to-refresh list. The "from" extra chooses the title,
 * whether the supplier action bar is shown, and whether a placeholder shop is put first. onCreate
 * reads monkeyId, userId and from, builds the header and the list, and requests page 1. loadShops
 * fetches a page on a worker thread and posts the row count, the result and the action to the
 * handler, which merges the rows through handleShops and records the paging state in the list tag
 * read by the scroll listener. The top-right progress bar's visibility is the busy flag shared
 * between loadShops and the handler.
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Shop;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.ShopAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SupplierInfoShops extends Activity {
	private Intent intent;	
    private int monkeyId; // 服务商的monkeyId
    /**
     * Sent with every request alongside monkeyId; it is 0 when the intent has no "userId" extra.
     */
    private int userId; // 买家的userId

    // 点击供应商的门店列表按钮的来源（来自竞标列表、来自一键下单列表、来自服务商信息详情tab）
    private String from;
    private final String FROM_BID = "bid";
    private final String FROM_BUY_NOW = "buyNow";
    private final String FROM_SUPPLIER_INFO = "supplierInfo";
	
	/**
	 * Set only in initShops when from is "supplierInfo"; in the other cases it stays null.
	 */
	private SummarySupplier supplier; // 供应商

    // 顶部
	private Button btnBack;
	private TextView tvTitle;
	private Button btnTopRight;
	/**
	 * loadShops shows it before a request and the handler hides it after each response, so its
	 * visibility gates new requests.
	 */
	private ProgressBar pbTopRight;
	   
	// 操作条
	private RelativeLayout rlOperateBar;  // 操作条
	
	// 门店
	private AppContext appContext;  // 全局应用程序变量
    private ShopAdapter shopsAdapter; // 门店适配器
    /**
     * Only handleShops changes it, from the handler. In the bid and buy-now cases its first
     * element can be a placeholder with Id 0.
     */
    private List<Shop> shops = new ArrayList<Shop>(); // 门店Model
    private PullToRefreshListView lvShops;  
    private View lvShops_foot;  // 门店listview末尾的listview_footer  
	private TextView lvShops_foot_more;  
    private ProgressBar lvShops_foot_progress;  
    private Handler shopsHandler;
    /**
     * Page number from the last successful response; a scroll load requests pageIndex + 1.
     */
    private int pageIndex;
    private int pageSize = AppContext.PAGE_SIZE; // 默认每页取10条记录
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shops);
		
		appContext = (AppContext) getApplication();
        // The toast is only a warning, and the initial load still runs.
        if (!appContext.isNetworkConnected()) {
            UIHelper.ToastMessage(this, R.string.network_not_connected);
        }
        
        this.intent = getIntent();
        this.monkeyId = intent.getIntExtra("monkeyId", 0);
        this.userId = intent.getIntExtra("userId", 0);
        this.from = intent.getStringExtra("from");
        
		initHeader();
		initShops();
	}

    /**
     * 初始化title相关数据
     */
	private void initHeader() {	  		
		btnBack = (Button) findViewById(R.id.btnBack);  	
        btnBack.setOnClickListener(UIHelper.finish(this));
        tvTitle = (TextView)findViewById(R.id.tvTitle);
        // 根据被点击的跳转页面来源来决定门店列表页的标题
        if (FROM_BID.equals(this.from) || FROM_BUY_NOW.equals(this.from)) {
        	tvTitle.setText("选择门店");
        } else {
        	tvTitle.setText(R.string.shop_list);
        }	        	    
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
	    // Looked up before initShops, because the initial loadShops call reads this bar's
	    // visibility.
	    pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);  
    }

	/**
	 * 初始化门店列表相关数据
	 */
	private void initShops() {		
		shopsAdapter = new ShopAdapter(this, shops, this.from);
        lvShops_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
        lvShops_foot_more = (TextView) lvShops_foot.findViewById(R.id.listview_foot_more);  
        lvShops_foot_progress = (ProgressBar) lvShops_foot.findViewById(R.id.listview_foot_progress);  
        
        lvShops = (PullToRefreshListView) findViewById(R.id.plvShops);
        // Only the supplier-info entry point adds and shows the action bar, and only there is the
        // "supplier" extra read and dereferenced.
        if (this.FROM_SUPPLIER_INFO.equals(this.from)) {
        	// 供应商信息tab的操作条
        	rlOperateBar = (RelativeLayout) this.findViewById(R.id.rlOperateBar);
        	this.supplier = (SummarySupplier) this.intent.getSerializableExtra("supplier");
            rlOperateBar.addView(
            		UIHelper.initSupplierInfoOprBar(this, 
            				appContext, supplier.MonkeyId, supplier.ShopName, supplier.Cellphone));
            // The list gets match-parent size and a bottom margin of 55dip, converted to pixels by
            // dip2px, in the case where the action bar is shown.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            lp.setMargins(0, 0, 0, UIHelper.dip2px(this, 55.0F));
            lvShops.setLayoutParams(lp);
            rlOperateBar.setVisibility(View.VISIBLE);
        }        
        // The footer is attached before setAdapter, which ListView on older Android versions
        // requires.
        lvShops.addFooterView(lvShops_foot);        
        lvShops.setAdapter(shopsAdapter);  
              
        lvShops.setOnScrollListener(new AbsListView.OnScrollListener() {  
            public void onScrollStateChanged(AbsListView view, int scrollState) {  
            	// Forwarded before any early return, so the pull-to-refresh widget always tracks
            	// the scroll state.
            	lvShops.onScrollStateChanged(view, scrollState);

            	// 数据为空--不用继续下面代码
				if (shops.isEmpty())
					return;

				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// The footer being the last visible position means the end was reached; if the
					// lookup throws, the list counts as not at the end.
					if (view.getPositionForView(lvShops_foot) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
			
				// Only state 1 triggers a load. For example, with pageSize 10 and page 1 returned
				// with 10 rows, reaching the footer requests page 2 for the same monkeyId and
				// userId.
				int lvDataState = StringUtils.toInt(lvShops.getTag());
				// 1: 还有更多数据
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {				
					lvShops_foot_more.setText(R.string.load_ing);
					lvShops_foot_progress.setVisibility(View.VISIBLE);
					// 当前pageIndex
					// 3: 滚动加载
					loadShops(monkeyId, userId, pageIndex + 1, pageSize, false, shopsHandler,
							UIHelper.LISTVIEW_ACTION_SCROLL);		
				}
            }  
              
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,  
                    int totalItemCount) {  
            	lvShops.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);  
            }  
        });  
          
        lvShops.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {  
            public void onRefresh() {  
            	// The toast does not stop the refresh, which requests page 1 again and replaces
            	// the list.
            	if (!appContext.isNetworkConnected())
            		UIHelper.ToastMessage(SupplierInfoShops.this, R.string.network_not_connected);
            	// 2: 下拉刷新
            	loadShops(monkeyId, userId, 1, pageSize, false, shopsHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }  
        });
        // Must be assigned before the initial load below, which takes the handler as an argument.
        this.shopsHandler = this.getShopsHandler(lvShops, shopsAdapter, lvShops_foot_more,
        		lvShops_foot_progress, pageSize);
        // shops starts empty in a new instance, so page 1 is requested here with the init action.
        if (shops.isEmpty()) {
        	// 1: 初始加载
        	loadShops(monkeyId, userId, 1, pageSize, false, shopsHandler, UIHelper.LISTVIEW_ACTION_INIT);
        }
	}

	/**
     * 获取门店列表的消息处理器
     * @param lv
     * @param adapter
     * @param tip
     * @param pb
     * @param pageSize 页面条目数
     * @return
     */  
    private Handler getShopsHandler(final PullToRefreshListView lv, final BaseAdapter adapter,  
            final TextView tip, final ProgressBar pb, final int pageSize) {  
        // Same protocol as the products list. msg.what is the row count, or -1 on failure or on an
        // exception, and msg.arg1 is the action (1 initial, 2 refresh, 3 scroll). The tag is the
        // list state: 1 more data, 3 full, 4 empty.
        return new Handler() {  
            public void handleMessage(Message msg) { 
           	
                if (msg.what >= 0) {  
                	handleShops(msg.obj, msg.arg1);                
                        
                    // With pageSize 10, 6 rows marks the last page, exactly 10 leaves paging open,
                    // and more than 10 changes neither the tag nor the text. msg.what counts only
                    // the server's rows, so the placeholder never affects this test.
                    if (msg.what < pageSize) {  
                        lv.setTag(UIHelper.LISTVIEW_DATA_FULL);  
                        tip.setText(R.string.load_full);  
                    } else if (msg.what == pageSize) {  
                        lv.setTag(UIHelper.LISTVIEW_DATA_MORE);  
                        tip.setText(R.string.load_more);  
                    }  
                    adapter.notifyDataSetChanged();  
                } else if (msg.what == -1) {  
                    // 有异常--显示加载出错  
                    lv.setTag(UIHelper.LISTVIEW_DATA_MORE);  
                    // With the tag at more-data and pageIndex not advanced, the next scroll to the
                    // footer requests the failed page again.
                    tip.setText(R.string.load_error);  
                }  
                // Runs after the branches above and overrides them whenever the adapter reports no
                // rows.
                if (adapter.getCount() == 0) {  
                    lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);  
                    tip.setText(R.string.load_empty);  
                }  
                pb.setVisibility(View.GONE);  
                // Hidden on every message, success or error, which lets loadShops accept the next
                // request.
                pbTopRight.setVisibility(View.GONE);
                
                // Only a refresh collapses the header with a timestamp and returns to the top.
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {  
                    lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)  
                            + new Date().toLocaleString());  
                    lv.setSelection(0);  
                }  
            }  
        };  
    } 
    
    private void handleShops(Object obj, int actiontype) {
    	try {
    		@SuppressWarnings("unchecked")
			PageResult<Shop> shopsPage = (PageResult<Shop>)obj;
    		// Taken from the response's pager, so paging continues from the page the server
    		// returned.
    		this.pageIndex = shopsPage.getPager().PageIndex;
    		switch(actiontype) {
        	case UIHelper.LISTVIEW_ACTION_INIT:
        	case UIHelper.LISTVIEW_ACTION_REFRESH:
        		this.shops.clear();
        		// 竞标和一键下单页面，为门店列表添加一个默认选项
        		if ((FROM_BID.equals(this.from) || FROM_BUY_NOW.equals(this.from)) && 
        				shopsPage.getPager().Total > 1) {
        			// 添加虚拟门店（门店ID为0）
        			Shop shop = new Shop();
        			shop.Id = 0;
        			this.shops.add(shop);
        		}
                // For example, with from "bid" and a Total of 3, the list holds four entries: the
                // Id 0 placeholder, then the three shops. With a Total of 1, no placeholder is
                // added.
                this.shops.addAll(shopsPage.getDatas());
        		break;
        	case UIHelper.LISTVIEW_ACTION_SCROLL:
        		// Scroll pages are appended after the existing rows, so a placeholder, if present,
        		// stays first and is not added again.
        		this.shops.addAll(shopsPage.getDatas());
        		break;
           	}    
    		
    	} catch(Exception e) {
    		// A failed cast or a missing pager is logged and swallowed; the handler still sets the
    		// tag and the footer from msg.what.
    		e.printStackTrace();
    	}
    }
    
    /**
	 * 加载门店列表
	 * @param monkeyId 服务商monkeyId
	 * @param currentUserId 当前用户userId
	 * @param pageIndex 当前页码
	 * @param pageSize 每页显示的条目数
	 * @param action
	 */
    private void loadShops(final int monkeyId, final int currentUserId, final Integer pageIndex, final Integer pageSize,
    		final boolean isSelectAll, final Handler handler, final int action) {
    	// Calls made while a request is in flight are dropped, not queued; a dropped refresh still
    	// ends its header.
    	if (pbTopRight.getVisibility() != View.VISIBLE) {
    		// Shown on the calling thread before the worker starts, so a second call made before
    		// the response arrives finds it visible and is dropped.
    		pbTopRight.setVisibility(View.VISIBLE);
    		new Thread() {  
                public void run() {  
                    Message msg = new Message();
                    try {                      	   
                    	// Runs on the worker thread; isSelectAll comes from the callers, and every
                    	// caller in this class passes false.
                    	PageResult<Shop> result = appContext.supplierShops(monkeyId, currentUserId, false, 
                        		pageIndex, pageSize, isSelectAll);
                        // An unsuccessful result counts as -1, which the handler shows as the load
                        // error.
                        msg.what = result.isSuccess() ? result.getDatas().size() : -1;  //记录集条数-成功与否的标志
                        msg.obj = result;
                    } catch (Exception e) {  
                    	// The exception is sent as obj, but with what set to -1 the handler never
                    	// reads obj.
                    	msg.what = -1;   
                        msg.obj = e;  
                    }  
                    msg.arg1 = action; // 告知handler当前action
                    // The handler was built on the main thread in onCreate, so handleMessage runs
                    // there.
                    handler.sendMessage(msg);  
                }  
            }.start();
    	} else if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
    		// Ends the pull header for a refresh that was dropped, so the header does not stay in
    		// its refreshing state.
    		lvShops.onRefreshComplete(getString(R.string.pull_to_refresh_update)
    				+ new Date().toLocaleString());
    	}
    }

}
