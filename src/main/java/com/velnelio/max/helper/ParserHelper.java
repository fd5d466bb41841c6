/*
 * Turns the app's stored settings into request frames for the band and unpacks its fixed-size
 * replies into the app's model objects. requestAllData gathers the current profile's body values,
 * goal, alarm and reminder, then lets DataWrite lay them out and checksum them. The short requests
 * go through request, which writes the start byte and checksum itself. The three reply parsers
 * share one length check and read every field with unsigned, so no byte is ever taken as negative.
 */
package com.velnelio.max.helper;

import android.content.Context;

import com.velnelio.max.been.Alarm;
import com.velnelio.max.been.DataRead;
import com.velnelio.max.been.DataWrite;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.been.Reminder;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.splash.BluetoothActivity;

import java.util.Calendar;

/**
 * Builds the frames sent to the band and parses its replies. Every frame is 20 bytes, over BLE and
 * over the 3.5 mm jack alike. Values of more than one byte are unsigned, big-endian (high byte
 * first).
 *
 * Requests (app to band): byte 0 is 0xAA, byte 1 the command, byte 19 the checksum = the sum of
 * bytes 0-18 as unsigned values, modulo 256 (as DataWrite.encodeData computes it).
 * - 0x00 settings / sync, 0x01 settings / delete all data (the command byte is the reason given to
 *   requestAllData). DataWrite's layout: 2 year-2000, 3 month, 4 day, 5 hour, 6 minute, 7 height cm,
 *   8 weight kg, 9 step length cm, 10 alarm day mask, 11 alarm hour, 12 alarm minute, 13 alarm
 *   duration, 14 remind day mask, 15 remind start hour, 16 remind stop hour, 17 remind interval,
 *   18 daily target in thousands of steps. Day masks: bit 0 Monday ... bit 6 Sunday, 0 when the
 *   alarm or reminder is switched off.
 * - 0x02 screen (today's) data: bytes 2-18 are 0.
 * - 0x03 one hour: byte 2 the hour label (0 the current hour, 1 the hour before ... 71), bytes 3-18
 *   are 0.
 * - 0x04 lost mode begin, 0x05 lost mode end: bytes 2-18 are 0.
 *
 * Replies (band to app) carry no start, command or checksum byte: the app knows which reply it
 * waits for (BLE: TYPE_BLE of the sync screens; jack: TYPE_JACK), and unused bytes are 0.
 * - Hour reply, over BLE, to the sync settings frame and to a one-hour request: 0 year-2000,
 *   1 month, 2 day, 3 hour (the hour's start), 4-5 steps, 6-7 calories in 0.1 kcal, 8-9 sleep
 *   movement, 19 power-loss flag (1 = the band lost power; read only in the reply to the settings
 *   frame, where the sync screens then delete today's history instead of storing the reply).
 * - Screen reply, to the screen request over BLE or the jack: 0-2 today's steps, 3-5 calories in
 *   0.1 kcal, 6-7 distance in 0.01 km, 8 goal percent.
 * - History reply, over the jack, to the sync settings frame: 0-1 / 2-3 / 4-5 steps of today /
 *   yesterday / the day before, 6-7 / 8-9 / 10-11 calories (kcal), 12-13 / 14-15 / 16-17 sleep
 *   (whole hours) of the same three days, 18 power-loss flag (0 store, 1 delete today's history),
 *   19 battery level.
 * - Delete answer: any frame the band sends after the delete settings frame (its bytes are not
 *   read); over BLE MaxBLEService broadcasts it as ACTION_RETURN_SPECIAL_KEY, over the jack any
 *   decoded frame counts.
 * A reply parser given anything but 20 bytes returns null. The callers do not check it: they hand it
 * to SyncHelper's save methods, which then fail on it.
 */
public class ParserHelper {

	public static byte[] requestAllData(Context context, int reason) {
		String name = context.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).getString("KEY_PROFILE_NAME", "NAME");
		Profile profile = DatabaseProvider.queryProfile(context, name);
		// The profile is looked up by its stored name; the goal, alarm and reminder by the id that
		// BluetoothActivity.initProfileID returns.
		int profileID = BluetoothActivity.initProfileID(context);
		Goal goal = DatabaseProvider.queryGoal(context, profileID);
		Alarm alarm = DatabaseProvider.queryAlarm(context, profileID);
		Reminder reminder = DatabaseProvider.queryReminder(context, profileID);

