/*
 * Shows tasks on a map around a location passed in the launching intent, and lets the user filter
 * them by channel and tag from a drop-down popup. Each task load runs on a background thread that
 * queries the server for the visible map bounds and posts the result to a main-thread Handler,
 * which replaces the task marker overlay. Loads start on the first location fix, whenever a finger
 * lifts off the map, and when a filter is picked. The chosen filter lives in channelUrlName and
 * tagUrlName and in AppConfig's active channel and tag ids, which onPause resets to 0.
 */
package com.welnovex.app.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.core.PoiItem;
import com.amap.mapapi.map.MapActivity;
import com.amap.mapapi.map.MapController;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.MyLocationOverlay;
import com.amap.mapapi.map.PoiOverlay;
import com.amap.mapapi.poisearch.PoiSearch;
import com.welnovex.api.sdk.model.Channel;
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.FilterbarChannelAdapter;
import com.welnovex.app.adapter.FilterbarTagAdapter;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.overlay.MapTaskOverlay;

import java.util.ArrayList;
import java.util.List;

public class MapTasks extends MapActivity {

    private AppContext appContext;
    private Intent intent;

    // top
    private Button btnBack;
    private TextView tvTopTitle;
    private Button ibtnTopRight;

    // channel pop
    private List<Channel> channels = new ArrayList<Channel>();
    /**
     * Created the first time the popup is built and bound to the channel list's adapter, so loaded
     * channels refresh that list.
     */
    private Handler channelsHanlder;
    private PopupWindow channelPopupWindow;
    private View channelPopView;
    private ListView channelPopViewLeft;
    private ListView channelPopViewRight;

    /**
     * Channel and tag filters passed to every task search; both null means no filter. showTags
     * sets them from the picked Channel and Tag.
     */
    private String channelUrlName;
    private String tagUrlName;

    private TextView tvMyAddress;

    /**
     * Assigned at the end of initMap. The listeners registered earlier in initMap only run later
     * on the main thread, by which time it is set.
     */
    private Handler tasksHandler;

    private String address;
    private double lat;
    private double lng;

    private LinearLayout llMyLocation;

    // map view
    private MapView mapView;
    private MapController mapController;
    private MyLocationOverlay locationOverlay;
    /**
     * Starting map center, taken from the intent extras or a fixed fallback. The "my location"
     * button also returns to this point, not to the latest fix.
     */
    private GeoPoint centerPoint;
    /**
     * Task markers currently on the map; each successful load removes it and puts a new one in its
     * place.
     */
    private PoiOverlay poiOverlay;

    /**
     * Card views for a selected task; they are handed to each new MapTaskOverlay to fill in.
     */
    private LinearLayout llSelectedTask;
    private ImageView ivAvatar;
    private TextView tvTitle;
    private TextView tvAmount;
    private TextView tvStatus;

