/*
 * Shows a paged list of tasks near the device's position. Location updates start on every resume.
 * The first fix stops them and passes through locationHandler, which stores currentLocation,
 * starts a background address lookup for the location bar, builds the list on the first fix only
 * and reloads page 1. Tapping the title opens a channel/tag popup that stores filter names and
 * reloads page 1. Pull-to-refresh reloads page 1, and scrolling to the footer appends the next
 * page. Network calls run on plain threads and report back through Handlers. Those Handlers share
 * pageIndex, isScrollLoading, lvSearchResultData and the global AppConfig channel and tag ids.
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
import com.welnovex.api.sdk.model.Tag;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.ListResult;
import com.welnovex.api.sdk.result.PageResult;
import com.welnovex.app.AppConfig;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.app.adapter.FilterbarChannelAdapter;
import com.welnovex.app.adapter.FilterbarTagAdapter;
import com.welnovex.app.adapter.TaskNearbyAdapter;
import com.welnovex.app.common.StringUtils;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.widget.PullToRefreshListView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 附近的任务列表
 * 
 */
public class NearbyTasks extends Activity implements LocationListener {

	private AppContext appContext;// 全局Context

	private Button btnBack;// 返回按钮
	private TextView tvTitle;// 主标题
	private Button ibtnTopRight;// 地图

	private TextView lvSearchResult_foot_more;// 查询结果更多按钮
	private ProgressBar lvSearchResult_foot_progress; // 查询结果进度条
	private View lvSearchResult_footer;
	/**
	 * Backing list handed to TaskNearbyAdapter, so notifyDataSetChanged shows whatever
	 * handleLvSearchResultData put here: replaced on refresh, appended on scroll.
	 */
	private List<Task> lvSearchResultData = new ArrayList<Task>();
	private String channelUrlName;// 频道
	private String tagUrlName;// 类别
	private String keyword;// 关键词
	/**
	 * Constant false, passed unchanged to every search call.
	 */
	private final boolean isSelectAll = false; // 是否选取全部,默认否
	/**
	 * True only while a next-page load is running; while true, loadLvSearchResultData starts no
	 * other load. The result handler clears it.
	 */
	private boolean isScrollLoading = false;
	/**
	 * Page index last reported by the server's pager; a scroll load asks for pageIndex + 1, e.g.
	 * after page 1 arrives the next scroll requests page 2.
	 */
	private Integer pageIndex = 0;
	/**
	 * Compared with the number of tasks returned to decide whether more pages exist.
	 */
	private final Integer pageSize = AppContext.PAGE_SIZE;

	private PullToRefreshListView lvSearchResult; // 查询结果
	private TaskNearbyAdapter lvSearchResultAdapter; // 查询结果
	private Handler lvSearchResultHandler; // 查询结果

	private LinearLayout llMyLocation;// 我的位置层
	private TextView tvAddress;// 地址
	private ProgressBar progress;// 进度条

	private Handler locationHandler;
	/**
	 * Null until the first fix arrives; refresh, paging and filter reloads all build coordinates
	 * from it.
	 */
	private Location currentLocation;

	private Handler addrHandler;
	private Geocoder coder;

	private Button btnFooterSearch;
	private Button btnFooterNearby;
	private Button btnFooterPost;
	private Button btnFooterUserCenter;
	private Button btnFooterMore;

	private LocationManagerProxy locationManager;
	private View channelPopView;
	private PopupWindow channelPopupWindow;
	private ListView channelPopViewLeft;
	private ListView channelPopViewRight;
	private List<Channel> channels = new ArrayList<Channel>();
	/**
	 * Created together with the popup on its first display and reused after that.
	 */
	private Handler channelsHanlder;

