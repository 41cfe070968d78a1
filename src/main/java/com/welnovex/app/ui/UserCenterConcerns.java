/*
 * Shows the signed-in user's followed tasks, products, suppliers and users as one pull-to-refresh
 * list with four filter tabs, each tab backed by its own list field and adapter. The static
 * AppConfig.activeConcerns names the active tab, and every fetch, click and cancel branches on it.
 * loadData fetches a page on a background thread and posts the row count, action and tab to a
 * Handler from getHandler. That Handler drops replies for a tab no longer active, lets handleData
 * replace or append rows, and sets the footer state that decides whether scrolling loads another
 * page. The pbTopRight spinner doubles as a busy flag: while it is visible, loadData starts
 * nothing new.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import com.welnovex.api.sdk.model.Product;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.SummaryUser;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.ConcernUsersAdapter;
import com.welnovex.app.adapter.ProductAdapter;
import com.welnovex.app.adapter.SummarySupplierAdapter;
import com.welnovex.app.adapter.UserCenterPostsAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 *
 * 用户中心关注列表(页面)
 */
public class UserCenterConcerns extends Activity {
    ///产品
    private  List<Product> products = new ArrayList<Product>();
    ///供应商
    private List<SummarySupplier> suppliers = new ArrayList<SummarySupplier>();
    /**
     * Followed users, shown through ConcernUsersAdapter on the users tab.
     */
    private List<SummaryUser>users = new ArrayList<SummaryUser>();
    /**
     * Followed tasks. handleData fills it, and cancelConcern removes a row from it after a
     * successful cancel.
     */
    private List<Task>tasks = new ArrayList<Task>();
    private AppContext appContext;
    private Button btnBack;
    private Button btnTasks;//任务
    private Button btnProducts;
    private Button btnSuppliers;//供应商
    private Button btnUsers;
    private PullToRefreshListView lvData;

