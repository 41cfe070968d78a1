/*
 * Follows a first start from the manifest's launcher activity through the guidance pager to Home
 * and checks Home's channel grid against the channels the server returns; it also checks that Home
 * leaves keys other than back to the system.
 */
package com.welnovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.TextView;

import com.welnovex.api.sdk.model.Channel;
import com.welnovex.app.ui.Home;
import com.welnovex.app.ui.NoviceGuidance;

import java.time.Duration;

import org.junit.Test;

public class StartJobTest extends JobTestBase {
	@Test
	public void launcherLeadsThroughGuidanceToHomeWithServerChannels() throws Exception {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity start = launch(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class),
				launcher);
		// Advancing the looper clock two seconds lets any delayed move from the start screen run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		NoviceGuidance guidance = next(start);

		ViewPager pager = (ViewPager) guidance.findViewById(R.id.vpNovice);
		// Moving to the last guidance page, then tapping it, ends the guidance.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		long now = SystemClock.uptimeMillis();
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The app records that the guidance was seen before opening Home.
		assertTrue(app.isGuided());
		final Home home = next(guidance);

		final GridView grid = (GridView) home.findViewById(R.id.gvChannel);
		// The grid fills from the server, so it is read only once more than one channel is shown.
		waitFor(() -> grid.getAdapter().getCount() > 1);
		Channel first = app.getChannels().getDatas().get(0);
		TextView title = (TextView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.tvChannelTitle);
		assertEquals(first.ChannelName, title.getText().toString());
	}

	@Test
	public void homeLeavesKeysOtherThanBackToTheSystem() throws Exception {
		Home home = launch(Home.class, new Intent(app, Home.class));
		// Volume up and menu are not consumed, and Home does not close.
		for (int key : new int[] { KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_MENU })
			assertFalse(home.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
		assertFalse(home.isFinishing());
	}
}