		// Date and time, and every value not stored, come from the test values.
		DataWrite data = new DataWrite();
		// Runs first, so the setters below write the stored values over its test values; a setter
		// skipped because its row is missing leaves the test value in the frame.
		data.InitDataBufForTest();
		data.setCommand(reason);
		if (profile != null) {
			// Height and weight are rounded to whole cm and kg, one byte each. Step length is
			// recomputed from the profile, so it is 50 when the profile has no height.
			data.setBody((int) Math.round(profile.getHeight()), (int) Math.round(profile.getWeight()),
					DistanceHelper.getStepLength(context));
		}
		if (goal != null) {
			// The cast truncates, so a goal of 7500 steps sends 7.
			data.setDayExerciseTarget((int) (goal.getStep() / 1000));
		}
		if (alarm != null) {
			int mask = 0; // state 0 is switched on, as the screens store it
			if (alarm.getState() == 0) {
				// Arguments Monday to Sunday become bits 0 to 6, the frame's day mask order.
				mask = dayMask(alarm.getMonday(), alarm.getTuesday(), alarm.getWednesday(), alarm.getThursday(),
						alarm.getFriday(), alarm.getSaturday(), alarm.getSunday());
			}
			data.setAlarm(mask, alarm.getHour(), alarm.getMinute(), alarm.getDuration());
		}
		if (reminder != null) {
			int mask = 0;
			if (reminder.getState() == 0) {
				mask = dayMask(reminder.getMonday(), reminder.getTuesday(), reminder.getWednesday(),
						reminder.getThursday(), reminder.getFriday(), reminder.getSaturday(), reminder.getSunday());
			}
			data.setRemind(mask, reminder.getBegin_hour(), reminder.getEnd_hour(), reminder.getInterval());
		}
		return data.encodeData();
	}

	public static byte[] requestScreenData() {
		return request(0x02, 0);
	}

	public static byte[] request1HourData(int hourLabel) {
		return request(0x03, hourLabel);
	}

	public static byte[] getLostModeBeginData() {
		return request(0x04, 0);
	}

	public static byte[] getLostModeEndData() {
		return request(0x05, 0);
	}

	public static HistoryHour parserBLEValue(byte[] value) {
		if (value == null || value.length != 20) {
			return null;
		}
		Calendar date = Calendar.getInstance();
		date.clear();
		// date.clear() first leaves minutes, seconds and milliseconds at 0. The month byte runs
		// 1-12 while Calendar months start at 0, hence the - 1: byte 3 becomes Calendar month 2,
		// March.
		date.set(2000 + unsigned(value, 0, 1), unsigned(value, 1, 1) - 1, unsigned(value, 2, 1), unsigned(value, 3, 1), 0, 0);
		HistoryHour historyHour = new HistoryHour();
		historyHour.setDate(date);
		historyHour.setStep(unsigned(value, 4, 2));
		// Calories arrive in 0.1 kcal, so the bytes 0x04 0xD2 read as 1234 and are stored as
		// 123.4.
		historyHour.setBurn(unsigned(value, 6, 2) / 10.0);
		historyHour.setSleepMove(unsigned(value, 8, 2));
		return historyHour;
	}

	public static ScreenData parserScreenValue(byte[] value) {
		if (value == null || value.length != 20) {
			return null;
		}
		ScreenData screen = new ScreenData();
		// The reply carries no date; it is stamped with today at 00:00, taken at the moment it is
		// parsed.
		screen.setDate(CalendarHelper.getToday());
		// Steps and calories take three bytes here, up to 16777215, against two bytes in the hour
		// reply.
		screen.setStep(unsigned(value, 0, 3));
		screen.setBurn(unsigned(value, 3, 3) / 10.0);
		// 350 becomes 3.5 km; the goal percent is stored as the raw byte, 0 to 255.
		screen.setDistance(unsigned(value, 6, 2) / 100.0);
		screen.setGoal(unsigned(value, 8, 1));
		return screen;
	}

	public static DataRead parser35mmValue(byte[] value) {
		if (value == null || value.length != 20) {
			return null;
		}
		// Nine two-byte fields in order from byte 0, then the single byte 19; byte 18 is not
		// passed.
		return new DataRead(unsigned(value, 0, 2), unsigned(value, 2, 2), unsigned(value, 4, 2),
				unsigned(value, 6, 2), unsigned(value, 8, 2), unsigned(value, 10, 2),
				unsigned(value, 12, 2), unsigned(value, 14, 2), unsigned(value, 16, 2),
				unsigned(value, 19, 1));
	}

	// A request frame: 0xAA, command, argument, zeros, checksum.
	private static byte[] request(int command, int argument) {
		// A new array, so bytes 3-18 stay 0; the casts keep only the low eight bits of command and
		// argument.
		byte[] data = new byte[20];
		data[0] = (byte) 0xAA;
		data[1] = (byte) command;
		data[2] = (byte) argument;
		int sum = 0;
		// For example, request1HourData(5) sums 170 + 3 + 5 = 178, so byte 19 is 178;
		// requestScreenData gives 170 + 2 = 172.
		for (int i = 0; i < 19; i++) {
			sum += data[i] & 0xFF;
		}
		data[19] = (byte) (sum % 256);
		return data;
	}

	// Arguments Monday first, as the settings screens store them: 0 checked, 1 not.
	private static int dayMask(int... days) {
		int mask = 0;
		for (int i = 0; i < days.length; i++) {
			// 0 means checked: with Monday and Wednesday checked and the rest 1, bits 0 and 2 are
			// set, giving mask 5.
			if (days[i] == 0) {
				mask |= 1 << i;
			}
		}
		return mask;
	}

	// The unsigned big-endian number in value[offset .. offset+length-1].
	private static int unsigned(byte[] value, int offset, int length) {
		int result = 0;
		for (int i = offset; i < offset + length; i++) {
			// Each step shifts the bytes read so far up by 8, so 0x01 0x2C gives 256 + 44 = 300.
			// The & 0xFF stops a byte above 127 from reading as negative. At most three bytes are
			// read, so the int cannot overflow.
			result = (result << 8) | (value[i] & 0xFF);
		}
		return result;
	}
}
