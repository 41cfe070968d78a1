package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.welnovex.stubs.host.DeviceGeocoder;
import com.welnovex.stubs.server.YouQiuServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the app under Robolectric against the replacement server, with the device at People's
 * Square in Shanghai, its geocoder answering that place's address. Screens are driven as a user
 * would: launched, clicked, and followed to the activity they start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	/**
	 * Fixed device position. setUpDevice reports it from both providers and places the geocoder at
	 * exactly these coordinates, so a case that moves the device must place the geocoder at the
	 * new point as well.
	 */
	public static final double LATITUDE = 31.2304, LONGITUDE = 121.4737;
	private static YouQiuServer server;
	protected AppContext app;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the server take a free port. The URLs below are built from the port it got,
		// once for the whole class.
		server = YouQiuServer.start(0);
		// These properties carry the server's address to the code under test. They must be set
		// before any screen is launched.
		System.setProperty("youqiu.api.url", "http://127.0.0.1:" + server.getPort() + "/");
		System.setProperty("youqiu.geo.url", "http://127.0.0.1:" + server.getPort() + "/maps/geo");
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** The replacement server this class talks to, to check what it stored. */
	protected static YouQiuServer server() {
		return server;
	}

	@Before
	public void setUpDevice() {
		app = (AppContext) RuntimeEnvironment.getApplication();
		// pullWithTheServerGone points it at port 1. Restoring it here keeps that from reaching
		// the next case.
		System.setProperty("youqiu.api.url", "http://127.0.0.1:" + server.getPort() + "/"); // a case may have put it out of reach
		// Every case starts logged out, whatever the case before it left behind.
		app.userCenterLogout();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(LATITUDE);
		location.setLongitude(LONGITUDE);
		location.setTime(System.currentTimeMillis());
		LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Both providers get the same fix, so whichever one the app asks answers People's Square.
		shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
		DeviceGeocoder.place(LATITUDE, LONGITUDE, "上海市", "黄浦区", "人民广场");
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// This runs at most 1000 rounds of 10 ms looper time plus 10 ms real sleep, about 10 s of
		// wall time. The sleep lets the app's background threads finish their server calls.
		// idleFor lets delayed main-thread posts run.
		for (int i = 0; i < 1000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		// A last idle runs what the final round posted, then the condition is checked once more.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.call());
	}

	public static <T extends Activity> T launch(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The screen that the given one started last, launched as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		// The intent must name a component. The screen is launched with that same intent, so its
		// extras reach it.
		return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	public static void click(Activity screen, int id) {
		// performClick answers false when the view has no click listener, so a dead button fails
		// here.
		assertTrue(screen.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in through the Login screen as a user would: opened by UIHelper.showLogin, typed, clicked. */
	protected void login(String account, String password) throws Exception {
		// A bare activity for UIHelper to start Login from, so next() can pick up the intent it
		// started.
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		com.welnovex.app.common.UIHelper.showLogin(from);
		final Activity login = next(from);
		((TextView) login.findViewById(R.id.etAccount)).setText(account);
		((TextView) login.findViewById(R.id.etPassword)).setText(password);
		click(login, R.id.btnLogin);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both must hold: the app has the user, and the Login screen closed itself.
				return app.isLogin() && login.isFinishing();
			}
		});
	}

	/** Drags the list down past its pull header and lets go, as a user asks for a refresh. */
	public static void pullToRefresh(ListView list) {
		long now = SystemClock.uptimeMillis();
		// The drag goes down at y=10, moves in 20 px steps from 30 to 590, and is released at 600,
		// which is about 590 px of drag.
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 10, 0));
		for (int y = 30; y <= 600; y += 20) // a row may take the first steps until the list sees the drag
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + y, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, 50, 600, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the screen's load; its pull header is closed by then. */
	public static void settled(Activity screen) throws Exception {
		final View busy = screen.findViewById(R.id.pbTopRight);
		waitFor(() -> !busy.isShown());
		// The header's own spinner must be hidden too, so a pull made during a load still has to
		// close.
		assertFalse(screen.findViewById(R.id.head_progressBar).isShown());
	}

	/** Pulls the list with the server out of reach: the footer says the load failed. */
	public static void pullWithTheServerGone(Activity screen) throws Exception {
		// Nothing listens on port 1, so every call fails. setUpDevice restores the address before
		// the next case.
		System.setProperty("youqiu.api.url", "http://127.0.0.1:1/");
		pullToRefresh((ListView) screen.findViewById(R.id.plvData));
		settled(screen);
		assertEquals("加载失败", text(screen, R.id.listview_foot_more));
	}

	public static String text(Activity screen, int id) {
		View view = screen.findViewById(id);
		// This gives null for a missing view or one that is not a TextView, so an assertEquals
		// fails with a message instead of throwing.
		return view instanceof TextView ? ((TextView) view).getText().toString() : null;
	}
}
