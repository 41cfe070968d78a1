/*
 * Shows a paged list of suppliers filtered by channel and tag, district and landmark, sort order
 * and an optional keyword, with the starting filters read from the launching intent. The current
 * filters live in fields, and each filter popup rewrites them and asks loadLvSearchResultData for
 * page 1. That method fetches on a worker thread and posts the outcome to lvSearchResultHandler,
 * which merges rows through handleLvSearchResultData and stores the list's data state in the list
 * view's tag so that scroll loading knows whether more pages exist. Location updates run from
 * onResume to onPause and keep the first fix in currentLocation, which the nearby sort order
 * needs. Filter choices are also written to static AppConfig ids, which onDestroy resets to 0.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.mapapi.location.LocationManagerProxy;
import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.District;
import com.welnovex.api.sdk.model.Landmark;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.FilterbarChannelAdapter;
import com.welnovex.app.adapter.FilterbarDistrictAdapter;
import com.welnovex.app.adapter.FilterbarLandmarkAdapter;
import com.welnovex.app.adapter.FilterbarOrderAdapter;
import com.welnovex.app.adapter.FilterbarTagAdapter;
import com.welnovex.app.adapter.SummarySupplierAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Also the LocationListener for its own location requests, so removeUpdates(this) unregisters
 * exactly the listener that enableMyLocation registered.
 */
public class SearchResult extends Activity implements LocationListener {		
	
	private LocationManagerProxy locationManager;
	/**
	 * Null until the first fix arrives through locationHandler. It is written on the UI thread and
	 * read by the worker thread of a nearby-order load.
	 */
	private Location currentLocation;
	private Handler locationHandler;
	
	private AppContext appContext;
	
	private Button btnBack;
	private Button btnTopRight;
	
	private Button btnFilterbarChannel;
	private Button btnFilterbarDistrict;
	private Button btnFilterbarOrder;
	
	private Button btnFooterSearch;
	private Button btnFooterNearby;
	private Button btnFooterPost;
	private Button btnFooterUserCenter;
	private Button btnFooterMore;
	
	private TextView tvTitle;
	private TextView tvKeyword;
	
	private PullToRefreshListView lvSearchResult;
	private SummarySupplierAdapter lvSearchResultAdapter;
	private List<SummarySupplier> lvSearchResultData = new ArrayList<SummarySupplier>();
	private Handler lvSearchResultHandler;
	private View lvSearchResult_footer;
	private TextView lvSearchResult_foot_more;
	private ProgressBar lvSearchResult_foot_progress;
		
	private View channelPopView;
	private View districtPopView;		
	private View orderPopView;	
	private ListView channelPopViewLeft;
	private ListView channelPopViewRight;	
	private ListView districtPopViewLeft;
	private ListView districtPopViewRight;	
	private ListView orderPopViewList;	
	
	private PopupWindow channelPopupWindow;
	private PopupWindow districtPopupWindow;	
	private PopupWindow orderPopupWindow;	
	
	/**
	 * The launching intent, kept so initSearchParams can read the extras after onCreate stores it.
	 */
	private Intent intent;
	
	/**
	 * Button captions for the three filters. They start from intent extras or "all" defaults and
	 * are passed back out when the search screen is opened.
	 */
	private String channelFilterbarText;
	private String districtFilterbarText;
	private String orderFilterbarText;
	
	/**
	 * Backs the channel adapter. A placeholder with ChannelId 0 ("all channels") is added first,
	 * and the fetched channels are appended after it.
	 */
	private List<Channel> channels = new ArrayList<Channel>();	
	private Handler channelsHanlder;
	
	private List<District> districts = new ArrayList<District>();	
	private Handler districtHandler;	
	
	/**
	 * The filters sent to the server. Null means no filter on that field, which is the state that
	 * choosing the id-0 "all" row restores.
	 */
	private String channelUrlName;
	private String tagUrlName;
	private String districtUrlName;
	private String landmarkUrlName;
	private String keyword;
	
	/**
	 * Taken from the intent's "order" extra with -1 when absent, and later from the order popup's
	 * row id. The value 3 switches loading to the nearby search.
	 */
	private Integer order;
	
