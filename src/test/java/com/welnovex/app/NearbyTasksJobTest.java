package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.welnovex.app.ui.Home;
import com.welnovex.app.ui.MapTasks;
import com.welnovex.app.ui.NearbyTasks;
import com.welnovex.app.ui.TaskInfo;
import com.welnovex.stubs.host.DeviceGeocoder;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.Test;

public class NearbyTasksJobTest extends JobTestBase {

	/** Posts a task as alice at the given point, through the app's own client; answers its id. */
	private int post(String title, int tagId, double lat, double lng) {
		// The false argument keeps this login from being remembered. The logout below leaves the
		// screens to run logged out.
		assertTrue(app.userCenterLogin("alice", "alice123", false).isSuccess());
		// The deadline is three days ahead: 3 × 86,400,000 ms.
		assertTrue(app.taskPost(0, title, "描述" + title, "", 100, false, false, 1,
				new Date(System.currentTimeMillis() + 86400000L * 3), tagId, 0, "13800000001", null, "上海", "黄浦区",
				"上海市黄浦区" + title, new BigDecimal(lat), new BigDecimal(lng), false).isSuccess());
		// This takes the newest post from a first page of size 1.
		int id = app.userCenterPosts(AppConfig.TASKS_ALL, 1, 1, false, true).getDatas().get(0).Id;
		app.userCenterLogout();
		return id;
	}

	/** The device's GPS reports its position to the screens listening for it. */
	private void locate() {
		locate(LATITUDE, LONGITUDE);
	}

	private void locate(double lat, double lng) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setTime(System.currentTimeMillis());
		// setLastKnownLocation only stores a fix. simulateLocation also hands it to the screens'
		// listeners.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Taps the list's row at the position as the user does (its view, its id). */
	private static void tapRow(ListView list, int position) {
		// getChildAt counts from the first visible row. A row off screen is built by the adapter
		// instead.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** Opens the title's filter, waits for its channels and taps the channel's and the tag's rows; answers the channel list. */
	private ListView pickTag(NearbyTasks nearby, int channel, int tag) throws Exception {
		click(nearby, R.id.tvTitle);
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		final ListView channels = (ListView) popup.getContentView().findViewById(R.id.lvFilterbarDistrict);
		// The channel list is complete at 8 rows, with "全部" at 0.
		waitFor(() -> channels.getAdapter().getCount() == 8);
		tapRow(channels, channel);
		tapRow((ListView) popup.getContentView().findViewById(R.id.lvFilterbarLandmark), tag);
		return channels;
	}

	private NearbyTasks openNearby() throws Exception {
		Home home = launch(Home.class, new Intent(app, Home.class));
		click(home, R.id.btnNearbyTask);
		NearbyTasks nearby = next(home);
		locate();
		return nearby;
	}

	@Test
	public void nearbyTasksByChannelAndTagLeadToTask() throws Exception {
		// The far task is posted first, yet the near one must lead the list.
		int move = post("远处的搬家", 21, 31.30, 121.50);
		post("近处的保洁", 11, 31.231, 121.474);
		final NearbyTasks nearby = openNearby();
		final ListView list = (ListView) nearby.findViewById(R.id.plvSearchResult);
		// the pull header, the tasks nearest first, the footer
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		assertEquals("近处的保洁", ((TextView) list.getAdapter().getView(1, null, list)
				.findViewById(R.id.tvTaskTitle)).getText().toString());

		pickTag(nearby, 2, 1); // 搬运跑腿, 搬家
		assertEquals("附近需求（搬家▼）", text(nearby, R.id.tvTitle));
		// Three rows: header, the single 搬家 task, footer.
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getAdapter().getItemId(1) == move);

		tapRow(list, 1);
		Intent task = shadowOf(nearby).getNextStartedActivity();
		assertEquals(TaskInfo.class.getName(), task.getComponent().getClassName());
		assertEquals(move, task.getIntExtra("taskId", 0));
	}

	@Test
	public void offlineEachFilterShowsItsOwnCachedTasks() throws Exception {
		final int errand = post("近处的跑腿", 22, 31.232, 121.475);
		post("近处的开荒", 12, 31.231, 121.474);
		final NearbyTasks nearby = openNearby();
		final ListView list = (ListView) nearby.findViewById(R.id.plvSearchResult);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 3);
		final int all = list.getAdapter().getCount();
		final ListView channels = pickTag(nearby, 2, 2); // 搬运跑腿, 跑腿代办
		waitFor(() -> list.getAdapter().getCount() == 3 && list.getAdapter().getItemId(1) == errand);