    private ListResult<Task> tasksResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_tasks);

        appContext = (AppContext) getApplication();
        intent = getIntent();

        address = intent.getStringExtra("address");
        // A missing extra yields 0, which initMap treats as "no location given".
        lat = intent.getDoubleExtra("lat", 0);
        lng = intent.getDoubleExtra("lng", 0);

        tvMyAddress = (TextView) findViewById(R.id.tvAddress);
        llMyLocation = (LinearLayout) findViewById(R.id.llMyLocation);

        tvMyAddress.setText(address);

        initHeader();
        // Must run before any task result arrives, because the tasks handler passes these views
        // into each new overlay.
        initSelectedTask();
        initMap();

    }

    private void initSelectedTask() {
        llSelectedTask = (LinearLayout) findViewById(R.id.llSelectedTask);
        ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
        tvTitle = (TextView) findViewById(R.id.tvTaskTitle);
        tvAmount = (TextView) findViewById(R.id.tvAmount);
        tvStatus = (TextView) findViewById(R.id.tvStatus);
    }

    // load data from server
    private void loadTasks(final Handler handler, final PoiSearch.SearchBound searchBound, final String channel,
            final String tag) {
        // Bounds go to the server as lower-left and upper-right latitude and longitude in integer
        // E6 units. The message carries what 0 with the result, or what -1 with no object on any
        // exception. Calls are not cancelled, so the result that reaches the handler last is the
        // one shown.
        new Thread() {
            public void run() {
                Message msg = new Message();
                ListResult<Task> result;
                try {
                    result = appContext.taskSearchMap(searchBound.getLowerLeft().getLatitudeE6(),
                            searchBound.getLowerLeft().getLongitudeE6(), searchBound.getUpperRight().getLatitudeE6(),
                            searchBound.getUpperRight().getLongitudeE6(), channel, tag);
                    msg.what = 0;
                    msg.obj = result;
                } catch (Exception e) {
                    msg.what = -1;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    private Handler getTasksHandler() {
        return new Handler() {
            public void handleMessage(Message msg) {
                // Failures (what = -1) show a load error, and the previous markers stay on the
                // map.
                if (msg.what == 0) {
                    tasksResult = (ListResult<Task>) msg.obj;
                    try {
                        if (tasksResult != null && tasksResult.isSuccess()) {
                            List<PoiItem> poiItems = new ArrayList<PoiItem>();
                            for (Task task : tasksResult.getDatas()) {
                                // Each task becomes a marker titled with its id. Coordinates are
                                // scaled to E6 and truncated, e.g. latitude 31.2 becomes 31200000.
                                poiItems.add(new PoiItem(task.Id + "", new GeoPoint((int) (task.Latitude * 1E6), (int) (task.Longitude * 1E6)), "", ""));
                            }
                            if (poiOverlay != null && mapView != null) {
                                // Removes the old markers first; otherwise each load would stack
                                // another overlay on the map.
                                poiOverlay.removeFromMap();
                            }
                            // The overlay gets the same task list from which poiItems was built,
                            // in the same order, so marker i corresponds to task i.
                            poiOverlay = new MapTaskOverlay(MapTasks.this, getResources().getDrawable(R.drawable.ico_map_task_n), poiItems, tasksResult.getDatas(),
                                    llSelectedTask, ivAvatar, tvTitle, tvAmount, tvStatus);
                            if (mapView != null) {
                                poiOverlay.addToMap(mapView);
                                mapView.invalidate();
                            }
                        }
                    } catch (Exception e) {
                        // Errors while building the overlay are only printed; no toast is shown
                        // and the old markers may already be gone.
                        e.printStackTrace();
                    }
                } else {
                    UIHelper.ToastMessage(MapTasks.this, R.string.load_error);
                }
            }
        };
    }

    // init map, register events
    private void initMap() {
        mapView = (MapView) findViewById(R.id.mapView);
        mapView.setBuiltInZoomControls(false);

        mapController = mapView.getController();
        // The intent point is used only when both values are positive; otherwise a fixed fallback
        // point in E6 units is used.
        if (lat > 0 && lng > 0) {
            centerPoint = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
        } else {
            centerPoint = new GeoPoint(31215617, 121552551);
        }

        llMyLocation.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                mapController.animateTo(centerPoint);
            }

        });

        mapController.setCenter(centerPoint);
        mapController.setZoom(AppConfig.MAP_ZOOM);

        locationOverlay = new MyLocationOverlay(this, mapView);
        mapView.getOverlays().add(locationOverlay);

        // Posting to locationHandler moves the recentering and the first load onto the main
        // thread's looper, whatever thread runs this runnable.
        locationOverlay.runOnFirstFix(new Runnable() {
            public void run() {
                locationHandler.sendMessage(Message.obtain(locationHandler, 1));
            }
        });

        mapView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Every finger lift, including a simple tap, reloads tasks for the bounds visible
                // at that moment. Returning false leaves the gesture to the map itself.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    loadTasks(tasksHandler, new PoiSearch.SearchBound(mapView), channelUrlName, tagUrlName);
                }
                return false;
            }

        });

        tasksHandler = getTasksHandler();

    }

    /**
     * Built as a field, so it is bound to the main thread when the activity is constructed. It
     * only reacts to what 1, sent on the first fix.
     */
    private Handler locationHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                mapController.setCenter(locationOverlay.getMyLocation());
                mapController.animateTo(locationOverlay.getMyLocation());

                // The first load waits for a location fix, so no tasks appear until one arrives.
                loadTasks(tasksHandler, new PoiSearch.SearchBound(mapView), channelUrlName, tagUrlName);
            }
        };
    };

    @Override
    protected void onPause() {
        // Location updates stop while paused and restart in onResume. The global active ids are
        // cleared, but this activity's own url-name filters stay as they were.
        locationOverlay.disableMyLocation();
        AppConfig.activeChannelId = 0;
        AppConfig.activeTagId = 0;
        super.onPause();
    }

    @Override
    protected void onResume() {
        locationOverlay.enableMyLocation();
        super.onResume();
    }

    private void initHeader() {
        // top header
        btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(UIHelper.finish(this));
        tvTopTitle = (TextView) findViewById(R.id.tvTitle);
        tvTopTitle.setText("附近需求▼");
        // The title doubles as the trigger for the channel/tag filter popup.
        tvTopTitle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showChannels();
            }

        });
        ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
        ibtnTopRight.setVisibility(View.GONE);
    }

    private void showChannels() {
        // The popup and its lists are built once and then reused on every later tap.
        if (channelPopupWindow == null) {

            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            channelPopView = inflater.inflate(R.layout.filterbar_pop_center, null);

            channelPopViewLeft = (ListView) channelPopView.findViewById(R.id.lvFilterbarDistrict);
            channelPopViewRight = (ListView) channelPopView.findViewById(R.id.lvFilterbarLandmark);

            // The adapter shares the channels list, so appending to it and notifying the adapter
            // updates the popup.
            final FilterbarChannelAdapter adapter = new FilterbarChannelAdapter(this, channels);
            channelPopViewLeft.setAdapter(adapter);
            channelPopViewLeft.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long itemId) {
                    // Clears the highlight on the rows that are currently laid out, then
                    // highlights the tapped row.
                    for (int i = 0; i < channelPopViewLeft.getChildCount(); i++) {
                        channelPopViewLeft.getChildAt(i).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    }
                    itemView.setBackgroundColor(getResources().getColor(R.color.filter_bar_bg_n));
                    AppConfig.activeChannelId = (int) itemId;
                    showTags(itemView, itemId);
                }

            });

            // Loading starts only while the list is empty, i.e. the first time the popup is built.
            // A placeholder with id 0 goes in first, so the "all channels" entry sits on top and
            // server channels are appended after it.
            channelsHanlder = getChannelsHandler(adapter);

            if (channels.isEmpty()) {
                Channel emptyChannel = new Channel();
                emptyChannel.ChannelId = 0;
                emptyChannel.ChannelName = getString(R.string.all_channels);
                channels.add(emptyChannel);
                loadChannels(channelsHanlder);
            }

            // Full-screen popup. Setting a background drawable together with focusable and
            // outside-touchable lets outside touches and Back dismiss it.
            channelPopupWindow = new PopupWindow(channelPopView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            channelPopupWindow.setFocusable(true);
            channelPopupWindow.setOutsideTouchable(true);
            channelPopupWindow.setBackgroundDrawable(new BitmapDrawable());

        }

        channelPopupWindow.showAsDropDown(tvTopTitle, 0, 0);
    }

    private void loadChannels(final Handler handler) {
        new Thread() {
            public void run() {
                // The message carries what 1 with the ListResult, or what -1 with the caught
                // exception as its object.
                Message msg = new Message();
                ListResult<Channel> result;
                try {
                    result = appContext.getChannels();
                    msg.what = 1;
                    msg.obj = result;
                } catch (Exception e) {
                    msg.what = -1;
                    msg.obj = e;
                }
                handler.sendMessage(msg);
            }
        }.start();
    }

    private Handler getChannelsHandler(final BaseAdapter adapter) {
        return new Handler() {
            public void handleMessage(Message msg) {
                // Only what 1 is sent for success; the object is then a ListResult whose isSuccess
                // decides between adding the channels and showing an error toast.
                if (msg.what >= 0) {
                    ListResult<Channel> result = (ListResult<Channel>) msg.obj;
                    if (result.isSuccess()) {
                        // Server channels follow the placeholder. Nothing is de-duplicated, but
                        // this handler only runs for the single load started on the first build.
                        channels.addAll(result.getDatas());
                        adapter.notifyDataSetChanged();
                    } else {
                        UIHelper.ToastMessage(MapTasks.this, R.string.channel_load_error);
                    }
                } else if (msg.what == -1) {
                    UIHelper.ToastMessage(MapTasks.this, R.string.channel_load_error);
                }
            }
        };
    }

    private void showTags(View itemView, long itemId) {
        // Item id 0 is the "all channels" row. It clears both filters, resets the title and tag
        // id, reloads tasks, closes the popup and hides the tag list.
        if (itemId == 0l) {
            channelUrlName = null;
            tagUrlName = null;
            tvTopTitle.setText("附近需求▼");
            AppConfig.activeTagId = 0;
            loadTasks(tasksHandler, new PoiSearch.SearchBound(mapView), channelUrlName, tagUrlName);
            channelPopupWindow.dismiss();
            channelPopViewRight.setVisibility(View.GONE);
        } else {
            // The Channel is read from the row view's tag and kept final so the tag click listener
            // can use its url name and display name.
            final Channel channel = (Channel) itemView.getTag();
            List<Tag> tags = new ArrayList<Tag>();
            // The tag list always starts with an id 0 "all" entry, followed by the channel's own
            // tags.
            Tag emptyTag = new Tag();
            emptyTag.TagId = 0;
            emptyTag.TagName = getString(R.string.all);
            tags.add(emptyTag);
            tags.addAll(channel.Tags);
            FilterbarTagAdapter adapter = new FilterbarTagAdapter(this, tags);
            channelPopViewRight.setAdapter(adapter);
            channelPopViewRight.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition, long itemId) {
                    // Greys the category text of each laid-out row, then colors the tapped one
                    // orange.
                    for (int i = 0; i < channelPopViewRight.getChildCount(); i++) {
                        ((TextView) channelPopViewRight.getChildAt(i).findViewById(R.id.tvCategoryName)).setTextColor(getResources().getColor(R.color.gray));
                    }
                    TextView tvCategoryName = (TextView) itemView.findViewById(R.id.tvCategoryName);
                    tvCategoryName.setTextColor(getResources().getColor(R.color.orange));
                    Tag tag = (Tag) itemView.getTag();
                    AppConfig.activeTagId = tag.TagId;
                    channelUrlName = channel.ChannelUrlName;
                    tagUrlName = tag.TagUrlName;
                    // For the "all" tag (id 0) the title shows the channel name; otherwise it
                    // shows the tag name.
                    if (tag.TagId != 0) {
                        tvTopTitle.setText("附近需求（" + tag.TagName + "▼）");
                    } else {
                        tvTopTitle.setText("附近需求（" + channel.ChannelName + "▼）");
                    }
                    loadTasks(tasksHandler, new PoiSearch.SearchBound(mapView), channelUrlName, tagUrlName);
                    channelPopupWindow.dismiss();
                }

            });
            channelPopViewRight.setVisibility(View.VISIBLE);
        }
    }
}
