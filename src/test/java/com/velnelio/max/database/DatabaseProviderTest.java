/*
 * Exercises the local store through DatabaseProvider and SyncHelper under Robolectric, and every
 * size check assumes the store starts empty, as it does with the new application Robolectric gives
 * each test. The helpers write rows for the first id at calendar offsets from today. The tests
 * then check four things: a second save of an hour replaces the first for the same device, rows
 * after tomorrow are deleted, profiles are inserted or updated by name, and one DataRead is spread
 * over three days and then today's part is deleted.
 */
package com.velnelio.max.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.velnelio.max.been.DataRead;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.SyncHelper;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseProviderTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Shifts CalendarHelper.getToday() by days and sets only the hour, so at(2, 10) is 10:00 two
	 * days on and at(0, 23) is the last hour of today.
	 */
	private static Calendar at(int days, int hourOfDay) {
		Calendar c = CalendarHelper.getToday();
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, hourOfDay);
		return c;
	}

	/**
	 * Burn is derived as step / 10.0, so a step of 250 stores 25.0, the value the replace test
	 * checks.
	 */
	private void saveHour(Calendar date, int step, int deviceID) {
		HistoryHour h = new HistoryHour();
		h.setDate(date);
		h.setStep(step);
		h.setBurn(step / 10.0);
		SyncHelper.saveHistoryHour(app, h, 1, deviceID);
	}

	/**
	 * Writes a day row and a device-2 screen row for the same date, so the deletion tests can
	 * check both tables at once.
	 */
	private void saveDayAndScreen(Calendar date) {
		HistoryDay day = new HistoryDay();
		day.setDate(date);
		DatabaseProvider.insertHistoryDate(app, 1, day);
		ScreenData screen = new ScreenData();
		screen.setDate(date);
		SyncHelper.saveScreenData(app, screen, 1, 2);
	}

	/**
	 * Spans 00:00 of fromDays to 23:00 of toDays for device 2, so hours(0, 0) is the whole of
	 * today.
	 */
	private List<HistoryHour> hours(int fromDays, int toDays) {
		return DatabaseProvider.queryHistoryHour(app, 1, 2, at(fromDays, 0), at(toDays, 23));
	}

	/**
	 * The third save uses device 3. Today's device-2 range must therefore still hold one row
	 * carrying the later step, and the single-hour query shows device 3 kept its own 7.
	 */
	@Test
	public void secondSaveOfAnHourReplacesItForThatDeviceOnly() {
		saveHour(at(0, 9), 100, 2);
		saveHour(at(0, 9), 250, 2);
		saveHour(at(0, 9), 7, 3);
		List<HistoryHour> list = hours(0, 0);
		assertEquals(1, list.size());
		assertEquals(250, list.get(0).getStep());
		assertEquals(25.0, list.get(0).getBurn(), 0);
		assertEquals(7, DatabaseProvider.queryHistoryHour(app, 1, 3, at(0, 9)).getStep());
	}

	/**
	 * Rows are saved at today 23:00 and two days on; only the later ones may go, which shows the
	 * cut falls after tomorrow and not after today.
	 */
	@Test
	public void deleteAfterTomorrowKeepsToday() {
		saveHour(at(0, 23), 1, 2);
		saveHour(at(2, 10), 2, 2);
		saveDayAndScreen(at(0, 23));
		saveDayAndScreen(at(2, 10));
		DatabaseProvider.deleteHistoryAfterTommorrow(app);
		List<HistoryHour> list = hours(0, 2);
		assertEquals(1, list.size());
		assertEquals(1, list.get(0).getStep());
		assertNotNull(DatabaseProvider.queryHistoryDate(app, 1, at(0, 0)));
		assertNotNull(DatabaseProvider.queryScreen(app, at(0, 0), 1, 2));
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, at(2, 0)));
		assertNull(DatabaseProvider.queryScreen(app, at(2, 0), 1, 2));
	}

	// As SettingsProfileFragment saves: query by name, then insert or update.
	private void saveProfile(String name, double height) {
		Profile p = new Profile();
		p.setName(name);
		p.setHeight(height);
		// A null result for an unknown name picks insert; a known name is updated under the same
		// name.
		if (DatabaseProvider.queryProfile(app, name) == null) {
			DatabaseProvider.insertProfile(app, p);
		} else {
			DatabaseProvider.updateProfile(app, name, p);
		}
	}

	/**
	 * Saving the first name twice must leave one row with its original ID and the new height 172.
	 * The list returns the earlier-saved name first, as get(0) shows.
	 */
	@Test
	public void profileIsInsertedOnceAndUpdatedByName() {
		saveProfile("Ann", 160);
		int id = DatabaseProvider.queryProfile(app, "Ann").getID();
		saveProfile("Ann", 172);
		saveProfile("Bob", 180);
		List<Profile> all = DatabaseProvider.queryProfile(app);
		assertEquals(2, all.size());
		assertEquals("Ann", all.get(0).getName());
		assertEquals(id, all.get(0).getID());
		assertEquals(172, all.get(0).getHeight(), 0);
		assertEquals(180, all.get(1).getHeight(), 0);
	}

	@Test
	public void historyDateSavesThreeDaysAndTodaysDeleteKeepsYesterday() {
		SyncHelper.saveHistoryDate(app, new DataRead(300, 200, 100, 30, 20, 10, 7, 6, 5, 80), 1);
		// Step 300 lands on today, 200 on yesterday and 100 on the day before, and burn and light
		// sleep follow the same order; for example d = 1 reads yesterday at noon and expects 200,
		// 20 and 6.
		for (int d = 0; d < 3; d++) {
			HistoryDay day = DatabaseProvider.queryHistoryDate(app, 1, at(-d, 12));
			assertEquals(300 - 100 * d, day.getStep());
			assertEquals(30 - 10 * d, day.getBurn(), 0);
			assertEquals(7 - d, day.getLightSleepHour());
		}
		saveHour(at(0, 23), 40, 2);
		saveHour(at(-1, 23), 50, 2);
		saveDayAndScreen(at(0, 0));
		saveDayAndScreen(at(-1, 0));
		// Yesterday 23:00 lies within the last 24 hours yet survives, so the delete cuts by
		// calendar day for ids 1 and 2, not by elapsed time.
		SyncHelper.deleteAllHistoryToday(app, 1, 2, Calendar.getInstance());
		List<HistoryHour> list = hours(-1, 0);
		assertEquals(1, list.size());
		assertEquals(50, list.get(0).getStep());
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, at(0, 0)));
		assertNull(DatabaseProvider.queryScreen(app, at(0, 0), 1, 2));
		assertNotNull(DatabaseProvider.queryHistoryDate(app, 1, at(-1, 0)));
		assertNotNull(DatabaseProvider.queryScreen(app, at(-1, 0), 1, 2));
	}
}
