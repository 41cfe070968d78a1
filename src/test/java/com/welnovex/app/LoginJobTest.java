/*
 * Drives login and logout through the More and Login screens by typing and clicking as a user
 * does, then checks the toast, More's button label and the app's login state. restart only nulls
 * the login user cached in a static field of AppContext. Launching AppStart after it shows whether
 * the remembered credentials lead to a new login or whether the stored token is simply kept.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welnovex.app.ui.AppStart;
import com.welnovex.app.ui.Login;
import com.welnovex.app.ui.More;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class LoginJobTest extends JobTestBase {
	/**
	 * Valid only while nobody is logged in, because with a user logged in the same button opens
	 * the logout confirmation instead.
	 */
	private Login loginFrom(More more) throws Exception {
		click(more, R.id.btnLogin);
		return next(more);
	}

	private static void type(Login login, String account, String password) {
		((TextView) login.findViewById(R.id.etAccount)).setText(account);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		// The click only idles the main looper once, so any result that needs the server must be
		// awaited with waitFor.
		click(login, R.id.btnLogin);
	}

	/** The app ends and starts again: what it kept in memory is gone, its files stay. */
	private void restart() {
		// Nulling this static field is all a restart does here; screens, the main looper and the
		// server keep their state.
		ReflectionHelpers.setStaticField(AppContext.class, "loginUser", null);
	}

	@Test
	public void loginFromMoreShowsTheNickName() throws Exception {
		ActivityController<More> screen = Robolectric.buildActivity(More.class, new Intent(app, More.class)).setup();
		More more = screen.get();
		final Login login = loginFrom(more);
		type(login, "alice", "alice123");
		waitFor(() -> login.isFinishing());
		assertEquals(app.getString(R.string.login_success), ShadowToast.getTextOfLatestToast());
		// The label is read only after a pause and resume, where More is expected to read the
		// login user again.
		screen.pause().resume();
		assertEquals("爱丽丝", text(more, R.id.btnLogin));
	}

	@Test
	public void emptyFieldAndWrongPasswordAreRefused() throws Exception {
		final Login login = loginFrom(launch(More.class, new Intent(app, More.class)));
		type(login, "alice", "");
		// The empty-password refusal is asserted right after the click, with no wait, so it is
		// decided before any request is sent.
		assertEquals(app.getString(R.string.username_and_password_empty), ShadowToast.getTextOfLatestToast());
		type(login, "alice", "wrong");
		// A wrong password goes to the server, so its toast comes later, and the Login screen must
		// stay open.
		waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertFalse(app.isLogin());
	}

	@Test
	public void logoutFromMoreClearsTheLoginForTheNextStart() throws Exception {
		login("bob", "bob123");
		final More more = launch(More.class, new Intent(app, More.class));
		click(more, R.id.btnLogin);
		AlertDialog sure = (AlertDialog) ShadowDialog.getLatestDialog();
		sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> app.getString(R.string.login).equals(text(more, R.id.btnLogin)));
		restart();
		assertFalse(app.isLogin());
	}

	@Test
	public void rememberMeLogsInAgainOnTheNextStartAndPlainLoginIsKeptAsIs() throws Exception {
		final Login login = loginFrom(launch(More.class, new Intent(app, More.class)));
		// Remember-me starts checked, so this first login is the remembered kind.
		assertTrue(((CheckBox) login.findViewById(R.id.cbAutoLogin)).isChecked());
		type(login, "carol", "carol123");
		waitFor(() -> login.isFinishing());
		final String token = app.getLoginUser().AccessToken;
		restart();
		launch(AppStart.class, new Intent(app, AppStart.class));
		// AppStart logs in again with the remembered account, which is seen as a token different
		// from the one saved before the restart.
		waitFor(() -> !token.equals(app.getLoginUser().AccessToken));
		assertEquals("卡罗尔", app.getLoginUser().User.NickName);
		assertTrue(app.userCenterSummary().isSuccess());

		app.userCenterLogout();
		final Login plain = loginFrom(launch(More.class, new Intent(app, More.class)));
		((CheckBox) plain.findViewById(R.id.cbAutoLogin)).setChecked(false);
		type(plain, "alice", "alice123");
		waitFor(() -> plain.isFinishing() && "爱丽丝".equals(app.getLoginUser().User.NickName));
		String kept = app.getLoginUser().AccessToken;
		restart();
		launch(AppStart.class, new Intent(app, AppStart.class));
		// Read with no wait after the launch: without remember-me, the token stored at login is
		// what getLoginUser gives back.
		assertEquals(kept, app.getLoginUser().AccessToken);
	}
}
