/*
 * Calendar helpers for the day-based history views. Every method that returns a date works on a
 * clone, so the Calendar passed in is never changed. getDayStart does the truncation to midnight
 * that the day bounds, the 24-hour slot map and today's date all build on.
 */
package com.velnelio.max.helper;

import android.widget.TextView;

import com.velnelio.max.been.HistoryHour;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class CalendarHelper {

	/**
	 * Today at 00:00:00.000.
	 */
	public static Calendar getToday() {
		return getDayStart(Calendar.getInstance());
	}

	public static Calendar getYesterday(Calendar date) {
		return addDays(date, -1);
	}

	public static Calendar getDateBeforeYesterday(Calendar date) {
		return addDays(date, -2);
	}

	public static Calendar minADay(Calendar date) {
		return addDays(date, -1);
	}

	public static Calendar addADay(Calendar date) {
		return addDays(date, 1);
	}

	// ActivityFragment's initUI draws the checked chart before onStart sets its dates: null is no date.
	public static boolean isSameDate(Calendar c1, Calendar c2) {
		// Compares year and day of year as each Calendar reports them in its own time zone; the
		// time of day is ignored.
		return c1 != null && c2 != null && c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}

	/**
	 * The bounds of the day's hourly query: [0] the day at 00:00:00.000, [1] the same day at
	 * 23:59:59.999, so the next day's 00:00 row is outside whether the query compares with
	 * "<" or "<=".
	 */
	public static Calendar[] getTodayToTomorrow(Calendar date) {
		Calendar begin = getDayStart(date);
		// addADay clones begin, so taking one millisecond off end leaves begin at 00:00. For
		// example, a day at 14:30 gives 00:00:00.000 and 23:59:59.999 of that day.
		Calendar end = addADay(begin);
		end.add(Calendar.MILLISECOND, -1);
		return new Calendar[] { begin, end };
	}

	/**
	 * The day's 24 hour starts in order, as keys with null values.
	 */
	public static Map<Calendar, HistoryHour> get24HourMap(Calendar date) {
		Map<Calendar, HistoryHour> map = new LinkedHashMap<Calendar, HistoryHour>();
		Calendar hour = getDayStart(date);
		for (int i = 0; i < 24; i++) {
			// Each key is a clone because hour keeps moving. Putting hour itself would store the
			// same object 24 times and leave the map with a single entry.
			map.put((Calendar) hour.clone(), null);
			hour.add(Calendar.HOUR_OF_DAY, 1);
		}
		return map;
	}

	/**
	 * Hour label -> hour start for the 72 hours the band keeps: label 0 is the current hour, 1
	 * the hour before, ... 71.
	 */
	public static Map<Integer, Calendar> get72HourMap() {
		Map<Integer, Calendar> map = new LinkedHashMap<Integer, Calendar>();
		// Starts from now, truncated to the hour: at 14:37, label 0 is 14:00 today and label 71 is
		// 71 hours before that.
		Calendar hour = Calendar.getInstance();
		hour.set(Calendar.MINUTE, 0);
		hour.set(Calendar.SECOND, 0);
		hour.set(Calendar.MILLISECOND, 0);
		for (int label = 0; label < 72; label++) {
			// Cloned for the same reason as in get24HourMap.
			map.put(label, (Calendar) hour.clone());
			hour.add(Calendar.HOUR_OF_DAY, -1);
		}
		return map;
	}

	/**
	 * Shows the date like "Mon, Jan 5" in the given language code (e.g. "en", "fr").
	 */
	public static void setDateInformation(Calendar date, TextView textView, String language) {
		// new Locale(language) takes the code as given; the day and month names follow that
		// locale, so "fr" prints French abbreviations.
		SimpleDateFormat sdf = new SimpleDateFormat("EEE, MMM d", new Locale(language));
		textView.setText(sdf.format(date.getTime()));
	}

	public static Calendar getDayStart(Calendar date) {
		Calendar day = (Calendar) date.clone();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	private static Calendar addDays(Calendar date, int days) {
		Calendar day = (Calendar) date.clone();
		// DAY_OF_MONTH arithmetic rolls over month and year ends: the 1st minus one day is the
		// last day of the previous month.
		day.add(Calendar.DAY_OF_MONTH, days);
		return day;
	}
}
