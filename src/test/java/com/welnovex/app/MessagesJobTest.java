/*
 * Exercises the messaging screens as logged-in users. It covers a chat with a supplier, whose new
 * messages show up only while a ChatService is bound and polling; the contact and system-message
 * lists of UserCenterMessages; and the related-tasks list that leads to TaskInfo. Test data is
 * made directly through YouQiuApi clients logged in per account by as(), and sharedTask's bid also
 * yields the system message the app later shows. Tests that hold the server object's monitor use
 * the server's silence during that time to put a tap or a pull ahead of the first load's answer.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovex.api.sdk.YouQiuApi;
import com.welnovex.api.sdk.model.SysMessage;
import com.welnovex.app.service.ChatService;
import com.welnovex.app.ui.Chat;
import com.welnovex.app.ui.RelatedTasks;
import com.welnovex.app.ui.SupplierInfo;
import com.welnovex.app.ui.TaskInfo;
import com.welnovex.app.ui.UserCenter;
import com.welnovex.app.ui.UserCenterMessages;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Messages: contacts and system messages, chat with its polling service, related tasks. */
public class MessagesJobTest extends JobTestBase {
	/**
	 * Services bound in the current test; a test that unbinds one itself removes it here so the
	 * After hook does not unbind it a second time.
	 */
	private final List<ServiceController<ChatService>> services = new ArrayList<ServiceController<ChatService>>();

	@After
	public void unbindServices() {
		for (ServiceController<ChatService> service : services)
			service.unbind().destroy();
	}

	@Test
	public void messageSentFromChatReachesTheContactThroughContactsAndPolling() throws Exception {
		login("alice", "alice123");
		// Supplier 101 is bob's account, so this chat runs between alice and bob.
		Chat chat = chatWithSupplier(101);
		assertEquals("洁净家政", text(chat, R.id.tvTitle));
		click(chat, R.id.btnComment);
		// An empty message is refused right away with a toast, before any send.
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		send(chat, "明天上午能来打扫吗？");
		final ListView mine = (ListView) chat.findViewById(R.id.lvData);
		// The service is bound only after sending, so the sent message reaches the list through
		// polling.
		ServiceController<ChatService> service = bindService(chat);
		waitFor(() -> last(mine).equals("明天上午能来打扫吗？"));
		// The sender sees the message on the right; the last list row is the newest one.
		assertTrue(isRight(mine, mine.getCount() - 1));
		service.unbind().destroy();
		// Alice's polling is stopped and dropped before bob logs in on the same app, so it cannot
		// fetch for the wrong user.
		services.remove(service);

		login("bob", "bob123");
		Activity center = launch(UserCenter.class, new Intent(app, UserCenter.class));
		click(center, R.id.btnPriMsg);
		final UserCenterMessages messages = next(center);
		final ListView contacts = (ListView) messages.findViewById(R.id.plvData);
		// Row 0 is the pull header and the last row is the footer, so a count above 2 means at
		// least one contact row, read at position 1.
		waitFor(() -> contacts.getAdapter().getCount() > 2);
		View row = contacts.getAdapter().getView(1, null, contacts);
		assertEquals("爱丽丝", ((TextView) row.findViewById(R.id.tvNickName)).getText().toString());
		assertEquals("明天上午能来打扫吗？", ((TextView) row.findViewById(R.id.tvContent)).getText().toString());
		contacts.performItemClick(row, 1, contacts.getAdapter().getItemId(1));
		Chat bobChat = next(messages);
		assertEquals("爱丽丝", text(bobChat, R.id.tvTitle));
		final ListView his = (ListView) bobChat.findViewById(R.id.lvData);
		bindService(bobChat);
		waitFor(() -> last(his).equals("明天上午能来打扫吗？"));
		// On the receiver's side the same message is a left-hand bubble.
		assertFalse(isRight(his, his.getCount() - 1));
	}

