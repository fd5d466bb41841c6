/*
 * Checks the rules of single helpers: CalculateHelper filling a day out to 24 hourly rows,
 * CalendarHelper's 72-hour map, DistanceHelper's goal percent and distance, ChartHelper's
 * sleep-pattern cut points, and WheelHelper on a WheelView. Distance depends on whether a profile
 * is stored, so that test checks the default first and inserts a profile afterwards. The same
 * profile also sets the step-length byte of ParserHelper's settings frame, which ties the two
 * helpers to one stored height.
 */
package com.velnelio.max.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;

import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelperRulesTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Clones day so each row owns its Calendar, and the day passed in stays unchanged. The
	 * non-zero sleep move keeps stored rows apart from filled slots, which must read 0.
	 */
	private static HistoryHour stored(Calendar day, int hourOfDay, int step) {
		HistoryHour h = new HistoryHour();
		Calendar date = (Calendar) day.clone();
		date.set(Calendar.HOUR_OF_DAY, hourOfDay);
		h.setDate(date);
		h.setStep(step);
		h.setSleepMove(5);
		return h;
	}

	/**
	 * The rows are passed out of order, hour 17 before hour 3. Each must land at the index equal
	 * to its hour as the same object, and the 22 other slots must be new rows on the same day with
	 * zero step and sleep move.
	 */
	@Test
	public void completes24HoursWithStoredRowsInTheirSlots() {
		Calendar day = CalendarHelper.getYesterday(CalendarHelper.getToday());
		HistoryHour h3 = stored(day, 3, 30);
		HistoryHour h17 = stored(day, 17, 170);
		List<HistoryHour> list = CalculateHelper.handleToComplete24Hour(
				CalendarHelper.get24HourMap(day), Arrays.asList(h17, h3));
		assertEquals(24, list.size());
		for (int i = 0; i < 24; i++) {
			assertEquals(i, list.get(i).getDate().get(Calendar.HOUR_OF_DAY));
			assertEquals(day.get(Calendar.DAY_OF_YEAR), list.get(i).getDate().get(Calendar.DAY_OF_YEAR));
			if (i != 3 && i != 17) {
				assertEquals(0, list.get(i).getStep());
				assertEquals(0, list.get(i).getSleepMove());
			}
		}
		assertSame(h3, list.get(3));
		assertSame(h17, list.get(17));
	}

	/**
	 * Key 0 is the current hour with minutes, seconds and milliseconds cleared, and each further
	 * key is one hour (3 600 000 ms) earlier up to key 71; there is no key 72.
	 */
	@Test
	public void hourMapLabelsCountBackFromTheCurrentHour() {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.MINUTE, 0);
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		Map<Integer, Calendar> map = CalendarHelper.get72HourMap();
		assertEquals(72, map.size());
		assertEquals(start.getTimeInMillis(), map.get(0).getTimeInMillis());
		assertEquals(start.getTimeInMillis() - 3600000L, map.get(1).getTimeInMillis());
		assertEquals(start.getTimeInMillis() - 71 * 3600000L, map.get(71).getTimeInMillis());
		assertNull(map.get(72));
	}

	@Test
	public void goalPercentAndDistanceUseTheProfilesStepLength() {
		// 2500 of 10000 is 25 percent, and goalFormat rounds 25.6 to a whole "26".
		assertEquals(25.0, DistanceHelper.calculateGoalPercent(2500, 10000), 1e-9);
		assertEquals("26", DistanceHelper.goalFormat(25.6));
		// No profile: 50 cm a step.
		assertEquals(5.0, DistanceHelper.calculateDistance(app, 10000), 1e-9);
		Profile p = new Profile();
		p.setName("NAME");
		p.setHeight(170);
		p.setWeight(65);
		DatabaseProvider.insertProfile(app, p);
		// 170 cm * 0.415 = 71 cm, the byte the settings frame sends.
		assertEquals(71, ParserHelper.requestAllData(app, 0)[9]);
		// At 71 cm a step, 10000 steps come to 7.1, shown with two decimals as "7.10"; before the
		// profile existed they came to 5.0.
		assertEquals(7.1, DistanceHelper.calculateDistance(app, 10000), 1e-9);
		assertEquals("7.10", DistanceHelper.distanceFormat(7.1));
	}

	@Test
	public void sleepPatternThresholds() {
		// Moves and expected patterns are paired by index, testing each edge on both sides: 0 and
		// 1, 20 and 21, 60 and 61.
		int[] moves = {0, 1, 20, 21, 60, 61};
		int[] patterns = {0, 2, 2, 1, 1, 0};
		for (int i = 0; i < moves.length; i++) {
			assertEquals("move " + moves[i], patterns[i], ChartHelper.getSleepPattern(moves[i]));
		}
	}

	@Test
	public void wheelHidesShowsAndSelectsOnlyPresentValues() {
		WheelView wheel = new WheelView(app);
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(app, Global.ARRAY_HOUR));
		WheelHelper.hideWheel(wheel);
		assertEquals(View.GONE, wheel.getVisibility());
		WheelHelper.showWheel(wheel);
		assertEquals(View.VISIBLE, wheel.getVisibility());
		// The padded "07" and the bare "7" both select item 7.
		WheelHelper.setWheelCurrentItem("07", Global.ARRAY_HOUR, wheel);
		assertEquals(7, wheel.getCurrentItem());
		WheelHelper.setWheelCurrentItem("7", Global.ARRAY_HOUR, wheel);
		assertEquals(7, wheel.getCurrentItem());
	}
}