    /**
     * Adapter of the active tab. Each tab button replaces it, and the long-press dialog reads it
     * when the user confirms.
     */
    private BaseAdapter adapter;
    private Button btnTopRight;
    /**
     * Besides showing progress, its visibility is the lock that loadData tests before it starts a
     * fetch.
     */
    private ProgressBar pbTopRight;
    private TextView tvTitle;
    /**
     * Footer row added under the list. The scroll listener tests whether it is the last visible
     * row to decide that the bottom has been reached.
     */
    private View lvData_foot;
    private TextView lvData_foot_more;
    private ProgressBar lvData_foot_progress;
    /**
     * Page index reported by the last reply's pager. A scroll load requests pageIndex+1.
     */
    private int pageIndex;
    /**
     * Handler built for the active tab. The scroll and refresh listeners read this field when they
     * fire, so they always post to the handler of the latest tab.
     */
    private Handler handler;
    /**
     * A reply with exactly this many rows marks the list as having more pages. A reply with fewer
     * marks it full.
     */
    private int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_center_myconcerns);

        appContext = (AppContext) getApplication();
        // Only warns the user. Loading still goes ahead, and a failure then shows up as the
        // footer's error text.
        if (!appContext.isNetworkConnected())
            UIHelper.ToastMessage(this, R.string.network_not_connected);
        // initHeader must run first because loadData, called at the end of initListView, reads
        // pbTopRight. initFilterbar comes last because its listeners use lvData and the footer
        // views.
        initHeader();
        initListView();
        initFilterbar();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The tab is kept in a static field, so it is reset here and the next opening of this
        // screen starts on the tasks tab.
        AppConfig.activeConcerns = AppConfig.CONCERN_TASKS;
    }


	/**
     * 初始化头部视图
     */
    private void initHeader(){
    	// Wires the back button, sets the title text, hides the top-right button and keeps the
    	// spinner for loadData.
    	btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView)findViewById(R.id.tvTitle);
		tvTitle.setText("我的关注");
		btnTopRight = (Button)findViewById(R.id.ibtnTopRight);
		btnTopRight.setVisibility(View.GONE);
		
		pbTopRight = (ProgressBar)findViewById(R.id.pbTopRight);
    }
	//初始化筛选栏
    private void initFilterbar(){
    	// Highlights the button of the tab stored in AppConfig.activeConcerns, then gives each
    	// button a listener that switches the list to that tab.
    	btnTasks = (Button) findViewById(R.id.btnTasks);
    	btnProducts = (Button) findViewById(R.id.btnProducts);
        btnSuppliers = (Button) findViewById(R.id.btnSuppliers);
    	btnUsers = (Button) findViewById(R.id.btnUsers);
    	//选择当前
    	if(AppConfig.activeConcerns==AppConfig.CONCERN_TASKS)
    		UIHelper.setActiveFilterBtn(this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnTasks);
        if(AppConfig.activeConcerns==AppConfig.CONCERN_PRODUCTS)
    		UIHelper.setActiveFilterBtn(this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnProducts);
    	else if(AppConfig.activeConcerns==AppConfig.CONCERN_SUPPLIERS)
    		UIHelper.setActiveFilterBtn(this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnSuppliers);
    	else if(AppConfig.activeConcerns==AppConfig.CONCERN_USERS)
    		UIHelper.setActiveFilterBtn(this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnUsers);
    	
    	//任务
    	btnTasks.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// The spinner is hidden first so that loadData is not blocked by a fetch still
				// running for the previous tab. That older reply is later dropped by the handler's
				// tab check.
				pbTopRight.setVisibility(View.GONE);
				AppConfig.activeConcerns = AppConfig.CONCERN_TASKS;
				UIHelper.setActiveFilterBtn(UserCenterConcerns.this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnTasks);
				//数据
				adapter = new UserCenterPostsAdapter(UserCenterConcerns.this, tasks,"concern");
				handler = getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
				lvData.setAdapter(adapter);
				// Clears the footer text left by the previous tab. The reply then sets the new
				// text.
				lvData_foot_more.setText("");
				loadData(1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
    	
    	//产品
    	btnProducts.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				pbTopRight.setVisibility(View.GONE);
				AppConfig.activeConcerns = AppConfig.CONCERN_PRODUCTS;
				UIHelper.setActiveFilterBtn(UserCenterConcerns.this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnProducts);
				
				adapter = new ProductAdapter(UserCenterConcerns.this,products);
				handler = getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
				lvData.setAdapter(adapter);
				lvData_foot_more.setText("");
				loadData(1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
    	//供应商
        btnSuppliers.setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) {
            pbTopRight.setVisibility(View.GONE);
            AppConfig.activeConcerns = AppConfig.CONCERN_SUPPLIERS;
            UIHelper.setActiveFilterBtn(UserCenterConcerns.this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnSuppliers);
            //数据
            adapter = new SummarySupplierAdapter(UserCenterConcerns.this,suppliers);
            handler = getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
            lvData.setAdapter(adapter);
            lvData_foot_more.setText("");
            loadData(1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_REFRESH);
          }
        });
    	
    	//用户
    	btnUsers.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				pbTopRight.setVisibility(View.GONE);
				AppConfig.activeConcerns = AppConfig.CONCERN_USERS;
				UIHelper.setActiveFilterBtn(UserCenterConcerns.this, btnTasks, btnProducts, btnSuppliers,btnUsers, btnUsers);
				//数据
				adapter = new ConcernUsersAdapter(UserCenterConcerns.this,users);
				handler = getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
				lvData.setAdapter(adapter);
				lvData_foot_more.setText("");
				loadData(1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
    }
    /**
     * 取消关注
     */
	private void cancelConcern(final int id, final int position, final ProgressBar progressBar, final BaseAdapter adapter){
    	// Holds the tab at the time of the request, so the reply edits the list this request
    	// belongs to.
    	final int tab = AppConfig.activeConcerns;
    	final Handler handler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
                // The progress bar is hidden on every reply. When what is not 0 or the result is
                // not successful, nothing else changes.
                progressBar.setVisibility(ProgressBar.GONE);
				if(msg.what == 0){
					NoDataResult res = (NoDataResult)msg.obj;
					if(res.isSuccess()){
						// The row is removed from the list of the tab the request was made from,
						// even when another tab is showing by the time the reply comes back.
						switch (tab) {
							case AppConfig.CONCERN_TASKS:
                                // The list position includes a leading header row, so position 1
                                // maps to index 0. A long press at position 3 removes element 2.
                                tasks.remove(position-1);
								break;
                            case AppConfig.CONCERN_PRODUCTS:
                                products.remove(position - 1);
                                break;
                            case AppConfig.CONCERN_SUPPLIERS:
								suppliers.remove(position-1);
								break;
							case AppConfig.CONCERN_USERS:
								users.remove(position-1);
								break;
						}						
						adapter.notifyDataSetChanged();
					}
				}
			}
	    };
        
	    // pbTopRight is passed in as the progress bar, so until the reply arrives loadData calls
	    // from refresh or scroll return early.
	    progressBar.setVisibility(ProgressBar.VISIBLE);
	    // Sends the cancel request for the active tab, with the callbacks going to the handler
	    // above.
	    switch (AppConfig.activeConcerns) {
			case AppConfig.CONCERN_TASKS:
                appContext.concernTask(id, true, handler);
				break;
            case AppConfig.CONCERN_PRODUCTS:
                appContext.concernProduct(id, true, handler);
                break;
            case AppConfig.CONCERN_SUPPLIERS:
                appContext.concernSupplier(id, true, handler);
					break;
			case AppConfig.CONCERN_USERS:
                appContext.concernUser(id, true, handler);
                    break;
			}
	}
    /**
     * 初始化列表
     */
    private void initListView(){
		// Chooses the starting adapter from the stored tab, then builds the footer, the listeners
		// and the first load.
		switch (AppConfig.activeConcerns) {
			case AppConfig.CONCERN_TASKS:adapter = new UserCenterPostsAdapter(this, tasks, "concern");//我关注的任务
					break;
            case AppConfig.CONCERN_PRODUCTS:adapter = new  ProductAdapter(this, products);//产品数据
                    break;
            case AppConfig.CONCERN_SUPPLIERS:adapter = new SummarySupplierAdapter(this, suppliers);
					break;
			case AppConfig.CONCERN_USERS:adapter = new ConcernUsersAdapter(this, users);
                    break;
        }
		lvData_foot = getLayoutInflater().inflate(R.layout.listview_footer, null);
		lvData_foot_more = (TextView)lvData_foot.findViewById(R.id.listview_foot_more);
		lvData_foot_progress = (ProgressBar)lvData_foot.findViewById(R.id.listview_foot_progress);
		
        lvData = (PullToRefreshListView) findViewById(R.id.plvData);
        lvData.addFooterView(lvData_foot);//添加底部视图
        lvData.setAdapter(adapter);
        lvData.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// id > 0 skips rows without a positive item id, such as the header and footer
				// rows. The users tab opens nothing.
				if(id > 0)
                    switch (AppConfig.activeConcerns) {
                        case AppConfig.CONCERN_TASKS:
                            UIHelper.showTaskInfo(UserCenterConcerns.this, (int) id);
                            break;
                        case AppConfig.CONCERN_PRODUCTS:
                            UIHelper.showProductInfo(UserCenterConcerns.this, (int) id);
                            break;
                        case AppConfig.CONCERN_SUPPLIERS:
                            UIHelper.showSupplierInfo(UserCenterConcerns.this, (int) id);
                            break;
                        case AppConfig.CONCERN_USERS:
                            break;
                    }
			}
        });
        lvData.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, final View itemView, final int position, final long id) {
				// position > 0 keeps the header row out, since cancelConcern subtracts one from
				// the position. Returning true consumes the long press, so no ordinary click
				// follows.
				if(id > 0 && position > 0){
					AlertDialog.Builder builder = new AlertDialog.Builder(UserCenterConcerns.this);
					builder.setTitle("确定取消关注吗？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// id is narrowed to int for the request. The adapter passed is the
							// field's value at the moment the user confirms.
							cancelConcern((int)id, position, pbTopRight, adapter);
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builder.create().show();
				}
				return true;
			}
        });
        
        lvData.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
        		// Forwarded first so the pull-to-refresh list keeps its own scroll handling even
        		// when the checks below return early.
        		lvData.onScrollStateChanged(view, scrollState);
        		//数据为空--不用继续下面代码了
				switch (AppConfig.activeConcerns) {
					case AppConfig.CONCERN_TASKS:
						if(tasks.isEmpty()) 
							return;
						break;
					case AppConfig.CONCERN_PRODUCTS:
						if(products.isEmpty()) 
							return;
						break;
					case AppConfig.CONCERN_SUPPLIERS:
                        if(suppliers.isEmpty())
							return;
						break;
					case AppConfig.CONCERN_USERS:
                        if(users.isEmpty())
							return;
						break;
				}
				
				//判断是否滚动到底部
                boolean scrollEnd = false;
                try {
                    // The footer is the last visible row only when the list is scrolled to its
                    // end. Any exception from the position lookup counts as not at the end.
                    if(view.getPositionForView(lvData_foot) == view.getLastVisiblePosition())
                        scrollEnd = true;
				} catch (Exception e) {
                	scrollEnd = false;
				}
                
                // The tag is the list state that getHandler stores: full, more, empty, or more
                // after an error.
                int lvDataState = StringUtils.toInt(lvData.getTag());
                // A next page is requested only at the bottom and only in the "more" state. This
                // also retries after an error, because a failed load also sets that state.
                if(scrollEnd && lvDataState==UIHelper.LISTVIEW_DATA_MORE)
                {
                	lvData_foot_more.setText(R.string.load_ing);
                	lvData_foot_progress.setVisibility(View.VISIBLE);
                    loadData(pageIndex+1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_SCROLL);
                }
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        		lvData.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
        });
        lvData.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				//判断是否有网络
                if (!appContext.isNetworkConnected())
                    UIHelper.ToastMessage(UserCenterConcerns.this, R.string.network_not_connected);
                // Reloads page 1 even without a network. The failure then reaches the handler as
                // what = -1.
                loadData(1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
        });
        
		//加载数据
    	handler = this.getHandler(lvData, adapter, lvData_foot_more, lvData_foot_progress, pageSize);
        // The first load uses the INIT action, which clears and fills the list just as a refresh
        // does but passes false as isRefresh.
        loadData(1,pageSize,false,handler, UIHelper.LISTVIEW_ACTION_INIT);
    }
    /**
     * Builds the reply handler for one tab's list, adapter and footer views. msg.what is a row
     * count or -1, arg1 is the action and arg2 is the tab that was active when the fetch ran.
     */
    private Handler getHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize){
    	return new Handler() {
        	public void handleMessage(Message msg) {
        		// Runs before the tab check, so even a stale reply clears the busy flag.
        		pbTopRight.setVisibility(View.GONE);//隐藏上面的刷新的进度条
        		// Drops replies fetched for another tab, so that one tab's rows never enter
        		// another tab's list.
        		if(msg.arg2 != AppConfig.activeConcerns){
        			return;
                }
				if(msg.what >= 0){
					try {
						// A failure while converting the reply is only printed. The footer and
						// list updates below still run.
						handleData(msg.obj, msg.arg1);
					} catch (Exception e) {
						e.printStackTrace();
					}
	            	
	                // With pageSize 10, a reply of 7 rows sets the state to full, and one of 10
	                // sets it to more. A count above pageSize changes neither state.
	                if(msg.what < pageSize){
                        lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
                		more.setText(R.string.load_full);
	                }else if(msg.what == pageSize){
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
	                }
					
					adapter.notifyDataSetChanged();
				}else if(msg.what == -1){
					//有异常--显示加载出错
                    lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				// Checked after both branches, so an empty list shows the empty state whether the
				// load worked or failed.
				if(adapter.getCount()==0){
                    lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
            		more.setText(R.string.load_empty);
	            }
            	progress.setVisibility(ProgressBar.GONE);
            	// Closes the pull-to-refresh header with the update time and scrolls back to the
            	// first row.
            	if(msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH){
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
                	lv.setSelection(0);
            	}
        	}
    	};
    }
    /**
     * 数据处理转换
     * @param data
     * @param action
     */
    private void handleData(Object data, int action){
    	// Expects a PageResult. Any other object throws here, which the handler catches.
    	PageResult<?> tPageResult = (PageResult<?>)data ;
    	if(tPageResult.getPager() != null){
    		// Stored only when the reply has a pager. Otherwise the previous page index stays in
    		// place.
    		pageIndex = tPageResult.getPager().PageIndex;
    	}
        // The active tab picks the list. INIT and REFRESH replace its contents with the page, and
        // SCROLL appends the page after the rows already loaded.
        switch (AppConfig.activeConcerns) {
            case AppConfig.CONCERN_TASKS:
                switch (action) {
                    case UIHelper.LISTVIEW_ACTION_INIT:
                    case UIHelper.LISTVIEW_ACTION_REFRESH:
                        tasks.clear();
                        tasks.addAll((Collection<? extends Task>) tPageResult.getDatas());
                        break;
                    case UIHelper.LISTVIEW_ACTION_SCROLL:
                        tasks.addAll((Collection<? extends Task>) tPageResult.getDatas());
                        break;
                }
                break;
            case AppConfig.CONCERN_PRODUCTS:
                switch (action) {
                    case UIHelper.LISTVIEW_ACTION_INIT:
                    case UIHelper.LISTVIEW_ACTION_REFRESH:
                        products.clear();
                        products.addAll((Collection<? extends Product>) tPageResult.getDatas());
                        break;
                    case UIHelper.LISTVIEW_ACTION_SCROLL:
                        products.addAll((Collection<? extends Product>) tPageResult.getDatas());
                        break;
                }
                break;
            case AppConfig.CONCERN_SUPPLIERS:
                switch (action) {
                    case UIHelper.LISTVIEW_ACTION_INIT:
                    case UIHelper.LISTVIEW_ACTION_REFRESH:
                        suppliers.clear();
                        suppliers.addAll((Collection<? extends SummarySupplier>) tPageResult.getDatas());
                        break;
                    case UIHelper.LISTVIEW_ACTION_SCROLL:
                        suppliers.addAll((Collection<? extends SummarySupplier>) tPageResult.getDatas());
                        break;
                }
                break;
            case AppConfig.CONCERN_USERS:
                switch (action) {
                    case UIHelper.LISTVIEW_ACTION_INIT:
                    case UIHelper.LISTVIEW_ACTION_REFRESH:
                        users.clear();
                        users.addAll((Collection<? extends SummaryUser>) tPageResult.getDatas());
                        break;
                    case UIHelper.LISTVIEW_ACTION_SCROLL:
                        users.addAll((Collection<? extends SummaryUser>) tPageResult.getDatas());
                        break;
                }
                break;
    	}
	}
    /**
     * 线程加载数据
     * @param pageIndex
     * @param pageSize
     * @param isSelectAll
     * @param handler
     * @param action
     */
	private void loadData(final Integer pageIndex, final Integer pageSize,final boolean isSelectAll,final Handler handler,final int action){
		// Makes the spinner the lock. A second call while it is visible starts nothing.
		if(pbTopRight.getVisibility() != ProgressBar.VISIBLE){
			pbTopRight.setVisibility(View.VISIBLE);
		}else{
			// A pull-to-refresh skipped here would leave the header spinning, so it is closed at
			// once.
			if(action == UIHelper.LISTVIEW_ACTION_REFRESH)
				lvData.onRefreshComplete(getString(R.string.pull_to_refresh_update)+new Date().toLocaleString());
			return;
		}
		
        new Thread() {
            public void run() {
                Message msg = new Message();
            	// False only for the INIT action. It is passed on to the AppContext fetch for
            	// every tab.
            	boolean isRefresh = false;
            	if(action == UIHelper.LISTVIEW_ACTION_REFRESH || action == UIHelper.LISTVIEW_ACTION_SCROLL )
            		isRefresh = true;
            	// Holds the tab the fetch is made for, so the handler can drop the reply if the
            	// user has switched tabs.
            	msg.arg2 = AppConfig.activeConcerns;
                PageResult<?> data =null;
                try {
                    switch (AppConfig.activeConcerns) {
                        case AppConfig.CONCERN_TASKS:
                        data = appContext.userCenterConcernTasks(pageIndex, pageSize, isSelectAll, isRefresh);
                            break;
                        case AppConfig.CONCERN_PRODUCTS:
                        data = appContext.userCenterConcernProducts(pageIndex, pageSize, isSelectAll, isRefresh);
                            break;
                        case AppConfig.CONCERN_SUPPLIERS:
                        data = appContext.userCenterConcernSuppliers(pageIndex, pageSize, isSelectAll, isRefresh);
	    					break;
	    				case AppConfig.CONCERN_USERS:
                        data = appContext.userCenterConcernUsers(pageIndex, pageSize, isSelectAll, isRefresh);
	    					break;
    				}
            		if(data != null){
                        // what carries the number of rows received; -1 marks a failed result, a
                        // null result or an exception.
                        msg.what = data.isSuccess() ? data.getDatas().size() : -1;
            			msg.obj = data;//准备数据
            		}else{
            			msg.what = -1;
            		}
                } catch (Exception e) {
                    msg.what = -1;
                    // The exception is attached to the message, but the handler's -1 branch only
                    // shows the error text.
                    msg.obj = e;
                }
                // The action tells the handler whether to replace or append rows and whether to
                // close the pull-to-refresh header.
                msg.arg1 = action;//告知handler当前action
                handler.sendMessage(msg);
            }
        }.start();
    }
}
