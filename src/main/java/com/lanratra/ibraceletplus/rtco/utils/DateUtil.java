/*
 * Each helper builds its own Calendar from the given Date in the default time zone and locale. The
 * formatters also make a new SimpleDateFormat on every call. Calls therefore share no state.
 */
package com.lanratra.ibraceletplus.rtco.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Date arithmetic and formatting. Weeks start on Sunday (as SysUtils' week helpers).
 */
public class DateUtil
{
	public static Date dateAddDay(Date date, int days)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.add carries into the month and year, so Jan 30 plus 3 days gives Feb 2, and a
		// negative count goes back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	public static Date dateAddMonth(Date date, int months)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// When the target month is shorter the day is clamped, so Jan 31 plus 1 month gives Feb
		// 28, or Feb 29 in a leap year.
		c.add(Calendar.MONTH, months);
		return c.getTime();
	}

	public static int getYear(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.YEAR);
	}

	// 1..12
	public static int getMonth(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		// Calendar.MONTH counts from 0 (January = 0), hence the +1.
		return c.get(Calendar.MONTH) + 1;
	}

	// 1..31
	public static int getDay(Date date)
	{
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c.get(Calendar.DAY_OF_MONTH);
	}

	// week of year, weeks starting on Sunday, week 1 holds January 1st
	public static int getYearWeek(Date date)
	{
		Calendar c = Calendar.getInstance();
		// Both week rules are set explicitly so the result does not depend on the device locale;
		// if Jan 1 is a Saturday, it alone is week 1 and Jan 2 starts week 2.
		c.setFirstDayOfWeek(Calendar.SUNDAY);
		c.setMinimalDaysInFirstWeek(1);
		c.setTime(date);
		// Late December days that share a week with the next Jan 1 come back as week 1.
		return c.get(Calendar.WEEK_OF_YEAR);
	}

	// "yyyy-MM-dd"
	public static String toDateYYYYMMDD(Date date)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	// "yyyy-MM"
	public static String toDateYYYYMM(Date date)
	{
		return new SimpleDateFormat("yyyy-MM").format(date);
	}
}
