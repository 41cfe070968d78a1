/*
 * Checks StringUtils' text helpers: relative times at their cut-offs, a name for each task status,
 * blank-text and integer parsing, and the short forms of addresses and distances.
 */
package com.welnovex.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import com.welnovex.api.sdk.model.Task;

import org.junit.Test;

public class StringUtilsTest {
	private static Date ago(long millis) {
		return new Date(System.currentTimeMillis() - millis);
	}

	private static Date daysBeforeMidnight(int days) {
		// Midnight at the start of today in the default time zone, moved back by the given number
		// of days.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DAY_OF_MONTH, -days);
		return cal.getTime();
	}

	@Test
	public void friendlyTimeAtItsBoundaries() {
		assertEquals("刚刚", StringUtils.friendly_time(ago(30 * 1000L)));
		assertEquals("5分钟前", StringUtils.friendly_time(ago(5 * 60 * 1000L + 1000)));
		Date twoHours = ago(2 * 3600 * 1000L + 60 * 1000L);
		// Two hours and a minute ago falls on yesterday when the test runs before 02:01, so the
		// expected text depends on whether that time is after today's midnight.
		String expected = twoHours.after(daysBeforeMidnight(0)) ? "2小时前" : "昨天";
		assertEquals(expected, StringUtils.friendly_time(twoHours));
		assertEquals("昨天", StringUtils.friendly_time(daysBeforeMidnight(1)));
		assertEquals("3天前", StringUtils.friendly_time(daysBeforeMidnight(3)));
		assertEquals("10天前", StringUtils.friendly_time(daysBeforeMidnight(10)));
		// Eleven days back is past the last relative form ("10天前" above), so the plain yyyy-MM-dd
		// date is expected.
		Date old = daysBeforeMidnight(11);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(old), StringUtils.friendly_time(old));
	}

	@Test
	public void getStatusNamesEveryTaskStatus() {
		String[] names = { "报价中", "执行中", "申请完工", "已完工", "已关闭", "已撤销" };
		int[] statuses = { Task.STATUS_POSTED, Task.STATUS_ASSIGNED, Task.STATUS_APPLY_COMPLETE,
				Task.STATUS_COMPLETED, Task.STATUS_CLOSED, Task.STATUS_CANCELED };
		Task task = new Task();
		for (int i = 0; i < statuses.length; i++) {
			task.Status = statuses[i];
			assertEquals(names[i], StringUtils.getStatus(task));
		}
	}

	@Test
	public void inputTextRules() {
		assertTrue(StringUtils.isEmpty(" \t\n"));
		assertFalse(StringUtils.isEmpty(" a "));
		assertEquals(120, StringUtils.toInt("120"));
		// Trailing text makes the whole string parse to 0, not to its leading digits.
		assertEquals(0, StringUtils.toInt("12元"));
		assertEquals(0, StringUtils.toInt((String) null));
		assertEquals(0, StringUtils.toInt((Object) null));
		assertEquals(3, StringUtils.toInt((Object) Integer.valueOf(3)));
	}

	@Test
	public void addressAndDistanceShortForms() {
		// Province and city prefixes are dropped; a text with neither prefix comes back unchanged.
		assertEquals("南山区科技园", StringUtils.shortAddress("广东省深圳市南山区科技园"));
		assertEquals("朝阳区建国路", StringUtils.shortAddress("北京市朝阳区建国路"));
		assertEquals("南山区华润超市", StringUtils.shortAddress("南山区华润超市"));
		assertEquals("", StringUtils.friendly_distance(null));
		// 350.4 shows as "350米" and 1234 as "1.2公里"; null gives an empty string.
		assertEquals("350米", StringUtils.friendly_distance(350.4));
		assertEquals("1.2公里", StringUtils.friendly_distance(1234.0));
	}
}
