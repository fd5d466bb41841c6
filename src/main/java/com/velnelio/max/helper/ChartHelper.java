/*
 * Builds the achartengine dataset and renderer for the activity screen's hourly charts.
 * setTextSize must run before setRenderer_chart_activity, because the renderer's margins and label
 * size read TEXT_SIZE when it is built. Both builders pick the plotted value through
 * getChartValue, so the burn, step and sleep charts share one path and differ only in value,
 * colour and y range.
 */
package com.velnelio.max.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;

import com.velnelio.max.been.HistoryHour;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

import java.util.List;
import java.util.Locale;

public class ChartHelper {

	// Left and right margins of the chart in px. LineValue and ShowValueHelper split the width
	// between them into the 24 columns.
	public static int LEFT = 40;
	public static final int RIGHT = 20;

	// The chart ids, as ActivityFragment uses them
	private static final int CHART_BURN = 1;
	private static final int CHART_STEP = 2;

	private static int TEXT_SIZE = 18;

	public static int getDensityDpi(Context context) {
		return context.getResources().getDisplayMetrics().densityDpi;
	}

	// The same rule as LineValue.setSize: 480 dpi gives 17.
	public static void setTextSize(int densityDpi) {
		TEXT_SIZE = densityDpi / 40 + 5;
	}

	// One point per hour: x is the hour's index, y its calories, steps or sleep pattern. The list
	// is null (no points) when ActivityFragment's initUI draws before its first query.
	public static XYMultipleSeriesDataset setDataset_chart_activity(Context context,
			List<HistoryHour> historyHourList, int chart) {
		XYSeries series = new XYSeries();
		// Point i is list entry i, so the list must be ordered by hour for the x labels to match.
		for (int i = 0; historyHourList != null && i < historyHourList.size(); i++) {
			series.add(i, getChartValue(historyHourList.get(i), chart));
		}
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
		dataset.addSeries(series);
		return dataset;
	}

	// Each of the count columns is one unit wide with its point in the middle, so point i falls
	// on ShowValueHelper.calculateXArray's x of column i. The y axis runs from 0 to the largest
	// value (2, deep sleep, for the sleep chart).
	public static XYMultipleSeriesRenderer setRenderer_chart_activity(Context context,
			List<HistoryHour> historyHourList, Typeface face, int count, int chart) {
		XYSeriesRenderer seriesRenderer = new XYSeriesRenderer();
		// Sleep keeps 2. Burn and step start from 1, so a day of all zeros still gets a y axis of
		// height 1 rather than 0.
		double yMax = 2;
		if ((chart == CHART_BURN || chart == CHART_STEP) && historyHourList != null) {
			yMax = 1;
			for (HistoryHour historyHour : historyHourList) {
				yMax = Math.max(yMax, getChartValue(historyHour, chart));
			}
		}
		if (chart == CHART_BURN) {
			seriesRenderer.setColor(Color.rgb(255, 120, 0));
		} else if (chart == CHART_STEP) {
			seriesRenderer.setColor(Color.rgb(0, 150, 220));
		} else {
			seriesRenderer.setColor(Color.rgb(130, 70, 200));
		}

		XYMultipleSeriesRenderer renderer = new XYMultipleSeriesRenderer();
		renderer.addSeriesRenderer(seriesRenderer);
		// achartengine orders margins top, left, bottom, right; the bottom gets twice the text
		// size to leave room for the hour labels.
		renderer.setMargins(new int[] { TEXT_SIZE, LEFT, TEXT_SIZE * 2, RIGHT });
		renderer.setXAxisMin(-0.5);
		// With count 24 the axis spans -0.5 to 23.5, which gives each hour a one-unit column
		// centred on its index.
		renderer.setXAxisMax(count - 0.5);
		renderer.setYAxisMax(yMax);
		// A label on every sixth column: with 24 columns they read 00:00, 06:00, 12:00 and 18:00.
		for (int i = 0; i < count; i += 6) {
			renderer.addXTextLabel(i, String.format(Locale.US, "%02d:00", i));
		}
		renderer.setLabelsTextSize(TEXT_SIZE);
		renderer.setTextTypeface(face);
		return renderer;
	}

	private static double getChartValue(HistoryHour historyHour, int chart) {
		if (chart == CHART_BURN) {
			return historyHour.getBurn();
		} else if (chart == CHART_STEP) {
			return historyHour.getStep();
		}
		// Every chart id other than burn and step is treated as sleep.
		return getSleepPattern(historyHour.getSleepMove());
	}

	// An hour's sleep movement: 0 is no data (awake), 1-20 deep sleep (2), 21-60 light sleep (1),
	// more is awake (0).
	public static int getSleepPattern(int sleepMove) {
		// Values below 1, negative ones included, and values above 60 both fall through to 0.
		if (sleepMove >= 1 && sleepMove <= 20) {
			return 2;
		} else if (sleepMove >= 21 && sleepMove <= 60) {
			return 1;
		}
		return 0;
	}
}