	@Test
	public void readingASystemMessageMarksItRead() throws Exception {
		sharedTask("修理空调");
		login("alice", "alice123");
		Activity center = launch(UserCenter.class, new Intent(app, UserCenter.class));
		click(center, R.id.btnSysMsg);
		final UserCenterMessages messages = next(center);
		final ListView list = (ListView) messages.findViewById(R.id.plvData);
		waitFor(() -> list.getAdapter().getCount() > 2);
		TextView content = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvContent);
		// The bid sharedTask places on alice's task shows up as this system message, with the
		// bidder's name, the task title and the price.
		assertEquals("洁净家政 对您的任务“修理空调”的报价：￥300", content.getText().toString());
		// An unread row shows plain text; a read one is shown as HTML with live links.
		assertFalse(content.getMovementMethod() instanceof LinkMovementMethod);
		final long id = list.getAdapter().getItemId(1);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, id);
		// The row is asked for again, because the adapter builds a fresh view after the read state
		// changes.
		waitFor(() -> ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvContent))
				.getMovementMethod() instanceof LinkMovementMethod);
		// The server is asked directly as alice to confirm that the read mark was saved for the
		// same message id, not only drawn.
		SysMessage stored = as("alice", "alice123").userCenterSysMessage(1, 10, false, null).getDatas().get(0);
		assertEquals(id, stored.Id);
		assertTrue(stored.IsRead);
	}

	@Test
	public void systemMessagesTappedWhileContactsLoadStillArrive() throws Exception {
		sharedTask("疏通下水道");
		login("alice", "alice123");
		Activity center = launch(UserCenter.class, new Intent(app, UserCenter.class));
		UserCenterMessages messages;
		// Both taps happen while the contacts load is still unanswered, so the system list must
		// win over a contacts answer that arrives later.
		synchronized (server()) { // the server answers nothing until the other tab is tapped
			click(center, R.id.btnPriMsg);
			messages = next(center);
			click(messages, R.id.btnSysMessages);
		}
		final ListView list = (ListView) messages.findViewById(R.id.plvData);
		waitFor(() -> list.getAdapter().getCount() > 2);
		TextView content = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.tvContent);
		assertEquals("洁净家政 对您的任务“疏通下水道”的报价：￥300", content.getText().toString());
	}

	@Test
	public void systemMessagesPulledWhileTheyLoadCloseTheHeaderAndAFailedRefreshKeepsThem() throws Exception {
		sharedTask("换灯泡");
		login("alice", "alice123");
		Activity center = launch(UserCenter.class, new Intent(app, UserCenter.class));
		final UserCenterMessages messages;
		final ListView list;
		// The pull lands while the first system-message load is still pending; settled then checks
		// that the pull header closed anyway.
		synchronized (server()) { // the server answers nothing until the list is pulled
			click(center, R.id.btnSysMsg);
			messages = next(center);
			list = (ListView) messages.findViewById(R.id.plvData);
			pullToRefresh(list);
		}
		settled(messages);
		int shown = list.getAdapter().getCount();
		assertTrue(shown > 2);

		pullWithTheServerGone(messages);
		// A refresh that fails leaves the rows already shown in place.
		assertEquals(shown, list.getAdapter().getCount());
	}

	@Test
	public void relatedTasksListTheSharedTaskAndLeadToIt() throws Exception {
		int taskId = sharedTask("粉刷卧室");
		login("alice", "alice123");
		Chat chat = chatWithSupplier(101);
		// The chat's top-right button opens the tasks shared with this contact.
		click(chat, R.id.ibtnTopRight);
		RelatedTasks related = next(chat);
		assertEquals("与洁净家政的任务", text(related, R.id.tvTitle));
		final ListView list = (ListView) related.findViewById(R.id.plvData);
		waitFor(() -> list.getAdapter().getCount() > 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("粉刷卧室", ((TextView) row.findViewById(R.id.tvTitle)).getText().toString());
		// The owner label marks the task as posted by the logged-in user, alice.
		assertEquals("我发布", ((TextView) row.findViewById(R.id.tvOwner)).getText().toString());
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		final TaskInfo info = next(related);
		assertEquals(taskId, info.getIntent().getIntExtra("taskId", 0));
		waitFor(() -> "粉刷卧室".equals(text(info, R.id.tvTaskTitle)));
	}

	/** The cursor: each poll brings only what came after the last one, in order; bubbles by sender. */
	@Test
	public void pollingBringsEachMessageOnceWithBubblesBySender() throws Exception {
		login("alice", "alice123");
		Chat chat = chatWithSupplier(102);
		final ListView list = (ListView) chat.findViewById(R.id.lvData);
		bindService(chat);
		send(chat, "冰箱不制冷");
		waitFor(() -> last(list).equals("冰箱不制冷"));
		// A second client sends as carol while the screen polls; it must appear once, after
		// alice's first message.
		assertTrue(as("carol", "carol123").userCenterSendPriMessage(1, 1, 0, "下午三点上门").isSuccess());
		waitFor(() -> last(list).equals("下午三点上门"));
		send(chat, "好的");
		waitFor(() -> last(list).equals("好的"));
		// Exactly three rows means no poll brought a message a second time.
		assertEquals(3, list.getCount());
		assertEquals("冰箱不制冷", message(list, 0));
		assertEquals("下午三点上门", message(list, 1));
		assertTrue(isRight(list, 0));
		assertFalse(isRight(list, 1));
		assertTrue(isRight(list, 2));
	}

	/** Opens the supplier's page as the app does and taps its send-message button. */
	private Chat chatWithSupplier(int monkeyId) throws Exception {
		// A bare Activity stands in as the screen that opens the supplier page.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.welnovex.app.common.UIHelper.showSupplierInfo(from, monkeyId);
		final SupplierInfo supplier = next(from);
		// The send button is present only once the supplier page has loaded, so its lookup stays
		// null until then.
		waitFor(() -> supplier.findViewById(R.id.btnSendMsg) != null);
		click(supplier, R.id.btnSendMsg);
		return next(supplier);
	}

	private void send(final Chat chat, String content) throws Exception {
		((EditText) chat.findViewById(R.id.etContent)).setText(content);
		click(chat, R.id.btnComment);
		// The emptied input field is taken as the sign that the send finished.
		waitFor(() -> text(chat, R.id.etContent).isEmpty());
	}

	/** Android creates the service the screen binds and hands it the bind intent (bound twice: one service). */
	private ServiceController<ChatService> bindService(Chat chat) {
		Intent bound = shadowOf(chat).getNextStartedService();
		// Clearing the started services lets a later bindService on another chat read that chat's
		// own intent and not an older one.
		shadowOf(chat).clearStartedServices();
		assertEquals(ChatService.class.getName(), bound.getComponent().getClassName());
		// The service is created and bound with the chat's own intent, so it sees the same extras
		// the screen passed.
		ServiceController<ChatService> service = Robolectric.buildService(ChatService.class, bound).create().bind();
		services.add(service);
		return service;
	}

	/** A task alice posted and bob (supplier 101) bid 300 on, made through the server protocol. */
	private int sharedTask(String title) {
		YouQiuApi alice = as("alice", "alice123");
		// The due date is one day ahead: 86400000 ms is 24 hours.
		assertTrue(alice.taskPost(0, title, "", "", 300, false, false, 0, new Date(System.currentTimeMillis() + 86400000L),
				11, null, "13800000000", "爱丽丝", "上海", "黄浦区", "人民广场", null, null, false).isSuccess());
		// The first of alice's posts is taken to be the task just posted.
		int taskId = alice.userCenterPosts(AppConfig.TASKS_ALL, 1, 10, false).getDatas().get(0).Id;
		// Bob bids 300 on the task, which gives alice the system message.
		assertTrue(as("bob", "bob123").taskBid(taskId, 0, 300, false, 1, "", 0, "13900000000", null, null, "上海",
				"黄浦区", null, null, null).isSuccess());
		return taskId;
	}

	private static YouQiuApi as(String account, String password) {
		// Each call makes a fresh client with its own token, independent of the app's login.
		YouQiuApi api = new YouQiuApi();
		api.setAccessToken(api.userCenterLogin(account, password).getData().AccessToken);
		return api;
	}

	/** The text of the list's i-th bubble. */
	private static String message(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tvContent)).getText().toString();
	}

	private static String last(ListView list) {
		// An empty list yields "" so waitFor conditions can compare before any bubble exists.
		return list.getCount() == 0 ? "" : message(list, list.getCount() - 1);
	}

	/** A right-hand bubble: the row starts with the text, not the avatar. */
	private static boolean isRight(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		// Left-hand rows start with the avatar ImageView, so any other first child marks a
		// right-hand bubble.
		return !(((android.view.ViewGroup) row).getChildAt(0) instanceof android.widget.ImageView);
	}
}
