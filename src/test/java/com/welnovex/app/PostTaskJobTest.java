/*
 * Drives the task-posting screen end to end under Robolectric. Each test reaches PostTask from
 * Home with a logged-in user and fills it through the screens PostTask opens for result: tag,
 * amount, address picker, map and gallery. It then checks either the toast PostTask refuses with
 * or the task the server stored, read back through the app's API calls. A child screen is taken
 * with next(...) and driven until it finishes, and answer(...) then feeds its result back into the
 * waiting screen; where a child is skipped, the Intent-taking answer supplies the extras directly.
 * Asynchronous work is awaited with waitFor or by idling the main looper.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.mapapi.core.GeoPoint;
import com.amap.mapapi.map.MapView;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.ui.Home;
import com.welnovex.app.ui.Login;
import com.welnovex.app.ui.PostTask;
import com.welnovex.app.ui.UserCenterPosts;
import com.welnovex.stubs.host.DeviceGeocoder;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The app, launch, next, click, text, waitFor, login helpers and the LATITUDE/LONGITUDE device
 * position used below come from JobTestBase.
 */
public class PostTaskJobTest extends JobTestBase {

	/** Hands the finished screen's result back to the one that asked for it. */
	private static void answer(Activity from, Activity finished) {
		// Takes the oldest recorded start-for-result request of from, so each call must pair with
		// exactly one request that from made.
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		// The child must already be finishing, so its result code and intent are the ones its own
		// flow set before closing.
		assertTrue(finished.isFinishing());
		shadowOf(from).receiveResult(asked.intent, shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
	}

	private static void tapRow(ListView list, int position) {
		// getChildAt counts only on-screen rows, so the first visible position is subtracted;
		// position 3 with row 0 at the top is child 3.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		// A row scrolled off or not yet laid out gets a freshly built view so performItemClick
		// still receives one.
		if (row == null)
			row = list.getAdapter().getView(position, null, list);
		// Goes through the list's item-click listener with the row's adapter id, the same path a
		// real tap takes.
		list.performItemClick(row, position, list.getAdapter().getItemId(position));
	}

	/** Opens PostTask as Home's footer post button does. */
	private static PostTask openPostTask(Home home) throws Exception {
		click(home, R.id.btn_footer_post);
		return next(home);
	}

	/** Answers the screen PostTask asked for with the extras that screen hands back. */
	private static void answer(PostTask post, Intent data) {
		// The child screen is never driven: the pending request is consumed and RESULT_OK with the
		// given extras goes straight to PostTask's result handling.
		IntentForResult asked = shadowOf(post).getNextStartedActivityForResult();
		shadowOf(post).receiveResult(asked.intent, Activity.RESULT_OK, data);
	}

	private static void pickDate(PostTask post, Calendar day) {
		click(post, R.id.btnDeadline);
		// The date picker opened by the deadline button must be the latest dialog, or the cast
		// fails.
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar.MONTH is zero-based, as DatePickerDialog expects, so the month passes
		// unchanged.
		dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the positive button posted so the chosen date is on the screen before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the address picker, lets the device report its position and taps the current-location row; answers the picker. */
	private Activity pickCurrentLocation(PostTask post) throws Exception {
		click(post, R.id.btnAddress);
		Activity select = next(post);
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Re-emits the last known GPS fix as a fresh update so the picker's location listener
		// fires.
		shadowOf(manager).simulateLocation(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
		// The current-location row only gets this text once the fix has been turned into a place,
		// so the tap below waits for it.
		waitFor(() -> "黄浦区人民广场附近".equals(text(select, R.id.tvCurrentLocation)));
		click(select, R.id.llCurrentLocation);
		// The picker is returned without its result delivered; callers pass it to answer
		// themselves.
		return select;
	}

	/** Adds a picture from the gallery: the gallery answers with the picked image. */
	private static void addPicture(PostTask post) throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED); // the device has its SD card
		final ViewGroup pics = (ViewGroup) post.findViewById(R.id.llPicHolder);
		// Counting before the click lets the wait below detect exactly one new thumbnail, so two
		// calls in a row give count+1 and then count+2.
		final int count = pics.getChildCount();
		click(post, R.id.ibAddPic);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // 本地图片
		// The picked picture arrives as a 300x300 bitmap in the "data" extra of the gallery's
		// result.
		answer(post, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// The thumbnail is added asynchronously, hence the wait.
		waitFor(() -> pics.getChildCount() == count + 1);
	}

	@Test
	public void postedTaskWithTagAmountAddressAndPictureIsFoundNearbyAndInPosts() throws Exception {
		// A search while logged out goes through Login first; after logging in, the same search
		// opens PostTask with the search text as its title.
		Home home = launch(Home.class, new Intent(app, Home.class));
		((TextView) home.findViewById(R.id.etxtSearch)).setText("修水龙头");
		click(home, R.id.btnSearch);
		final Login login = next(home);
		((TextView) login.findViewById(R.id.etAccount)).setText("alice");
		((TextView) login.findViewById(R.id.etPassword)).setText("alice123");
		click(login, R.id.btnLogin);
		waitFor(() -> login.isFinishing());
		click(home, R.id.btnSearch);
		final PostTask post = next(home);
		assertEquals("修水龙头", text(post, R.id.etTitle));

		click(post, R.id.btnTag);
		Activity tag = next(post);
		final ListView channels = (ListView) tag.findViewById(R.id.lvCategory);
		// The channel list fills from the server, so rows are tapped only once all seven are
		// there.
		waitFor(() -> channels.getAdapter().getCount() == 7);
		tapRow(channels, 3); // 房屋家居
		tapRow((ListView) tag.findViewById(R.id.lvTag), 0); // 水电维修
		answer(post, tag);
		assertEquals("水电维修", text(post, R.id.btnTag));

		click(post, R.id.btnAmount);
		Activity amount = next(post);
		// Clicking the field before typing mirrors a user tapping into it.
		click(amount, R.id.etAmount);
		((TextView) amount.findViewById(R.id.etAmount)).setText("80");
		click(amount, R.id.btnAmountOk);
		answer(post, amount);
		// The amount comes back shown with the 元 suffix, so 80 reads as "80元".
		assertEquals("80元", text(post, R.id.btnAmount));

		click(post, R.id.btnAddress);
		final Activity select = next(post);
		final ListView addresses = (ListView) select.findViewById(R.id.lvAddresses);
		// One saved address is already listed before a new one is added.
		waitFor(() -> addresses.getAdapter().getCount() == 1);
		click(select, R.id.btnAdd);
		Activity set = next(select);
		MapView map = (MapView) set.findViewById(R.id.mapView);
		// The map point under pixel (150, 200) is computed before the tap so the stored
		// coordinates can be compared with it at the end.
		GeoPoint tapped = map.getProjection().fromPixels(150, 200);
		long now = SystemClock.uptimeMillis();
		// A down and up at the same pixel and time form a single tap on the map.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 200, 0));
		final TextView picked = (TextView) set.findViewById(R.id.btnSelectedAddress);
		// "获取中…" stays on the button until the tapped point's address is back.
		waitFor(() -> !"获取中…".equals(picked.getText().toString()));
		// Confirming finishes SetAddress with the point and its address as its result.
		click(set, R.id.tvAddress);
		answer(select, set);
		// The new address is appended after the saved one, so it sits at position 1.
		assertEquals(2, addresses.getAdapter().getCount());
		tapRow(addresses, 1);
		answer(post, select);
		assertEquals(picked.getText().toString(), text(post, R.id.btnAddress));

		addPicture(post);

		click(post, R.id.btnPost);
		// Posting finishes PostTask, shows the toast and starts the user's own posts screen.
		waitFor(() -> post.isFinishing());
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		final Activity posts = next(post);
		assertEquals(UserCenterPosts.class, posts.getClass());
		// The test takes the first entry of the user's posts, as read from the server, to be the
		// task just posted.
		Task mine = app.userCenterPosts(AppConfig.TASKS_ALL, 1, 10, false, true).getDatas().get(0);
		final ListView postsList = (ListView) posts.findViewById(R.id.plvData);
		// The list must have loaded past two entries and show the server's new task id at position
		// 1 before its fields are checked.
		waitFor(() -> postsList.getAdapter().getCount() > 2 && postsList.getAdapter().getItemId(1) == mine.Id);
		assertEquals("修水龙头", mine.Title);
		// 41 is the tag id behind row 0 of category 3 tapped above.
		assertEquals(41, mine.TagId);
		assertEquals(80, mine.Amount);
		assertEquals(1, mine.Images.size());
		// E6 values are micro-degrees, so dividing by 1E6 gives degrees; 31230000 becomes 31.23,
		// and the 1E-6 tolerance is one micro-degree.
		assertEquals(tapped.getLatitudeE6() / 1E6, mine.Address.LatLng.Latitude, 1E-6);
		assertEquals(tapped.getLongitudeE6() / 1E6, mine.Address.LatLng.Longitude, 1E-6);
		// A nearby search at the device position must include the new task.
		List<Task> nearby = app.taskSearchNearby(null, null, null, new BigDecimal(LATITUDE),
				new BigDecimal(LONGITUDE), 1, 10, false, true).getDatas();
		assertTrue(nearby.stream().anyMatch(t -> t.Id == mine.Id));
	}

	@Test
	public void anEarlierTapsLateAddressIsNotTakenForTheLatestPoint() throws Exception {
		login("alice", "alice123");
		PostTask post = openPostTask(launch(Home.class, new Intent(app, Home.class)));
		click(post, R.id.btnAddress);
		Activity select = next(post);
		final ListView addresses = (ListView) select.findViewById(R.id.lvAddresses);
		waitFor(() -> addresses.getAdapter().getCount() == 1);
		click(select, R.id.btnAdd);
		Activity set = next(select);
		MapView map = (MapView) set.findViewById(R.id.mapView);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 200, 0));
		// Runs the first tap's handling, which starts finding that point's address.
		shadowOf(Looper.getMainLooper()).idle();
		// Sleeps in 10 ms steps, at most 1000 times, while the main looper is idle, so it stops
		// once the first point's address result has been posted but not yet run.
		for (int i = 0; i < 1000 && shadowOf(Looper.getMainLooper()).isIdle(); i++)
			Thread.sleep(10); // the first point's address is back but not yet handled when the user taps again
		GeoPoint second = map.getProjection().fromPixels(100, 100);
		// The second tap happens while the first result is still queued.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
		// Runs only the oldest queued task, which is the first point's late result.
		shadowOf(Looper.getMainLooper()).runOneTask();
		final TextView picked = (TextView) set.findViewById(R.id.btnSelectedAddress);
		// The placeholder stays because that result belongs to an earlier point than the latest
		// tap.
		assertEquals("获取中…", picked.getText().toString());

		waitFor(() -> !"获取中…".equals(picked.getText().toString()));
		click(set, R.id.tvAddress);
		Intent chosen = shadowOf(set).getResultIntent();
		// The confirmed result carries the second point's position and the address found for it.
		assertEquals(second.getLatitudeE6() / 1E6, chosen.getDoubleExtra("latitude", 0), 1E-6);
		assertEquals(picked.getText().toString(), chosen.getStringExtra("fulladdress"));
	}

