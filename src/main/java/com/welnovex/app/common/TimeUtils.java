/*
 * Date arithmetic: each method copies the date into a Calendar in the default time zone, adds to
 * one field and returns a new Date.
 */
package com.welnovex.app.common;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间计算工具包：在给定时间上加上若干分钟、小时、天、周或月，返回新的时间，原时间不变
 */
public class TimeUtils {

	public static Date addMinutes(Date date, int minutes) {
		return add(date, Calendar.MINUTE, minutes);
	}

	public static Date addHours(Date date, int hours) {
		return add(date, Calendar.HOUR_OF_DAY, hours);
	}

	public static Date addDays(Date date, int days) {
		return add(date, Calendar.DAY_OF_MONTH, days);
	}

	public static Date addWeeks(Date date, int weeks) {
		return add(date, Calendar.WEEK_OF_YEAR, weeks);
	}

	/**
	 * 加月份：下个月没有这一天时取该月最后一天，如1月31日加一个月为2月28日（闰年29日）
	 */
	public static Date addMonths(Date date, int months) {
		return add(date, Calendar.MONTH, months);
	}

	/**
	 * Negative amounts move backward in time; a null date throws from setTime.
	 */
	private static Date add(Date date, int field, int amount) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(field, amount);
		return cal.getTime();
	}
}
