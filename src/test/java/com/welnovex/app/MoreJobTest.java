/*
 * Drives the More screen opened from Home's footer: logging in and out through its button,
 * checking for an update and downloading it, About, feedback and the novice guide. Update tests
 * read the version alert, wait for the download dialog to close, then look at the file at apk().
 * With the package and the archive given the same signature, an install intent is started;
 * otherwise the file is gone and no screen starts. Version codes are changed in the package
 * manager's own package info, and the controller kept in more lets a test pause and resume the
 * screen.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welnovex.app.ui.FeedBack;
import com.welnovex.app.ui.Home;
import com.welnovex.app.ui.Login;
import com.welnovex.app.ui.More;
import com.welnovex.app.ui.NoviceGuidance;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MoreJobTest extends JobTestBase {
	/**
	 * Kept so loginThenLogoutFromMore can pause and resume the screen after logging in elsewhere.
	 */
	private ActivityController<More> more;

	/** More as the footer of Home opens it. */
	private More openMore() throws Exception {
		Home home = launch(Home.class, new Intent(app, Home.class));
		click(home, R.id.btn_footer_more);
		// More is built from the intent Home started, not through next, so that its controller can
		// be kept.
		more = Robolectric.buildActivity(More.class, shadowOf(home).getNextStartedActivity()).setup();
		return more.get();
	}

	private static AlertDialog latestAlert() {
		// Gives null until an alert has been shown, and waitFor conditions rely on that.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void confirm() {
		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the click lets the button's handler run before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void loginThenLogoutFromMore() throws Exception {
		final More screen = openMore();
		assertEquals("登录", text(screen, R.id.btnLogin));
		click(screen, R.id.btnLogin);
		// Only checks that Login was started; the login itself runs through login(), which opens
		// its own Login screen.
		assertEquals(Login.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		login("alice", "alice123");
		more.pause().resume();
		assertEquals("爱丽丝", text(screen, R.id.btnLogin));

		click(screen, R.id.btnLogin);
		assertEquals("确定注销当前账号吗？", shadowOf(latestAlert()).getTitle().toString());
		// Confirming the logout question clears the login; the label changes back once the main
		// looper has run.
		confirm();
		waitFor(() -> "登录".equals(text(screen, R.id.btnLogin)));
		assertFalse(app.isLogin());
	}

	/** Waits for the latest download dialog to close; its bar then stands at the end. */
	private static void downloadsToTheEnd() throws Exception {
		final Dialog download = ShadowDialog.getLatestDialog();
		final ProgressBar progress = (ProgressBar) download.findViewById(R.id.update_progress);
		waitFor(() -> !download.isShowing());
		// After the dialog closes, the bar must stand at 100, the end of the download.
		assertEquals(100, progress.getProgress());
	}

	@Test
	public void checkNewVersionDownloadsFromServer() throws Exception {
		// The download is written under external storage, so that storage is marked as mounted
		// first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		More screen = openMore();
		click(screen, R.id.btnUpdate);
		waitFor(() -> latestAlert() != null);
		assertEquals("当前版本1.0，新版本1.1", shadowOf(latestAlert()).getMessage().toString());
		confirm();
		downloadsToTheEnd();
		// the replacement's file is no package signed as this app: it is removed, not installed
		assertFalse(apk().exists());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void updateStartedAgainAfterACancelDownloadsToTheEnd() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		More screen = openMore();
		click(screen, R.id.btnUpdate);
		waitFor(() -> latestAlert() != null);
		confirm();
		// Right after confirming, the latest alert is the download dialog with its progress bar.
		final AlertDialog cancelled = latestAlert();
		final ProgressBar first = (ProgressBar) cancelled.findViewById(R.id.update_progress);
		cancelled.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// The second start waits until the cancelled dialog's bar has moved past zero.
		waitFor(() -> first.getProgress() > 0);
		// Reset so latestAlert is null until the new version alert appears.
		ShadowAlertDialog.reset();
		click(screen, R.id.btnUpdate);
		waitFor(() -> latestAlert() != null);
		confirm();
		downloadsToTheEnd();
	}

	@Test
	public void aboutShowsTheTextNotItsMarkup() throws Exception {
		More screen = openMore();
		click(screen, R.id.btnAbout);
		android.app.Activity about = next(screen);
		assertEquals("关于有求", text(about, R.id.tvTitle));
		assertTrue(text(about, R.id.tvAboutContent).startsWith("1、有求网概述"));
		// Markup in the About text must be rendered, so no raw paragraph tag may remain.
		assertFalse(text(about, R.id.tvAboutContent).contains("<p"));
	}

	@Test
	public void feedbackIsRefusedEmptyThenSentToServer() throws Exception {
		More screen = openMore();
		click(screen, R.id.btnFeedback);
		final FeedBack feedback = next(screen);
		click(feedback, R.id.btnSendFeedBack);
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		// The count before sending gives the index at which the new entry must appear.
		int stored = server().getFeedback().size();

		((TextView) feedback.findViewById(R.id.etContact)).setText("13800000000");
		((TextView) feedback.findViewById(R.id.etContent)).setText("希望增加夜间服务");
		click(feedback, R.id.btnSendFeedBack);
		waitFor(() -> feedback.isFinishing());
		assertEquals("提交成功,感谢您的支持，我们会尽快给您反馈", ShadowToast.getTextOfLatestToast());
		assertEquals(stored + 1, server().getFeedback().size());
		String[] sent = server().getFeedback().get(stored);
		// Field 1 of the stored entry holds the contact and field 2 the content.
		assertEquals("13800000000", sent[1]);
		assertEquals("希望增加夜间服务", sent[2]);
	}

	@Test
	public void noviceGuidanceAgainReturnsToMore() throws Exception {
		More screen = openMore();
		click(screen, R.id.btnGuide);
		NoviceGuidance guidance = next(screen);
		assertEquals(View.VISIBLE, guidance.findViewById(R.id.btnBack).getVisibility());
		ViewPager pager = (ViewPager) guidance.findViewById(R.id.vpNovice);
		// A tap on the last page of the guide closes it; idling one second lets any delayed step
		// run.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(guidance.isFinishing());
		// Closing the guide starts no other screen, so the user is back on More.
		assertNull(shadowOf(guidance).getNextStartedActivity());
	}

	@Test
	public void newerVersionIsByVersionCode() throws Exception {
		PackageInfo mine = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// The installed code starts at 1, below the server's offer.
		assertEquals(1, mine.versionCode);
		More screen = openMore();
		for (int code : new int[] { 2, 3 }) {
			// With the installed code raised to 2 or 3, no update is offered, only the
			// latest-version toast.
			mine.versionCode = code;
			click(screen, R.id.btnUpdate);
			waitFor(() -> "您使用的已是最新版本".equals(ShadowToast.getTextOfLatestToast()));
			// Reset so the next pass waits for its own toast and not the previous one.
			ShadowToast.reset();
		}
		// No version alert was shown in either pass.
		assertNull(latestAlert());
	}

	@Test
	public void downloadedFileIsInstalledOnlyWhenSignedAsThisApp() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		PackageInfo mine = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
		// Both the installed package and the downloaded archive carry the same signature, which is
		// the case where installing goes ahead.
		mine.signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature("0a0b") };
		// The archive info is registered at the exact path the download is written to.
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk().getAbsolutePath(), archive);
		More screen = openMore();
		click(screen, R.id.btnUpdate);
		waitFor(() -> latestAlert() != null);
		confirm();
		final Dialog download = ShadowDialog.getLatestDialog();
		waitFor(() -> !download.isShowing());
		Intent install = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("file://" + apk(), install.getDataString());
		// The file kept for install holds what the server served, starting with the offered
		// version's name and code.
		assertTrue(new String(Files.readAllBytes(apk().toPath()), StandardCharsets.UTF_8).startsWith("YouQiuApp 1.1 (2)"));
	}

	private static File apk() {
		return new File(Environment.getExternalStorageDirectory(), "Download/APK/YouQiuApp-1.1.apk");
	}
}
