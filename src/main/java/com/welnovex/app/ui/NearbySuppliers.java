/*
 * Shows suppliers near the device's current position. It takes one coarse location fix, turns it
 * into an address line, and pages a supplier list filtered by a channel and tag chosen in a
 * two-column popup. Geocoder, channel and supplier calls run on background threads and post
 * Messages to Handlers built on the main thread. Those Handlers update the shared fields
 * (currentLocation, lvSearchResultData, pageIndex, isScrollLoading) and the views. Order matters:
 * onResume requests a fix, onLocationChanged stops updates and posts it, and the location handler
 * stores it, builds the list once and loads page 1. Every filter, refresh and scroll path reads
 * currentLocation, so each needs that first fix.
 */
package com.welnovex.app.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amap.mapapi.geocoder.Geocoder;
import com.amap.mapapi.location.LocationManagerProxy;
import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.SummarySupplier;
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.FilterbarChannelAdapter;
import com.welnovex.app.adapter.FilterbarTagAdapter;
import com.welnovex.app.adapter.SummarySupplierAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NearbySuppliers extends Activity implements LocationListener
{
    /**
     * Application object cast to AppContext; it runs the channel and nearby-supplier calls and the
     * network check.
     */
    private AppContext appContext;
    private Button btnBack;
    private TextView tvTitle;
    /**
     * Built lazily on the first title click and reused after that, so its two lists and the
     * channel adapter survive later openings.
     */
    private PopupWindow channelPopupWindow;
    private View channelPopView;
    private ListView channelPopViewLeft;
    private ListView channelPopViewRight;
    private Button ibtnTopRight;

    /**
     * 当前定位、在该位置附近的商家
     */
    private LocationManagerProxy locationManager;
    private Geocoder coder;
    private TextView tvAddress;
    private LinearLayout llMyLocation;
    private ProgressBar progress;
    /**
     * Null until the first fix is handled; replaced by each later fix from a resume or a tap on
     * the location bar.
     */
    private Location currentLocation;
    private Handler addrHandler;
    private Handler locationHandler;
    private Button btnFooterSearch;
    private Button btnFooterNearby;
    private Button btnFooterPost;
    private Button btnFooterUserCenter;
    private Button btnFooterMore;

    /**
     * 查询结果，列表相关变量声明
     */
    private PullToRefreshListView lvSearchResult;
    /**
     * Backing list given to the result adapter. A refresh clears and refills it, and a scroll load
     * appends to it, so the adapter must be notified after each change.
     */
    private List<SummarySupplier> lvSearchResultData = new ArrayList<SummarySupplier>();
    private SummarySupplierAdapter lvSearchResultAdapter;
    private Handler lvSearchResultHandler;
    private View lvSearchResult_footer;
    private TextView lvSearchResult_foot_more;
    private ProgressBar lvSearchResult_foot_progress;
    /**
     * Set only while a scroll load is in flight; it blocks further loads and is cleared by the
     * result handler whatever the outcome.
     */
    private boolean isScrollLoading = false;
    // 当前页索引
    private Integer pageIndex = 0;
    private final Integer pageSize = AppContext.PAGE_SIZE;
    /**
     * Null means no channel filter; set by a tag click and cleared by choosing the all-channels
     * entry.
     */
    private String channelUrlName;
    private String tagUrlName;
    private final boolean isSelectAll =false;
    /**
     * Shared with the channel adapter; the first element is always the id-0 all-channels
     * placeholder, and loaded channels are appended after it.
     */
    private List<Channel> channels = new ArrayList<Channel>();
    private Handler channelsHanlder;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before the init methods call findViewById.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.nearby_suppliers);
        appContext = (AppContext) this.getApplication();
        coder = new Geocoder(this);
        // Both handlers are created here on the main thread, so the background threads' messages
        // are handled on the UI thread.
        addrHandler = getAddrHandler();
        locationHandler = getLocationHandler();

        // Header, location bar and footer are wired here; the result list waits for the first
        // location fix because every load needs coordinates.
        initHeader();
        initLocationBar();
        initFooter();
    }

    private boolean enableMyLocation()
    {
        // Fetched again on each call; onDestroy later removes updates from and releases the
        // instance stored here.
        locationManager = LocationManagerProxy.getInstance(this);
        // 最短间隔2000毫秒，距离间隔10米
        Criteria cri = new Criteria();
        // A coarse fix with no altitude, bearing or cost is enough for a nearby search and lets a
        // network-based provider qualify.
        cri.setAccuracy(Criteria.ACCURACY_COARSE);
        cri.setAltitudeRequired(false);
        cri.setBearingRequired(false);
        cri.setCostAllowed(false);
        String bestProvider = locationManager.getBestProvider(cri, true);
        // With every provider disabled there is no best provider and no update to ask for.
        if (bestProvider != null) locationManager.requestLocationUpdates(bestProvider, 2000, 10, this);
        // Updates are asked for at most every 2000 ms or 10 m, but onLocationChanged removes them
        // after the first non-null fix, so each call yields at most one fix.
        return true;
    }

    private void disableMyLocation()
    {
        // Reached from onPause; locationManager was set by enableMyLocation in the onResume that
        // comes before any pause.
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy()
    {
        // Removes this listener before releasing the proxy, so no fix is delivered to a destroyed
        // activity.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this);
            this.locationManager.destory();
        }
        this.locationManager = null;
        // The active channel and tag ids are static and shared with other screens, so they are
        // reset to 0 when this screen goes away.
        AppConfig.activeTagId=0;
        AppConfig.activeChannelId = 0;
        super.onDestroy();
    }

    @Override
    protected void onPause()
    {
        // Hides the address spinner and clears the shared filter ids; the reset does not touch
        // channelUrlName and tagUrlName, so the next reload on resume keeps the list filter.
        progress.setVisibility(View.GONE);
        AppConfig.activeChannelId = 0;
        AppConfig.activeTagId=0;
        // Stops location updates while hidden; onResume asks for a new fix, which reloads the
        // list.
        disableMyLocation();
        super.onPause();
    }

    private void initHeader()
    {
        btnBack = (Button) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(UIHelper.finish(this));

        tvTitle = (TextView) this.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.nearby_supplier);
        tvTitle.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The filter popup is blocked until a fix exists, because choosing a channel or
                // tag reloads with the current latitude and longitude.
                if (NearbySuppliers.this.currentLocation == null) {
                    return;
                }
                showChannels();
            }
        });

        ibtnTopRight = (Button) this.findViewById(R.id.ibtnTopRight);
        ibtnTopRight.setText(R.string.map);
        ibtnTopRight.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // Passes the address label text and the current coordinates; before the first fix
                // the map gets 0, 0 for both.
                String address = (NearbySuppliers.this.tvAddress != null) ? NearbySuppliers.this.tvAddress.getText().toString() : null;
                double lat = (NearbySuppliers.this.currentLocation != null) ? NearbySuppliers.this.currentLocation.getLatitude() : 0, lng = (NearbySuppliers.this.currentLocation != null) ? NearbySuppliers.this.currentLocation.getLongitude() : 0;
                UIHelper.showMapSuppliers(NearbySuppliers.this, address, lat, lng);
            }
        });
    }
    
    private void showChannels(){
        // Only the first call inflates the layout, wires the lists and starts the channel
        // download; later calls just show the same window again.
        if (channelPopupWindow == null) {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            channelPopView = inflater.inflate(R.layout.filterbar_pop_center, null);
            channelPopViewLeft = (ListView) channelPopView.findViewById(R.id.lvFilterbarDistrict);
            channelPopViewRight = (ListView) channelPopView.findViewById(R.id.lvFilterbarLandmark);
            final FilterbarChannelAdapter adapter = new FilterbarChannelAdapter(this, channels);
            channelPopViewLeft.setAdapter(adapter);
            channelPopViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent,
                        View itemView, int itemPosition, long itemId)
                {
                    //设置背景和处理
                    for (int i = 0; i < channelPopViewLeft.getChildCount(); i++) {
                        channelPopViewLeft.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    itemView.setBackgroundColor(getResources().getColor(R.color.filter_bar_bg_n));
                    
                    //更新当前行业ID
                    AppConfig.activeChannelId=(int)itemId;
                    showTags(itemView, itemId);
                }
            });
            this.channelsHanlder = getChannelsHandler(adapter);
            // The list is empty only before the first load. The placeholder is added first, so it
            // stays at position 0 once the loaded channels are appended.
            if(this.channels.isEmpty()){
                Channel channelAll = new Channel();
                channelAll.ChannelId=0;
                channelAll.ChannelName=this.getString(R.string.all_channels);
                this.channels.add(channelAll);
                this.loadChannels(this.channelsHanlder);
            }
            // Focusable plus outside-touchable with a background drawable lets a tap outside the
            // popup, or the back key, close it.
            channelPopupWindow = new PopupWindow(channelPopView, LayoutParams.FILL_PARENT,
                    LayoutParams.FILL_PARENT);
            channelPopupWindow.setFocusable(true);
            channelPopupWindow.setOutsideTouchable(true);
            channelPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        }
        // Anchored below the title at zero offset, so the popup drops from the header.
        channelPopupWindow.showAsDropDown(tvTitle, 0, 0);
    }
    
    private void loadChannels(final Handler handler){
        new Thread()
        {
            @Override
            public void run()
            {
                // The message carries what 1 with the ListResult on success, or what -1 with the
                // exception, which the channels handler tells apart.
                Message msg = new Message();
                try
                {
                    ListResult<Channel> listResult = appContext.getChannels();
                    msg.what = 1;
                    msg.obj = listResult;
                }
                catch (Exception e)
                {
                    msg.what = -1;
                    msg.obj = e;
                }
                
                handler.sendMessage(msg);
            }
        }.start();
    }
    
    private Handler getChannelsHandler(final BaseAdapter adapter)
    {
        return new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // Covers the what 1 success message; a result that reports failure gets the same
                // toast as an exception.
                if (msg.what >= 0)
                {
                    ListResult<Channel> listResult = (ListResult<Channel>) msg.obj;
                    if (listResult.isSuccess())
                    {
                        // Appends after the placeholder and tells the adapter, so the open popup
                        // shows the new rows.
                        NearbySuppliers.this.channels.addAll(listResult.getDatas());
                        adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        UIHelper.ToastMessage(NearbySuppliers.this, R.string.channel_load_error);
                    }
                }
                else
                    if (msg.what == -1)
                    {
                        UIHelper.ToastMessage(NearbySuppliers.this, R.string.channel_load_error);
                    }
            }
        };
    }
    
    private void showTags(View itemView, long itemId)
    {
        // Id 0 is the all-channels placeholder: both filters are cleared, the title is reset, page
        // 1 is reloaded and the popup closes with the tag column hidden.
        if (itemId == 0)
        {
            this.channelUrlName=null;
            this.tagUrlName=null;
            this.tvTitle.setText("附近商家▼");
            AppConfig.activeTagId=0;
            // currentLocation is non-null here because the popup only opens after a fix.
            this.loadLvSearchResultData(this.channelUrlName, this.tagUrlName, new BigDecimal(this.currentLocation.getLatitude()), new BigDecimal(this.currentLocation.getLongitude()), 1, pageSize, false, this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            this.channelPopupWindow.dismiss();
            this.channelPopViewRight.setVisibility(View.GONE);
        }
        else
        {
            // The adapter stores the Channel as each row's tag; its Tags fill the second column.
            final Channel channel = (Channel) itemView.getTag();
            List<Tag> tags = new ArrayList<Tag>();
            // The tag column is rebuilt on each channel click: a TagId 0 "all" entry first, then
            // that channel's tags.
            Tag tagAll=new Tag();
            tagAll.TagId=0;
            tagAll.TagName=this.getString(R.string.all);
            tags.add(tagAll);
            tags.addAll(channel.Tags);
            final FilterbarTagAdapter adapter = new FilterbarTagAdapter(this, tags);
            channelPopViewRight.setAdapter(adapter);
            channelPopViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent,
                        View itemView, int itemPosition, long itemId)
                {
                    // Greys the text of the visible tag rows, then marks the tapped row orange.
                    for (int i = 0; i < channelPopViewRight.getChildCount(); i++) {
                        TextView txtName = ((TextView)channelPopViewRight.getChildAt(i).findViewById(R.id.tvCategoryName));
                        txtName.setTextColor(getResources().getColor(R.color.gray));
                    }
                    TextView txtName = ((TextView)itemView.findViewById(R.id.tvCategoryName));
                    txtName.setTextColor(getResources().getColor(R.color.orange));
                    Tag tag = (Tag) itemView.getTag();
                    //更新当前标签ID
                    AppConfig.activeTagId = tag.TagId;
                    // The channel filter is always set here; the tag filter comes from the tapped
                    // row, including the id-0 "all" entry.
                    NearbySuppliers.this.channelUrlName=channel.ChannelUrlName;
                    NearbySuppliers.this.tagUrlName=tag.TagUrlName;
                    // For TagId 0 the title shows the channel name; otherwise it shows the tag
                    // name.
                    if(tag.TagId!=0){
                        NearbySuppliers.this.tvTitle.setText("附近商家（" + tag.TagName + "▼）");
                    }else{
                        NearbySuppliers.this.tvTitle.setText("附近商家（" + channel.ChannelName + "▼）");
                    }
                    // Reloads from page 1 as a refresh, which replaces the list rather than
                    // appending to it.
                    NearbySuppliers.this.loadLvSearchResultData(NearbySuppliers.this.channelUrlName, NearbySuppliers.this.tagUrlName, new BigDecimal(NearbySuppliers.this.currentLocation.getLatitude()), new BigDecimal(NearbySuppliers.this.currentLocation.getLongitude()), 1, pageSize, false, NearbySuppliers.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
                    
                    NearbySuppliers.this.channelPopupWindow.dismiss();
                }
            });
            channelPopViewRight.setVisibility(View.VISIBLE);
        }
    }

    private void initFooter()
    {
        btnFooterSearch = (Button) this.findViewById(R.id.btn_footer_search);
        btnFooterNearby = (Button) this.findViewById(R.id.btn_footer_nearby);
        btnFooterPost = (Button) this.findViewById(R.id.btn_footer_post);
        btnFooterUserCenter = (Button) this.findViewById(R.id.btn_footer_usercenter);
        btnFooterMore = (Button) this.findViewById(R.id.btn_footer_more);

        btnFooterSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UIHelper.showHome(NearbySuppliers.this);
            }
        });

        // The Nearby tab is drawn pressed to mark the current screen; it gets no click listener.
        btnFooterNearby.setBackgroundResource(R.drawable.bg_bottom_p);
        Drawable top = getResources().getDrawable(R.drawable.ico_nearby_p);
        // setCompoundDrawables draws by the drawable's bounds, so they are set to its intrinsic
        // size first.
        top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
        btnFooterNearby.setCompoundDrawables(null, top, null, null);

        btnFooterPost.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UIHelper.showPostTask(NearbySuppliers.this, NearbySuppliers.this.appContext);
            }
        });

        btnFooterUserCenter.setOnClickListener(UIHelper.showUserCenter(this, appContext));

        btnFooterMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                UIHelper.showMore(NearbySuppliers.this);
            }
        });
    }

    private void initLocationBar()
    {
        this.tvAddress = (TextView) this.findViewById(R.id.tvAddress);
        this.llMyLocation = (LinearLayout) this.findViewById(R.id.llMyLocation);
        // A tap on the location bar asks for a fresh fix, which updates the address and reloads
        // the list through the location handler.
        this.llMyLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NearbySuppliers.this.enableMyLocation();
            }
        });
        this.progress = (ProgressBar) this.findViewById(R.id.progress);
    }

    private void loadAddr(final Handler handler, final Location currentLocation)
    {
        new Thread()
        {
            @Override
            public void run()
            {
                Message msg = new Message();
                try
                {
                    // Asks for up to 3 matches but uses only the first; sub-locality and feature
                    // name are joined before the fixed suffix.
                    List<Address> address = coder.getFromLocation(currentLocation.getLatitude(), currentLocation.getLongitude(), 3);
                    if (address != null && address.size() > 0)
                    {
                        Address addres = address.get(0);
                        msg.obj = addres.getSubLocality() + addres.getFeatureName() + "附近";
                    }
                    else
                    {
                        // An empty or null result still counts as success (what 0) and shows a
                        // fixed fallback label.
                        msg.obj = "未知地址";
                    }
                    msg.what = 0;
                }
                catch (Exception e)
                {
                    // On an exception the message has what -1 and no text, so the address label
                    // keeps its previous value.
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    private Handler getAddrHandler()
    {
        return new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                // The spinner is hidden for success and failure alike; onPause may already have
                // hidden it.
                if (NearbySuppliers.this.progress != null)
                {
                    NearbySuppliers.this.progress.setVisibility(View.GONE);
                }
                if (msg.what == 0)
                {
                    // Only what 0 carries a String in obj, so only that case updates the label.
                    NearbySuppliers.this.tvAddress.setText((String) msg.obj);
                }
            }
        };
    }

    private Handler getLocationHandler()
    {
        return new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what == 0)
                {
                    // Every fix, the first or a later one from the location bar or a resume,
                    // updates the address and reloads the list for the new position; the list
                    // itself is set up once. currentLocation stays null until the first fix arrives.
                    // The title click checks it before opening the channel filter, because every
                    // filter and refresh call reads its latitude and longitude.
                    NearbySuppliers.this.currentLocation = (Location) msg.obj;
                    NearbySuppliers.this.loadAddr(NearbySuppliers.this.addrHandler, NearbySuppliers.this.currentLocation);
                    // The list views and listeners are set up only on the first fix; later fixes
                    // reuse them.
                    if (NearbySuppliers.this.lvSearchResult == null) NearbySuppliers.this.initSearchResult();
                    // Rebuilds the result handler and loads page 1 for the new position, keeping
                    // the current channel and tag filter.
                    NearbySuppliers.this.initSearchResultData(NearbySuppliers.this.currentLocation);
                }
                else
                {
                    UIHelper.showMessage(NearbySuppliers.this, NearbySuppliers.this.getString(R.string.location_fail));
                }

            }
        };
    }

    // --------------------------------------------------------------
    // 附近商家查询结果列表
    // --------------------------------------------------------------
    private void initSearchResult()
    {
        // The adapter wraps the shared data list, so changes made by the result handler show after
        // notifyDataSetChanged.
        this.lvSearchResultAdapter = new SummarySupplierAdapter(this, this.lvSearchResultData);
        this.lvSearchResult_footer = getLayoutInflater().inflate(R.layout.listview_footer, null);
        this.lvSearchResult_foot_more = (TextView) this.lvSearchResult_footer.findViewById(R.id.listview_foot_more);
        this.lvSearchResult_foot_progress = (ProgressBar) this.lvSearchResult_footer.findViewById(R.id.listview_foot_progress);
        this.lvSearchResult = (PullToRefreshListView) this.findViewById(R.id.plvSearchResult);
        this.lvSearchResult.addFooterView(lvSearchResult_footer);// 添加底部视图
                                                                 // 必须在setAdapter前
        this.lvSearchResult.setAdapter(NearbySuppliers.this.lvSearchResultAdapter);
        this.lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView,
                    int itemPosition, long itemId)
            {
                // 点击头部、底部栏无效
                if (itemPosition == 0 || itemId == 0 || itemView == lvSearchResult_footer) return;

                SummarySupplier supplier = (SummarySupplier) itemView.getTag();

                // When the shop has an address, its name, address and coordinates go to the detail
                // screen as well; otherwise only the id does.
                if (!StringUtils.isEmpty(supplier.ShopAddress)){
                    UIHelper.showSupplierInfo(NearbySuppliers.this, (int)itemId, supplier.ShopName, supplier.ShopAddress, supplier.Latitude, supplier.Longitude);
                }
                else{
                    UIHelper.showSupplierInfo(NearbySuppliers.this, (int)itemId);
                }

            }
        });
        this.lvSearchResult.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // Forwarded so the pull-to-refresh header tracks the scroll state.
                NearbySuppliers.this.lvSearchResult.onScrollStateChanged(view, scrollState);

                // 数据为空--不用继续下面代码了
                if (NearbySuppliers.this.lvSearchResultData.isEmpty()) return;

                // 判断是否滚动到底部
                boolean scrollEnd = false;
                try {
                    // The end is reached when the footer is the last visible row; if its position
                    // can't be found, the exception counts as not at the end.
                    if (view.getPositionForView(NearbySuppliers.this.lvSearchResult_footer) == view.getLastVisiblePosition())
                        scrollEnd = true;
                } catch (Exception e) {
                    scrollEnd = false;
                }

                // The list's tag holds the data state set by the result handler; only the "more"
                // state starts a next-page load.
                int lvDataState = StringUtils.toInt(NearbySuppliers.this.lvSearchResult.getTag());
                // 1：还有更多数据
                if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
                    NearbySuppliers.this.lvSearchResult_foot_more.setText(R.string.load_ing);
                    NearbySuppliers.this.lvSearchResult_foot_progress.setVisibility(View.VISIBLE);
                    // 当前pageIndex
                    NearbySuppliers.this.loadLvSearchResultData(NearbySuppliers.this.channelUrlName, NearbySuppliers.this.tagUrlName, new BigDecimal(NearbySuppliers.this.currentLocation.getLatitude()), new BigDecimal(NearbySuppliers.this.currentLocation.getLongitude()), NearbySuppliers.this.pageIndex + 1, pageSize, false, lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount)
            {
                NearbySuppliers.this.lvSearchResult.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        this.lvSearchResult.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Without a network only a toast is shown; the load is still attempted and ends in
                // the error state if it fails.
                if (!NearbySuppliers.this.appContext.isNetworkConnected())
                    UIHelper.ToastMessage(NearbySuppliers.this, R.string.network_not_connected);

                NearbySuppliers.this.loadLvSearchResultData(NearbySuppliers.this.channelUrlName, NearbySuppliers.this.tagUrlName, new BigDecimal(NearbySuppliers.this.currentLocation.getLatitude()), new BigDecimal(NearbySuppliers.this.currentLocation.getLongitude()), 1, pageSize, false, NearbySuppliers.this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
            }
        });
    }

    private void initSearchResultData(Location currentLocation)
    {
        // A new handler is built on each fix and replaces the field. Messages already posted still
        // go to the handler they were sent to.
        this.lvSearchResultHandler = this.getLvSearchResultHandler(this.lvSearchResult, this.lvSearchResultAdapter, this.lvSearchResult_foot_more, this.lvSearchResult_foot_progress, AppContext.PAGE_SIZE);
        // Always page 1 as a refresh, so the new position's results replace the old ones.
        loadLvSearchResultData(this.channelUrlName, this.tagUrlName, new BigDecimal(currentLocation.getLatitude()), new BigDecimal(currentLocation.getLongitude()), 1, this.pageSize, false, this.lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
    }

    private Handler getLvSearchResultHandler(
            final PullToRefreshListView lv,
            final BaseAdapter adapter,
            final TextView more,
            final ProgressBar progress,
            final int pageSize)
    {
        return new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                if (msg.what >= 0)// 成功
                {
                    // Rows are merged into the list before the footer state is set, using the
                    // action carried in arg1.
                    handleLvSearchResultData(msg.obj, msg.arg1);
                    // what is the row count. A short page marks the data full and a full page
                    // marks more available; a count above pageSize leaves the state unchanged.
                    if (msg.what < pageSize)// 不足一页数据
                    {
                        lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
                        more.setText(R.string.load_full);
                    }
                    else
                        if (msg.what == pageSize)// 满一页数据，可能还有更多
                        {
                            lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
                            more.setText(R.string.load_more);
                        }
                    adapter.notifyDataSetChanged();
                }
                else
                    if (msg.what == -1)// 加载数据失败
                    {
                        // A failed load leaves the rows as they were but keeps the "more" state,
                        // so scrolling to the footer tries again.
                        lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
                        more.setText(R.string.load_error);

                    }

                // Checked after the branches above, so an empty result overrides them: a refresh
                // returning 0 rows ends in the empty state, not the full one.
                if (adapter.getCount() == 0)
                {
                    lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
                    more.setText(R.string.load_empty);
                }
                progress.setVisibility(ProgressBar.GONE);
                // Cleared for success and failure alike, so a failed scroll load does not block
                // later loads.
                isScrollLoading = false;
                // 刷新完成，滚动到顶部
                if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH)
                {
                    // Only refreshes close the pull header with a timestamp and jump to the top;
                    // scroll loads keep the scroll position.
                    lv.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
                    lv.setSelection(0);
                }
            }
        };
    }

    private void loadLvSearchResultData(
            final String channelUrlName,
            final String tagUrlName,
            final BigDecimal lat,
            final BigDecimal lng,
            final Integer pageIndex,
            final Integer pageSize,
            final boolean isSelectAll,
            final Handler handler,
            final int action)
    {

        // Only scroll loads set the flag, so a refresh never blocks anything. While a scroll load
        // is in flight, another scroll request is ignored and a refresh is dropped.
        if (!isScrollLoading) {
            //是否滚动加载
            isScrollLoading = (action == UIHelper.LISTVIEW_ACTION_SCROLL) ? true : false;
            new Thread()
            {
                @Override
                public void run()
                {
                    Message msg = new Message();
                    //是否刷新列表
                    // 刷新或滚动加载时强制更新
                    boolean isRefresh = (action == UIHelper.LISTVIEW_ACTION_REFRESH || action == UIHelper.LISTVIEW_ACTION_SCROLL) ? true : false;
                    try
                    {
                        
                        // The coordinates arrive as BigDecimal built from doubles, which keeps the
                        // exact binary value of each double.
                        PageResult<SummarySupplier> pageResult = appContext.supplierSearchNearby(channelUrlName, tagUrlName, lat, lng, pageIndex, pageSize, isSelectAll, isRefresh);
                        // msg.what carries the number of rows received, or -1 for a failed result
                        // or an exception. The handler compares it with the page size to
                        // decide whether more pages exist, so a full page of 10 rows sets state 1
                        // and 7 rows set state 3.
                        msg.what = (pageResult.isSuccess()) ? pageResult.getDatas().size() : -1;
                        msg.obj = pageResult;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // An exception goes to the same -1 path as a result that reports failure;
                        // obj then holds the exception, which the handler does not read.
                        msg.what = -1;
                        msg.obj = e;
                    }
                    msg.arg1 = action;// 告知handler当前action
                    handler.sendMessage(msg);
                }
            }.start();
        }
        else if (action == UIHelper.LISTVIEW_ACTION_REFRESH)
        {
            // 正在滚动加载，刷新被丢弃：结束下拉刷新头部
            this.lvSearchResult.onRefreshComplete(getString(R.string.pull_to_refresh_update) + new Date().toLocaleString());
        }
    }

    @SuppressWarnings("unchecked")
    private void handleLvSearchResultData(Object obj, int actiontype)
    {
        PageResult<SummarySupplier> pageResult = (PageResult<SummarySupplier>) obj;

        // The server's pager is taken as the source of truth for the next scroll page; without a
        // pager the old index stays.
        if (pageResult.getPager() != null)
        {
            this.pageIndex = pageResult.getPager().PageIndex;
        }

        switch (actiontype)
        {
            // Init and refresh replace the whole list; scroll appends. Any other action leaves the
            // list as is, although pageIndex has already been updated.
            case UIHelper.LISTVIEW_ACTION_INIT:
            case UIHelper.LISTVIEW_ACTION_REFRESH:
            {
                this.lvSearchResultData.clear();// 先清除原有数据
                this.lvSearchResultData.addAll(pageResult.getDatas());
                break;
            }
            case UIHelper.LISTVIEW_ACTION_SCROLL:
            {
                this.lvSearchResultData.addAll(pageResult.getDatas());// 将新数据追加到原List中去
                break;
            }
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // The first non-null fix stops updates at once, so each enable produces one reload; the
        // fix is passed to the main-thread handler as what 0.
        if (location != null)
        {
            this.locationManager.removeUpdates(this);
            Message msg = new Message();
            msg.obj = location;
            msg.what = 0;
            if (this.locationHandler != null) this.locationHandler.sendMessage(msg);
        }
    }

    /**
     * Provider changes are not acted on; a new fix is asked for only on resume or a tap on the
     * location bar.
     */
    @Override
    public void onProviderDisabled(String provider)
    {
    }

    @Override
    public void onProviderEnabled(String provider)
    {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Each return to the screen requests a new fix, which refreshes the address and the list;
        // onPause removed the earlier request.
        this.enableMyLocation();
    }

}
