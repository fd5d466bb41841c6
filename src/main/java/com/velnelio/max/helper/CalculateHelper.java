/*
 * Small list helpers for the history screens; handleToComplete24Hour pads a day's stored hourly
 * rows out to one row per hour slot, so the charts always get a full series.
 */
package com.velnelio.max.helper;

import com.velnelio.max.been.HistoryHour;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CalculateHelper {

	/**
	 * Sorts the list ascending in place and returns it.
	 */
	public static List<Integer> getASCsort(List<Integer> list) {
		Collections.sort(list);
		return list;
	}

	/**
	 * One row per hour slot of the map (its keys, in order): the stored row whose date has the
	 * slot's time, else a zero row dated with the slot.
	 */
	public static List<HistoryHour> handleToComplete24Hour(Map<Calendar, HistoryHour> map,
			List<HistoryHour> list) {
		List<HistoryHour> result = new ArrayList<HistoryHour>();
		// Output follows the map's key order, so the LinkedHashMap from
		// CalendarHelper.get24HourMap yields hours 00 to 23; the map's values are never read.
		for (Calendar hour : map.keySet()) {
			HistoryHour row = null;
			// Times must match to the millisecond; when several rows share a time, the last one in
			// the list wins.
			for (HistoryHour historyHour : list) {
				if (historyHour.getDate().getTimeInMillis() == hour.getTimeInMillis()) {
					row = historyHour;
				}
			}
			if (row == null) {
				row = new HistoryHour();
				row.setDate(hour);
			}
			result.add(row);
		}
		return result;
	}
}
