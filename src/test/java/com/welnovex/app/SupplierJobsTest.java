/*
 * Robolectric tests that drive the supplier-facing screens against a live test server: the nearby
 * list with its channel and tag filter and offline cache, the suppliers map, a supplier's detail
 * screen with its products, shops, grades and contract records, and the concern button. The
 * helpers build on each other. nearby() goes from Home to NearbySuppliers and simulates a GPS fix.
 * supplierInfo() seeds graded orders and then opens the first supplier row. The static AppConfig
 * fields activeTagId and activeGrade are shared state, and they are checked after the screens that
 * set them are paused or destroyed.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.amap.mapapi.map.Overlay;
import com.amap.mapapi.map.PoiOverlay;
import com.welnovex.api.sdk.YouQiuApi;
import com.welnovex.app.ui.Home;
import com.welnovex.app.ui.MapSuppliers;
import com.welnovex.app.ui.NearbySuppliers;
import com.welnovex.app.ui.ProductInfo;
import com.welnovex.app.ui.SingleMap;
import com.welnovex.app.ui.SupplierInfo;
import com.welnovex.app.ui.SupplierInfoGrades;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SupplierJobsTest extends JobTestBase {
	/** Unless done: alice buys 洁净家政's product 201 three times and grades the orders good, normal, bad. */
	private void gradedOrders() {
		// Returns early once supplier 101 has any grade, so every test can call this without
		// adding three more orders each time; the counts of three grades and three contract
		// records asserted later rest on that.
		if (app.supplierGradeCount(101).getData().Total > 0)
			return;
		YouQiuApi alice = new YouQiuApi();
		alice.setAccessToken(alice.userCenterLogin("alice", "alice123").getData().AccessToken);
		// Indexed by the grade value itself, so the array must be longer than GRADE_GOOD; the
		// grades test pairs good with the last word, normal with the middle one and bad with the
		// first non-empty one.
		String[] words = { "", "太慢了", "还可以", "很干净" };
		for (int grade = AppConfig.GRADE_GOOD; grade >= AppConfig.GRADE_BAD; grade--) {
			alice.productBuyNow(201, "上海", "黄浦区", "上海市黄浦区南京东路100号", null, null, "打扫", "13800000001", null);
			// A one-item first page of alice's orders is read as the order just bought, so each
			// grade goes to a fresh task.
			int taskId = alice.userCenterOrders(0, 1, 1, false).getDatas().get(0).Id;
			// Completion is confirmed before the grade is added, the same order the task flow in
			// the UI follows.
			alice.taskConfirmCompletion(taskId);
			assertTrue(alice.taskAddEmployerGrade(taskId, grade, 5, 5, 5, words[grade]).isSuccess());
		}
	}

	/** Home's nearby button, then the device's position handed to the screen; both suppliers listed. */
	private ActivityController<NearbySuppliers> nearby() throws Exception {
		Home home = launch(Home.class, new Intent(app, Home.class));
		click(home, R.id.btnNearbyProduct);
		ActivityController<NearbySuppliers> screen = Robolectric
				.buildActivity(NearbySuppliers.class, shadowOf(home).getNextStartedActivity()).setup();
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Hands the last known GPS fix back through the shadow so the screen receives a location
		// update; the list is only awaited after this.
		shadowOf(manager).simulateLocation(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		final ListView list = (ListView) screen.get().findViewById(R.id.plvSearchResult);
		// Four rows means the pull header, the two supplier rows and the footer.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		return screen;
	}

	/** 洁净家政's SupplierInfo, opened from its row in the nearby list, with all its parts loaded. */
	private SupplierInfo supplierInfo() throws Exception {
		gradedOrders();
		NearbySuppliers nearby = nearby().get();
		// Position 1 is the first supplier row, just under the header; the first test asserts it
		// is supplier 101's shop name.
		clickRow((ListView) nearby.findViewById(R.id.plvSearchResult), 1);
		final SupplierInfo info = next(nearby);
		// Each title button gets a bracketed count only when its part has loaded, so waiting for
		// "（" in all three waits for all three loads.
		waitFor(() -> text(info, R.id.btnProductTitle).contains("（") && text(info, R.id.btnGradeTitle).contains("（")
				&& text(info, R.id.btnContractTitle).contains("（"));
		return info;
	}

	/** Clicks the row at position (0: the pull-to-refresh header). */
	private static void clickRow(ListView list, int position) {
		// Builds a fresh row view for the position and passes the adapter's id, as a real tap
		// would, so no layout or touch dispatch is needed.
		list.performItemClick(list.getAdapter().getView(position, null, list), position,
				list.getAdapter().getItemId(position));
	}

	private static String rowText(ListView list, int position, int id) {
		// Reads from a newly built row view rather than an on-screen child, so it works before the
		// list has laid anything out.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	/** A finger down at x, y and up at toX, toY (a tap when they are the same, else a drag). */
	private static void touch(MapView map, int x, int y, int toX, int toY) {
		// All three events share one timestamp; only the move to toX, toY separates a tap from a
		// drag.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, toX, toY, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, toX, toY, 0));
	}

	/** Opens the title's filter, waits for its channels and clicks the channel's and the tag's rows; answers the channel list. */
	private ListView pickTag(NearbySuppliers nearby, int channel, int tag) throws Exception {
		click(nearby, R.id.tvTitle);
		// The title opens the filter in a popup window, and this picks the one that click just
		// showed.
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		final ListView channels = (ListView) popup.getContentView().findViewById(R.id.lvFilterbarDistrict);
		// Channel rows arrive asynchronously, so the click below waits until all 8 are present.
		waitFor(() -> channels.getAdapter().getCount() == 8);
		clickRow(channels, channel);
		// The tag list is clicked with no wait, so its rows must already be there once the channel
		// row has been clicked.
		clickRow((ListView) popup.getContentView().findViewById(R.id.lvFilterbarLandmark), tag);
		return channels;
	}

	/** Waits until the screen's loads are over and the list's pull header has closed. */
	private static void refreshEnded(Activity screen, ListView list) throws Exception {
		final View busy = screen.findViewById(R.id.pbTopRight);
		// The busy spinner must be hidden and the header must be back on its idle label; either
		// alone can be true while a refresh is still open.
		waitFor(() -> !busy.isShown() && "下拉刷新".equals(rowText(list, 0, R.id.head_tipsTextView)));
	}

	private static PoiOverlay pins(MapView map) {
		// Answers the first PoiOverlay, or null before any pins are drawn; tests compare the
		// returned object by identity to see when a new set of pins replaces the old one.
		for (Overlay overlay : map.getOverlays())
			if (overlay instanceof PoiOverlay)
				return (PoiOverlay) overlay;
		return null;
	}

	@Test
	public void nearbySuppliersNearestFirstThenByChannelAndTag() throws Exception {
		ActivityController<NearbySuppliers> screen = nearby();
		final NearbySuppliers nearby = screen.get();
		final ListView list = (ListView) nearby.findViewById(R.id.plvSearchResult);
		assertEquals("洁净家政", rowText(list, 1, R.id.tvShopName));
		assertEquals("快修家电", rowText(list, 2, R.id.tvShopName));
		// The footer shows load_full when the first page already holds every supplier.
		assertEquals(app.getString(R.string.load_full), text(nearby, R.id.listview_foot_more));
		waitFor(() -> "黄浦区人民广场附近".equals(text(nearby, R.id.tvAddress)));
		TextView distance = (TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.tvDistance);
		assertEquals(View.VISIBLE, distance.getVisibility());
		assertEquals("2.7公里", distance.getText().toString()); // 快修家电's one shop, at Lujiazui

		// Channel row 5, tag row 1: the air-conditioner repair tag, which only supplier 102's shop
		// matches.
		pickTag(nearby, 5, 1);
		// Three rows: header, the single matching supplier and the footer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("快修家电", rowText(list, 1, R.id.tvShopName));
		assertEquals("附近商家（空调维修▼）", text(nearby, R.id.tvTitle));
		// Pausing the screen is expected to reset AppConfig.activeTagId to 0, so a picked tag does
		// not carry over into the next visit.
		screen.pause();
		assertEquals(0, AppConfig.activeTagId);
	}

	@Test
	public void offlineEachFilterShowsItsOwnCachedSuppliers() throws Exception {
		NearbySuppliers nearby = nearby().get();
		final ListView list = (ListView) nearby.findViewById(R.id.plvSearchResult);
		final ListView channels = pickTag(nearby, 5, 1); // 空调维修
		waitFor(() -> list.getAdapter().getCount() == 3);

		// offline, 全部 again: both suppliers from the cache, not the last cached list (空调维修)
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		click(nearby, R.id.tvTitle);
		// The channel list from the earlier popup is reused; its row 0 is the unfiltered choice.
		clickRow(channels, 0);
		// Four rows: header, both suppliers and the footer, read from the cache kept for the
		// unfiltered list.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("洁净家政", rowText(list, 1, R.id.tvShopName));
	}

	@Test
	public void mapSuppliersPinShowsTheSupplierAndLeadsToIt() throws Exception {
		NearbySuppliers nearby = nearby().get();
		// The top-right button opens the map of the same suppliers.
		click(nearby, R.id.ibtnTopRight);
		MapSuppliers mapScreen = next(nearby);
		final MapView map = (MapView) mapScreen.findViewById(R.id.mapView);
		waitFor(() -> pins(map) != null);
		// Coordinates are in millionths of a degree; this is supplier 101's main shop, projected
		// to screen pixels.
		Point at = map.getProjection().toPixels(new GeoPoint(31230400, 121473700), null);
		// Same start and end point, so this is a tap, placed 2 pixels above the projected point.
		touch(map, at.x, at.y - 2, at.x, at.y - 2);
		assertEquals("洁净家政", text(mapScreen, R.id.tvShopName));
		assertEquals("黄浦区西藏中路18号", text(mapScreen, R.id.tvShopAddress));
		// The panel filled by the pin tap opens that supplier's info screen.
		click(mapScreen, R.id.llSelectedSupplier);
		final SupplierInfo info = next(mapScreen);
		waitFor(() -> "洁净家政".equals(text(info, R.id.btnShopName)));
	}

	@Test
	public void mapAsksForTheBoundsItShowsAfterADrag() throws Exception {
		MapSuppliers mapScreen = launch(MapSuppliers.class, new Intent(app, MapSuppliers.class));
		final MapView map = (MapView) mapScreen.findViewById(R.id.mapView);
		waitFor(() -> pins(map) != null);
		// 徐家汇 dragged to the middle: only 洁净家政's 徐家汇 shop is in view
		Point xujiahui = map.getProjection().toPixels(new GeoPoint(31195500, 121437000), null);
		final PoiOverlay before = pins(map);
		// Dragging that point to the map's centre recentres the map there; the screen then queries
		// the new visible bounds.
		touch(map, xujiahui.x, xujiahui.y, map.mapWidth() / 2, map.mapHeight() / 2);
		// A different overlay object means the answer for the new bounds has arrived.
		waitFor(() -> pins(map) != before);
		assertEquals(1, pins(map).size());
		// A tap at the centre selects the one remaining pin, which is then checked by its address.
		touch(map, map.mapWidth() / 2, map.mapHeight() / 2 - 2, map.mapWidth() / 2, map.mapHeight() / 2 - 2);
		assertEquals("徐汇区虹桥路1号", text(mapScreen, R.id.tvShopAddress));
		// two map widths further west: none
		final PoiOverlay shown = pins(map);
		// Dragging from the left edge to the right edge moves the view one map width west.
		touch(map, 0, 10, map.mapWidth(), 10);
		waitFor(() -> pins(map) != shown); // each drag's answer in turn, so none arrives after the last
		final PoiOverlay west = pins(map);
		touch(map, 0, 10, map.mapWidth(), 10);
		// After the second drag, two widths west, the latest answer must hold no pins.
		waitFor(() -> pins(map) != west && pins(map).size() == 0);
	}

	@Test
	public void supplierInfoShowsItsPartsAndItsShopOnASingleMap() throws Exception {
		SupplierInfo info = supplierInfo();
		assertEquals("洁净家政", text(info, R.id.btnShopName));
		assertEquals("日常保洁、开荒保洁、钟点工", text(info, R.id.tvTags));
		// Supplier 101 is expected to have one branch besides its main shop.
		assertEquals("共有1家分店", text(info, R.id.tvShopCount));
		assertEquals("服务产品（2）", text(info, R.id.btnProductTitle));
		assertEquals("日常保洁两小时", text(info, R.id.tvProductTitle));
		assertEquals("用户评价（3）", text(info, R.id.btnGradeTitle));
		// The info screen shows the newest grade, and the bad one was given last in gradedOrders.
		assertEquals("太慢了", text(info, R.id.tvGradeDcrp));
		assertEquals("交易记录（3）", text(info, R.id.btnContractTitle));

		click(info, R.id.tvShopAddress);
		SingleMap map = next(info);
		assertEquals("洁净家政", text(map, R.id.tvTitle));
		assertEquals("上海市黄浦区西藏中路18号", text(map, R.id.tvAddress));
		// The single map centres on the same shop latitude that the map tap test used.
		assertEquals(31230400, ((MapView) map.findViewById(R.id.mapView)).getMapCenter().getLatitudeE6());
	}

	@Test
	public void supplierInfoProductsLeadToAProduct() throws Exception {
		SupplierInfo info = supplierInfo();
		click(info, R.id.btnProductTitle);
		Activity products = next(info);
		final ListView list = (ListView) products.findViewById(R.id.plvProducts);
		// Four rows: header, the supplier's two products and the footer.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("服务产品（2）", text(products, R.id.tvTitle));
		assertEquals("新房开荒保洁", rowText(list, 2, R.id.tvProductTitle));
		clickRow(list, 2);
		Intent intent = shadowOf(products).getNextStartedActivity();
		assertEquals(ProductInfo.class.getName(), intent.getComponent().getClassName());
		// Row 2 is the second product, which is product 202; the extra carries its id to
		// ProductInfo.
		assertEquals(202, intent.getIntExtra("productId", 0));
	}

	@Test
	public void supplierInfoShopsLeadToTheirMap() throws Exception {
		SupplierInfo info = supplierInfo();
		click(info, R.id.tvShopCount);
		Activity shops = next(info);
		final ListView list = (ListView) shops.findViewById(R.id.plvShops);
		// Four rows: header, the main shop, one branch and the footer.
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals("（主店）洁净家政人民广场店", rowText(list, 1, R.id.tvShopName));
		// The click goes to the llShop view inside the row, not to the row itself; that inner view
		// is what opens the map.
		assertTrue(list.getAdapter().getView(2, null, list).findViewById(R.id.llShop).performClick());
		SingleMap map = next(shops);
		assertEquals("洁净家政徐家汇店", text(map, R.id.tvTitle));
		assertEquals("上海市徐汇区虹桥路1号", text(map, R.id.tvAddress));
	}

	@Test
	public void supplierInfoGradesCountedAndFilteredGoodNormalBad() throws Exception {
		SupplierInfo info = supplierInfo();
		click(info, R.id.btnGradeTitle);
		ActivityController<SupplierInfoGrades> screen = Robolectric
				.buildActivity(SupplierInfoGrades.class, shadowOf(info).getNextStartedActivity()).setup();
		final SupplierInfoGrades grades = screen.get();
		final ListView list = (ListView) grades.findViewById(R.id.plvGrades);
		// Three rows are header, one grade and footer; the wait also covers the bad-grade count,
		// so every filter count has loaded before it is read.
		waitFor(() -> list.getAdapter().getCount() == 3 && text(grades, R.id.btnFilterbarBad).contains("1"));
		assertEquals("满意（1）", text(grades, R.id.btnFilterbarGood));
		assertEquals("一般（1）", text(grades, R.id.btnFilterbarNormal));
		assertEquals("很干净", rowText(list, 1, R.id.tvGradeDcrp));
		click(grades, R.id.btnFilterbarNormal);
		waitFor(() -> list.getAdapter().getCount() == 3 && "还可以".equals(rowText(list, 1, R.id.tvGradeDcrp)));
		click(grades, R.id.btnFilterbarBad);
		waitFor(() -> list.getAdapter().getCount() == 3 && "太慢了".equals(rowText(list, 1, R.id.tvGradeDcrp)));
		assertEquals("不满意", rowText(list, 1, R.id.tvGradeLevel));
		// Once destroyed, the screen is expected to reset AppConfig.activeGrade to good, so the
		// next visit starts on that filter.
		screen.pause().stop().destroy();
		assertEquals(AppConfig.GRADE_GOOD, AppConfig.activeGrade);
	}

	@Test
	public void supplierInfoListsPulledWhileTheirFirstPageLoadsEndTheRefresh() throws Exception {
		SupplierInfo info = supplierInfo();
		// Each pair is the button on SupplierInfo that opens a list screen, and that screen's list
		// id.
		int[][] lists = { { R.id.btnProductTitle, R.id.plvProducts }, { R.id.tvShopCount, R.id.plvShops },
				{ R.id.btnContractTitle, R.id.plvContractRecords } };
		for (int[] at : lists) {
			Activity screen;
			synchronized (server()) { // the server answers nothing until the list is pulled
				click(info, at[0]);
				screen = next(info);
				pullToRefresh((ListView) screen.findViewById(at[1]));
			}
			// Waiting happens outside the lock, so the server can answer the first load and the
			// pull.
			refreshEnded(screen, (ListView) screen.findViewById(at[1]));
		}
	}

	@Test
	public void supplierInfoGradesPulledWhileLoadingOrFilteredWhileRefreshingEndTheRefresh() throws Exception {
		SupplierInfo info = supplierInfo();
		click(info, R.id.btnGradeTitle);
		ActivityController<SupplierInfoGrades> screen;
		synchronized (server()) { // the server answers nothing until the list is pulled
			screen = Robolectric.buildActivity(SupplierInfoGrades.class, shadowOf(info).getNextStartedActivity())
					.setup();
			pullToRefresh((ListView) screen.get().findViewById(R.id.plvGrades));
		}
		final ListView list = (ListView) screen.get().findViewById(R.id.plvGrades);
		// The pull made while the first page was loading must still close.
		refreshEnded(screen.get(), list);
		synchronized (server()) { // 一般 tapped while the refresh is in flight
			pullToRefresh(list);
			click(screen.get(), R.id.btnFilterbarNormal);
		}
		refreshEnded(screen.get(), list);
		// After the refresh ends, the list must show the normal filter's grade, not the refreshed
		// unfiltered page.
		assertEquals("还可以", rowText(list, 1, R.id.tvGradeDcrp));
		screen.pause().stop().destroy();
	}

	@Test
	public void supplierInfoContractRecords() throws Exception {
		SupplierInfo info = supplierInfo();
		click(info, R.id.btnContractTitle);
		Activity records = next(info);
		final ListView list = (ListView) records.findViewById(R.id.plvContractRecords);
		// Five rows: header, the three contract records from gradedOrders and the footer.
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertEquals("交易记录（3）", text(records, R.id.tvTitle));
		assertEquals("雇主：爱丽丝", rowText(list, 1, R.id.tvContractEmployerName));
		assertEquals("成交：￥100", rowText(list, 1, R.id.tvContractAmount));
	}

	@Test
	public void concernAsksToLogInFirstThenConcerns() throws Exception {
		// The monkeyId extra selects supplier 102, and the test starts with no user logged in.
		Intent intent = new Intent(app, SupplierInfo.class).putExtra("monkeyId", 102);
		ActivityController<SupplierInfo> screen = Robolectric.buildActivity(SupplierInfo.class, intent).setup();
		final SupplierInfo info = screen.get();
		waitFor(() -> "快修家电".equals(text(info, R.id.btnShopName)));
		// While logged out, the concern button opens the login screen instead of calling the
		// server.
		click(info, R.id.ibtnTopRight);
		final Activity login = next(info);
		// The info screen is paused while login is in front and resumed after it finishes, as
		// happens when the user comes back from login.
		screen.pause();
		((TextView) login.findViewById(R.id.etAccount)).setText("alice");
		((TextView) login.findViewById(R.id.etPassword)).setText("alice123");
		click(login, R.id.btnLogin);
		waitFor(() -> login.isFinishing());
		screen.resume();
		waitFor(() -> app.getString(R.string.concerned).equals(text(info, R.id.ibtnTopRight)));
		// The server must also report the concern, not only the button.
		assertTrue(app.supplierInfo(102).getData().Concerned);
	}

	@Test
	public void concernStateFollowsTheServersAnswer() throws Exception {
		login("alice", "alice123");
		Intent intent = new Intent(app, SupplierInfo.class).putExtra("monkeyId", 101);
		final SupplierInfo info = launch(SupplierInfo.class, intent);
		waitFor(() -> "洁净家政".equals(text(info, R.id.btnShopName)));
		assertEquals(app.getString(R.string.concern), text(info, R.id.ibtnTopRight));
		click(info, R.id.ibtnTopRight);
		waitFor(() -> app.getString(R.string.concerned).equals(text(info, R.id.ibtnTopRight)));
		assertTrue(app.supplierInfo(101).getData().Concerned);

		// opened again it shows what the server says; a click cancels
		final SupplierInfo again = launch(SupplierInfo.class, intent);
		waitFor(() -> app.getString(R.string.concerned).equals(text(again, R.id.ibtnTopRight)));
		click(again, R.id.ibtnTopRight);
		waitFor(() -> app.getString(R.string.concern).equals(text(again, R.id.ibtnTopRight)));
		assertFalse(app.supplierInfo(101).getData().Concerned);

		// refused (the session ended on the server): the button stays, the server's message shows
		YouQiuApi sameSession = new YouQiuApi();
		// A second client with the same access token logs out, ending the session on the server
		// while the app still holds the token.
		sameSession.setAccessToken(app.getLoginUser().AccessToken);
		sameSession.userCenterLogout();
		click(again, R.id.ibtnTopRight);
		// The refusal reaches the user as a toast of the server's message, and the button keeps
		// its previous label.
		waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(app.getString(R.string.concern), text(again, R.id.ibtnTopRight));
	}

	@Test
	public void nearbySuppliersOpenWithEveryLocationProviderOff() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Every provider is disabled, so the screen gets no position at all.
		for (String provider : manager.getAllProviders())
			shadowOf(manager).setProviderEnabled(provider, false);
		Home home = launch(Home.class, new Intent(app, Home.class));
		click(home, R.id.btnNearbyProduct);
		NearbySuppliers nearby = next(home);
		// The title falls back to the plain nearby label and the screen still opens.
		assertEquals(app.getString(R.string.nearby_supplier), text(nearby, R.id.tvTitle));
	}
}
