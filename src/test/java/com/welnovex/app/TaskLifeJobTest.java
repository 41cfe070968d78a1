/*
 * Robolectric tests that follow a task from posting through bidding, contracting, completion and
 * both grades, switching the account logged in on the shared app between steps. post() creates the
 * task directly through AppContext as alice and logs out. openTask() opens TaskInfo with the
 * intent UIHelper builds and waits until its operate bar shows. Child forms such as BidAmount
 * return their results to the parent through deliver(), by hand. Many tests set up state with
 * direct app or YouQiuApi calls and then pause and resume TaskInfo so the screen reloads what the
 * server now holds.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovex.api.sdk.YouQiuApi;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.api.sdk.result.NoDataResult;
import com.welnovex.app.common.UIHelper;
import com.welnovex.app.ui.AddEmployerGrade;
import com.welnovex.app.ui.AddMonkeyGrade;
import com.welnovex.app.ui.Bid;
import com.welnovex.app.ui.BidAmount;
import com.welnovex.app.ui.BidInfo;
import com.welnovex.app.ui.Chat;
import com.welnovex.app.ui.ContractTask;
import com.welnovex.app.ui.ImageGallery;
import com.welnovex.app.ui.Login;
import com.welnovex.app.ui.SingleMap;
import com.welnovex.app.ui.TaskInfo;
import com.welnovex.app.ui.TaskInfoBiddings;
import com.welnovex.app.ui.TaskInfoComments;
import com.welnovex.app.ui.UserCenterPosts;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A task's life between alice (employer) and bob (supplier 洁净家政): bid, contract, completion, grades. */
public class TaskLifeJobTest extends JobTestBase {
	/**
	 * One day in milliseconds, 86,400,000; three days is 259,200,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/**
	 * alice posts a task (setup through AppContext.taskPost, as PostTask sends it, with a picture
	 * uploaded as PostTask uploads it) and logs out.
	 */
	private int post(String title, boolean picture, long deadline) throws Exception {
		login("alice", "alice123");
		String images = "";
		if (picture) {
			File file = new File(app.getCacheDir(), "task.png");
			FileOutputStream out = new FileOutputStream(file);
			// A 4 by 4 bitmap is written to the cache directory as PNG, just enough for an upload.
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// The upload's Id becomes the images field, as a single id string.
			images = String.valueOf(app.uploadImage(app.getLoginUser().User.UserId, "file", "Task", file)
					.getInt("Id"));
		}
		assertTrue(app.taskPost(0, title, "两室一厅，约80平米", images, 200, false, false, 1, new Date(deadline), 11,
				0, "13800000001", null, "上海", "黄浦区", "上海市黄浦区人民大道120号", new BigDecimal(LATITUDE),
				new BigDecimal(LONGITUDE), false).isSuccess());
		// The new task is taken to be the largest id among alice's first 20 posts, so this relies
		// on ids growing with each post.
		int id = 0;
		for (Task t : app.userCenterPosts(0, 1, 20, false, true).getDatas())
			id = Math.max(id, t.Id);
		// Logging out leaves the caller to log in as whichever role the next step needs.
		app.userCenterLogout();
		return id;
	}

	private int post(String title) throws Exception {
		// Deadline three days from now.
		return post(title, false, System.currentTimeMillis() + 3 * DAY);
	}

	private void loginAs(String account) throws Exception {
		// Logging out first keeps login from running over an existing session; passwords are the
		// account name plus "123".
		app.userCenterLogout();
		login(account, account + "123");
	}

	/** TaskInfo opened with the intent UIHelper.showTaskInfo builds, once its operate bar is shown. */
	private ActivityController<TaskInfo> openTask(int taskId) throws Exception {
		// A bare activity acts as the launcher, so the intent UIHelper.showTaskInfo starts can be
		// captured and replayed.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		UIHelper.showTaskInfo(from, taskId);
		ActivityController<TaskInfo> controller = Robolectric.buildActivity(TaskInfo.class,
				shadowOf(from).getNextStartedActivity()).setup();
		final TaskInfo info = controller.get();
		// The operate bar becomes visible once the task has loaded, so callers can read the screen
		// straight away.
		waitFor(() -> info.findViewById(R.id.rlOperateBar).getVisibility() == View.VISIBLE);
		return controller;
	}