	@Test
	public void checksRefuseWithoutTitleTagAddressOrAFutureDeadline() throws Exception {
		Calendar day = Calendar.getInstance();
		// A new post's deadline defaults to 15 days ahead, shown as yyyy-MM-dd.
		day.add(Calendar.DAY_OF_YEAR, 15);
		login("alice", "alice123");
		Home home = launch(Home.class, new Intent(app, Home.class));
		// With no saved address the screen has none to fall back on, so the address check can
		// fail.
		app.getLoginUser().User.Address = null; // a user with no saved address
		PostTask post = openPostTask(home);
		// a new post is due in 15 days unless the user picks a date
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(day.getTime()), text(post, R.id.btnDeadline));
		// The post count is recorded to prove below that no refused attempt reached the server.
		int posted = app.userCenterPostsCount().getData().Total;

		// Each refusal names the first missing item in turn: title, then tag, then address, then a
		// deadline in the future.
		click(post, R.id.btnPost);
		assertEquals("请输入任务标题", ShadowToast.getTextOfLatestToast());
		((TextView) post.findViewById(R.id.etTitle)).setText("擦玻璃");
		click(post, R.id.btnPost);
		assertEquals("请选择任务类别", ShadowToast.getTextOfLatestToast());
		click(post, R.id.btnTag);
		// The tag screen is not driven; its tagId and tagName extras are supplied directly.
		answer(post, new Intent().putExtra("tagId", 11).putExtra("tagName", "日常保洁"));
		click(post, R.id.btnPost);
		assertEquals("请选择服务地址", ShadowToast.getTextOfLatestToast());
		click(post, R.id.btnAddress);
		answer(post, new Intent().putExtra("city", "上海市").putExtra("area", "黄浦区")
				.putExtra("fullAddress", "黄浦区人民广场").putExtra("latitude", 31.23).putExtra("longitude", 121.47));
		pickDate(post, Calendar.getInstance()); // today, at midnight: already past
		click(post, R.id.btnPost);
		assertEquals("截止时间不能早于当前时间", ShadowToast.getTextOfLatestToast());
		// After the last refusal the screen is still open and the server count is unchanged.
		assertFalse(post.isFinishing());
		assertEquals(posted, app.userCenterPostsCount().getData().Total);
	}

	@Test
	public void postSendsPricingApproachAnonymityRemainingPicturesAndPickedDeadline() throws Exception {
		login("alice", "alice123");
		final PostTask post = openPostTask(launch(Home.class, new Intent(app, Home.class)));
		((TextView) post.findViewById(R.id.etTitle)).setText("请人擦窗");
		click(post, R.id.btnTag);
		answer(post, new Intent().putExtra("tagId", 11).putExtra("tagName", "日常保洁"));
		click(post, R.id.btnAmount);
		Activity amount = next(post);
		// Choosing real settlement shows "按实结算" instead of an amount.
		amount.findViewById(R.id.rbRealSettlement).performClick();
		click(amount, R.id.btnAmountOk);
		answer(post, amount);
		assertEquals("按实结算", text(post, R.id.btnAmount));
		click(post, R.id.btnServiceApproach);
		// Dialog item 1 shows as "到店服务" and is sent as ServiceApproach 2.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("到店服务", text(post, R.id.btnServiceApproach));
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, 3);
		pickDate(post, day);
		post.findViewById(R.id.cbAnonymous).performClick();
		addPicture(post);
		addPicture(post);
		ViewGroup pics = (ViewGroup) post.findViewById(R.id.llPicHolder);
		// The second picture's tag is kept, because deleting the first must leave only that one to
		// be sent.
		Object kept = pics.getChildAt(1).getTag();
		pics.getChildAt(0).findViewById(R.id.ibDel).performClick();

		click(post, R.id.btnPost);
		waitFor(() -> post.isFinishing());
		Task sent = app.userCenterPosts(AppConfig.TASKS_ALL, 1, 10, false, true).getDatas().get(0);
		assertEquals("请人擦窗", sent.Title);
		assertTrue(sent.RealSettlement);
		assertFalse(sent.HeBid);
		// With real settlement the amount goes out as 0 and HeBid as false.
		assertEquals(0, sent.Amount);
		assertEquals(2, sent.ServiceApproach);
		assertTrue(sent.IsAnonymous);
		// One remaining picture means ImageUrls equals that picture's tag as a string.
		assertEquals(String.valueOf(kept), sent.ImageUrls);
		// The deadline is stored as midnight of the picked day in the default time zone, which a
		// GregorianCalendar built from year, month and day gives.
		Calendar midnight = new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
				day.get(Calendar.DAY_OF_MONTH));
		assertEquals(midnight.getTime(), sent.Deadline);
		// No address was picked, so the user's saved one is sent.
		assertEquals("上海市黄浦区南京东路100号", sent.Address.FullAddress); // alice's own address
		assertEquals(31.2355, sent.Address.LatLng.Latitude, 1E-9);
	}

	@Test
	public void taskPostedAtTheCurrentLocationStoresItsAddress() throws Exception {
		login("alice", "alice123");
		final PostTask post = openPostTask(launch(Home.class, new Intent(app, Home.class)));
		((TextView) post.findViewById(R.id.etTitle)).setText("擦玻璃");
		click(post, R.id.btnTag);
		answer(post, new Intent().putExtra("tagId", 11).putExtra("tagName", "日常保洁"));
		Activity select = pickCurrentLocation(post);
		answer(post, select);

		click(post, R.id.btnPost);
		waitFor(() -> post.isFinishing());
		Task sent = app.userCenterPosts(AppConfig.TASKS_ALL, 1, 10, false, true).getDatas().get(0);
		assertEquals("擦玻璃", sent.Title);
		// The stored address is the place's full form, not the "附近" text shown in the picker row.
		assertEquals("黄浦区人民广场", sent.Address.FullAddress);
		// The coordinates are the device fix itself.
		assertEquals(LATITUDE, sent.Address.LatLng.Latitude, 1E-9);
		assertEquals(LONGITUDE, sent.Address.LatLng.Longitude, 1E-9);
	}

	@Test
	public void aCurrentLocationWithoutItsCityIsNotTaken() throws Exception {
		// The device geocoder is set to report this position with no city.
		DeviceGeocoder.place(LATITUDE, LONGITUDE, null, "黄浦区", "人民广场");
		login("alice", "alice123");
		PostTask post = openPostTask(launch(Home.class, new Intent(app, Home.class)));
		Activity select = pickCurrentLocation(post);
		// With no city the current location is not taken: the picker stays open and shows a toast
		// instead.
		assertFalse(select.isFinishing());
		assertEquals("当前地址正在读取中...", ShadowToast.getTextOfLatestToast());
	}
}
