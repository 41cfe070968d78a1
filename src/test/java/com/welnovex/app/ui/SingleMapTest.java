package com.welnovex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;
import com.welnovex.api.sdk.model.Address;
import com.welnovex.api.sdk.model.Task;
import com.welnovex.app.R;
import com.welnovex.app.common.UIHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SingleMapTest {
	private static SingleMap open(Activity from) {
		return Robolectric.buildActivity(SingleMap.class, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	private static void assertShows(SingleMap map, String title, String address, int latE6) {
		assertEquals(title, ((TextView) map.findViewById(R.id.tvTitle)).getText().toString());
		assertEquals(address, ((TextView) map.findViewById(R.id.tvAddress)).getText().toString());
		assertEquals(latE6, ((MapView) map.findViewById(R.id.mapView)).getMapCenter().getLatitudeE6());
	}

	@Test
	public void showsTheTaskOrTheShopItWasOpenedFor() {
		Activity from = Robolectric.buildActivity(Activity.class).setup().get();
		Task task = new Task();
		task.Title = "搬家";
		task.Address = new Address();
		task.Address.FullAddress = "徐汇区漕溪北路200号";
		task.Latitude = 31.193;
		task.Longitude = 121.438;
		UIHelper.showSingleMap(from, task);
		assertShows(open(from), "搬家", "徐汇区漕溪北路200号", 31193000);

		UIHelper.showSingleMap(from, 7, 31.2355, 121.48, "南京东路100号", "一号店");
		assertShows(open(from), "一号店", "南京东路100号", 31235500);
	}
}
