/*
 * The host's part of starting the app here, where Robolectric plays the Android device: it starts
 * the replacement server, points youqiu.api.url at it, gives the device a location and its address
 * (DeviceGeocoder), launches the manifest's launcher activity as Android does, runs the main looper
 * until the screen has settled and prints what the screen shows. With -Dyouqiu.start.home=true it
 * then taps through the novice guidance to Home. Run: mvn -q test -Dtest=StartApp [-Dyouqiu.start.home=true]
 */
package com.welnovex.stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welnovex.app.R;
import com.welnovex.stubs.server.YouQiuServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		YouQiuServer server = YouQiuServer.start(Integer.getInteger("youqiu.port", 0));
		System.setProperty("youqiu.api.url", "http://127.0.0.1:" + server.getPort() + "/");
		System.setProperty("youqiu.geo.url", "http://127.0.0.1:" + server.getPort() + "/maps/geo");
		Context app = RuntimeEnvironment.getApplication();
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(31.2304);
		location.setLongitude(121.4737);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		DeviceGeocoder.place(31.2304, 121.4737, "上海市", "黄浦区", "人民广场");

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
		screen = settle(screen);
		print(screen);
		if (Boolean.getBoolean("youqiu.start.home") && screen.findViewById(R.id.vpNovice) != null) {
			ViewPager pager = (ViewPager) screen.findViewById(R.id.vpNovice);
			pager.setCurrentItem(pager.getAdapter().getCount() - 1);
			long now = SystemClock.uptimeMillis();
			pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
			pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
			print(settle(screen));
		}
		server.stop();
	}

	/** Runs the looper while the app's threads work, following each screen that gets started. */
	private static Activity settle(Activity screen) throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
			// Unlike Android, Robolectric only records an activity that the screen starts, so it
			// is built here by hand. The screen left behind is never paused, stopped or finished.
			Intent next = shadowOf(screen).getNextStartedActivity();
			if (next != null)
				try {
					screen = Robolectric.buildActivity(
							Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
							.setup().get();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
		}
		return screen;
	}

	private static void print(Activity screen) {
		System.out.println("== " + screen.getClass().getSimpleName());
		print(screen.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