	private static void sure() {
		// Confirms the latest dialog through its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private static void type(Activity screen, int id, String text) {
		((EditText) screen.findViewById(id)).setText(text);
	}

	/** The child screen finished with its result; the parent receives it as Android would. */
	private static void deliver(Activity parent, Activity child) {
		// The child's own intent stands in as the request intent, together with the code and data
		// it set before finishing.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** Types the new amount into the opened bid form and sends it. */
	private static void rebid(Bid change, String newAmount) throws Exception {
		click(change, R.id.btnAmount);
		BidAmount amount = next(change);
		type(amount, R.id.etAmount, newAmount);
		// The amount screen sets its result, and deliver() passes it back to the bid form before
		// the form is sent.
		click(amount, R.id.btnAmountOk);
		deliver(change, amount);
		click(change, R.id.btnOk);
		// The form finishes only after the server has accepted the change.
		waitFor(change::isFinishing);
	}

	private static void star(Activity screen, int row, int stars) {
		// Child stars - 1 is clicked, so 5 stars clicks the fifth child of the row.
		assertTrue(((ViewGroup) screen.findViewById(row)).getChildAt(stars - 1).performClick());
	}

	/** The screen the given one starts once the server has answered. */
	private static <T extends Activity> T nextWhenStarted(final Activity from) throws Exception {
		// peekNextStartedActivity leaves the intent in place, so next() can still take it once it
		// appears.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		return next(from);
	}

	private static void waitToast(final String text) throws Exception {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The user drags the list from one height to another; no reply is handled meanwhile. */
	private static void drag(ListView list, int fromY, int toY) {
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, fromY, 0));
		// y moves in steps of 10 toward toY, so the distance must be a multiple of 10; from 300 to
		// -2000 that is 230 moves.
		for (int y = fromY; y != toY; y += Integer.signum(toY - fromY) * 10)
			list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, toY, 0));
	}

	@Test
	public void supplierBidsEmployerContractsBothCompleteAndGradeEachOther() throws Exception {
		int taskId = post("打扫两室一厅");
		loginAs("bob");
		// A bob session viewing alice's task, still open for bids.
		TaskInfo info = openTask(taskId).get();
		assertEquals("报价中", text(info, R.id.tvStatus));
		click(info, R.id.btnBid);
		final Bid bid = next(info);
		click(bid, R.id.btnAmount);
		BidAmount amount = next(bid);
		type(amount, R.id.etAmount, "150");
		click(amount, R.id.btnAmountOk);
		deliver(bid, amount);
		// The amount comes back from the child screen and shows with a currency suffix.
		assertEquals("150元", text(bid, R.id.btnAmount));
		click(bid, R.id.btnServiceApproach);
		// Picks the first service approach in the choice dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		type(bid, R.id.etDcrp, "自带工具");
		click(bid, R.id.btnOk);
		waitFor(bid::isFinishing);
		assertEquals("报价成功", ShadowToast.getTextOfLatestToast());

		// bob changes his bid from his bidder bar
		info = openTask(taskId).get();
		// For the bidder, the bid button shows his own current amount.
		assertEquals("￥150", text(info, R.id.btnBid));
		click(info, R.id.btnModify);
		final Bid change = next(info);
		// The edit form is filled in from the existing bid.
		assertEquals("自带工具", text(change, R.id.etDcrp));
		rebid(change, "180");
		assertEquals("报价已更改", ShadowToast.getTextOfLatestToast());

		// alice reads the bid, messages the shop, then contracts it
		loginAs("alice");
		info = openTask(taskId).get();
		click(info, R.id.btnBidList);
		TaskInfoBiddings biddings = next(info);
		final ListView list = (ListView) biddings.findViewById(R.id.plvBiddings);
		// More than two rows means the header and footer plus at least bob's bid.
		waitFor(() -> list.getAdapter().getCount() > 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("￥180", ((TextView) row.findViewById(R.id.tvAmount)).getText().toString());
		assertTrue(row.findViewById(R.id.rlBidSummary).performClick());
		final BidInfo bidInfo = next(biddings);
		waitFor(() -> "洁净家政".equals(text(bidInfo, R.id.tvShopName)));
		click(bidInfo, R.id.btnSendMsg);
		Intent chat = shadowOf(bidInfo).getNextStartedActivity();
		assertEquals(Chat.class.getName(), chat.getComponent().getClassName());
		// The chat goes to contact 101, the shop's account.
		assertEquals(101, chat.getIntExtra("contactId", 0));
		click(bidInfo, R.id.btnOk);
		// BidInfo finishes as soon as OK is clicked and starts the contract form.
		assertTrue(bidInfo.isFinishing());
		final ContractTask contract = next(bidInfo);
		assertEquals("￥180", text(contract, R.id.tvAmount));
		assertEquals("黄浦区南京东路100号", text(contract, R.id.btnAddress));
		type(contract, R.id.etDcrp, "周六上午");
		click(contract, R.id.btnOk);
		// Contracting asks for confirmation before it is sent.
		sure();
		waitFor(contract::isFinishing);
		// After contracting, the employer is sent to their posts list.
		assertEquals(UserCenterPosts.class.getName(),
				shadowOf(contract).getNextStartedActivity().getComponent().getClassName());
		info = openTask(taskId).get();
		assertEquals("执行中", text(info, R.id.tvStatus));
		assertEquals("周六上午", text(info, R.id.tvContractDcrp));

		// bob applies for completion and grades alice
		loginAs("bob");
		info = openTask(taskId).get();
		// For the contracted supplier, the action button offers to apply for completion.
		assertEquals("申请完工", text(info, R.id.btnConfirmOrGrade));
		click(info, R.id.btnConfirmOrGrade);
		sure();
		// The grade form opens only after the server has accepted the completion request.
		final AddMonkeyGrade monkeyGrade = nextWhenStarted(info);
		star(monkeyGrade, R.id.llPT, 5);
		star(monkeyGrade, R.id.llCH, 4);
		type(monkeyGrade, R.id.etDcrp, "付款爽快");
		click(monkeyGrade, R.id.btnOk);
		waitFor(monkeyGrade::isFinishing);

		// alice confirms and grades bob's shop
		loginAs("alice");
		info = openTask(taskId).get();
		// The employer now sees the completion request as the task's status.
		assertEquals("申请完工", text(info, R.id.tvStatus));
		click(info, R.id.btnConfirmOrGrade);
		sure();
		final AddEmployerGrade employerGrade = nextWhenStarted(info);
		star(employerGrade, R.id.llWS, 5);
		star(employerGrade, R.id.llSA, 4);
		star(employerGrade, R.id.llCQ, 3);
		// The normal level, which shows later as "一般".
		click(employerGrade, R.id.btnNormal);
		click(employerGrade, R.id.btnOk);
		waitFor(employerGrade::isFinishing);
		assertEquals("评论成功", ShadowToast.getTextOfLatestToast());

		// anyone sees both grades on the task
		app.userCenterLogout();
		info = openTask(taskId).get();
		assertEquals("已完工", text(info, R.id.tvStatus));
		assertEquals("一般", text(info, R.id.tvEmployerGradeLevel));
		assertEquals(info.getString(R.string.employer_grade_stars, "5分", "4分", "3分"),
				text(info, R.id.tvEmployerGradeStar));
		assertEquals(info.getString(R.string.monkey_grade_stars, "5分", "4分"), text(info, R.id.tvMonkeyGradeStar));
		// The divider shows only when both grades are present.
		assertEquals(View.VISIBLE, info.findViewById(R.id.ivGradesDivider).getVisibility());
	}

	@Test
	public void bidRowsFollowTheTaskShowTheShopAndABidChangesFromItsInfo() throws Exception {
		int taskId = post("洗窗帘");
		loginAs("bob");
		// Bob's bid is placed through the API with a shop address, which the bid list later hands
		// to the map.
		assertTrue(app.taskBid(taskId, 0, 150, false, 0, "到店清洗", 2, "13800000002", null, new BigDecimal("121.437"),
				new BigDecimal("31.1955"), "上海", "徐汇区", "上海市徐汇区虹桥路1号", "1").isSuccess());
		ActivityController<TaskInfo> controller = openTask(taskId);
		final TaskInfo info = controller.get();
		final ListView inline = (ListView) info.findViewById(R.id.lvBidList);
		waitFor(() -> inline.getAdapter().getCount() == 1);
		YouQiuApi carol = new YouQiuApi();
		carol.setAccessToken(carol.userCenterLogin("carol", "carol123").getData().AccessToken);
		assertTrue(carol.taskBid(taskId, 0, 199, false, 0, null, 1, "13800000003", null, null, null, null, "1", null,
				null).isSuccess());
		// Pausing and resuming makes TaskInfo reload its inline bids after carol's bid.
		controller.pause().resume();
		waitFor(() -> inline.getAdapter().getCount() == 2);

		// bob's shop on the map, from his row in the bid list
		click(info, R.id.btnBidList);
		TaskInfoBiddings biddings = next(info);
		final ListView list = (ListView) biddings.findViewById(R.id.plvBiddings);
		// Four rows: header, the two bids and the footer.
		waitFor(() -> list.getAdapter().getCount() == 4);
		// Row 2 is bob's bid; carol's newer bid is listed first.
		View bobs = list.getAdapter().getView(2, null, list);
		assertTrue(bobs.findViewById(R.id.llShopAddress).performClick());
		assertEquals("上海市徐汇区虹桥路1号", shadowOf(biddings).getNextStartedActivity().getStringExtra("address"));

		// bob changes his bid from its info screen
		assertTrue(bobs.findViewById(R.id.rlBidSummary).performClick());
		BidInfo bidInfo = next(biddings);
		click(bidInfo, R.id.btnModify);
		rebid(next(bidInfo), "188");
		assertEquals("报价已更改", ShadowToast.getTextOfLatestToast());
		// In the server's list, index 1 is bob's, matching the order the screen shows.
		assertEquals(188, app.taskBidList(taskId, 1, 10, false).getDatas().get(1).Amount);

		// bob cancels from his bar: only carol's bid stays listed
		click(info, R.id.btnCancel);
		sure();
		// The count on the bid list button and the inline list must both drop to the one remaining
		// bid.
		waitFor(() -> info.getString(R.string.bid_count, 1).equals(text(info, R.id.btnBidList))
				&& inline.getAdapter().getCount() == 1);
		assertEquals("￥199", ((TextView) inline.getAdapter().getView(0, null, inline).findViewById(R.id.tvAmount))
				.getText().toString());
	}

	@Test
	public void commentsAreListedAndPostedAndAnEmptyOneIsRefused() throws Exception {
		int taskId = post("修水龙头");
		loginAs("bob");
		ActivityController<TaskInfo> controller = openTask(taskId);
		final TaskInfo info = controller.get();
		// With no comments yet, the summary shows the empty-load text.
		waitFor(() -> info.getString(R.string.load_empty).equals(text(info, R.id.tvContent)));
		click(info, R.id.btnComment);
		final TaskInfoComments comments = next(info);
		final ListView list = (ListView) comments.findViewById(R.id.plvComments);
		waitFor(() -> Integer.valueOf(4).equals(list.getTag()));
		click(comments, R.id.btnComment);
		// An empty comment is refused on the client with a toast.
		assertEquals("留言内容不能为空", ShadowToast.getTextOfLatestToast());
		type(comments, R.id.etContent, "明天下午可以上门吗");
		click(comments, R.id.btnComment);
		// Three rows: header, the new comment and the footer.
		waitFor(() -> list.getAdapter().getCount() == 3);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("明天下午可以上门吗", ((TextView) row.findViewById(R.id.tvContent)).getText().toString());

		controller.pause().resume();
		waitFor(() -> "明天下午可以上门吗".equals(text(info, R.id.tvContent)));
		// After the reload, the summary on TaskInfo shows the newest comment and the count.
		assertEquals("留言（1）", text(info, R.id.btnCommentTitle));

		// a guest reads the comments but gets no box to write one
		app.userCenterLogout();
		// Logged out now, the comments open from the comment body, and the screen must hide the
		// writing footer.
		click(info, R.id.llCommentBody);
		final TaskInfoComments guest = next(info);
		final ListView guestList = (ListView) guest.findViewById(R.id.plvComments);
		waitFor(() -> guestList.getAdapter().getCount() == 3);
		assertEquals(View.GONE, guest.findViewById(R.id.rlCommentsFooter).getVisibility());
	}

	@Test
	public void commentsPastTheFirstPageLoadOnceThoughTheEndIsReachedTwice() throws Exception {
		int taskId = post("修地板");
		loginAs("bob");
		// Eleven comments, one more than fits on the first page.
		for (int i = 1; i <= 11; i++)
			assertTrue(app.commentTask(taskId, "留言" + i, 0).isSuccess());
		TaskInfo info = openTask(taskId).get();
		click(info, R.id.btnComment);
		final TaskInfoComments comments = next(info);
		final ListView list = (ListView) comments.findViewById(R.id.plvComments);
		final TextView more = (TextView) comments.findViewById(R.id.listview_foot_more);
		// Twelve rows: header, ten comments and the footer offering more.
		waitFor(() -> list.getAdapter().getCount() == 12 && "更多".equals(more.getText().toString()));
		drag(list, 300, -2000);
		// The second drag reaches the end again while the next page is still loading.
		drag(list, 300, -2000);
		// and pulled back down to refresh while that page is still on its way
		drag(list, 10, 3000);
		waitFor(() -> "已加载全部".equals(more.getText().toString()));
		// The short sleep and the looper idle give any duplicate page time to arrive before the
		// rows are counted.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		// Thirteen rows: header, eleven comments and footer, so the second page was added only
		// once.
		assertEquals(13, list.getAdapter().getCount());
		assertEquals(comments.getString(R.string.pull_to_refresh_pull_label), text(comments, R.id.head_tipsTextView));
	}

	@Test
	public void aPullWhileTheBidsReloadOnResumeStillClosesTheHeader() throws Exception {
		int taskId = post("擦玻璃");
		loginAs("bob");
		assertTrue(app.taskBid(taskId, 0, 90, false, 0, "今天可到", 3, "13800000002", null, null, null, null,
				null, null, "1").isSuccess());
		TaskInfo info = openTask(taskId).get();
		click(info, R.id.btnBidList);
		ActivityController<TaskInfoBiddings> controller = Robolectric.buildActivity(TaskInfoBiddings.class,
				shadowOf(info).getNextStartedActivity()).setup();
		final TaskInfoBiddings biddings = controller.get();
		final View busy = biddings.findViewById(R.id.pbTopRight);
		// The first load has ended before the resume starts another one.
		waitFor(() -> busy.getVisibility() == View.GONE);
		controller.pause().resume();
		// The pull starts while the reload from the resume is in flight.
		drag((ListView) biddings.findViewById(R.id.plvBiddings), 10, 400);
		waitFor(() -> busy.getVisibility() == View.GONE);
		assertEquals(biddings.getString(R.string.pull_to_refresh_pull_label), text(biddings, R.id.head_tipsTextView));
	}

	@Test
	public void bidderCancelsHisBidThenEmployerDelaysAndCancelsTheTask() throws Exception {
		long deadline = System.currentTimeMillis() + 3 * DAY;
		int taskId = post("搬书柜", false, deadline);
		loginAs("bob");
		assertTrue(app.taskBid(taskId, 0, 90, false, 0, "今天可到", 3, "13800000002", null, null, null, null,
				null, null, "1").isSuccess());
		ActivityController<TaskInfo> controller = openTask(taskId);
		final TaskInfo info = controller.get();
		// Bob's bar shows his 90 bid.
		assertEquals("￥90", text(info, R.id.btnBid));
		click(info, R.id.btnBidList);
		TaskInfoBiddings biddings = next(info);
		final ListView list = (ListView) biddings.findViewById(R.id.plvBiddings);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertTrue(list.getAdapter().getView(1, null, list).findViewById(R.id.rlBidSummary).performClick());
		final BidInfo bidInfo = next(biddings);
		assertEquals("今天可到", text(bidInfo, R.id.tvBidDcrp));
		click(bidInfo, R.id.btnCancel);
		sure();
		waitFor(bidInfo::isFinishing);
		assertEquals("报价已撤销", ShadowToast.getTextOfLatestToast());
		controller.pause().resume();
		// The screen is waited on until it is rebuilt without bob's bid.
		waitFor(() -> info.findViewById(R.id.btnPost) != null);
		assertEquals(info.getString(R.string.bid_count, 0), text(info, R.id.btnBidCount));

		loginAs("alice");
		controller = openTask(taskId);
		final TaskInfo own = controller.get();
		assertEquals(View.VISIBLE, own.findViewById(R.id.btnDelay).getVisibility());
		click(own, R.id.btnDelay);
		// The test expects item 5 of the delay choices to move the deadline by one day.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
		waitToast("延期成功");
		// The expected deadline is formatted the way the screen shows it.
		String delayed = new SimpleDateFormat("yyyy-MM-dd").format(new Date(deadline + DAY));
		assertEquals(delayed, text(own, R.id.tvDeadline));
		click(own, R.id.btnCancelTask);
		sure();
		waitFor(() -> "已撤销".equals(text(own, R.id.tvStatus)));
		// A cancelled task no longer offers a delay.
		assertEquals(View.GONE, own.findViewById(R.id.btnDelay).getVisibility());

		final TaskInfo reopened = openTask(taskId).get();
		assertEquals("已撤销", text(reopened, R.id.tvStatus));
		// Reopening shows the server kept both the cancellation and the delayed deadline.
		assertEquals(delayed, text(reopened, R.id.tvDeadline));
	}

	@Test
	public void guestConcernsAfterLoggingInUnconcernsAndSeesImagesAndMap() throws Exception {
		int taskId = post("清洗油烟机", true, System.currentTimeMillis() + 3 * DAY);
		ActivityController<TaskInfo> controller = openTask(taskId);
		final TaskInfo info = controller.get();
		click(info, R.id.ibtnTopRight);
		// A guest's concern click opens login and changes nothing.
		assertEquals(Login.class.getName(), shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		// Logging in through the helper and then resuming the screen is expected to apply the
		// concern.
		login("bob", "bob123");
		controller.pause().resume();
		waitFor(() -> info.getString(R.string.concerned).equals(text(info, R.id.ibtnTopRight)));
		// Bob's first concerned task must be this one.
		assertEquals(taskId, app.userCenterConcernTasks(1, 10, false, true).getDatas().get(0).Id);
		click(info, R.id.ibtnTopRight);
		waitFor(() -> info.getString(R.string.concern).equals(text(info, R.id.ibtnTopRight)));
		// A second click removes the concern on the server.
		assertTrue(app.userCenterConcernTasks(1, 10, false, true).getDatas().isEmpty());

		assertEquals(View.VISIBLE, info.findViewById(R.id.ivImage1).getVisibility());
		// Robolectric's own spinner shadow calls the listener on every setSelection, even the one the
		// listener makes; a device only calls it when the selection changes.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		try {
			click(info, R.id.ivImage1);
			ImageGallery gallery = next(info);
			assertEquals(1, ((android.widget.Gallery) gallery.findViewById(R.id.gallery)).getAdapter().getCount());
		} finally {
			// Cleared in finally so the setting does not reach other tests.
			System.clearProperty("robolectric.useRealSpinnerSelection");
		}

		// The address pin opens the single map for this task.
		click(info, R.id.ivTaskAddrPin);
		SingleMap map = next(info);
		assertEquals("清洗油烟机", text(map, R.id.tvTitle));
		assertEquals("上海市黄浦区人民大道120号", text(map, R.id.tvAddress));
	}

	/** Waits for an AppContext call that answers through a handler and checks it succeeded. */
	private static void answered(Consumer<Handler> call) throws Exception {
		// A one-element array lets the anonymous handler hand the message out to the waiting code.
		final Message[] got = new Message[1];
		call.accept(new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				// A copy is kept because the looper recycles the delivered message after
				// handleMessage returns.
				got[0] = Message.obtain(msg);
			}
		});
		waitFor(() -> got[0] != null);
		// The message's obj is expected to be a NoDataResult.
		assertTrue(((NoDataResult) got[0].obj).isSuccess());
	}

	@Test
	public void eachRoleSeesItsOwnBarAndGradesAreOfferedOnce() throws Exception {
		final int taskId = post("安装窗帘");
		loginAs("carol");
		TaskInfo other = openTask(taskId).get();
		click(other, R.id.btnBid);
		Bid bid = next(other);
		// Sending with no amount set is refused with a toast.
		click(bid, R.id.btnOk);
		assertEquals("报价无效", ShadowToast.getTextOfLatestToast());
		click(bid, R.id.btnAmount);
		BidAmount amount = next(bid);
		click(amount, R.id.btnAmountOk);
		// An empty amount is refused in the amount screen itself.
		assertEquals(amount.getString(R.string.invalidate_amount), ShadowToast.getTextOfLatestToast());
		// Neither screen closes on a refused value.
		assertFalse(bid.isFinishing() || amount.isFinishing());

		loginAs("bob");
		// A zero amount with the flag set is expected to show as the settle-by-actual label.
		assertTrue(app.taskBid(taskId, 0, 0, true, 0, null, 3, "13800000002", null, null, null, null, null, null,
				"1").isSuccess());
		TaskInfo bidder = openTask(taskId).get();
		assertEquals("按实结算", text(bidder, R.id.btnBid));
		assertTrue(bidder.findViewById(R.id.btnCancel).isEnabled() && bidder.findViewById(R.id.btnModify).isEnabled());

		loginAs("alice");
		ActivityController<TaskInfo> controller = openTask(taskId);
		final TaskInfo owner = controller.get();
		assertEquals(View.VISIBLE, owner.findViewById(R.id.btnDelay).getVisibility());
		// The owner sees the number of bidders.
		assertEquals("1人", text(owner, R.id.tvBidTotal));
		click(owner, R.id.btnModifyTask);
		// The owner's modify button is refused with the task_no_modify toast.
		assertEquals(owner.getString(R.string.task_no_modify), ShadowToast.getTextOfLatestToast());
		int bidId = app.taskBidList(taskId, 1, 10, false).getDatas().get(0).Id;
		// The only bid is contracted directly through the API, leaving only completion and grades
		// to the screens.
		assertTrue(app.taskContract(bidId, 0, "", null, null, null, null, null, null, "1").isSuccess());
		answered(h -> app.taskConfirmComplete(taskId, h));
		controller.pause().resume();
		// After confirmation, the owner's button switches to grading, and the delay option goes
		// away.
		waitFor(() -> "评价".equals(text(owner, R.id.btnConfirmOrGrade)));
		assertEquals(View.GONE, owner.findViewById(R.id.btnDelay).getVisibility());
		assertTrue(app.taskAddEGrade(taskId, 1, 2, 2, 2, "").isSuccess());
		controller.pause().resume();
		waitFor(() -> owner.findViewById(R.id.llEmployerGrade).getVisibility() == View.VISIBLE);
		// Once the owner has graded, their grade shows and the grade button is hidden.
		assertEquals(View.GONE, owner.findViewById(R.id.llConfirmOrGradeBtn).getVisibility());

		loginAs("bob");
		controller = openTask(taskId);
		final TaskInfo supplier = controller.get();
		assertEquals("评价", text(supplier, R.id.btnConfirmOrGrade));
		// The supplier sees the owner's block and not the supplier contact block.
		assertEquals(View.VISIBLE, supplier.findViewById(R.id.llOwner).getVisibility());
		assertEquals(View.GONE, supplier.findViewById(R.id.llSupplierContact).getVisibility());
		assertTrue(app.taskAddMGrade(taskId, 3, 5, 5, "").isSuccess());
		controller.pause().resume();
		waitFor(() -> supplier.findViewById(R.id.llMonkeyGrade).getVisibility() == View.VISIBLE);
		// After the supplier's grade, the supplier's grade button is hidden too.
		assertEquals(View.GONE, supplier.findViewById(R.id.llConfirmOrGradeBtn).getVisibility());

		app.userCenterLogout();
		TaskInfo guest = openTask(taskId).get();
		// A guest gets a disabled bid button on a contracted task.
		assertFalse(guest.findViewById(R.id.btnBid).isEnabled());
	}
}
