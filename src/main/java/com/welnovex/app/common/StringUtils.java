/*
 * Text helpers for display: a blank check, lenient integer parsing, relative times and distances,
 * Chinese task status labels, and trimming a leading province and city from an address.
 * friendly_time compares calendar days by zeroing both times to midnight. shortAddress strips a
 * match of PROVINCE_CITY and falls back to the full address if nothing else remains.
 */
package com.welnovex.app.common;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

import android.content.Context;

import com.welnovex.api.sdk.model.Task;

/**
 * 字符串操作工具包
 */
public class StringUtils {

	// 开头的省和市，如"广东省深圳市"、"北京市"
	private final static Pattern PROVINCE_CITY = Pattern.compile("^([^省市区县]{2,3}省)?([^省市区县]{2,4}市)?");

	/**
	 * 判断给定字符串是否空白串。空白串是指由空格、制表符、回车符、换行符组成的字符串，若输入字符串为null或空字符串，返回true
	 */
	public static boolean isEmpty(String input) {
		if (input == null || "".equals(input))
			return true;
		for (int i = 0; i < input.length(); i++) {
			char c = input.charAt(i);
			// Only these four characters count as blank; any other character, including a
			// full-width space, makes the string non-empty.
			if (c != ' ' && c != '\t' && c != '\r' && c != '\n') {
				return false;
			}
		}
		return true;
	}

	/**
	 * 字符串转整数，转换失败返回0
	 */
	public static int toInt(String str) {
		try {
			// Trims first, so " 42 " gives 42; null, "4.5" or a number outside int range lands in
			// the catch and gives 0.
			return Integer.parseInt(str.trim());
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * 对象转整数（如ListView的tag），为null或转换失败返回0
	 */
	public static int toInt(Object obj) {
		if (obj == null)
			return 0;
		return toInt(obj.toString());
	}

	/**
	 * 以友好的方式显示时间：刚刚、N分钟前、N小时前（今天）、昨天、N天前（10天内），更早的显示日期
	 */
	public static String friendly_time(Date time) {
		if (time == null)
			return "";
		Calendar now = Calendar.getInstance();
		long diff = now.getTimeInMillis() - time.getTime();
		// A time in the future gives a negative diff and also shows as just now.
		if (diff < 60000L)
			return "刚刚";
		if (diff < 3600000L)
			return (diff / 60000L) + "分钟前";

		// 按日历天数计算相隔几天
		Calendar cal = Calendar.getInstance();
		cal.setTime(time);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		now.set(Calendar.HOUR_OF_DAY, 0);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		// Rounding absorbs the one-hour shift when a daylight-saving change lies between the two
		// midnights.
		int days = (int) Math.round((now.getTimeInMillis() - cal.getTimeInMillis()) / 86400000.0);
		// Same calendar day and at least an hour old: e.g. 3 h 20 min ago shows as 3 hours.
		if (days == 0)
			return (diff / 3600000L) + "小时前";
		// One calendar day apart counts as yesterday even when only 61 minutes have passed across
		// midnight.
		if (days == 1)
			return "昨天";
		if (days <= 10)
			return days + "天前";
		return new SimpleDateFormat("yyyy-MM-dd").format(time);
	}

	/**
	 * 以友好的方式显示距离（单位：米）：不足1000米显示"N米"，否则显示"N.N公里"；为null显示空
	 */
	public static String friendly_distance(Double distance) {
		if (distance == null)
			return "";
		// e.g. 850.4 shows as 850 meters, while 1234 shows as 1.2 km.
		if (distance < 1000)
			return Math.round(distance) + "米";
		return new DecimalFormat("0.0").format(distance / 1000) + "公里";
	}

	/**
	 * 任务状态的中文显示
	 */
	public static String getStatus(Task task) {
		switch (task.Status) {
		case Task.STATUS_POSTED:
			return "报价中";
		case Task.STATUS_ASSIGNED:
			return "执行中";
		case Task.STATUS_APPLY_COMPLETE:
			return "申请完工";
		case Task.STATUS_COMPLETED:
			return "已完工";
		case Task.STATUS_CLOSED:
			return "已关闭";
		case Task.STATUS_CANCELED:
			return "已撤销";
		}
		// Any status not listed gives an empty string.
		return "";
	}

	/**
	 * 简短地址：去掉开头的省、市，如"广东省深圳市南山区科技园"显示为"南山区科技园"
	 */
	public static String shortAddress(String address) {
		if (isEmpty(address))
			return "";
		// Both groups are optional, so the pattern may match nothing and leave the address as it
		// is. If only blanks remain, the full address is kept, e.g. "北京市" on its own stays
		// unchanged.
		String shortAddr = PROVINCE_CITY.matcher(address).replaceFirst("");
		return isEmpty(shortAddr) ? address : shortAddr;
	}

	/**
	 * 读取values中的字符串
	 */
	public static String getStrFromValues(Context context, int resId) {
		return context.getResources().getString(resId);
	}
}
