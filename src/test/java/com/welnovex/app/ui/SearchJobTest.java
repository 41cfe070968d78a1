/*
 * Drives Home's channel grid and the search screens against the test server, reading lists the way
 * a user sees them. rows() and tap() walk the laid-out child views and take each row's first
 * visible non-empty TextView, so the checks hold whatever layout a row uses. Filter popups are
 * found through the latest popup window after idling the main looper, and location-based ordering
 * is exercised by feeding a simulated GPS fix. Some tests change shared state (remembered
 * keywords, network availability, the API url system property); the network and the url are put
 * back afterwards.
 */
package com.welnovex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovex.app.JobTestBase;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Home's channel grid, more channels, search with remembered keywords, and the search result. */
public class SearchJobTest extends JobTestBase {

	private Home home() throws Exception {
		Home home = launch(Home.class, new Intent(app, Home.class));
		final GridView grid = (GridView) home.findViewById(R.id.gvChannel);
		// Waits for 8 laid-out grid children, so that later lookups by grid position find real
		// views.
		waitFor(() -> grid.getChildCount() == 8);
		return home;
	}

	/** The texts of a list's rows (each row's first TextView with text). */
	private static List<String> rows(final ListView list) {
		// Idles first so pending adapter updates reach the views before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		int end = list.getCount() - list.getFooterViewsCount() - list.getFirstVisiblePosition();
		// Works in child-index space (position minus first visible): it skips headers and stops
		// before footers or at the last laid-out child; e.g. 1 header, 3 rows, 1 footer, first
		// visible 0 gives i = 1, 2, 3.
		for (int i = list.getHeaderViewsCount() - list.getFirstVisiblePosition(); i < Math.min(end, list.getChildCount()); i++) {
			String text = firstText(list.getChildAt(i));
			// Rows with no visible text are left out instead of being listed as null.
			if (text != null)
				texts.add(text);
		}
		return texts;
	}

