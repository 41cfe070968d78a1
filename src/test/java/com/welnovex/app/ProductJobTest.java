/*
 * Exercises the product screens: ProductInfo opened through UIHelper, its description and grades
 * screens, buying through BuyNow with the address picker and map, and following a product. Each
 * test checks the text on screen and, where the server changes, state read back through the app's
 * API calls. Location comes from a simulated GPS fix, or every provider is switched off. Grades
 * are set up through a separate YouQiuApi client logged in as alice, so the screens find data they
 * did not create. A screen asked for with a result is launched from its recorded request by
 * forResult and later answered with answer.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovex.api.sdk.YouQiuApi;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.ui.BuyNow;
import com.welnovex.app.ui.Login;
import com.welnovex.app.ui.PostTask;
import com.welnovex.app.ui.ProductInfo;
import com.welnovex.app.ui.ProductInfoDescription;
import com.welnovex.app.ui.ProductInfoGrades;
import com.welnovex.app.ui.SelectAddress;
import com.welnovex.app.ui.SetAddress;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

public class ProductJobTest extends JobTestBase {
	private ProductInfo openProduct(int productId) throws Exception {
		// A bare Activity, set up through its lifecycle, is the screen UIHelper starts ProductInfo
		// from.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UIHelper.showProductInfo(from, productId);
		final ProductInfo info = next(from);
		// A non-empty supplier name marks that the product has loaded from the server.
		waitFor(() -> text(info, R.id.tvSupplierName).length() > 0);
		return info;
	}

	private void deviceFix() {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		// The fix is stamped with the current time and delivered to every listener registered with
		// the LocationManager.
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	private static <T extends Activity> T forResult(Activity from, Class<T> screen) {
		// Consumes the recorded request and checks it targets the expected screen before launching
		// it.
		IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(screen.getName(), asked.intent.getComponent().getClassName());
		// Launching with the requested intent itself passes its extras on to the new screen.
		return launch(screen, asked.intent);
	}

	/** Hands the finished screen's result back to the screen that asked for it. */
	private static void answer(Activity from, Activity to) {
		assertTrue(to.isFinishing());
		// to.getIntent() is the request intent forResult launched it with, so the waiting screen
		// receives its result as an answer to that request.
		shadowOf(from).receiveResult(to.getIntent(), shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
	}

	@Test
	public void productInfoShowsProductSupplierNearestShopAndConcern() throws Exception {
		login("alice", "alice123");
		final ProductInfo info = openProduct(201);
		assertEquals("日常保洁两小时", text(info, R.id.btnProductTitle));
		assertEquals("￥100", text(info, R.id.tvEndPrice));
		assertEquals("洁净家政", text(info, R.id.tvSupplierName));
		assertEquals("其他1家分店", text(info, R.id.btnShopCount));
		deviceFix();
		// The nearest shop only appears once a device fix is available, so the wait follows
		// deviceFix.
		waitFor(() -> info.findViewById(R.id.btnNearestShop).getVisibility() == View.VISIBLE);
		assertEquals("黄浦区西藏中路18号", text(info, R.id.btnNearestShop));
		click(info, R.id.btnNearestShop);
		// Tapping the nearest shop opens a screen named after that shop.
		assertEquals("洁净家政人民广场店", next(info).getIntent().getStringExtra("shopName"));

		click(info, R.id.ibtnTopRight);
		// Each click toggles the follow state: the label changes once the server has answered, and
		// the stored flag is checked against it.
		waitFor(() -> text(info, R.id.ibtnTopRight).equals("已关注"));
		assertTrue(app.productInfo(201).getData().Concerned);
		click(info, R.id.ibtnTopRight);
		waitFor(() -> text(info, R.id.ibtnTopRight).equals("关注"));
		assertFalse(app.productInfo(201).getData().Concerned);
	}

	@Test
	public void productInfoWithEveryLocationProviderOffShowsItsShopsWithoutTheNearest() throws Exception {
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : manager.getAllProviders())
			shadowOf(manager).setProviderEnabled(provider, false);
		ProductInfo info = openProduct(201);
		assertEquals("其他1家分店", text(info, R.id.btnShopCount));
		assertEquals(View.GONE, info.findViewById(R.id.btnNearestShop).getVisibility());
	}

	@Test
	public void descriptionShowsTheProductAndPostsATaskOfItsTag() throws Exception {
		login("alice", "alice123");
		ProductInfo info = openProduct(203);
		click(info, R.id.btnShowDcrp);
		final ProductInfoDescription dcrp = next(info);
		assertEquals("空调清洗保养", text(dcrp, R.id.tvProductTitle));
		ShadowWebView web = shadowOf((android.webkit.WebView) dcrp.findViewById(R.id.webView));
		// The description text is loaded into the web view as data with a base URL.
		assertEquals("挂机柜机均可，含杀菌清洗。", web.getLastLoadDataWithBaseURL().data);
		click(dcrp, R.id.btnPost);
		PostTask post = next(dcrp);
		// Posting from the description hands PostTask a task carrying the product's tag, 51 here,
		// along with the product id.
		Task task = (Task) post.getIntent().getSerializableExtra("task");
		assertEquals(51, task.TagId);
		assertEquals(203, post.getIntent().getIntExtra("productId", 0));
	}

	@Test
	public void gradesAreFilteredByGrade() throws Exception {
		// Three graded orders: two graded 3 and one graded 1.
		grade(202, 3, "干净利落");
		grade(202, 3, "准时");
		grade(202, 1, "迟到一小时");
		ProductInfo info = openProduct(202);
		waitFor(() -> text(info, R.id.btnGradeTitle).equals("用户评价（3）"));
		// The summary on ProductInfo shows the last grade given.
		assertEquals("迟到一小时", text(info, R.id.tvGradeDcrp));
		click(info, R.id.btnGradeTitle);
		final ProductInfoGrades grades = next(info);
		final ListView list = (ListView) grades.findViewById(R.id.plvGrades);
		// The good-filter label counts the two grades of 3 and lists two rows; the bad filter then
		// lists the single grade of 1.
		waitFor(() -> text(grades, R.id.btnFilterbarGood).equals("满意（2）") && rows(list) == 2);
		assertEquals("不满意（1）", text(grades, R.id.btnFilterbarBad));
		click(grades, R.id.btnFilterbarBad);
		waitFor(() -> rows(list) == 1);
		assertEquals("迟到一小时", row(list, 0, R.id.tvGradeDcrp));
		assertEquals("不满意", row(list, 0, R.id.tvGradeLevel));
		AppConfig.activeGrade = 3; // as the screen's onDestroy leaves it for the next test
	}

	@Test
	public void buyNowWithAnAddressSetOnTheMapShowsInOrders() throws Exception {
		login("alice", "alice123");
		ProductInfo info = openProduct(201);
		click(info, R.id.btnBuyNow);
		final BuyNow buy = next(info);
		// BuyNow starts with the buyer's saved address and phone.
		assertEquals("黄浦区南京东路100号", text(buy, R.id.btnAddress));
		assertEquals("13800000001", text(buy, R.id.btnPhone));

		click(buy, R.id.btnAddress);
		final SelectAddress select = forResult(buy, SelectAddress.class);
		click(select, R.id.btnAdd);
		final SetAddress set = forResult(select, SetAddress.class);
		View map = set.findViewById(R.id.mapView);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
		waitFor(() -> !text(set, R.id.btnSelectedAddress).equals("获取中…"));
		// The map tap at (200, 300) resolves to this address.
		assertEquals("浦东新区陆家嘴", text(set, R.id.btnSelectedAddress));
		click(set, R.id.tvAddress);
		answer(select, set);
		final ListView addresses = (ListView) select.findViewById(R.id.lvAddresses);
		waitFor(() -> addresses.getAdapter().getCount() == 2);
		// Position 1 is the address just added; no row view is needed for the click.
		addresses.performItemClick(null, 1, 1);
		answer(buy, select);
		assertEquals("浦东新区陆家嘴", text(buy, R.id.btnAddress));
		((TextView) buy.findViewById(R.id.etDcrp)).setText("请带上工具");
		click(buy, R.id.btnOk);
		// Confirming the purchase dialog sends the order.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> buy.isFinishing());
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		Task order = app.userCenterOrders(AppConfig.TASKS_ALL, 1, 10, false, true).getDatas().get(0);
		assertEquals("日常保洁两小时", order.Title);
		assertEquals("浦东新区陆家嘴", order.Address.FullAddress);
		// The note typed in BuyNow is stored as the order's description.
		assertEquals("请带上工具", order.Description);
		assertEquals("13800000001", order.Phone);
	}

	@Test
	public void buyNowRefusesAMissingServiceAddressAndTakesASupplierOnlyShopAsItIs() throws Exception {
		login("alice", "alice123");
		app.getLoginUser().User.Address = null; // a buyer with no saved address
		ProductInfo home = openProduct(201);
		click(home, R.id.btnBuyNow);
		BuyNow buy = next(home);
		// With no saved address the label reads as a service address and the button is empty.
		assertEquals("服务地址：", text(buy, R.id.lblAddress));
		Dialog before = ShadowDialog.getLatestDialog();
		click(buy, R.id.btnOk);
		assertEquals("服务地址不能为空", ShadowToast.getTextOfLatestToast());
		// The same latest dialog proves the refusal opened no confirm dialog.
		assertSame(before, ShadowDialog.getLatestDialog());

		ProductInfo shop = openProduct(204);
		// Product 204 shows its shop address directly and no shop count.
		assertEquals("浦东新区银城中路50号", text(shop, R.id.btnNearestShop));
		assertEquals(View.GONE, shop.findViewById(R.id.btnShopCount).getVisibility());
		click(shop, R.id.btnBuyNow);
		final BuyNow toShop = next(shop);
		// Buying from a shop-only product switches the label to the shop address.
		waitFor(() -> text(toShop, R.id.lblAddress).equals("门店地址："));
		assertEquals("浦东新区银城中路50号", text(toShop, R.id.btnAddress));
		// The shop address is fixed: the button is disabled and the order can go straight to
		// confirmation.
		assertFalse(toShop.findViewById(R.id.btnAddress).isEnabled());
		click(toShop, R.id.btnOk);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void loggedOutBuyingOrConcerningAsksToLogInAndTheConcernFollowsAfter() throws Exception {
		ProductInfo info = openProduct(203);
		click(info, R.id.btnBuyNow);
		// Buying or following while logged out starts Login instead.
		assertEquals(Login.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		click(info, R.id.ibtnTopRight);
		assertEquals(Login.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		login("alice", "alice123");
		final ProductInfo again = openProduct(203);
		// After logging in, reopening the product shows it followed, so the follow made while
		// logged out is carried out.
		waitFor(() -> text(again, R.id.ibtnTopRight).equals("已关注"));
		assertTrue(app.productInfo(203).getData().Concerned);
	}

	private static int rows(ListView list) {
		// Unwraps the list's header adapter so only data rows are counted.
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	private static String row(ListView list, int i, int id) {
		ListAdapter adapter = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// A fresh view is built for row i, so its text can be read without the row being on
		// screen.
		return ((TextView) adapter.getView(i, null, list).findViewById(id)).getText().toString();
	}

	/** An order of the product that alice bought, completed and graded (the setup through the client). */
	private static void grade(int productId, int grade, String description) {
		YouQiuApi api = new YouQiuApi();
		api.setAccessToken(api.userCenterLogin("alice", "alice123").getData().AccessToken);
		assertTrue(api.productBuyNow(productId, "上海", "黄浦区", "上海市黄浦区南京东路100号", null, null, null, null, null).isSuccess());
		// Page 1 with page size 1 gives the first order still waiting for completion.
		int orderId = api.userCenterOrders(AppConfig.TASKS_TO_COMPLETE, 1, 1, false).getDatas().get(0).Id;
		assertTrue(api.taskConfirmCompletion(orderId).isSuccess());
		assertTrue(api.taskAddEmployerGrade(orderId, grade, 5, 5, 5, description).isSuccess());
	}
}
