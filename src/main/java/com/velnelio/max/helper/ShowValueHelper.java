/*
 * Maps a touch x on the chart to an hour column and formats that hour's values for the readout.
 * calculateXArray fixes the column centres; getXValueIndex and getLineXValue snap an x to the
 * nearest centre, and the get*_hour methods read that same index from the day's hour list.
 */
package com.velnelio.max.helper;

import android.content.Context;

import com.velnelio.max.R;
import com.velnelio.max.been.HistoryHour;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class ShowValueHelper {

	// The x of the middle of each of the count columns. The chart spans the screen's width: the
	// columns share it after ChartHelper.LEFT and ChartHelper.RIGHT, as in LineValue, and the chart
	// view draws point i at the same x.
	public static float[] calculateXArray(Context context, int count) {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		// For example, a width of 1080 with LEFT 40 and RIGHT 20 leaves 1020 / 24 = 42.5 px per
		// column, so column 0 is centred at 40 + 21.25 = 61.25.
		float interval = (width - ChartHelper.LEFT - ChartHelper.RIGHT) / (float) count;
		float[] xArray = new float[count];
		for (int i = 0; i < count; i++) {
			xArray[i] = ChartHelper.LEFT + interval * i + interval / 2;
		}
		return xArray;
	}

	// The x of the column nearest to x_value.
	public static float getLineXValue(int x_value, float[] xArray) {
		return xArray[getXValueIndex(x_value, xArray)];
	}

	// The index of the column nearest to x_value.
	public static int getXValueIndex(int x_value, float[] xArray) {
		int index = 0;
		for (int i = 1; i < xArray.length; i++) {
			// Strict < keeps the lower index on a tie, so an x exactly between two centres goes to
			// the left column; an empty array returns 0.
			if (Math.abs(x_value - xArray[i]) < Math.abs(x_value - xArray[index])) {
				index = i;
			}
		}
		return index;
	}

	// Rounded to one decimal, so 12.34 kcal shows 12.3.
	public static double getBurnValue_hour(List<HistoryHour> historyHourList, int index) {
		// Math.round rounds to the nearest tenth here: 12.36 becomes 123.6, then 124, then 12.4.
		return Math.round(historyHourList.get(index).getBurn() * 10) / 10.0;
	}

	public static int getStepValue_hour(List<HistoryHour> historyHourList, int index) {
		return historyHourList.get(index).getStep();
	}

	public static String getSleepValue_hour(Context context, List<HistoryHour> historyHourList,
			int index) {
		int sleepPattern = ChartHelper.getSleepPattern(historyHourList.get(index).getSleepMove());
		if (sleepPattern == 2) {
			return context.getString(R.string.Deep);
		} else if (sleepPattern == 1) {
			return context.getString(R.string.Light);
		}
		return context.getString(R.string.Awake);
	}

	// The hour's start, e.g. "09:00".
	public static String getTime_hour(List<HistoryHour> historyHourList, int index) {
		Calendar date = historyHourList.get(index).getDate();
		return String.format(Locale.US, "%02d:%02d", date.get(Calendar.HOUR_OF_DAY),
				date.get(Calendar.MINUTE));
	}
}
