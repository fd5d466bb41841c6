/*
 * Stores profiles, per-profile settings, known devices and activity history in one SQLite file
 * through static methods. Each public method opens its own DatabaseHelper, runs one query or a few
 * writes, and closes the database, so no connection or cursor outlives a call. Goal, alarm and
 * reminder have a single row per profile: insert adds the row and update changes an existing one,
 * so callers query first to choose between them. History and screen rows use unique keys with
 * replace-on-conflict, so writing the same key twice keeps the last values.
 */
package com.velnelio.max.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnelio.max.been.Alarm;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.been.Reminder;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.helper.CalendarHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The app's SQLite store. Dates are epoch millis: an hour row keeps its hour's start, day and
 * screen rows keep their day's start. Every call opens the database and closes it again.
 */
public class DatabaseProvider {

	/**
	 * Column names of the weekday flags. putDays pairs its arguments with these by position, so
	 * the getter order at each call must match.
	 */
	private static final String[] DAYS = {"monday", "tuesday", "wednesday", "thursday", "friday",
			"saturday", "sunday"};

	/**
	 * onCreate runs only when the file does not exist yet. With version 1 and an empty onUpgrade,
	 * a schema change reaches existing installs only if the version is raised and onUpgrade
	 * changes the tables.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, "max.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String days = "monday INTEGER, tuesday INTEGER, wednesday INTEGER, thursday INTEGER, "
					+ "friday INTEGER, saturday INTEGER, sunday INTEGER";
			// id is an INTEGER PRIMARY KEY, so SQLite fills it when profileValues leaves it out.
			// The UNIQUE name makes a second insert with the same name fail, and
			// SQLiteDatabase.insert then returns -1 instead of throwing.
			db.execSQL("CREATE TABLE profile (id INTEGER PRIMARY KEY, name TEXT UNIQUE, gender INTEGER, "
					+ "height REAL, weight REAL, language TEXT, datetime_begin TEXT, datetime_end TEXT)");
			// Using profile_id as the primary key allows one goal row per profile; the same holds
			// for alarm and reminder.
			db.execSQL("CREATE TABLE goal (profile_id INTEGER PRIMARY KEY, step REAL, burn REAL, sleep REAL)");
			db.execSQL("CREATE TABLE alarm (profile_id INTEGER PRIMARY KEY, state INTEGER, hour INTEGER, "
					+ "minute INTEGER, duration INTEGER, " + days + ")");
			db.execSQL("CREATE TABLE reminder (profile_id INTEGER PRIMARY KEY, state INTEGER, "
					+ "begin_hour INTEGER, end_hour INTEGER, interval INTEGER, " + days + ")");
			db.execSQL("CREATE TABLE device (id INTEGER PRIMARY KEY, address TEXT UNIQUE)");
			// CONFLICT_REPLACE in insertHistoryHour matches on this UNIQUE triple.
			db.execSQL("CREATE TABLE history_hour (profile_id INTEGER, device_id INTEGER, date INTEGER, "
					+ "step INTEGER, burn REAL, sleep_move INTEGER, UNIQUE (profile_id, device_id, date))");
			// There is no device_id here, so day rows from all devices share one row per profile
			// and day.
			db.execSQL("CREATE TABLE history_day (profile_id INTEGER, date INTEGER, step INTEGER, burn REAL, "
					+ "active_hour INTEGER, deep_sleep_hour INTEGER, light_sleep_hour INTEGER, "
					+ "UNIQUE (profile_id, date))");
			db.execSQL("CREATE TABLE screen (profile_id INTEGER, device_id INTEGER, date INTEGER, "
					+ "step INTEGER, burn REAL, distance REAL, goal REAL, UNIQUE (profile_id, device_id, date))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	/**
	 * Each call builds a new helper, and getWritableDatabase creates the file and tables on first
	 * use. The caller must close the result.
	 */
	private static SQLiteDatabase open(Context context) {
		return new DatabaseHelper(context).getWritableDatabase();
	}

	/**
	 * Every value becomes its String.valueOf text, so a long date becomes its decimal digits and
	 * null becomes "null". SQLite compares a bound text with an INTEGER column by first converting
	 * the text to a number, so date = ? still matches numerically.
	 */
	private static String[] args(Object... values) {
		String[] array = new String[values.length];
		for (int i = 0; i < values.length; i++) {
			array[i] = String.valueOf(values[i]);
		}
		return array;
	}