	/**
	 * Handlers are created here before onResume starts location updates, because a fix is posted
	 * to locationHandler. The task list is not built yet; it waits for the first fix.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 设置窗体风格
		setContentView(R.layout.nearby_tasks);

		// 获取全局Context
		appContext = (AppContext) getApplication();
		// Used from a background thread in loadAddr.
		coder = new Geocoder(this);

		// 初始化Handler
		addrHandler = getAddrHandler();
		locationHandler = getLocationHandler();

		// 初始化头部
		initHeader();

		// 初始化我的位置层
		initLocationBar();

		// 初始化底部栏
		initFooter();
	}

	/**
	 * 开始定位
	 * 
	 * @return
	 */
	private boolean enableMyLocation() {
		// Fetched again on each call, which happens on every resume and every tap on the
		// my-location bar.
		locationManager = LocationManagerProxy.getInstance(this);
		Criteria cri = new Criteria();
		// 粗略精度
		cri.setAccuracy(Criteria.ACCURACY_COARSE);
		// 不要求海拔
		cri.setAltitudeRequired(false);
		// 不要求方位
		cri.setBearingRequired(false);
		// 不允许产生资费
		cri.setCostAllowed(false);
		String best = locationManager.getBestProvider(cri, true);
		// Updates are requested at most every 2000 ms or every 10 m of movement, from the best
		// enabled provider for coarse, free positioning; with every provider disabled there is none.
		if (best != null)
			locationManager.requestLocationUpdates(best, 2000, 10, this);
		// Always returns true; no caller reads the result.
		return true;
	}

	/**
	 * 停止定位
	 */
	private void disableMyLocation() {
		// Relies on locationManager having been set by enableMyLocation, which onResume calls
		// before any onPause.
		locationManager.removeUpdates(this);
	}

