/*
 * Checks that TimeUtils.addMonths stops at the last day of a shorter month in common and leap
 * years, and that addWeeks crosses a year end.
 */
package com.welnovex.app.common;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeUtilsTest {
	private static Date date(int year, int month, int day) {
		Calendar cal = Calendar.getInstance();
		// clear() zeroes the seconds and milliseconds, so dates built at 10:00 compare equal;
		// months are Calendar's 0-based constants.
		cal.clear();
		cal.set(year, month, day, 10, 0);
		return cal.getTime();
	}

	@Test
	public void addMonthsKeepsToTheLastDayOfAShorterMonth() {
		assertEquals(date(2013, Calendar.FEBRUARY, 28), TimeUtils.addMonths(date(2013, Calendar.JANUARY, 31), 1));
		assertEquals(date(2012, Calendar.FEBRUARY, 29), TimeUtils.addMonths(date(2012, Calendar.JANUARY, 31), 1));
		assertEquals(date(2013, Calendar.JANUARY, 5), TimeUtils.addWeeks(date(2012, Calendar.DECEMBER, 29), 1));
	}
}