	// Goal, alarm and reminder keep one row per profile, keyed by profile_id.
	private static void insertForProfile(Context context, String table, int profileID, ContentValues values) {
		values.put("profile_id", profileID);
		SQLiteDatabase db = open(context);
		db.insert(table, null, values);
		db.close();
	}

	/**
	 * Changes nothing when the profile has no row yet, so insertForProfile must come first.
	 */
	private static void updateForProfile(Context context, String table, int profileID, ContentValues values) {
		SQLiteDatabase db = open(context);
		db.update(table, values, "profile_id = ?", args(profileID));
		db.close();
	}

	// Weekday flags, Monday first.
	private static void putDays(ContentValues values, int... days) {
		for (int i = 0; i < 7; i++) {
			values.put(DAYS[i], days[i]);
		}
	}

	/**
	 * Day and screen keys use this value, so every time within one day maps to the same row.
	 */
	private static long dayStart(Calendar date) {
		return CalendarHelper.getDayStart(date).getTimeInMillis();
	}

	/**
	 * Start of the following day, used as the exclusive upper bound for a day's hour rows.
	 */
	private static long nextDayStart(Calendar date) {
		return dayStart(CalendarHelper.addADay(date));
	}

	/**
	 * Rebuilds a Calendar in the default time zone from stored millis.
	 */
	private static Calendar toCalendar(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		return cal;
	}

	// ---------------- profile ----------------

	private static ContentValues profileValues(Profile profile) {
		ContentValues values = new ContentValues();
		values.put("name", profile.getName());
		values.put("gender", profile.getGender());
		values.put("height", profile.getHeight());
		values.put("weight", profile.getWeight());
		values.put("language", profile.getLanguage());
		values.put("datetime_begin", profile.getDatetimeBegin());
		values.put("datetime_end", profile.getDatetimeEnd());
		return values;
	}

	/**
	 * Column indexes are looked up by name, which works because every profile query selects all
	 * columns.
	 */
	private static Profile readProfile(Cursor c) {
		Profile profile = new Profile();
		profile.setID(c.getInt(c.getColumnIndex("id")));
		profile.setName(c.getString(c.getColumnIndex("name")));
		profile.setGender(c.getInt(c.getColumnIndex("gender")));
		profile.setHeight(c.getDouble(c.getColumnIndex("height")));
		profile.setWeight(c.getDouble(c.getColumnIndex("weight")));
		profile.setLanguage(c.getString(c.getColumnIndex("language")));
		profile.setDatetimeBegin(c.getString(c.getColumnIndex("datetime_begin")));
		profile.setDatetimeEnd(c.getString(c.getColumnIndex("datetime_end")));
		return profile;
	}