	/**
	 * 显示频道选项
	 */
	private void showChannels() {
		// 如果没有创建
		if (channelPopupWindow == null) {
			// The popup, its lists, adapter and handler are built once; later calls only show it
			// again.
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			channelPopView = inflater.inflate(
					R.layout.filterbar_pop_center, null);
			channelPopViewLeft = (ListView) channelPopView
					.findViewById(R.id.lvFilterbarDistrict);
			channelPopViewRight = (ListView) channelPopView
					.findViewById(R.id.lvFilterbarLandmark);
			// 设置频道数据
			final FilterbarChannelAdapter adapter = new FilterbarChannelAdapter(
					this, channels);
			channelPopViewLeft.setAdapter(adapter);
			channelPopViewLeft
					.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int itemPosition, long itemId) {
							// Resets the highlight on the rows currently on screen (getChildCount
							// counts only visible rows), then marks the tapped one.
							for (int i = 0; i < channelPopViewLeft
									.getChildCount(); i++) {
								channelPopViewLeft.getChildAt(i)
										.setBackgroundColor(
												getResources()
														.getColor(android.R.color.transparent));
							}
							itemView.setBackgroundColor(getResources()
									.getColor(R.color.filter_bar_bg_n));
							// 显示类目
							AppConfig.activeChannelId = (int) itemId;
							// showTags treats itemId 0 as the all-channels choice.
							showTags(itemView, itemId);
						}
					});

			// 初始化Handler
			channelsHanlder = getChannelsHandler(adapter);
			// 如果频道数据为空则加载
			if (channels.isEmpty()) {
				// The first time only, a local entry with ChannelId 0 is put first so server
				// channels are appended after it by the channels handler.
				Channel cf = new Channel();
				cf.ChannelId = 0;
				cf.ChannelName = getString(R.string.all_channels);
				channels.add(cf);
				loadChannels(channelsHanlder);
			}

			// 创建PopupWindow对象
			channelPopupWindow = new PopupWindow(channelPopView,
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
			channelPopupWindow.setFocusable(true);
			channelPopupWindow.setOutsideTouchable(true);
			channelPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		}
		// Drops the popup down from the title bar each time.
		channelPopupWindow.showAsDropDown(tvTitle, 0, 0);
	}

	/**
	 * For the all choice, clears both filters, reloads page 1 and closes the popup. For a specific
	 * channel, fills the right list with that channel's tags behind a synthetic all entry.
	 */
	private void showTags(View itemView, long itemId) {
		// 如果选取的是全部
		if (itemId == 0) {
			channelUrlName = null;
			tagUrlName = null;
			tvTitle.setText("附近需求▼");
			AppConfig.activeTagId = 0;
			loadLvSearchResultData(channelUrlName, tagUrlName,
					new BigDecimal(currentLocation.getLatitude()),
					new BigDecimal(currentLocation.getLongitude()), keyword, 1,
					pageSize, isSelectAll, lvSearchResultHandler,
					UIHelper.LISTVIEW_ACTION_REFRESH);
			// 关闭popwindow
			channelPopupWindow.dismiss();
			// 隐藏右侧子类目
			channelPopViewRight.setVisibility(View.GONE);
		} else {
			// The Channel comes from the row view's tag, so the channel adapter must tag each row
			// with its Channel.
			final Channel channel = (Channel) itemView.getTag();
			List<Tag> tags = new ArrayList<Tag>();
			// 添加全部选项
			Tag t = new Tag();
			// Synthetic entry with TagId 0 and TagUrlName left unset; choosing it filters by
			// channel alone and titles the screen with the channel name.
			t.TagId = 0;
			t.TagName = getString(R.string.all);
			tags.add(t);
			tags.addAll(channel.Tags);

			// 绑定子类
			FilterbarTagAdapter adapter = new FilterbarTagAdapter(this, tags);
			channelPopViewRight.setAdapter(adapter);
			channelPopViewRight
					.setOnItemClickListener(new ListView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View itemView, int itemPosition, long itemId) {
							// 清空所有子项选中
							for (int i = 0; i < channelPopViewRight
									.getChildCount(); i++) {
								// Greys every visible tag row, then marks the tapped row orange.
								TextView tvItem = (TextView) channelPopViewRight
										.getChildAt(i).findViewById(
												R.id.tvCategoryName);
								tvItem.setTextColor(getResources().getColor(
										R.color.gray));
							}
							// 设置选中子项
							TextView tvItem = (TextView) itemView
									.findViewById(R.id.tvCategoryName);
							tvItem.setTextColor(getResources().getColor(
									R.color.orange));
							Tag tag = (Tag) itemView.getTag();
							AppConfig.activeTagId = tag.TagId;
							// 设置频道类目名
							channelUrlName = channel.ChannelUrlName;
							tagUrlName = tag.TagUrlName;
							if (tag.TagId != 0) {
								tvTitle.setText("附近需求（" + tag.TagName + "▼）");
							} else {
								tvTitle.setText("附近需求（" + channel.ChannelName
										+ "▼）");
							}

							// 刷新任务列表
							loadLvSearchResultData(channelUrlName, tagUrlName,
									new BigDecimal(currentLocation
											.getLatitude()), new BigDecimal(
											currentLocation.getLongitude()),
									keyword, 1, pageSize, isSelectAll,
									lvSearchResultHandler,
									UIHelper.LISTVIEW_ACTION_REFRESH);

							// 关闭popwindow
							channelPopupWindow.dismiss();
						}
					});
			// The tag column is shown only after a specific channel is picked.
			channelPopViewRight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 加载频道
	 * 
	 * @param handler
	 */
	private void loadChannels(final Handler handler) {
		// Fetches channels off the UI thread and posts what 1 with the ListResult, or what -1 with
		// the exception.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					// 查询数据
					ListResult<Channel> result = appContext.getChannels();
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

	/**
	 * Runs on the UI thread. A successful result is appended after the placeholder entry and the
	 * adapter is refreshed. A failed result or an exception both toast the same error.
	 */
	private Handler getChannelsHandler(final BaseAdapter adapter) {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					ListResult<Channel> result = (ListResult<Channel>) msg.obj;
					// 处理频道数据
					if (result.isSuccess()) {
						channels.addAll(result.getDatas());
						adapter.notifyDataSetChanged();
					} else {
						// 显示错误信息
						UIHelper.ToastMessage(NearbyTasks.this,
								R.string.channel_load_error);
					}
				} else if (msg.what == -1) {
					// 显示错误信息
					UIHelper.ToastMessage(NearbyTasks.this,
							R.string.channel_load_error);
				}
			}
		};
	}

	/**
	 * 析构函数
	 */
	protected void onDestroy() {
		// Stops updates and releases the location proxy. The global selection ids are reset so
		// other screens do not inherit this screen's filter.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
			locationManager.destory();
		}
		locationManager = null;
		AppConfig.activeTagId = 0;
		AppConfig.activeChannelId = 0;
		super.onDestroy();
	}

	/**
	 * Each resume requests a new fix, and that fix reloads page 1 with the current filters.
	 */
	protected void onResume() {
		super.onResume();
		enableMyLocation();
	}

	protected void onPause() {
		// Hides the address spinner, clears the global selection ids and stops location updates.
		progress.setVisibility(View.GONE);
		AppConfig.activeChannelId = 0;
		AppConfig.activeTagId = 0;
		disableMyLocation();
		super.onPause();
	}

	/**
	 * 初始化头部
	 */
	private void initHeader() {
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(UIHelper.finish(this));
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.nearby_task);
		tvTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup opens only after a fix, because every filter choice reloads using
				// currentLocation.
				if (currentLocation != null) {
					showChannels();
				}
			}
		});
		ibtnTopRight = (Button) findViewById(R.id.ibtnTopRight);
		ibtnTopRight.setText(R.string.map);
		ibtnTopRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sends the shown address text and the coordinates; with no fix yet, both
				// coordinates stay 0.
				String address = null;
				if (tvAddress != null) {
					address = tvAddress.getText().toString();
				}
				double lat = 0;
				if (currentLocation != null) {
					lat = currentLocation.getLatitude();
				}
				double lng = 0;
				if (currentLocation != null) {
					lng = currentLocation.getLongitude();
				} // 跳转至地图查看任务
				UIHelper.showMapTasks(NearbyTasks.this, address, lat, lng);
				
			}
		});
	}

	/**
	 * The suppression covers the getDrawable call below.
	 */
	@SuppressWarnings("deprecation")
	/**
	 * 初始化底部栏
	 */
	private void initFooter() {
		// 查找按钮
		btnFooterSearch = (Button) findViewById(R.id.btn_footer_search);
		btnFooterNearby = (Button) findViewById(R.id.btn_footer_nearby);
		btnFooterPost = (Button) findViewById(R.id.btn_footer_post);
		btnFooterUserCenter = (Button) findViewById(R.id.btn_footer_usercenter);
		btnFooterMore = (Button) findViewById(R.id.btn_footer_more);

		// 为搜索按钮绑定事件
		btnFooterSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 显示主页
				UIHelper.showHome(NearbyTasks.this);
			}
		});

		// 设置按钮样式
		btnFooterNearby.setBackgroundResource(R.drawable.bg_bottom_p);
		// setCompoundDrawables draws nothing without bounds, so the icon is sized to its intrinsic
		// width and height first.
		Drawable top = getResources().getDrawable(R.drawable.ico_nearby_p);
		top.setBounds(0, 0, top.getIntrinsicWidth(), top.getIntrinsicHeight());
		btnFooterNearby.setCompoundDrawables(null, top, null, null);

		// 为发布任务按钮添加事件
		btnFooterPost.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转至发布任务页
				UIHelper.showPostTask(NearbyTasks.this, appContext);
			}
		});

		// 为用户中心按钮添加事件
		btnFooterUserCenter.setOnClickListener(UIHelper.showUserCenter(this, appContext));

		// 为更多按钮添加事件
		btnFooterMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 跳转至更多页面
				UIHelper.showMore(NearbyTasks.this);
			}
		});
	}

	/**
	 * 初始化我的位置层
	 */
	private void initLocationBar() {
		// 获取地址层
		tvAddress = (TextView) findViewById(R.id.tvAddress);

		// 获取我的位置按钮
		llMyLocation = (LinearLayout) findViewById(R.id.llMyLocation);
		// Asks for a new fix; its arrival repeats the address lookup and the page 1 reload.
		llMyLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 重新定位
				enableMyLocation();
			}
		});

		// 获取进度条
		progress = (ProgressBar) findViewById(R.id.progress);
	}

	/**
	 * 加载地址
	 * 
	 * @param handler
	 * @param currentLocation
	 */
	private void loadAddr(final Handler handler, final Location currentLocation) {
		// Reverse-geocodes up to 3 addresses and uses the first: sub-locality, then feature name,
		// then the nearby suffix. No result posts the unknown-address text with what 0. An
		// exception posts what -1, which leaves the bar unchanged.
		new Thread() {
			public void run() {
				Message msg = new Message();
				try {
					List<Address> address = coder.getFromLocation(
							currentLocation.getLatitude(), currentLocation
									.getLongitude(), 3);
					// 取第一个地址
					if (address != null && address.size() > 0) {
						Address addres = address.get(0);
						StringBuilder sb = new StringBuilder(String.valueOf(addres.getSubLocality()));
						sb.append(addres.getFeatureName());
						sb.append("附近");
						msg.obj = sb.toString();
					} else {
						msg.obj = "未知地址";
					}
					msg.what = 0;
				} catch (Exception e) {
					msg.what = -1;
				}
				handler.sendMessage(msg);
			}
		}.start();
	}

	private Handler getAddrHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				// 设置进度条
				if (progress != null) {
					progress.setVisibility(View.GONE);
				}
				// 设置地址
				if (msg.what == 0) {
					tvAddress.setText((String) msg.obj);
				}
			}
		};
	}

	/**
	 * 定位结果Handler
	 * 
	 * @return
	 */
	private Handler getLocationHandler() {
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					// Each fix, the first or one asked for again, sets currentLocation. The title
					// click, refresh and paging code all read it, which is why the title click
					// checks it for null.
					currentLocation = (Location) msg.obj;
					// 加载地址
					loadAddr(addrHandler, currentLocation);
					// 初始化任务列表（只一次），再按新位置加载
					if (lvSearchResult == null)
						initSearchResult();
					// Every fix reloads page 1 at the new position with the current filters.
					initSearchResultData(currentLocation);
				} else {
					UIHelper.showMessage(NearbyTasks.this,
							getString(R.string.location_fail));
				}
			}
		};
	}

	/**
	 * 初始化查询结果
	 */
	private void initSearchResult() {
		lvSearchResultAdapter = new TaskNearbyAdapter(this, lvSearchResultData);
		lvSearchResult_footer = getLayoutInflater().inflate(
				R.layout.listview_footer, null);
		lvSearchResult_foot_more = (TextView) lvSearchResult_footer
				.findViewById(R.id.listview_foot_more);
		lvSearchResult_foot_progress = (ProgressBar) lvSearchResult_footer
				.findViewById(R.id.listview_foot_progress);
		lvSearchResult = (PullToRefreshListView) findViewById(R.id.plvSearchResult);
		lvSearchResult.addFooterView(lvSearchResult_footer);// 添加底部视图
															// 必须在setAdapter前
		lvSearchResult.setAdapter(lvSearchResultAdapter);
		lvSearchResult
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition,
							long id) {
						// Ignores position 0, rows with id 0 and the footer; any other row's id is
						// passed on as the task id.
						if (itemPosition != 0 && id != 0 && itemView != lvSearchResult_footer) {
							// 显示任务详情
							UIHelper.showTaskInfo(NearbyTasks.this, (int) id);
						}
					}
				});
		// Both scroll callbacks are forwarded to PullToRefreshListView so its pull header keeps
		// working. When scrolling stops, this listener checks whether the footer is the last
		// visible row.
		lvSearchResult.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				lvSearchResult.onScrollStateChanged(view, scrollState);
				if (lvSearchResultData.isEmpty()) {
					return;
				}
				boolean scrollEnd = false;
				try {
					// If looking up the footer's position throws, the list is treated as not
					// scrolled to the end.
					if (view.getPositionForView(lvSearchResult_footer) == view
							.getLastVisiblePosition()) {
						scrollEnd = true;
					}
				} catch (Exception e) {
					scrollEnd = false;
				}

				// The list's tag holds the state set by the result handler; only the "more" state
				// starts a next-page load.
				int lvDataState = StringUtils.toInt(lvSearchResult.getTag());
				// 列表状态1：还有更多数据
				if (scrollEnd && lvDataState == UIHelper.LISTVIEW_DATA_MORE) {
					lvSearchResult_foot_more.setText(R.string.load_ing);
					lvSearchResult_foot_progress.setVisibility(View.VISIBLE);
					// 当前pageIndex
					loadLvSearchResultData(channelUrlName, tagUrlName,
							new BigDecimal(currentLocation.getLatitude()),
							new BigDecimal(currentLocation.getLongitude()),
							keyword, pageIndex + 1, pageSize, isSelectAll,
							lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_SCROLL);
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				lvSearchResult.onScroll(view, firstVisibleItem, visibleItemCount,
						totalItemCount);
			}
		});
		lvSearchResult.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
			public void onRefresh() {
				// When offline this only toasts; the load is still tried, and its failure reaches
				// the handler as a load error.
				if (!appContext.isNetworkConnected()) {
					UIHelper.ToastMessage(NearbyTasks.this, R.string.network_not_connected);
				}
				// 重新加载数据
				loadLvSearchResultData(channelUrlName, tagUrlName,
						new BigDecimal(currentLocation.getLatitude()),
						new BigDecimal(currentLocation.getLongitude()),
						keyword, 1, pageSize, isSelectAll, lvSearchResultHandler,
						UIHelper.LISTVIEW_ACTION_REFRESH);
			}
		});
	}

	/**
	 * 初始化查询结果数据
	 */
	private void initSearchResultData(Location currentLocation) {
		// The handler is rebuilt on each fix but always wraps the same list views.
		lvSearchResultHandler = this.getLvSearchResultHandler(lvSearchResult,
				lvSearchResultAdapter, lvSearchResult_foot_more,
				lvSearchResult_foot_progress, pageSize);
		loadLvSearchResultData(channelUrlName, tagUrlName, new BigDecimal(
				currentLocation.getLatitude()), new BigDecimal(currentLocation
				.getLongitude()), keyword, 1, pageSize, isSelectAll,
				lvSearchResultHandler, UIHelper.LISTVIEW_ACTION_REFRESH);
	}

	/**
	 * 任务列表Handler，列表状态：1还有更多、3已全部加载、4为空
	 * 
	 * @param lv
	 * @param adapter
	 * @param more
	 * @param progress
	 * @param pageSize
	 * @return
	 */
	private Handler getLvSearchResultHandler(
			final PullToRefreshListView lv, final BaseAdapter adapter,
			final TextView more, final ProgressBar progress,
			final int pageSize) {
		// msg.what is the number of tasks returned, or -1; msg.arg1 is the action that started the
		// load.
		return new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what >= 0) {
					// Data is merged before the state is set. With pageSize 10: 10 tasks mark
					// "more", 6 tasks mark "full".
					handleLvSearchResultData(msg.obj, msg.arg1);
					if (msg.what < pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_FULL);
						more.setText(R.string.load_full);
					} else if (msg.what == pageSize) {
						lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
						more.setText(R.string.load_more);
					}
					adapter.notifyDataSetChanged();
				} else if (msg.what == -1) {
					// 有异常--显示加载出错
					lv.setTag(UIHelper.LISTVIEW_DATA_MORE);
					more.setText(R.string.load_error);
				}
				// 显示加载为空
				if (adapter.getCount() == 0) {
					lv.setTag(UIHelper.LISTVIEW_DATA_EMPTY);
					more.setText(R.string.load_empty);
				}
				progress.setVisibility(View.GONE);
				// Clears the paging guard so new loads can start.
				isScrollLoading = false;

				// Only a refresh closes the pull header and jumps to the top; a scroll load keeps
				// the user's position.
				if (msg.arg1 == UIHelper.LISTVIEW_ACTION_REFRESH) {
					lv.onRefreshComplete(getString(R.string.pull_to_refresh_update)
							+ new Date().toLocaleString());
					lv.setSelection(0);
				}
			}
		};
	}

	/**
	 * 加载查询任务结果，参数：频道名称、类目名称、纬度、经度、关键字、页码、每页数量
	 * 
	 * @param channel
	 * @param tag
	 * @param lat
	 * @param lng
	 * @param keyword
	 * @param pageIndex
	 * @param pageSize
	 * @param isSelectAll
	 * @param handler
	 * @param action 1初始化、2下拉刷新、3底部获取更多
	 */
	private void loadLvSearchResultData(final String channel, final String tag,
			final BigDecimal lat, final BigDecimal lng, final String keyword,
			final Integer pageIndex, final Integer pageSize,
			final boolean isSelectAll, final Handler handler, final int action) {
		// Only scroll loads set the guard, so a refresh is dropped while a page is loading, but
		// two refreshes can run at once.
		if (isScrollLoading == false) {
			isScrollLoading = (action == UIHelper.LISTVIEW_ACTION_SCROLL);
			new Thread() {
				public void run() {
					Message msg = new Message();
					// 当action为底部获取更多或顶部下拉刷新，isRefresh为true，默认false
					boolean isRefresh = ((action == UIHelper.LISTVIEW_ACTION_SCROLL) || (action == UIHelper.LISTVIEW_ACTION_REFRESH));
					try {
						PageResult<Task> pageResult = appContext.taskSearchNearby(
								channel, tag, keyword, lat, lng, pageIndex,
								pageSize, isSelectAll, isRefresh);

						// msg.what carries the number of tasks returned, or -1 on an exception or
						// a failed result, which the handler shows as a load error. Example:
						// pageSize 10 with 10 tasks returned sets state 1 (more); 4 returned sets
						// state 3 (all loaded).
						msg.what = (pageResult.isSuccess()) ? pageResult
								.getDatas().size() : -1;
						msg.obj = pageResult;
					} catch (Exception e) {
						e.printStackTrace();
						msg.what = -1;
						msg.obj = e;
					}
					// The action goes in arg1 so the handler knows whether to replace or append.
					msg.arg1 = action;
					handler.sendMessage(msg);
				}
			}.start();
		} else if (action == UIHelper.LISTVIEW_ACTION_REFRESH) {
			// 正在加载更多，刷新被丢弃：结束下拉刷新头部
			lvSearchResult.onRefreshComplete(getString(R.string.pull_to_refresh_update)
					+ new Date().toLocaleString());
		}
	}

	/**
	 * 处理查询任务结果
	 * 
	 * @param resultData
	 * @param actionType
	 */
	@SuppressWarnings("unchecked")
	private void handleLvSearchResultData(Object resultData, int actionType) {
		PageResult<Task> pageResult = (PageResult<Task>) resultData;
		// Keeps the previous pageIndex when the result has no pager.
		if (pageResult.getPager() != null) {
			this.pageIndex = pageResult.getPager().PageIndex;
		}
		// Init and refresh replace the list, scroll appends to it, and any other action leaves it
		// unchanged.
		switch (actionType) {
		case UIHelper.LISTVIEW_ACTION_INIT:
		case UIHelper.LISTVIEW_ACTION_REFRESH:
			this.lvSearchResultData.clear();
			this.lvSearchResultData.addAll(pageResult.getDatas());
			break;
		case UIHelper.LISTVIEW_ACTION_SCROLL:
			this.lvSearchResultData.addAll(pageResult.getDatas());
			break;
		}
	}

	/**
	 * Treats the first non-null fix as final: updates are removed so periodic fixes do not keep
	 * reloading, and the fix goes to locationHandler, which does the reload.
	 */
	public void onLocationChanged(Location location) {
		if (location != null) {
			// 移除更新
			locationManager.removeUpdates(this);
			Message msg = new Message();
			msg.obj = location;
			msg.what = 0;
			if (locationHandler != null) {
				locationHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * Provider and status changes are ignored.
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
}
