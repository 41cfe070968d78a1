/*
 * Starts the AppStart splash screen under Robolectric and checks which screen it opens: the
 * guidance screen until the app is marked as guided, then Home.
 */
package com.welnovex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import com.welnovex.app.AppContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
	private static String nextScreen() {
		AppStart start = Robolectric.buildActivity(AppStart.class).setup().get();
		// Moves the main looper two seconds on, so any delayed hand-off has run before the test
		// checks that the splash is finishing.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertTrue(start.isFinishing());
		return shadowOf(start).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void firstRunOpensNoviceGuidanceThenHome() {
		assertEquals(NoviceGuidance.class.getName(), nextScreen());
		((AppContext) RuntimeEnvironment.getApplication()).setGuided();
		assertEquals(Home.class.getName(), nextScreen());
	}
}