	private static String firstText(View view) {
		// Depth-first: only the TextView's own visibility is checked, so a visible TextView inside
		// a hidden parent still counts.
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0)
			return ((TextView) view).getText().toString();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = firstText(((ViewGroup) view).getChildAt(i));
				if (text != null)
					return text;
			}
		return null;
	}

	/** Taps the list row showing the text. */
	private static void tap(ListView list, String text) {
		shadowOf(Looper.getMainLooper()).idle();
		for (int i = 0; i < list.getChildCount(); i++)
			if (text.equals(firstText(list.getChildAt(i)))) {
				// Adapter position = first visible position + child index.
				int position = list.getFirstVisiblePosition() + i;
				list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Fails and lists the rows that are shown, so the message tells what was there instead.
		throw new AssertionError(text + " not in " + rows(list));
	}

	private ListView popupList(int id) {
		shadowOf(Looper.getMainLooper()).idle();
		// Uses the latest popup window, so it must be called after the tap that opens the popup it
		// wants.
		return (ListView) shadowOf(app).getLatestPopupWindow().getContentView().findViewById(id);
	}

	private static void waitForRows(final ListView list, final String... texts) throws Exception {
		// Exact contents and order; with no texts it waits for a list with no data rows.
		waitFor(() -> rows(list).equals(Arrays.asList(texts)));
	}

	/** Home's channel at that grid position, opened on its search result. */
	private SearchResult channel(int position) throws Exception {
		Home home = home();
		((GridView) home.findViewById(R.id.gvChannel)).getChildAt(position).performClick();
		return next(home);
	}

	/** Orders the result 离我最近. */
	private void nearestFirst(SearchResult result) {
		click(result, R.id.btnFilterbarOrder);
		// Taps the entry in the order popup that the filter-bar button opened.
		tap(popupList(R.id.lvFilterbarOrder), "离我最近");
	}

	/** A fix at Lujiazui, beside 快修家电's shop. */
	private void fixAtLujiazui() {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(31.2397);
		here.setLongitude(121.4998);
		// Feeds the fix through the LocationManager shadow, as if the GPS provider had reported
		// it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
	}

	private static ListView results(SearchResult screen) {
		return (ListView) screen.findViewById(R.id.plvSearchResult);
	}

	private static String started(Activity from) {
		// Consumes the next started activity, so each call checks the next screen that was opened.
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void homeShowsChannelsAndLeadsOn() throws Exception {
		Home home = home();
		GridView grid = (GridView) home.findViewById(R.id.gvChannel);
		assertEquals("专业清洁", firstText(grid.getChildAt(0)));
		// The eighth and last grid cell.
		assertEquals("更多", firstText(grid.getChildAt(7)));
		click(home, R.id.btnNearbyProduct);
		assertEquals(NearbySuppliers.class.getName(), started(home));
		click(home, R.id.btnNearbyTask);
		assertEquals(NearbyTasks.class.getName(), started(home));
		click(home, R.id.btn_footer_more);
		assertEquals(More.class.getName(), started(home));

		// Grid position 4 opens the channel whose name the result's channel button shows below.
		grid.getChildAt(4).performClick();
		SearchResult result = next(home);
		assertEquals("家电数码", text(result, R.id.btnFilterbarChannel));
		assertEquals("商家", text(result, R.id.tvTitle));
		waitForRows(results(result), "快修家电");
		assertEquals("已加载全部", text(result, R.id.listview_foot_more));
	}

	@Test
	public void moreChannelsLeadsToATagsSuppliers() throws Exception {
		Home home = home();
		((GridView) home.findViewById(R.id.gvChannel)).getChildAt(7).performClick();
		MoreChannels more = next(home);
		ListView channels = (ListView) more.findViewById(R.id.lvCategory);
		waitFor(() -> channels.getCount() == 8);
		// The channel list's first entry is the all-channels entry, ahead of the channels
		// themselves.
		assertEquals("全部频道", rows(channels).get(0));
		tap(channels, "专业清洁");
		ListView tags = (ListView) more.findViewById(R.id.lvTag);
		// Tapping a channel fills the tag list for that channel, with "全部" first.
		assertEquals(Arrays.asList("全部", "日常保洁", "开荒保洁"), rows(tags));
		tap(tags, "开荒保洁");
		SearchResult result = next(more);
		assertEquals("开荒保洁", text(result, R.id.btnFilterbarChannel));
		waitForRows(results(result), "洁净家政");
	}

	@Test
	public void searchRemembersAndClearsKeywords() throws Exception {
		Home home = home();
		click(home, R.id.ivSearch);
		// Built through a controller so it can be paused and restarted below, which reloads the
		// remembered keywords.
		ActivityController<Search> controller = Robolectric.buildActivity(Search.class,
				shadowOf(home).getNextStartedActivity()).setup();
		Search search = controller.get();
		((EditText) search.findViewById(R.id.etKeyword)).setText("空调");
		click(search, R.id.btnSearch);
		SearchResult result = next(search);
		assertEquals("搜索", text(result, R.id.tvTitle));
		assertEquals(" - 空调", text(result, R.id.tvKeyword));
		waitForRows(results(result), "快修家电");

		// The keyword must be readable from storage before the restart, or the list could come
		// back empty.
		waitFor(() -> app.readKeywords().isSuccess());
		controller.pause().stop().restart().start().resume();
		ListView keywords = (ListView) search.findViewById(R.id.lvPreKeywords);
		waitForRows(keywords, "空调");
		tap(keywords, "空调");
		assertEquals(SearchResult.class.getName(), started(search));

		click(search, R.id.btnClear);
		// Clearing empties both the remembered list and the keyword box.
		waitForRows(keywords);
		assertEquals("", text(search, R.id.etKeyword));
	}

	@Test
	public void everyRememberedKeywordIsLaidOut() throws Exception {
		// Saved oldest first and expected back newest first.
		for (String keyword : new String[] { "开荒", "电脑", "上门", "火星维修" })
			app.saveKeyword(keyword);
		Search search = launch(Search.class, new Intent(app, Search.class));
		ListView keywords = (ListView) search.findViewById(R.id.lvPreKeywords);
		waitForRows(keywords, "火星维修", "上门", "电脑", "开荒");
		View last = keywords.getChildAt(3);
		// The fourth row has a height and lies inside the list's bounds, so all four rows fit on
		// screen.
		assertTrue(last.getHeight() > 0 && last.getTop() > 0 && last.getBottom() <= keywords.getHeight());
	}

	@Test
	public void searchFromAResultKeepsItsChannel() throws Exception {
		SearchResult result = channel(4);
		app.saveKeyword("开荒");
		click(result, R.id.ibtnTopRight);
		Search search = next(result);
		((EditText) search.findViewById(R.id.etKeyword)).setText("空调");
		click(search, R.id.btnSearch);
		SearchResult typed = next(search);
		// Searching from a channel's result keeps that channel.
		assertEquals("家电数码", text(typed, R.id.btnFilterbarChannel));
		waitForRows(results(typed), "快修家电");

		ListView keywords = (ListView) search.findViewById(R.id.lvPreKeywords);
		waitForRows(keywords, "开荒");
		tap(keywords, "开荒");
		SearchResult tapped = next(search);
		assertEquals("家电数码", text(tapped, R.id.btnFilterbarChannel));
		// The same channel with the keyword "开荒" finds nothing, so the channel was sent with the
		// tapped keyword.
		waitFor(() -> "暂无数据".equals(text(tapped, R.id.listview_foot_more)));
	}

	@Test
	public void nearestFirstWaitsForAFixAndLoadsOnceItCame() throws Exception {
		SearchResult result = channel(4);
		ListView list = results(result);
		waitForRows(list, "快修家电");
		nearestFirst(result);
		// With no fix yet, the nearest-first order shows the waiting toast and then fails the
		// load.
		waitFor(() -> "等待定位，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> "加载失败".equals(text(result, R.id.listview_foot_more))); // the failure's reply follows the message

		fixAtLujiazui();
		// Once there is a fix, choosing the same order again loads normally.
		nearestFirst(result);
		waitFor(() -> "已加载全部".equals(text(result, R.id.listview_foot_more)));
		assertEquals(Arrays.asList("快修家电"), rows(list));
	}

	@Test
	public void searchResultFiltersByBarAndOpensASupplier() throws Exception {
		SearchResult result = channel(0);
		ListView list = results(result);
		waitForRows(list, "洁净家政");
		// A real drag gesture, so the list's pull-to-refresh path runs and sets the last-updated
		// text.
		pull(list);
		waitFor(() -> text(result, R.id.head_lastUpdatedTextView).startsWith("最近更新："));
		assertEquals(Arrays.asList("洁净家政"), rows(list));

		click(result, R.id.btnFilterbarDistrict);
		ListView districts = popupList(R.id.lvFilterbarDistrict);
		waitFor(() -> rows(districts).size() == 4);
		tap(districts, "浦东新区");
		// Choosing a district opens a second popup, for landmarks.
		tap(popupList(R.id.lvFilterbarLandmark), "陆家嘴");
		assertEquals("陆家嘴", text(result, R.id.btnFilterbarDistrict));
		// No supplier matches that landmark in this channel, so no rows and the empty footer text.
		waitForRows(list);
		assertEquals("暂无数据", text(result, R.id.listview_foot_more));

		click(result, R.id.btnFilterbarChannel);
		ListView channels = popupList(R.id.lvFilterbarChannel);
		waitFor(() -> channels.getCount() == 8);
		tap(channels, "全部频道");
		assertEquals("全部频道", text(result, R.id.btnFilterbarChannel));
		waitForRows(list, "快修家电");

		fixAtLujiazui();
		nearestFirst(result);
		assertEquals("离我最近", text(result, R.id.btnFilterbarOrder));
		// Nearest first: the nearby search takes no district, so both suppliers show.
		waitForRows(list, "快修家电", "洁净家政");

		tap(list, "快修家电");
		final SupplierInfo info = next(result);
		waitFor(() -> "快修家电".equals(text(info, R.id.btnShopName)));
		// The supplier id is passed as the "monkeyId" int extra.
		assertEquals(102, info.getIntent().getIntExtra("monkeyId", 0));
	}

	@Test
	public void resultSendsTheFiltersAndKeywordItWasOpenedWith() throws Exception {
		// A plain activity serves only as the screen that starts the result.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UIHelper.showSearchResult(from, "空调维修", "陆家嘴", "jiadianshuma", "kongtiaoweixiu", "pudong", "lujiazui", "空调", true);
		SearchResult result = next(from);
		assertEquals("空调维修", text(result, R.id.btnFilterbarChannel));
		assertEquals("陆家嘴", text(result, R.id.btnFilterbarDistrict));
		waitForRows(results(result), "快修家电");

		UIHelper.showSearchResult(from, "空调维修", "陆家嘴", "jiadianshuma", "kongtiaoweixiu", "pudong", "lujiazui", "保洁", true);
		// Same filters with another keyword give no data, so the keyword reaches the search.
		final SearchResult other = next(from);
		waitFor(() -> "暂无数据".equals(text(other, R.id.listview_foot_more)));
	}

	@Test
	public void keywordIsRememberedOnceNewestFirst() {
		app.saveKeyword("空调");
		app.saveKeyword("保洁");
		app.saveKeyword("空调");
		// Saving a keyword again moves it to the front without adding a second copy.
		assertEquals(Arrays.asList("空调", "保洁"), app.readKeywords().getDatas());
	}

	@Test
	public void channelsAreCachedOnceLoaded() throws Exception {
		// Offline with nothing cached: the grid stays empty and says the load failed.
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network and nothing cached, the grid loads nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		final Home offline = launch(Home.class, new Intent(app, Home.class));
		waitFor(() -> offline.findViewById(R.id.gvChannel).getVisibility() == View.VISIBLE);
		assertEquals(0, ((GridView) offline.findViewById(R.id.gvChannel)).getCount());
		assertEquals("频道加载失败", ShadowToast.getTextOfLatestToast());

		// Loaded once, the channels come from the cache even with the server gone.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		home();
		String url = System.getProperty("youqiu.api.url");
		// The url is switched, so MoreChannels' 8 channels must come from what home() loaded; the
		// finally block restores the old url for the tests that follow.
		System.setProperty("youqiu.api.url", "http://127.0.0.1:1/");
		try {
			MoreChannels more = launch(MoreChannels.class, new Intent(app, MoreChannels.class));
			final ListView channels = (ListView) more.findViewById(R.id.lvCategory);
			waitFor(() -> channels.getCount() == 8);
		} finally {
			System.setProperty("youqiu.api.url", url);
		}
	}

	private static void pull(ListView list) {
		// Down near the top at y = 10, a move to y = 400 within 50 ms, then up: a 390-pixel
		// downward drag, followed by idling so the list handles it.
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 50, 400, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