	private boolean isSelectAll;
	/**
	 * The last page index reported by the server's pager. A scroll load requests pageIndex + 1,
	 * and a refresh or initial load resets it through the returned pager.
	 */
	private Integer pageIndex = 0;
	private final Integer pageSize = AppContext.PAGE_SIZE;		
	private boolean isSearch;	
	/**
	 * True only while a scroll load is in flight. loadLvSearchResultData checks it to drop
	 * overlapping loads, and the result handler clears it on every message.
	 */
	private boolean isScrollLoading;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The setup steps below run in a fixed order. The intent must be stored before
		// initSearchParams, initSearchParams must run before the header and filter bar read
		// isSearch, keyword and the captions, and the list views must exist before
		// initSearchResultData builds its handler from them.
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.search_result);
        this.appContext = (AppContext)getApplication();
        if(!this.appContext.isNetworkConnected()){
        	// Only a warning. Setup and the first load still go ahead while offline, and the
        	// load's failure then shows through the result handler.
        	UIHelper.ToastMessage(this, R.string.network_not_connected);
        }		
        
        // Created before onResume starts location updates, so a fix that arrives at once already
        // has a handler to receive it.
        this.locationHandler = this.getLocationHandler();
        
        this.intent = this.getIntent();
        
        this.initSearchParams();
        
        this.initHeader();
        this.initFooter();
        this.initFilterbar();
        this.initSearchResult();
        
        this.initSearchResultData();        
	}
	
	/**
	 * Handles messages from onLocationChanged on the UI thread. what 0 carries a Location and
	 * stores it for the nearby search, and any other what shows the location-failure message.
	 */
	private Handler getLocationHandler() {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					currentLocation = (Location) msg.obj;
				} else {
					UIHelper.showMessage(SearchResult.this, SearchResult.this.getString(R.string.location_fail));					
				}
			}
		};
	}
	
	/**
	 * Requests coarse fixes with no altitude, bearing or cost from the best provider that is
	 * currently enabled, updating every 2000 ms or every 10 m. If no provider is enabled, nothing
	 * is registered, currentLocation stays null, and the nearby order then reports that it is
	 * waiting for a position.
	 */
	private boolean enableMyLocation() {
		boolean result = true;

		this.locationManager = LocationManagerProxy.getInstance(this);

		Criteria cri = new Criteria();
		cri.setAccuracy(Criteria.ACCURACY_COARSE);
		cri.setAltitudeRequired(false);
		cri.setBearingRequired(false);
		cri.setCostAllowed(false);
		// The second argument true restricts the choice to enabled providers, so this can return
		// null.
		String bestProvider = this.locationManager.getBestProvider(cri, true);
		if (bestProvider != null)
			this.locationManager.requestLocationUpdates(bestProvider, 2000, 10,
					this);

		return result;
	}
	
	/**
	 * Depends on onResume having run enableMyLocation first, because locationManager is assigned
	 * there.
	 */
	private void disableMyLocation() {
		this.locationManager.removeUpdates(this);
	}
	
	@Override
	protected void onPause() {
		this.disableMyLocation();
		
		super.onPause();
	}	
	
	@Override
	protected void onDestroy() {
		// The null check covers a destroy that happens without an onResume ever having created the
		// proxy.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		
		// Resets the shared selection ids to 0, the "all" value, so that later readers of
		// AppConfig do not see this screen's channel, tag, district, landmark or order.
		AppConfig.activeTagId = 0;
		AppConfig.activeChannelId = 0;
		
		AppConfig.activeDistrictId = 0;
		AppConfig.activeLandmarkId = 0;
		
		AppConfig.activeOrder = 0;		
		
		super.onDestroy();
	}
	
	/**
	 * The title shows the plain supplier label unless isSearch is set, in which case it shows the
	 * search label and appends the keyword. The top-right button reopens search and hands it the
	 * current captions and url names, so the search screen starts from these filters.
	 */
	private void initHeader() {		
		this.btnBack = (Button) this.findViewById(R.id.btnBack);
		this.btnBack.setOnClickListener(UIHelper.finish(this));
		
    	this.tvTitle = (TextView)this.findViewById(R.id.tvTitle);
    	this.tvKeyword =(TextView)this.findViewById(R.id.tvKeyword);    	
    	
    	if (!this.isSearch) {
    		this.tvTitle.setText(R.string.supplier);
    	} else {
    		this.tvTitle.setText("搜索");
    		this.tvKeyword.setText(" - " + keyword);
    		this.tvKeyword.setVisibility(View.VISIBLE);
    	}
    	    
		this.btnTopRight = (Button) this.findViewById(R.id.ibtnTopRight);
		this.btnTopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showSearch(SearchResult.this, SearchResult.this.channelFilterbarText, SearchResult.this.districtFilterbarText, SearchResult.this.channelUrlName, SearchResult.this.tagUrlName, SearchResult.this.districtUrlName, SearchResult.this.landmarkUrlName);
			}
		});		
	}	
	
	/**
	 * Wires the bottom navigation buttons to the other top-level screens through UIHelper. The
	 * user-center button gets its listener built by UIHelper rather than an inline one.
	 */
	private void initFooter() {				
	    this.btnFooterSearch = (Button) this.findViewById(R.id.btn_footer_search);
	    this.btnFooterNearby = (Button) this.findViewById(R.id.btn_footer_nearby);
	    this.btnFooterPost = (Button) this.findViewById(R.id.btn_footer_post);
	    this.btnFooterUserCenter = (Button) this.findViewById(R.id.btn_footer_usercenter);
	    this.btnFooterMore = (Button) this.findViewById(R.id.btn_footer_more);

	    this.btnFooterSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showHome(SearchResult.this);
			}
		});
	    
	    this.btnFooterNearby.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showNearbySuppliers(SearchResult.this);
			}
		});
	    
	    this.btnFooterUserCenter.setOnClickListener(UIHelper
				.showUserCenter(this, this.appContext));
	    
	    this.btnFooterPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showPostTask(SearchResult.this, SearchResult.this.appContext);
			}
		});	    	    
	    
	    this.btnFooterMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UIHelper.showMore(SearchResult.this);				
			}
		});
	}	

	/**
	 * Each filter button opens its popup and switches to the pressed look: a highlighted
	 * background, white text and an up arrow. The matching popup's dismiss listener restores the
	 * normal look.
	 */
	private void initFilterbar(){
		this.btnFilterbarChannel = (Button)this.findViewById(R.id.btnFilterbarChannel);
		this.btnFilterbarChannel.setText(this.channelFilterbarText);
		this.btnFilterbarChannel.setOnClickListener(new View.OnClickListener() { 		  
		    @Override  
		    public void onClick(View v) {
		    	SearchResult.this.showChannels();
		    	SearchResult.this.btnFilterbarChannel.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_p));
		    	SearchResult.this.btnFilterbarChannel.setTextColor(SearchResult.this.getResources().getColor(R.color.white));
		    	Drawable arrow = SearchResult.this.getResources().getDrawable(R.drawable.ico_arraw_up);
				// setCompoundDrawables draws using the drawable's own bounds, so the bounds must
				// be set to its intrinsic size or the arrow would not appear.
				arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
				SearchResult.this.btnFilterbarChannel.setCompoundDrawables(null, null, arrow, null);
		    }  
		});
		
		this.btnFilterbarDistrict = (Button)this.findViewById(R.id.btnFilterbarDistrict);
		this.btnFilterbarDistrict.setText(this.districtFilterbarText);
		this.btnFilterbarDistrict.setOnClickListener(new View.OnClickListener() { 		  
		    @Override  
		    public void onClick(View v) {		    	
		    	SearchResult.this.showDistricts();
		    	SearchResult.this.btnFilterbarDistrict.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_p));
		    	SearchResult.this.btnFilterbarDistrict.setTextColor(SearchResult.this.getResources().getColor(R.color.white));		    	
		    	Drawable arrow = SearchResult.this.getResources().getDrawable(R.drawable.ico_arraw_up);
				arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
				SearchResult.this.btnFilterbarDistrict.setCompoundDrawables(null, null, arrow, null);
		    }  
		});
		
		this.btnFilterbarOrder = (Button)this.findViewById(R.id.btnFilterbarOrder);
		this.btnFilterbarOrder.setText(this.orderFilterbarText);
		this.btnFilterbarOrder.setOnClickListener(new View.OnClickListener() { 		  
		    @Override  
		    public void onClick(View v) {		    	
		    	SearchResult.this.showOrders();
		    	SearchResult.this.btnFilterbarOrder.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_p));
		    	SearchResult.this.btnFilterbarOrder.setTextColor(SearchResult.this.getResources().getColor(R.color.white));		    	
		    	Drawable arrow = SearchResult.this.getResources().getDrawable(R.drawable.ico_arraw_up);
				arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
				SearchResult.this.btnFilterbarOrder.setCompoundDrawables(null, null, arrow, null);
		    }  
		});
	}	
	
	/**
	 * An extra that is missing or empty falls back to the "all" or default caption. The url names
	 * and the keyword stay null when absent, and order becomes -1.
	 */
	private void initSearchParams() {
		if (!StringUtils.isEmpty(this.intent.getStringExtra("channelFilterbarText"))) {
			this.channelFilterbarText = this.intent.getStringExtra("channelFilterbarText"); 
		} else {
			this.channelFilterbarText = this.getString(R.string.all_channels);
		}
		
		if (!StringUtils.isEmpty(this.intent.getStringExtra("districtFilterbarText"))) {
			this.districtFilterbarText = this.intent.getStringExtra("districtFilterbarText");
		} else {
			this.districtFilterbarText = this.getString(R.string.all_districts);
		}
		
		if (!StringUtils.isEmpty(this.intent.getStringExtra("orderFilterbarText"))) {
			this.orderFilterbarText = this.intent.getStringExtra("orderFilterbarText");
		} else {
			this.orderFilterbarText = this.getString(R.string.order_default);
		}

		this.channelUrlName = this.intent.getStringExtra("channelUrlName"); 
		this.tagUrlName = this.intent.getStringExtra("tagUrlName"); 
		
		this.districtUrlName = this.intent.getStringExtra("districtUrlName");
		this.landmarkUrlName = this.intent.getStringExtra("landmarkUrlName");
		
		this.keyword = this.intent.getStringExtra("keyword");
		
		this.order = this.intent.getIntExtra("order", -1);
		
		this.isSearch = this.intent.getBooleanExtra("isSearch", false);
	}
	
	/**
	 * Builds the list, its "load more" footer and three listeners: item click, scroll-to-bottom
	 * loading and pull-to-refresh. All three read the filter fields at the moment they fire, so a
	 * load always uses the latest choices.
	 */
	private void initSearchResult() {
		this.lvSearchResultAdapter = new SummarySupplierAdapter(this, lvSearchResultData);
		
		this.lvSearchResult_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
		this.lvSearchResult_foot_more = (TextView) lvSearchResult_footer.findViewById(R.id.listview_foot_more);
		this.lvSearchResult_foot_progress = (ProgressBar) lvSearchResult_footer.findViewById(R.id.listview_foot_progress);
		
		this.lvSearchResult = (PullToRefreshListView) findViewById(R.id.plvSearchResult);
		// Added before setAdapter because older Android versions reject addFooterView once an
		// adapter is set.
		this.lvSearchResult.addFooterView(this.lvSearchResult_footer);
		this.lvSearchResult.setAdapter(this.lvSearchResultAdapter);
		this.lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 点击的是底部栏时不予跳转
				if (position == 0 || id == 0 || view == lvSearchResult_footer) {
					return;
				} 
				// The supplier comes from the row view's tag, and the row id is passed on as the
				// supplier id. When the shop has an address, its name, address and coordinates are
				// passed too, so the detail screen can use them directly.
				SummarySupplier supplier = (SummarySupplier)view.getTag();
				if (!StringUtils.isEmpty(supplier.ShopAddress)) {
					UIHelper.showSupplierInfo(SearchResult.this, (int)id, supplier.ShopName, supplier.ShopAddress, supplier.Latitude, supplier.Longitude);
				} else {
					UIHelper.showSupplierInfo(SearchResult.this, (int)id);
				}
			}
		});
		
		this.lvSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Forwarded first so the pull-to-refresh list keeps its own header state, even
				// when the method returns early below.
				SearchResult.this.lvSearchResult.onScrollStateChanged(view, scrollState);

				if (SearchResult.this.lvSearchResultData.isEmpty()) return;
				
				// 判断是否滚动到底部
				boolean scrollEnd = false;
				try {
					// Bottom is reached when the footer's adapter position equals the last visible
					// position. Any exception from the lookup counts as not at the bottom.
					if(view.getPositionForView(SearchResult.this.lvSearchResult_footer) == view.getLastVisiblePosition())
						scrollEnd = true;
				} catch (Exception e) {
					scrollEnd = false;
				}
				
				// 状态 1：还有更多数据；动作 3：滚动加载
				int lvDataState = StringUtils.toInt(SearchResult.this.lvSearchResult.getTag());
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					SearchResult.this.lvSearchResult_foot_more.setText(R.string.load_ing);
					SearchResult.this.lvSearchResult_foot_progress.setVisibility(View.VISIBLE);
					// Asks for the page after the last one the server reported. For example, after
					// page 1 has loaded, pageIndex is 1 and this requests page 2, which is then
					// appended to the list.
					loadLvSearchResultData(SearchResult.this.channelUrlName, SearchResult.this.tagUrlName, SearchResult.this.districtUrlName, SearchResult.this.landmarkUrlName, SearchResult.this.order, SearchResult.this.keyword, SearchResult.this.pageIndex + 1, SearchResult.this.pageSize, false, SearchResult.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				SearchResult.this.lvSearchResult.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);				
			}
		});

		this.lvSearchResult.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Only warns. The refresh still runs, so its failure reaches the handler, which
				// ends the refresh animation.
				if (!SearchResult.this.appContext.isNetworkConnected()){
		        	UIHelper.ToastMessage(SearchResult.this, R.string.network_not_connected);
				}
				// A refresh always restarts at page 1, and the handler replaces the list with the
				// result.
				loadLvSearchResultData(SearchResult.this.channelUrlName, SearchResult.this.tagUrlName, SearchResult.this.districtUrlName, SearchResult.this.landmarkUrlName, SearchResult.this.order, SearchResult.this.keyword, 1, SearchResult.this.pageSize, false, SearchResult.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
	}
	
	private void initSearchResultData() {		
		// Built here rather than in initSearchResult because it captures the list, adapter, footer
		// text and progress bar, all of which must already exist.
		this.lvSearchResultHandler = this.getLvSearchResultHandler(this.lvSearchResult, this.lvSearchResultAdapter, this.lvSearchResult_foot_more, this.lvSearchResult_foot_progress, this.pageSize);

		// 初始化加载
		if (this.lvSearchResultData.isEmpty()) {
			loadLvSearchResultData(this.channelUrlName, this.tagUrlName, this.districtUrlName, this.landmarkUrlName, this.order, this.keyword, 1, this.pageSize, false, this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_INIT);			
		}		
	}
	
	/**
	 * Turns each load message into list contents and footer state. what is the row count of a
	 * successful page and -1 on failure. With a pageSize of 10, a page of 7 rows marks the list
	 * full, a page of 10 marks it as having more, and -1 keeps the more state so that scrolling
	 * can retry.
	 */
	private Handler getLvSearchResultHandler(final PullToRefreshListView lv, final BaseAdapter adapter, final TextView more, final ProgressBar progress, final int pageSize) {
		return new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 列表状态：1 还有更多，3 已全部加载，4 无数据
				if (msg.what >= 0) {
					// Runs before the count checks, so the adapter count used below already
					// includes the new rows.
					SearchResult.this.handleLvSearchResultData(msg.obj, msg.arg1);

					if (msg.what < pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}
					adapter.notifyDataSetChanged();
				}
				else if (msg.what == -1) {
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				// Checked after the branches above, so an empty list shows the empty text even
				// after a failed or short load.
				if (adapter.getCount() == 0) {
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(ProgressBar.GONE);
				// Cleared for every action, which lets the next scroll load start even when this
				// message came from a refresh.
				SearchResult.this.isScrollLoading = false;
				
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					// Only a refresh gets its header completed with a timestamp, and the list
					// jumps back to the first row.
					lv.onRefreshComplete(SearchResult.this.getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};		
	}	
	
	/**
	 * Runs one fetch on a background thread and posts the result to handler with arg1 = action (1
	 * initial load, 2 refresh, 3 scroll load). what is the item count on success, and -1 when the
	 * page result reports failure or on an exception. Any call is dropped while a scroll load is
	 * in flight; a refresh dropped so only has its header completed.
	 */
	private void loadLvSearchResultData(final String channel, final String tag, final String district, final String landmark, final Integer order, final String keyword, final Integer pageIndex, final Integer pageSize, final boolean isSelectAll, final Handler handler, final int action) {
		if (this.isScrollLoading) {
			if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
				this.lvSearchResult.onRefreshComplete(this.getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
			}
			return;
		}
		// Only scroll loads set the flag. Initial and refresh loads leave it false, so several of
		// those can run at once, and whichever posts last decides the list contents.
		this.isScrollLoading = (action == UIHelper.LISTVIEW_ACTION_SCROLL) ? true : false;
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				// 动作：1 初始化，2 刷新，3 滚动加载
				boolean isRefresh = false;
				// Only the initial load passes false here. Refresh and scroll loads both pass true
				// to the app context's search calls.
				if (action == UIHelper.LISTVIEW_ACTION_REFRESH || action == UIHelper.LISTVIEW_ACTION_SCROLL) {
					isRefresh = true;
				}				
				
				try {
					PageResult<SummarySupplier> pageResult;
					
					// Any order other than 3 searches with every filter. Order 3 calls the nearby
					// search, which sends the channel, tag and current coordinates but not the
					// district, landmark or keyword.
					if(order != 3) {
							
						pageResult = 
								SearchResult.this.appContext.supplierSearchList(
										channel,
										tag,
										district,
										landmark, 
										order, 
										keyword,
										pageIndex, 
										pageSize, 
										isSelectAll, 
										isRefresh);
					} else {
						// 离我最近
						if (SearchResult.this.currentLocation == null) {
							// The message shows on the UI thread; the failure reaches the handler,
							// which hides the progress and clears isScrollLoading.
							handler.post(new Runnable() {
								public void run() {
									UIHelper.showMessage(SearchResult.this, "等待定位，请稍后再试");
								}
							});
							throw new IllegalStateException("no location fix yet");
						}
						
						pageResult = 
								SearchResult.this.appContext.supplierSearchNearby(
										channel,
										tag,										
										new BigDecimal(SearchResult.this.currentLocation.getLatitude()),
										new BigDecimal(SearchResult.this.currentLocation.getLongitude()),
										pageIndex,
										pageSize, 
										isSelectAll, 
										isRefresh);
						}

					// A page shorter than pageSize makes the handler mark the list fully loaded. A
					// failed result reports -1, which the handler shows as a load error.
					msg.what = pageResult.isSuccess() ? pageResult.getDatas().size() : -1;
					msg.obj = pageResult;
				} catch (Exception e) {
					e.printStackTrace();
					msg.what = -1;
					msg.obj = e;
				}
				// Set after the try so that both success and failure messages carry the action the
				// handler switches on.
				msg.arg1 = action;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Merges a page into lvSearchResultData. When obj is an Exception from a failed load, the cast
	 * throws and the catch leaves the list and pageIndex as they were. Initial and refresh loads
	 * replace the rows, while a scroll load appends them.
	 */
	private void handleLvSearchResultData(Object obj, int actiontype) {
		try {
			PageResult<SummarySupplier> result = (PageResult<SummarySupplier>)obj;
			
			if (result.getPager() != null) {
				// Taken from the server's pager rather than from the request, so the next scroll
				// load follows the page the server actually returned.
				this.pageIndex = result.getPager().PageIndex;		
			}
			
			switch (actiontype) {
				case UIHelper.LISTVIEW_ACTION_INIT:
				case UIHelper.LISTVIEW_ACTION_REFRESH:
					this.lvSearchResultData.clear();
					this.lvSearchResultData.addAll(result.getDatas());
					break;
				case UIHelper.LISTVIEW_ACTION_SCROLL:				
					this.lvSearchResultData.addAll(result.getDatas());
					break;
			}
		} catch (Exception e) {			
		}
	}

	/**
	 * Builds the channel popup once and reuses it on later taps. The "all channels" placeholder is
	 * added only while the list is empty, so the channel fetch runs at most once per activity.
	 */
	private void showChannels() {		
		if (this.channelPopupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			this.channelPopView = layoutInflater.inflate(R.layout.filterbar_pop_left, null);
			this.channelPopViewLeft = (ListView)this.channelPopView.findViewById(R.id.lvFilterbarChannel);
			this.channelPopViewRight = (ListView)this.channelPopView.findViewById(R.id.lvFilterbarCategory);			
			
			FilterbarChannelAdapter adapter = new FilterbarChannelAdapter(this, this.channels);
			this.channelPopViewLeft.setAdapter(adapter);
			this.channelPopViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// getChildCount covers only the rows currently visible, so only those lose
					// their highlight before the tapped row gets it.
					for (int i=0; i<SearchResult.this.channelPopViewLeft.getChildCount(); i++) {
						SearchResult.this.channelPopViewLeft.getChildAt(i).setBackgroundColor(SearchResult.this.getResources().getColor(android.R.color.transparent));
			    	}					
					view.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_n));
					
					// The row id becomes the shared active channel. This id is also what lets the
					// channel handler reopen this channel's tags after a later fetch.
					AppConfig.activeChannelId = (int)id;
					
					SearchResult.this.showTags((int)id);
				}
			});
			
			this.channelsHanlder = this.getChannelsHandler(adapter);
			
			if (this.channels.isEmpty()) {
				Channel _channel = new Channel();
				_channel.ChannelId = 0;
				_channel.ChannelName = SearchResult.this.getString(R.string.all_channels);
				this.channels.add(_channel);
			
				// Starts the background fetch. Its handler appends the channels after the
				// placeholder and refreshes the adapter.
				this.loadChannels(this.channelsHanlder);
			}

			this.channelPopupWindow = new PopupWindow(this.channelPopView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.channelPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {	
					@Override
					public void onDismiss() {
						SearchResult.this.btnFilterbarChannel.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_n));
						SearchResult.this.btnFilterbarChannel.setTextColor(SearchResult.this.getResources().getColor(R.color.gray));
						Drawable arrow = SearchResult.this.getResources().getDrawable(R.drawable.ico_arraw_down);
						arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
						SearchResult.this.btnFilterbarChannel.setCompoundDrawables(null, null, arrow, null);						
					}
			});
		
			
			this.channelPopupWindow.setFocusable(true);
			this.channelPopupWindow.setOutsideTouchable(true);
			// Together with focusable and outside-touchable, a background drawable is what lets a
			// tap outside the popup or the back key dismiss it on older Android versions, and
			// dismissing it runs the listener that resets the button.
			this.channelPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		
		this.channelPopupWindow.showAsDropDown(this.btnFilterbarChannel, 0, 0);
	}
	
	/**
	 * Id 0 clears the channel and tag filters, reloads and closes the popup. Any other id fills
	 * the right-hand list with that channel's tags. When the id is not yet among the loaded
	 * channels, for example before the fetch returns, nothing changes.
	 */
	private void showTags(int channelId) {
		// 全部频道
		if (channelId == 0) {
			this.channelFilterbarText = SearchResult.this.getString(R.string.all_channels);					
			this.channelUrlName = null;
			this.tagUrlName = null;
			
			// Tag 0 is reset here together with the channel, so a stale tag id is not left beside
			// the "all channels" choice.
			AppConfig.activeTagId = 0;
			
			this.btnFilterbarChannel.setText(this.channelFilterbarText);
			
			loadLvSearchResultData(this.channelUrlName, this.tagUrlName, this.districtUrlName, this.landmarkUrlName, this.order, this.keyword, 1, this.pageSize, false, this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			
			this.channelPopupWindow.dismiss();
			this.channelPopViewRight.setVisibility(View.GONE);
			return;
		}

		Channel _channel = null;
		for (Channel c: this.channels) {
			if (c.ChannelId == channelId) {
				_channel = c;
				break;
			}
		}
		
		if (_channel != null) {
			final Channel channel = _channel;
			
			// An "all" tag with TagId 0 is put in front of the channel's tags. Choosing it shows
			// the channel name as the caption and filters by channel only through that tag's url
			// name.
			List<Tag> tags = new ArrayList<Tag>();
			Tag _tag = new Tag();
			_tag.TagId = 0;
			_tag.TagName = SearchResult.this.getString(R.string.all);
			tags.add(_tag);
			tags.addAll(channel.Tags);

			FilterbarTagAdapter adapter = new FilterbarTagAdapter(this, tags);
			this.channelPopViewRight.setAdapter(adapter);
			this.channelPopViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (int i=0; i<SearchResult.this.channelPopViewRight.getChildCount(); i++) {
						((TextView)SearchResult.this.channelPopViewRight.getChildAt(i).findViewById(R.id.tvCategoryName)).setTextColor(SearchResult.this.getResources().getColor(R.color.gray));
			    	}
					((TextView)view.findViewById(R.id.tvCategoryName)).setTextColor(SearchResult.this.getResources().getColor(R.color.orange));
					
					// The Tag is read from the tapped row's tag, which FilterbarTagAdapter is
					// expected to set.
					Tag tag = (Tag)view.getTag();		
					
					AppConfig.activeTagId = tag.TagId;
					
					if (tag.TagId > 0) {
						SearchResult.this.channelFilterbarText = tag.TagName;					
					} else {
						SearchResult.this.channelFilterbarText = channel.ChannelName;
					}
					SearchResult.this.channelUrlName = channel.ChannelUrlName;
					SearchResult.this.tagUrlName = tag.TagUrlName;
					
					SearchResult.this.btnFilterbarChannel.setText(SearchResult.this.channelFilterbarText);
					
					loadLvSearchResultData(SearchResult.this.channelUrlName, SearchResult.this.tagUrlName, SearchResult.this.districtUrlName, SearchResult.this.landmarkUrlName, SearchResult.this.order, SearchResult.this.keyword, 1, SearchResult.this.pageSize, false, SearchResult.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
					
				    SearchResult.this.channelPopupWindow.dismiss();
				}
			});		
			// Shown only once a channel has been found, so the right-hand pane stays hidden for
			// "all".
			this.channelPopViewRight.setVisibility(View.VISIBLE);
		}
		

	}
	
	/**
	 * Follows the same build-once pattern as showChannels: an "all districts" row with id 0 first,
	 * a one-time fetch, and a dismiss listener that resets the district button.
	 */
	private void showDistricts() {		
		if (this.districtPopupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			this.districtPopView = layoutInflater.inflate(R.layout.filterbar_pop_center, null);			
			this.districtPopViewLeft = (ListView)this.districtPopView.findViewById(R.id.lvFilterbarDistrict);
			this.districtPopViewRight = (ListView)this.districtPopView.findViewById(R.id.lvFilterbarLandmark);			
			
			FilterbarDistrictAdapter adapter = new FilterbarDistrictAdapter(this, this.districts);
			this.districtPopViewLeft.setAdapter(adapter);
			this.districtPopViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (int i=0; i<SearchResult.this.districtPopViewLeft.getChildCount(); i++) {
						SearchResult.this.districtPopViewLeft.getChildAt(i).setBackgroundColor(SearchResult.this.getResources().getColor(android.R.color.transparent));
			    	}					
					view.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_n));
					
					// Stored before showLandmarks runs. For id 0, showLandmarks then writes 0
					// again and clears the district filters.
					AppConfig.activeDistrictId = (int)id;
					
					SearchResult.this.showLandmarks(view, id);
				}
			});
			
			
			this.districtHandler = this.getDistrictsHandler(adapter);
			
			if (this.districts.isEmpty()) {
				District _district = new District();
				_district.DistrictId = 0;
				_district.DistrictName = SearchResult.this.getString(R.string.all_districts);
				this.districts.add(_district);
				
				this.loadDistricts(this.districtHandler);
			}

			this.districtPopupWindow = new PopupWindow(this.districtPopView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.districtPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {	
					@Override
					public void onDismiss() {
						SearchResult.this.btnFilterbarDistrict.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_n));
						SearchResult.this.btnFilterbarDistrict.setTextColor(SearchResult.this.getResources().getColor(R.color.gray));
						Drawable arrow = SearchResult.this.getResources().getDrawable(R.drawable.ico_arraw_down);
						arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
						SearchResult.this.btnFilterbarDistrict.setCompoundDrawables(null, null, arrow, null);						
					}
			});

			this.districtPopupWindow.setFocusable(true);
			this.districtPopupWindow.setOutsideTouchable(true);
			this.districtPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		
		this.districtPopupWindow.showAsDropDown(this.btnFilterbarDistrict, 0, 0);
	}	
	
	/**
	 * Id 0 clears the district and landmark filters, reloads and closes the popup. For any other
	 * id, the District object is taken from the tapped view's tag, not looked up in the districts
	 * list, and its landmarks are listed behind an "all" row with LandmarkId 0.
	 */
	private void showLandmarks(View view, long id){
		// 当前区域 - 全部
		if (id == 0) {
			this.districtFilterbarText = SearchResult.this.getString(R.string.all_districts);					
			this.districtUrlName = null;
			this.landmarkUrlName = null;
			
			AppConfig.activeDistrictId = 0;
			
			this.btnFilterbarDistrict.setText(this.districtFilterbarText);
			
			loadLvSearchResultData(this.channelUrlName, this.tagUrlName, this.districtUrlName, this.landmarkUrlName, this.order, this.keyword, 1, this.pageSize, false, this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
			
			this.districtPopupWindow.dismiss();
			this.districtPopViewRight.setVisibility(View.GONE);
			return;
		}
		
		final District district = (District)view.getTag();
		List<Landmark> landmarks = new ArrayList<Landmark>();
		Landmark landmark= new Landmark();
		landmark.LandmarkId = 0;
		landmark.LandmarkName = SearchResult.this.getString(R.string.all);
		landmarks.add(landmark);		
		landmarks.addAll(district.Landmarks);

		FilterbarLandmarkAdapter barAdapter = new FilterbarLandmarkAdapter(this, landmarks);
		this.districtPopViewRight.setAdapter(barAdapter);
		this.districtPopViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				for (int i=0; i<SearchResult.this.districtPopViewRight.getChildCount(); i++) {
					((TextView)SearchResult.this.districtPopViewRight.getChildAt(i).findViewById(R.id.tvLandmarkName)).setTextColor(SearchResult.this.getResources().getColor(R.color.gray));
		    	}
				((TextView)view.findViewById(R.id.tvLandmarkName)).setTextColor(SearchResult.this.getResources().getColor(R.color.orange));				
				
				Landmark landmark = (Landmark)view.getTag();
				
				AppConfig.activeLandmarkId = landmark.LandmarkId;
				
				// A real landmark shows its own name as the caption, and the "all" row shows the
				// district name. In both cases the district's url name is sent.
				if (landmark.LandmarkId > 0) {
					SearchResult.this.districtFilterbarText = landmark.LandmarkName;
				} else {
					SearchResult.this.districtFilterbarText = district.DistrictName;
				}
				
				SearchResult.this.districtUrlName = district.DistrictUrlName;
				SearchResult.this.landmarkUrlName = landmark.LandmarkUrlName;
				
				SearchResult.this.btnFilterbarDistrict.setText(SearchResult.this.districtFilterbarText);

				loadLvSearchResultData(SearchResult.this.channelUrlName, SearchResult.this.tagUrlName, SearchResult.this.districtUrlName, SearchResult.this.landmarkUrlName, SearchResult.this.order, SearchResult.this.keyword, 1, SearchResult.this.pageSize, false, SearchResult.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);		
				
			    SearchResult.this.districtPopupWindow.dismiss();
			}
		});		
		this.districtPopViewRight.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * The order popup gets its rows from FilterbarOrderAdapter alone, with no fetch. The row id
	 * becomes the order value sent to the server, and the caption comes from the row view's tag.
	 */
	private void showOrders() {		
		if (this.orderPopupWindow == null) {
			LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			this.orderPopView = layoutInflater.inflate(R.layout.filterbar_pop_right, null);
			this.orderPopViewList = (ListView)this.orderPopView.findViewById(R.id.lvFilterbarOrder);
			FilterbarOrderAdapter adater = new FilterbarOrderAdapter(this);
			this.orderPopViewList.setAdapter(adater);
			this.orderPopViewList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					for (int i=0; i<SearchResult.this.orderPopViewList.getChildCount(); i++) {
						SearchResult.this.orderPopViewList.getChildAt(i).setBackgroundColor(SearchResult.this.getResources().getColor(android.R.color.transparent));
			    	}					
					view.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_n));
					
					SearchResult.this.orderFilterbarText = (String)view.getTag();
					// Choosing "nearby" before a position fix arrives shows a message and a load
					// failure; the list stays as it was and the chosen text still shows.
					SearchResult.this.order = (int)id;
					
					// Shared with other screens through AppConfig, and reset to 0 in onDestroy.
					AppConfig.activeOrder = (int)id;
					
					SearchResult.this.btnFilterbarOrder.setText(SearchResult.this.orderFilterbarText);
					
					loadLvSearchResultData(SearchResult.this.channelUrlName, SearchResult.this.tagUrlName, SearchResult.this.districtUrlName, SearchResult.this.landmarkUrlName, SearchResult.this.order, SearchResult.this.keyword, 1, SearchResult.this.pageSize, false, SearchResult.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);		
					
				    SearchResult.this.orderPopupWindow.dismiss();
				}
			});
			this.orderPopupWindow = new PopupWindow(this.orderPopView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			this.orderPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {	
					@Override
					public void onDismiss() {
						SearchResult.this.btnFilterbarOrder.setBackgroundColor(SearchResult.this.getResources().getColor(R.color.filter_bar_bg_n));
						SearchResult.this.btnFilterbarOrder.setTextColor(SearchResult.this.getResources().getColor(R.color.gray));
						Drawable arrow = SearchResult.this.getResources().getDrawable(R.drawable.ico_arraw_down);
						arrow.setBounds(0, 0, arrow.getIntrinsicWidth(), arrow.getIntrinsicHeight());
						SearchResult.this.btnFilterbarOrder.setCompoundDrawables(null, null, arrow, null);						
					}
			});

			this.orderPopupWindow.setFocusable(true);
			this.orderPopupWindow.setOutsideTouchable(true);
			this.orderPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		this.orderPopupWindow.showAsDropDown(this.btnFilterbarDistrict, 0, 0);
	}
	
	/**
	 * Fetches channels on a worker thread. what 1 carries the ListResult and what -1 carries the
	 * exception, and the handler still checks isSuccess on a what-1 result.
	 */
	private void loadChannels(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					ListResult<Channel> channels = SearchResult.this.appContext.getChannels();
					msg.what = 1;
					msg.obj = channels;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Runs on the UI thread and appends fetched channels after the placeholder. When a channel was
	 * already active, it then shows that channel's tags, which needs channelPopViewRight, and
	 * showChannels creates that view before this handler is built.
	 */
	private Handler getChannelsHandler(final BaseAdapter adapter) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					ListResult<Channel> result = (ListResult<Channel>)msg.obj;
					if (result.isSuccess()) {
						SearchResult.this.channels.addAll(result.getDatas());
						adapter.notifyDataSetChanged();
						
						if (AppConfig.activeChannelId > 0) {
							showTags(AppConfig.activeChannelId);
						}
					} else {
						UIHelper.ToastMessage(SearchResult.this, R.string.channel_load_error);
					}
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(SearchResult.this, R.string.channel_load_error);
				}
			}
		};
	}
	
	/**
	 * Same shape as loadChannels: what 1 with the ListResult on success, and what -1 with the
	 * exception.
	 */
	private void loadDistricts(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				Message msg = new Message();
				try {
					ListResult<District> districts = SearchResult.this.appContext.getDistricts();
					msg.what = 1;
					msg.obj = districts;
				} catch (Exception e) {
					msg.what = -1;
					msg.obj = e;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/**
	 * Appends fetched districts after the "all districts" placeholder on the UI thread, or shows a
	 * toast when the result reports failure or the fetch threw.
	 */
	private Handler getDistrictsHandler(final BaseAdapter adapter) {
		return new Handler() {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					ListResult<District> result = (ListResult<District>)msg.obj;
					if (result.isSuccess()) {
						SearchResult.this.districts.addAll(result.getDatas());
						adapter.notifyDataSetChanged();
					} else {
						UIHelper.ToastMessage(SearchResult.this, R.string.district_load_error);
					}
				} else if (msg.what == -1) {
					UIHelper.ToastMessage(SearchResult.this, R.string.district_load_error);
				}
			}
		};
	}
	
	@Override
	public void onLocationChanged(Location location) {
		// Updates stop after the first non-null fix, so each resume yields at most one position,
		// which is then passed as what 0 to locationHandler.
		if (location != null) {
			this.locationManager.removeUpdates(this);
			Message msg = new Message();
			msg.obj = location;
			msg.what = 0;
			if (this.locationHandler != null)
				this.locationHandler.sendMessage(msg);
		}
	}

	/**
	 * These three provider callbacks are required by LocationListener and do nothing here.
	 */
	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	@Override
	protected void onResume() {
		// Registers for location on every resume, pairing with the removal in onPause, so that
		// coming back to the screen gets a fresh fix.
		super.onResume();		
		this.enableMyLocation();
	}	
}
