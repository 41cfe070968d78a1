/*
 * Drives the user-center screens end to end against the test server. The static helpers log in
 * through a separate YouQiuApi client to create posts, bids, concerns and purchases, then
 * userCenter() logs the app in and taps the More screen's footer button to reach UserCenter. From
 * there each test follows a button into the posts, orders, concerns or address screen and checks
 * its list against counts that the app's own API reports at that moment. Rows are counted by
 * rows(), which leaves out header and footer views, and are read or tapped through firstRow and
 * openFirstRow. Several tests run requests inside a block that holds the server object's monitor,
 * so replies only start once the block ends and the screen's calls meet the server in a chosen
 * order.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovex.api.sdk.YouQiuApi;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.api.sdk.model.PostsCount;
import com.welnovex.app.ui.More;
import com.welnovex.app.ui.SelectAddress;
import com.welnovex.app.ui.TaskInfo;
import com.welnovex.app.ui.UserCenter;
import com.welnovex.app.ui.UserCenterConcerns;
import com.welnovex.app.ui.UserCenterOrders;
import com.welnovex.app.ui.UserCenterPosts;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserCenterJobTest extends JobTestBase {
	@After
	public void leaveScreens() {
		// One chained assignment sets all three AppConfig counters to 0, so every test starts from
		// the same values whatever screens the previous test left behind.
		AppConfig.activePosts = AppConfig.activeOrders = AppConfig.activeConcerns = 0;
	}

	/** Another device of the user, to make what the screens then list. */
	private static YouQiuApi as(String account, String password) {
		// A client of its own, apart from `app`, so what it creates belongs to that account and
		// the app's login is left alone.
		YouQiuApi api = new YouQiuApi();
		// The login's access token has to be on the client before it makes any call as that user.
		api.setAccessToken(api.userCenterLogin(account, password).getData().AccessToken);
		return api;
	}

	/**
	 * Posts a task for that account ending three days from now (3 × 86400000 ms) at the base's
	 * LATITUDE/LONGITUDE, and asserts that the server reported success.
	 */
	private static int post(YouQiuApi api, String title) {
		assertTrue(api.taskPost(0, title, "两室一厅", null, 100, false, false, 1,
				new Date(System.currentTimeMillis() + 3 * 86400000L), 11, null, "13800000001", null, "上海", "黄浦区",
				"人民广场", new BigDecimal(LATITUDE), new BigDecimal(LONGITUDE), false).isSuccess());
		// The id is taken from the first row of the account's first posts page (page 1, 10 per
		// page), so it is the task just posted only while that list shows the newest post first.
		return api.userCenterPosts(0, 1, 10, false).getDatas().get(0).Id;
	}

	/**
	 * Bids 90 on the task through the given client, and fails the test unless the server reports
	 * success.
	 */
	private static void bid(YouQiuApi api, int taskId) {
		assertTrue(api.taskBid(taskId, null, 90, false, 2, "马上到", 1, "13800000002", null, "西藏中路18号", "上海",
				"黄浦区", "1", new BigDecimal(LATITUDE), new BigDecimal(LONGITUDE)).isSuccess());
	}

	/**
	 * Same path a user takes: app login, then the More screen's user-center footer button, then
	 * the screen that tap started.
	 */
	private UserCenter userCenter(String account, String password) throws Exception {
		login(account, password);
		More more = launch(More.class, new Intent(app, More.class));
		click(more, R.id.btn_footer_usercenter);
		return next(more);
	}

	private static int rows(ListView list) {
		// The adapter count includes views added as list headers and footers, so both are
		// subtracted; e.g. 1 header + 3 tasks + 1 footer gives 5 − 1 − 1 = 3.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The text the list shows in the view of that id on its first row. */
	private static String firstRow(ListView list, int id) {
		// The first data row sits at the position equal to the header count, and getView builds a
		// fresh row for it (no convertView), so its text can be read even if the row is not laid
		// out.
		return ((TextView) list.getAdapter().getView(list.getHeaderViewsCount(), null, list).findViewById(id))
				.getText().toString();
	}

	/** Taps the first row and answers the id of the task it opens. */
	private static int openFirstRow(Activity screen, ListView list) {
		int position = list.getHeaderViewsCount();
		// Goes through the list's item-click listener with the row's position and id; no row view
		// is passed.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		Intent opened = shadowOf(screen).getNextStartedActivity();
		assertEquals(TaskInfo.class.getName(), opened.getComponent().getClassName());
		// The task id travels as the "taskId" int extra; 0 comes back if the extra is missing.
		return opened.getIntExtra("taskId", 0);
	}

	@Test
	public void summaryShowsTheUserAndAChosenAvatarIsUploadedAndSaved() throws Exception {
		final UserCenter center = userCenter("alice", "alice123");
		// The nickname arrives after the summary loads, so the test waits for it before checking
		// the other fields.
		waitFor(() -> "爱丽丝".equals(text(center, R.id.tvNickName)));
		assertEquals("13800000001（已验证）", text(center, R.id.btnPhone));
		// Compared with the count the API reports now rather than a fixed number, so the check
		// holds whatever concerns the account already has.
		assertEquals(String.valueOf(app.userCenterSummary().getData().ConcernUserCount), text(center, R.id.btnUsers));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(center, R.id.ivAvatar);
		// Item 0 of the avatar dialog leads to a chooser (asserted below); the next test uses item
		// 1, which leads to the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent chooser = shadowOf(center).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent cropped = new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888));
		// The crop result carries a 300×300 ARGB bitmap under "data", delivered against the
		// chooser intent, and that is what gets uploaded.
		shadowOf(center).receiveResult(chooser, Activity.RESULT_OK, cropped);
		waitFor(() -> "头像编辑成功".equals(ShadowToast.getTextOfLatestToast()));
		// After a successful upload the server's summary holds an Avatar96 path starting with
		// "image/".
		assertTrue(app.userCenterSummary().getData().Avatar96.startsWith("image/"));
	}

	@Test
	public void aPhotoTakenWhileTheScreenIsRecreatedIsCroppedAndUploaded() throws Exception {
		login("alice", "alice123");
		More more = launch(More.class, new Intent(app, More.class));
		click(more, R.id.btn_footer_usercenter);
		// Built through a controller rather than next() so that the activity can be recreated
		// between starting the camera and getting its result.
		ActivityController<UserCenter> screen = Robolectric.buildActivity(UserCenter.class,
				shadowOf(more).getNextStartedActivity()).setup();
		waitFor(() -> "爱丽丝".equals(text(screen.get(), R.id.tvNickName)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		click(screen.get(), R.id.ivAvatar);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent camera = shadowOf(screen.get()).getNextStartedActivityForResult().intent;
		// recreate() replaces the activity, so the camera result below reaches a new instance that
		// must still know where the photo was written.
		UserCenter center = screen.recreate().get();
		// The camera result has no data intent; the photo is expected at the EXTRA_OUTPUT uri that
		// was given to the camera.
		shadowOf(center).receiveResult(camera, Activity.RESULT_OK, null);
		Intent crop = shadowOf(center).getNextStartedActivityForResult().intent;
		// The crop must read the very uri the camera wrote to, which shows the uri was kept across
		// recreation.
		assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), crop.getData());
		shadowOf(center).receiveResult(crop, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		waitFor(() -> "头像编辑成功".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myPostsListTheTasksPostedWithTheirCountsAndOpenOne() throws Exception {
		// The task is posted before the screen opens, so the first load already includes it.
		int taskId = post(as("alice", "alice123"), "我的保洁任务");
		UserCenter center = userCenter("alice", "alice123");
		click(center, R.id.btnPosts);
		final UserCenterPosts posts = next(center);
		final ListView list = (ListView) posts.findViewById(R.id.plvData);
		// The counts come from the app's own session, which is the account that the screen shows.
		final PostsCount count = app.userCenterPostsCount().getData();
		// Both parts must hold at once; e.g. with Total 3 and ToContracts 1 it waits for 3 data
		// rows and the label "待成交(1)".
		waitFor(() -> rows(list) == count.Total && text(posts, R.id.btnContract).equals("待成交(" + count.ToContracts + ")"));
		assertEquals("我的保洁任务", firstRow(list, R.id.tvTaskTitle));
		assertEquals(taskId, openFirstRow(posts, list));
	}

	@Test
	public void myOrdersListTheTasksBidOnWithTheirCountsAndOpenOne() throws Exception {
		// Alice posts and Bob bids, so the task shows in Bob's orders and not in his posts.
		int taskId = post(as("alice", "alice123"), "搬家帮手");
		bid(as("bob", "bob123"), taskId);
		UserCenter center = userCenter("bob", "bob123");
		click(center, R.id.btnOrders);
		final UserCenterOrders orders = next(center);
		final ListView list = (ListView) orders.findViewById(R.id.plvData);
		final PostsCount count = app.userCenterOrdersCount().getData();
		waitFor(() -> rows(list) == count.Total && text(orders, R.id.btnContract).equals("待成交(" + count.ToContracts + ")"));
		assertEquals("搬家帮手", firstRow(list, R.id.tvTaskTitle));
		// The owner column shows the poster's nickname, the same one alice's summary shows.
		assertEquals("爱丽丝", firstRow(list, R.id.tvOwnerName));
		assertEquals(taskId, openFirstRow(orders, list));
	}

	@Test
	public void myConcernsListEachKindAndAConcernIsCancelled() throws Exception {
		YouQiuApi alice = as("alice", "alice123");
		// A task concern on a newly posted task, plus concerns on product 203 and supplier 102, so
		// that each tab has at least one row.
		alice.taskConcern(post(alice, "关注的任务"));
		alice.productConcern(203);
		alice.supplierConcern(102);
		final UserCenter center = userCenter("alice", "alice123");
		waitFor(() -> center.findViewById(R.id.btnProducts).isEnabled());
		click(center, R.id.btnProducts);
		final UserCenterConcerns concerns = next(center);
		final ListView list = (ListView) concerns.findViewById(R.id.plvData);
		waitFor(() -> rows(list) > 0);
		assertEquals("空调清洗保养", firstRow(list, R.id.tvProductTitle));
		// Kept as the baseline for the count after the cancel below.
		int products = rows(list);
		// Position 1 is the row after a single header; confirming the dialog's positive button
		// sends the cancel.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows(list) == products - 1);
		// The server's product concern count drops by one as well, so the row was removed on the
		// server and not only from the list.
		assertEquals(products - 1, app.userCenterSummary().getData().ConcernProductCount);

		// Three arrays read by the same index: the tab to tap, the view to read on its first row,
		// and the text expected there; e.g. i = 1 taps the suppliers tab and expects "快修家电" in
		// tvShopName.
		int[] tabs = { R.id.btnTasks, R.id.btnSuppliers, R.id.btnUsers };
		int[] shown = { R.id.tvTaskTitle, R.id.tvShopName, R.id.tvNickName };
		String[] first = { "关注的任务", "快修家电", "卡罗尔" };
		for (int i = 0; i < tabs.length; i++) {
			click(concerns, tabs[i]);
			// The spinner must also be hidden, otherwise the rows could still be the previous
			// tab's and the first row would belong to the wrong kind.
			waitFor(() -> rows(list) > 0 && !concerns.findViewById(R.id.pbTopRight).isShown());
			assertEquals(first[i], firstRow(list, shown[i]));
		}
	}

	@Test
	public void aConcernCancelledAsAnotherTabOpensLeavesThatTabsRowsAndAFailedRefreshKeepsThem() throws Exception {
		YouQiuApi alice = as("alice", "alice123");
		alice.taskConcern(post(alice, "关注的擦窗"));
		alice.productConcern(201);
		final UserCenter center = userCenter("alice", "alice123");
		// Both counts are read before the screen opens, so they are the expected row counts for
		// each tab.
		final int tasks = app.userCenterSummary().getData().ConcernTaskCount;
		final int products = app.userCenterSummary().getData().ConcernProductCount;
		waitFor(() -> center.findViewById(R.id.btnProducts).isEnabled());
		click(center, R.id.btnProducts);
		final UserCenterConcerns concerns = next(center);
		final ListView list = (ListView) concerns.findViewById(R.id.plvData);
		waitFor(() -> rows(list) == products);
		synchronized (server()) { // the server answers nothing until the tasks tab is open
			list.getOnItemLongClickListener().onItemLongClick(list, null, 1, list.getItemIdAtPosition(1));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Runs what the confirm posted to the main looper, so the cancel request is made
			// before the tab tap and both wait on the held server.
			shadowOf(Looper.getMainLooper()).idle();
			click(concerns, R.id.btnTasks);
		}
		// The list must end up with the tasks tab's rows and not the product list minus one, while
		// the server shows that the product cancel still went through.
		waitFor(() -> rows(list) == tasks && app.userCenterSummary().getData().ConcernProductCount == products - 1);
		pullWithTheServerGone(concerns);
		// A refresh that fails must leave the task rows that were already shown.
		assertEquals(tasks, rows(list));
	}

	@Test
	public void ordersPulledWhileTheFirstLoadRunsCloseTheHeaderAndAFailedRefreshKeepsThem() throws Exception {
		bid(as("bob", "bob123"), post(as("alice", "alice123"), "修水管"));
		UserCenter center = userCenter("bob", "bob123");
		UserCenterOrders orders;
		synchronized (server()) { // the server answers nothing until the list is pulled
			click(center, R.id.btnOrders);
			orders = next(center);
			// The pull happens while the first load is still waiting, so the refresh and the first
			// load overlap.
			pullToRefresh((ListView) orders.findViewById(R.id.plvData));
		}
		settled(orders);
		// Read after the screen settles, as the number of rows the list must show.
		int shown = app.userCenterOrdersCount().getData().Total;
		ListView list = (ListView) orders.findViewById(R.id.plvData);
		assertEquals(shown, rows(list));
		pullWithTheServerGone(orders);
		assertEquals(shown, rows(list));
	}

	@Test
	public void savedAddressesAreListedAddedAndDeleted() throws Exception {
		UserCenter center = userCenter("alice", "alice123");
		click(center, R.id.btnAddress);
		final SelectAddress select = next(center);
		assertEquals("地址管理", text(select, R.id.tvTitle));
		final ListView list = (ListView) select.findViewById(R.id.lvAddresses);
		// This list is checked by raw adapter count: one address gives a count of 1, so it has no
		// header or footer views.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("上海市黄浦区南京东路100号", firstRow(list, R.id.tvLocationDetail));

		click(select, R.id.btnAdd);
		Intent set = shadowOf(select).getNextStartedActivityForResult().intent;
		// The add screen's result carries city, area, fulladdress, latitude and longitude extras.
		shadowOf(select).receiveResult(set, Activity.RESULT_OK, new Intent().putExtra("city", "上海")
				.putExtra("area", "徐汇区").putExtra("fulladdress", "上海市徐汇区虹桥路1号").putExtra("latitude", 31.1955)
				.putExtra("longitude", 121.437));
		// Checked without waiting: receiving the result adds the row at once, and the next line
		// shows it was saved under the app's stored addresses as the second entry.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("上海市徐汇区虹桥路1号", app.userAddresses().get(1).FullAddress);

		// With no headers, position 1 and id 1 are the second address, the one just added.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		// One address remains, both in the list and in what the app has stored.
		assertEquals(1, app.userAddresses().size());
	}

	private static void showsFilter(Activity screen, int filter, int expected) throws Exception {
		// Waits for any load already running to end before tapping the filter, then again after
		// it, so the rows counted come from that filter's own load.
		final ListView list = (ListView) screen.findViewById(R.id.plvData);
		final View busy = screen.findViewById(R.id.pbTopRight);
		waitFor(() -> !busy.isShown());
		click(screen, filter);
		waitFor(() -> !busy.isShown());
		assertEquals(expected, rows(list));
	}

	@Test
	public void eachStatusFilterListsItsOwnTasks() throws Exception {
		YouQiuApi alice = as("alice", "alice123");
		int taskId = post(alice, "跑腿代办");
		bid(as("bob", "bob123"), taskId);
		assertTrue(alice.productBuyNow(201, "上海", "黄浦区", "南京东路100号", new BigDecimal(LATITUDE),
				new BigDecimal(LONGITUDE), "周末上门", "13800000001", "1").isSuccess());

		UserCenter center = userCenter("bob", "bob123");
		click(center, R.id.btnOrders);
		UserCenterOrders orders = next(center);
		// Each filter's expected row count is the matching PostsCount field from the app's
		// session, which is Bob's here.
		PostsCount count = app.userCenterOrdersCount().getData();
		showsFilter(orders, R.id.btnContract, count.ToContracts);
		showsFilter(orders, R.id.btnComplete, count.ToCompletes);
		showsFilter(orders, R.id.btnGrade, count.ToGrades);
		showsFilter(orders, R.id.btnAll, count.Total);

		// Logged out first so the screens opened next load alice's data.
		app.userCenterLogout();
		center = userCenter("alice", "alice123");
		click(center, R.id.btnPosts);
		UserCenterPosts posts = next(center);
		count = app.userCenterPostsCount().getData();
		showsFilter(posts, R.id.btnContract, count.ToContracts);
		showsFilter(posts, R.id.btnComplete, count.ToCompletes);
		// After the completion filter the footer shows the app's load_empty string, so that
		// filter's list is empty for alice here.
		assertEquals(app.getString(R.string.load_empty), text(posts, R.id.listview_foot_more));
	}

	@Test
	public void aTabTappedWhileTheFirstListLoadsListsItsOwnTasks() throws Exception {
		YouQiuApi alice = as("alice", "alice123");
		post(alice, "擦油烟机");
		// One task with no bid and one with a bid, so the contract filter should list only the
		// second.
		bid(as("bob", "bob123"), post(alice, "通马桶"));
		UserCenter center = userCenter("alice", "alice123");
		UserCenterPosts posts;
		synchronized (server()) { // the server answers nothing until the other tab is tapped
			click(center, R.id.btnPosts);
			posts = next(center);
			// The tab is tapped before the first "all" load has any reply, so two loads are
			// pending when the server starts answering.
			click(posts, R.id.btnContract);
		}
		final View busy = posts.findViewById(R.id.pbTopRight);
		waitFor(() -> !busy.isShown());
		ListView list = (ListView) posts.findViewById(R.id.plvData);
		// Only the contract filter's tasks are shown, so the first load's reply did not replace
		// the tab's rows.
		assertEquals(app.userCenterPostsCount().getData().ToContracts, rows(list));
		assertEquals("通马桶", firstRow(list, R.id.tvTaskTitle));
	}

	@Test
	public void listsAndAddressesKeptForOneUserAreNotShownToTheNext() throws Exception {
		assertTrue(as("alice", "alice123").productBuyNow(202, "上海", "黄浦区", "南京东路100号",
				new BigDecimal(LATITUDE), new BigDecimal(LONGITUDE), "开荒", "13800000001", "1").isSuccess());
		UserCenter center = userCenter("alice", "alice123");
		click(center, R.id.btnOrders);
		// Alice's orders are loaded first so that the app holds her lists in memory before the
		// switch.
		final ListView aliceList = (ListView) ((Activity) next(center)).findViewById(R.id.plvData);
		waitFor(() -> rows(aliceList) > 0);
		List<Address> addresses = app.userAddresses();
		// Saving a duplicate of the first address gives alice two stored addresses.
		addresses.add(addresses.get(0));
		app.saveUserAddresses(addresses);
		assertEquals(2, app.userAddresses().size());

		app.userCenterLogout();
		center = userCenter("carol", "carol123");
		click(center, R.id.btnOrders);
		final UserCenterOrders orders = next(center);
		final ListView list = (ListView) orders.findViewById(R.id.plvData);
		waitFor(() -> !orders.findViewById(R.id.pbTopRight).isShown());
		// Carol's list matches Carol's own total, not the rows kept from alice.
		assertEquals(app.userCenterOrdersCount().getData().Total, rows(list));
		// Carol sees one address, not the two saved while alice was logged in.
		assertEquals(1, app.userAddresses().size());
	}
}
