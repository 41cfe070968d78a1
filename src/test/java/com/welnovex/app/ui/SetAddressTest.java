package com.welnovex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.amap.mapapi.map.MapView;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.app.AppContext;
import com.welnovex.app.R;
import com.welnovex.stubs.server.YouQiuServer;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SetAddressTest {
	private YouQiuServer server;

	@Before
	public void startServer() throws Exception {
		server = YouQiuServer.start(0);
		System.setProperty("youqiu.api.url", "http://127.0.0.1:" + server.getPort() + "/");
		System.setProperty("youqiu.geo.url", "http://127.0.0.1:" + server.getPort() + "/maps/geo");
	}

	@After
	public void stopServer() {
		server.stop();
		System.clearProperty("youqiu.api.url");
		System.clearProperty("youqiu.geo.url");
	}

	/** Runs the main looper until the worker threads have answered or the wait is over. */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void pointTappedOnMapIsHandedBackAndSaved() throws Exception {
		AppContext app = (AppContext) RuntimeEnvironment.getApplication();
		assertTrue(app.userCenterLogin("alice", "alice123", false).isSuccess());
		Intent from = new Intent(app, SelectAddress.class).putExtra("from", "usercenter");
		SelectAddress select = Robolectric.buildActivity(SelectAddress.class, from).setup().get();
		final ListView list = (ListView) select.findViewById(R.id.lvAddresses);
		idleUntil(() -> list.getAdapter().getCount() > 0);

		select.findViewById(R.id.btnAdd).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(select).getNextStartedActivityForResult();
		assertEquals(SetAddress.class.getName(), asked.intent.getComponent().getClassName());
		SetAddress set = Robolectric.buildActivity(SetAddress.class, asked.intent).setup().get();

		MapView map = (MapView) set.findViewById(R.id.mapView);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 300, 0));
		assertEquals(View.GONE, set.findViewById(R.id.llSearchBar).getVisibility());
		final Button selected = (Button) set.findViewById(R.id.btnSelectedAddress);
		idleUntil(() -> !"获取中…".equals(selected.getText().toString()));

		set.findViewById(R.id.tvAddress).performClick();
		assertTrue(set.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		shadowOf(select).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(set).getResultIntent());

		List<Address> saved = app.userAddresses();
		assertEquals(2, saved.size());
		assertEquals(selected.getText().toString(), saved.get(1).FullAddress);
		assertTrue(saved.get(1).LatLng.Latitude > 0);
	}
}