		// offline, 全部 again: the cached list of all tasks, not the last cached one (跑腿代办)
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(nearby, R.id.tvTitle);
		tapRow(channels, 0);
		// The all-tasks count from before the filter, served from the cache.
		waitFor(() -> list.getAdapter().getCount() == all);
	}

	@Test
	public void mapShowsTasksWithinItsBoundsAndPinOpensTask() throws Exception {
		post("远处的洗车", 61, 31.30, 121.50);
		final int near = post("广场边的家教", 71, 31.226, 121.469);
		NearbyTasks nearby = openNearby();
		click(nearby, R.id.ibtnTopRight);
		final MapTasks map = next(nearby);
		final MapView mapView = (MapView) map.findViewById(R.id.mapView);
		// one overlay for my location, one for the task pins: only the near task is within the map
		waitFor(() -> mapView.getOverlays().size() == 2);
		// GeoPoint takes microdegrees: 31.226° gives 31226000. The tap lands 5 px above the pin's
		// anchor point.
		Point pin = mapView.getProjection().toPixels(new GeoPoint(31226000, 121469000), null);
		touch(mapView, MotionEvent.ACTION_DOWN, pin.x, pin.y - 5);
		touch(mapView, MotionEvent.ACTION_UP, pin.x, pin.y - 5);
		assertEquals(View.VISIBLE, map.findViewById(R.id.llSelectedTask).getVisibility());
		assertEquals("广场边的家教", text(map, R.id.tvTaskTitle));
		assertEquals("￥100", text(map, R.id.tvAmount));

		click(map, R.id.llSelectedTask);
		Intent task = shadowOf(map).getNextStartedActivity();
		assertEquals(TaskInfo.class.getName(), task.getComponent().getClassName());
		assertEquals(near, task.getIntExtra("taskId", 0));
	}

	@Test
	public void pagesLoadOnScrollToTheEndAndPullRefreshesFirstPage() throws Exception {
		// 11 tasks of tag 62. The first page shows 10 of them, plus header and footer, which makes
		// 12. The next page adds the 11th, which makes 13.
		for (int i = 1; i <= 11; i++)
			post("汽车保养" + i, 62, 31.25, 121.48);
		final NearbyTasks nearby = openNearby();
		final ListView list = (ListView) nearby.findViewById(R.id.plvSearchResult);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		pickTag(nearby, 6, 2); // 汽车服务, 汽车保养
		final TextView more = (TextView) list.findViewById(R.id.listview_foot_more);
		waitFor(() -> list.getAdapter().getCount() == 12 && "更多".equals(more.getText().toString()));

		// the user drags the list up until its footer shows: the next page is added
		touch(list, MotionEvent.ACTION_DOWN, 100, 400);
		// The drag goes from y=400 up to -2000, far enough to bring the footer into view.
		for (int y = 380; y >= -2000; y -= 20)
			touch(list, MotionEvent.ACTION_MOVE, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, -2000);
		waitFor(() -> list.getAdapter().getCount() == 13 && "已加载全部".equals(more.getText().toString()));

		// a new task nearer than the others of that tag: pulling the list down reloads the first page with it on top
		final int newest = post("汽车保养新", 62, 31.233, 121.476);
		// The list goes back to the top, so the pull header can be dragged out.
		list.setSelection(0);
		shadowOf(Looper.getMainLooper()).idle();
		touch(list, MotionEvent.ACTION_DOWN, 100, 50);
		for (int y = 60; y <= 600; y += 20)
			touch(list, MotionEvent.ACTION_MOVE, 100, y);
		touch(list, MotionEvent.ACTION_UP, 100, 600);
		// The refresh replaces the list with the first page: the new task on top and 10 tasks
		// again, which makes 12.
		waitFor(() -> list.getAdapter().getItemId(1) == newest && list.getAdapter().getCount() == 12);
	}

	@Test
	public void eachNewFixMovesTheAddressAndTheListWhichKeepsOneFooter() throws Exception {
		// The Beijing task comes first only once the device is in Beijing.
		final int far = post("北京的保洁", 11, 39.9087, 116.3975);
		final NearbyTasks nearby = openNearby();
		final ListView list = (ListView) nearby.findViewById(R.id.plvSearchResult);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
		// a tag with no task empties the list; a fix after that still leaves one footer
		final ListView channels = pickTag(nearby, 2, 2); // 搬运跑腿, 跑腿代办
		waitFor(() -> "暂无数据".equals(text(nearby, R.id.listview_foot_more)));
		// A tap on the location bar makes the screen act on the next fix.
		click(nearby, R.id.llMyLocation);
		// The geocoder is placed before the fix arrives, so the address lookup finds 外滩.
		DeviceGeocoder.place(31.2400, 121.4900, "上海市", "黄浦区", "外滩");
		((TextView) nearby.findViewById(R.id.listview_foot_more)).setText(""); // to see the fix's own reload answer
		locate(31.2400, 121.4900);
		waitFor(() -> "黄浦区外滩附近".equals(text(nearby, R.id.tvAddress)) && "暂无数据".equals(text(nearby, R.id.listview_foot_more)));
		// Reloading an empty list must not add a second footer.
		assertEquals(1, list.getFooterViewsCount());

		// all tasks again; the user, now in Beijing, taps the location bar: address and nearest task follow
		click(nearby, R.id.tvTitle);
		tapRow(channels, 0);
		waitFor(() -> list.getAdapter().getCount() > 2);
		click(nearby, R.id.llMyLocation);
		DeviceGeocoder.place(39.9087, 116.3975, "北京市", "东城区", "天安门");
		locate(39.9087, 116.3975);
		waitFor(() -> "东城区天安门附近".equals(text(nearby, R.id.tvAddress)) && list.getAdapter().getItemId(1) == far);
	}
}