	/**
	 * name is UNIQUE, so at most one row matches; the result is null when none does.
	 */
	public static Profile queryProfile(Context context, String name) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("profile", null, "name = ?", args(name), null, null, null);
		Profile profile = null;
		if (c.moveToFirst()) {
			profile = readProfile(c);
		}
		c.close();
		db.close();
		return profile;
	}

	/**
	 * All profiles in ascending id order; an empty list when there are none.
	 */
	public static List<Profile> queryProfile(Context context) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("profile", null, null, null, null, null, "id");
		List<Profile> list = new ArrayList<Profile>();
		while (c.moveToNext()) {
			list.add(readProfile(c));
		}
		c.close();
		db.close();
		return list;
	}

	public static void insertProfile(Context context, Profile profile) {
		SQLiteDatabase db = open(context);
		db.insert("profile", null, profileValues(profile));
		db.close();
	}

	/**
	 * Finds the row by its current name, so the profile passed in may carry a new name.
	 */
	public static void updateProfile(Context context, String name, Profile profile) {
		SQLiteDatabase db = open(context);
		db.update("profile", profileValues(profile), "name = ?", args(name));
		db.close();
	}

	// ---------------- goal ----------------

	private static ContentValues goalValues(Goal goal) {
		ContentValues values = new ContentValues();
		// getStep and getBurn return ints, so the REAL columns receive whole numbers.
		values.put("step", goal.getStep());
		values.put("burn", goal.getBurn());
		values.put("sleep", goal.getSleep());
		return values;
	}

	/**
	 * Returns null when no row exists; the returned Goal carries no profile id.
	 */
	public static Goal queryGoal(Context context, int profileID) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("goal", null, "profile_id = ?", args(profileID), null, null, null);
		Goal goal = null;
		if (c.moveToFirst()) {
			goal = new Goal();
			goal.setStep(c.getDouble(c.getColumnIndex("step")));
			goal.setBurn(c.getDouble(c.getColumnIndex("burn")));
			goal.setSleep(c.getDouble(c.getColumnIndex("sleep")));
		}
		c.close();
		db.close();
		return goal;
	}

	public static void insertGoal(Context context, int profileID, Goal goal) {
		insertForProfile(context, "goal", profileID, goalValues(goal));
	}

	public static void updateGoal(Context context, int profileID, Goal goal) {
		updateForProfile(context, "goal", profileID, goalValues(goal));
	}

	// ---------------- alarm ----------------

	private static ContentValues alarmValues(Alarm alarm) {
		ContentValues values = new ContentValues();
		values.put("state", alarm.getState());
		values.put("hour", alarm.getHour());
		values.put("minute", alarm.getMinute());
		values.put("duration", alarm.getDuration());
		putDays(values, alarm.getMonday(), alarm.getTuesday(), alarm.getWednesday(), alarm.getThursday(),
				alarm.getFriday(), alarm.getSaturday(), alarm.getSunday());
		return values;
	}

	public static Alarm queryAlarm(Context context, int profileID) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("alarm", null, "profile_id = ?", args(profileID), null, null, null);
		Alarm alarm = null;
		if (c.moveToFirst()) {
			alarm = new Alarm();
			alarm.setState(c.getInt(c.getColumnIndex("state")));
			alarm.setHour(c.getInt(c.getColumnIndex("hour")));
			alarm.setMinute(c.getInt(c.getColumnIndex("minute")));
			alarm.setDuration(c.getInt(c.getColumnIndex("duration")));
			alarm.setMonday(c.getInt(c.getColumnIndex("monday")));
			alarm.setTuesday(c.getInt(c.getColumnIndex("tuesday")));
			alarm.setWednesday(c.getInt(c.getColumnIndex("wednesday")));
			alarm.setThursday(c.getInt(c.getColumnIndex("thursday")));
			alarm.setFriday(c.getInt(c.getColumnIndex("friday")));
			alarm.setSaturday(c.getInt(c.getColumnIndex("saturday")));
			alarm.setSunday(c.getInt(c.getColumnIndex("sunday")));
		}
		c.close();
		db.close();
		return alarm;
	}

	public static void insertAlarm(Context context, int profileID, Alarm alarm) {
		insertForProfile(context, "alarm", profileID, alarmValues(alarm));
	}

	public static void updateAlarm(Context context, int profileID, Alarm alarm) {
		updateForProfile(context, "alarm", profileID, alarmValues(alarm));
	}

	// ---------------- reminder ----------------

	private static ContentValues reminderValues(Reminder reminder) {
		ContentValues values = new ContentValues();
		values.put("state", reminder.getState());
		values.put("begin_hour", reminder.getBegin_hour());
		values.put("end_hour", reminder.getEnd_hour());
		values.put("interval", reminder.getInterval());
		putDays(values, reminder.getMonday(), reminder.getTuesday(), reminder.getWednesday(),
				reminder.getThursday(), reminder.getFriday(), reminder.getSaturday(), reminder.getSunday());
		return values;
	}

	public static Reminder queryReminder(Context context, int profileID) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("reminder", null, "profile_id = ?", args(profileID), null, null, null);
		Reminder reminder = null;
		if (c.moveToFirst()) {
			reminder = new Reminder();
			reminder.setState(c.getInt(c.getColumnIndex("state")));
			reminder.setBegin_hour(c.getInt(c.getColumnIndex("begin_hour")));
			reminder.setEnd_hour(c.getInt(c.getColumnIndex("end_hour")));
			reminder.setInterval(c.getInt(c.getColumnIndex("interval")));
			reminder.setMonday(c.getInt(c.getColumnIndex("monday")));
			reminder.setTuesday(c.getInt(c.getColumnIndex("tuesday")));
			reminder.setWednesday(c.getInt(c.getColumnIndex("wednesday")));
			reminder.setThursday(c.getInt(c.getColumnIndex("thursday")));
			reminder.setFriday(c.getInt(c.getColumnIndex("friday")));
			reminder.setSaturday(c.getInt(c.getColumnIndex("saturday")));
			reminder.setSunday(c.getInt(c.getColumnIndex("sunday")));
		}
		c.close();
		db.close();
		return reminder;
	}

	public static void insertReminder(Context context, int profileID, Reminder reminder) {
		insertForProfile(context, "reminder", profileID, reminderValues(reminder));
	}

	public static void updateReminder(Context context, int profileID, Reminder reminder) {
		updateForProfile(context, "reminder", profileID, reminderValues(reminder));
	}

	// ---------------- device ----------------

	/**
	 * The device's id, or -1 when the address is not stored.
	 */
	public static int queryDevice(Context context, String address) {
		SQLiteDatabase db = open(context);
		// Only id is selected, so it is column 0.
		Cursor c = db.query("device", new String[] {"id"}, "address = ?", args(address), null, null, null);
		int id = -1;
		if (c.moveToFirst()) {
			id = c.getInt(0);
		}
		c.close();
		db.close();
		return id;
	}

	/**
	 * address is UNIQUE, so inserting a known address adds no row and queryDevice keeps returning
	 * the first id.
	 */
	public static void insertDevice(Context context, String address) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		SQLiteDatabase db = open(context);
		db.insert("device", null, values);
		db.close();
	}

	// ---------------- history_hour ----------------

	private static HistoryHour readHistoryHour(Cursor c) {
		HistoryHour hour = new HistoryHour();
		hour.setDate(toCalendar(c.getLong(c.getColumnIndex("date"))));
		hour.setStep(c.getInt(c.getColumnIndex("step")));
		hour.setBurn(c.getDouble(c.getColumnIndex("burn")));
		hour.setSleepMove(c.getInt(c.getColumnIndex("sleep_move")));
		return hour;
	}

	/**
	 * The row of the hour starting at date, or null.
	 */
	public static HistoryHour queryHistoryHour(Context context, int profileID, int deviceID, Calendar date) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("history_hour", null, "profile_id = ? AND device_id = ? AND date = ?",
				args(profileID, deviceID, date.getTimeInMillis()), null, null, null);
		HistoryHour hour = null;
		if (c.moveToFirst()) {
			hour = readHistoryHour(c);
		}
		c.close();
		db.close();
		return hour;
	}

	/**
	 * The rows with from <= date <= to, in date order.
	 */
	public static List<HistoryHour> queryHistoryHour(Context context, int profileID, int deviceID,
			Calendar from, Calendar to) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("history_hour", null,
				"profile_id = ? AND device_id = ? AND date >= ? AND date <= ?",
				args(profileID, deviceID, from.getTimeInMillis(), to.getTimeInMillis()), null, null, "date");
		List<HistoryHour> list = new ArrayList<HistoryHour>();
		while (c.moveToNext()) {
			list.add(readHistoryHour(c));
		}
		c.close();
		db.close();
		return list;
	}

	/**
	 * Stores the hour row; a row of the same profile, device and hour is replaced.
	 */
	public static void insertHistoryHour(Context context, int profileID, int deviceID, HistoryHour hour) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("device_id", deviceID);
		values.put("date", hour.getDate().getTimeInMillis());
		values.put("step", hour.getStep());
		values.put("burn", hour.getBurn());
		values.put("sleep_move", hour.getSleepMove());
		SQLiteDatabase db = open(context);
		db.insertWithOnConflict("history_hour", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	// ---------------- history_day ----------------

	/**
	 * The row of date's day, or null.
	 */
	public static HistoryDay queryHistoryDate(Context context, int profileID, Calendar date) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("history_day", null, "profile_id = ? AND date = ?",
				args(profileID, dayStart(date)), null, null, null);
		HistoryDay day = null;
		if (c.moveToFirst()) {
			day = new HistoryDay();
			day.setDate(toCalendar(c.getLong(c.getColumnIndex("date"))));
			day.setStep(c.getInt(c.getColumnIndex("step")));
			day.setBurn(c.getDouble(c.getColumnIndex("burn")));
			day.setActiveHour(c.getInt(c.getColumnIndex("active_hour")));
			day.setDeepSleepHour(c.getInt(c.getColumnIndex("deep_sleep_hour")));
			day.setLightSleepHour(c.getInt(c.getColumnIndex("light_sleep_hour")));
		}
		c.close();
		db.close();
		return day;
	}

	/**
	 * Stores the day row under its day's start; a row of the same profile and day is replaced.
	 */
	public static void insertHistoryDate(Context context, int profileID, HistoryDay day) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		// Normalizing here is what lets queryHistoryDate and the replace find this row from any
		// time of the same day.
		values.put("date", dayStart(day.getDate()));
		values.put("step", day.getStep());
		values.put("burn", day.getBurn());
		values.put("active_hour", day.getActiveHour());
		values.put("deep_sleep_hour", day.getDeepSleepHour());
		values.put("light_sleep_hour", day.getLightSleepHour());
		SQLiteDatabase db = open(context);
		db.insertWithOnConflict("history_day", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	// ---------------- screen ----------------

	/**
	 * The screen row of date's day, or null.
	 */
	public static ScreenData queryScreen(Context context, Calendar date, int profileID, int deviceID) {
		SQLiteDatabase db = open(context);
		Cursor c = db.query("screen", null, "profile_id = ? AND device_id = ? AND date = ?",
				args(profileID, deviceID, dayStart(date)), null, null, null);
		ScreenData screen = null;
		if (c.moveToFirst()) {
			screen = new ScreenData();
			screen.setDate(toCalendar(c.getLong(c.getColumnIndex("date"))));
			screen.setStep(c.getInt(c.getColumnIndex("step")));
			screen.setBurn(c.getDouble(c.getColumnIndex("burn")));
			screen.setDistance(c.getDouble(c.getColumnIndex("distance")));
			screen.setGoal(c.getDouble(c.getColumnIndex("goal")));
		}
		c.close();
		db.close();
		return screen;
	}

	/**
	 * Stores the screen row under its day's start; a row of the same profile, device and day is
	 * replaced.
	 */
	public static void insertScreen(Context context, int profileID, int deviceID, ScreenData screen) {
		ContentValues values = new ContentValues();
		values.put("profile_id", profileID);
		values.put("device_id", deviceID);
		values.put("date", dayStart(screen.getDate()));
		values.put("step", screen.getStep());
		values.put("burn", screen.getBurn());
		values.put("distance", screen.getDistance());
		values.put("goal", screen.getGoal());
		SQLiteDatabase db = open(context);
		db.insertWithOnConflict("screen", null, values, SQLiteDatabase.CONFLICT_REPLACE);
		db.close();
	}

	// ---------------- deletes ----------------

	/**
	 * Deletes the hour rows (of this device), the day row and the screen row (of this device) of
	 * date's day.
	 */
	public static void deleteHistoryOfDay(Context context, int profileID, int deviceID, Calendar date) {
		// Hour rows are removed over the range from day start up to, but not including, the next
		// day start, so every hour of the day goes regardless of its exact minutes. The day row is
		// removed for the profile whatever device wrote it.
		long day = dayStart(date);
		SQLiteDatabase db = open(context);
		db.delete("history_hour", "profile_id = ? AND device_id = ? AND date >= ? AND date < ?",
				args(profileID, deviceID, day, nextDayStart(date)));
		db.delete("history_day", "profile_id = ? AND date = ?", args(profileID, day));
		db.delete("screen", "profile_id = ? AND device_id = ? AND date = ?", args(profileID, deviceID, day));
		db.close();
	}

	/**
	 * Deletes the history rows dated tomorrow or later: data the band cannot have yet.
	 */
	public static void deleteHistoryAfterTommorrow(Context context) {
		// Computed once from the current time, so rows from tomorrow's start onward are removed
		// for every profile and device.
		String[] tomorrow = args(nextDayStart(Calendar.getInstance()));
		SQLiteDatabase db = open(context);
		db.delete("history_hour", "date >= ?", tomorrow);
		db.delete("history_day", "date >= ?", tomorrow);
		db.delete("screen", "date >= ?", tomorrow);
		db.close();
	}

	/**
	 * Empties every table but keeps the schema. Because the id tables are then empty, SQLite
	 * numbers the next profile and device from 1 again.
	 */
	public static void deleteAllTable(Context context) {
		SQLiteDatabase db = open(context);
		String[] tables = {"profile", "goal", "alarm", "reminder", "device", "history_hour",
				"history_day", "screen"};
		for (String table : tables) {
			db.delete(table, null, null);
		}
		db.close();
	}
}
