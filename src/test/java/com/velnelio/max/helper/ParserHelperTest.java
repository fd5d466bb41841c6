/*
 * Checks the byte frames ParserHelper builds for the band and the replies it parses. Request
 * frames are 20 bytes long: a 0xAA header, a type byte, then an argument or date and setting
 * bytes, and a last byte holding the low eight bits of the sum of the first 19, which checksum
 * recomputes. Replies are 20-byte arrays read as unsigned big-endian fields, and a reply of any
 * other length gives null. The settings frame takes the profile named in the "KEY_MAX"
 * preferences, with that profile's goal, alarm and reminder, and uses fixed values when none are
 * stored.
 */
package com.velnelio.max.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.velnelio.max.been.Alarm;
import com.velnelio.max.been.DataRead;
import com.velnelio.max.been.Goal;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.been.Reminder;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The frame rules written down in ParserHelper's header. */
@RunWith(RobolectricTestRunner.class)
public class ParserHelperTest {

	@Test
	public void settingsFrameCarriesTheStoredProfileGoalAlarmAndReminder() {
		Application app = RuntimeEnvironment.getApplication();
		Profile profile = new Profile();
		profile.setName("Ann");
		profile.setHeight(180.4);
		profile.setWeight(72.6);
		DatabaseProvider.insertProfile(app, profile);
		// The profile is stored and also named under the preference key; its database id then
		// links the goal, alarm and reminder rows.
		app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).edit().putString("KEY_PROFILE_NAME", "Ann").commit();
		int id = DatabaseProvider.queryProfile(app, "Ann").getID();
		Goal goal = new Goal();
		goal.setStep(8500);
		DatabaseProvider.insertGoal(app, id, goal);
		// Alarm on, Monday and Sunday checked (0 = checked).
		Alarm alarm = new Alarm();
		alarm.setHour(7);
		alarm.setMinute(30);
		alarm.setDuration(20);
		alarm.setTuesday(1);
		alarm.setWednesday(1);
		alarm.setThursday(1);
		alarm.setFriday(1);
		alarm.setSaturday(1);
		DatabaseProvider.insertAlarm(app, id, alarm);
		// Reminder switched off: its days do not count.
		Reminder reminder = new Reminder();
		reminder.setState(1);
		reminder.setBegin_hour(9);
		reminder.setEnd_hour(18);
		reminder.setInterval(60);
		DatabaseProvider.insertReminder(app, id, reminder);

		// The second argument lands unchanged in byte 1, 1 here and 0 in the fallback test.
		byte[] frame = ParserHelper.requestAllData(app, 1);

		Calendar now = Calendar.getInstance();
		assertEquals(20, frame.length);
		assertEquals((byte) 0xAA, frame[0]);
		assertEquals("reason", 1, frame[1]);
		// Bytes 2 to 4 hold today's date, with the year as an offset from 2000 and the month
		// one-based, because Calendar.MONTH counts from 0.
		assertEquals(now.get(Calendar.YEAR) - 2000, frame[2]);
		assertEquals(now.get(Calendar.MONTH) + 1, frame[3]);
		assertEquals(now.get(Calendar.DAY_OF_MONTH), frame[4]);
		// height, weight, step length (180 * 0.415), alarm mask (bits 0 and 6), 7:30, 20 min,
		// reminder mask 0, 9-18 every 60 min, 8 thousand steps.
		assertArrayEquals(new byte[] {(byte) 180, 73, 75, 0x41, 7, 30, 20, 0, 9, 18, 60, 8},
				Arrays.copyOfRange(frame, 7, 19));
		assertEquals(checksum(frame), frame[19]);
	}

	@Test
	public void settingsFrameFallsBackToTheTestValues() {
		byte[] frame = ParserHelper.requestAllData(RuntimeEnvironment.getApplication(), 0);

		assertEquals(0, frame[1]);
		assertArrayEquals(new byte[] {(byte) 180, 70, 50, (byte) 0xFF, 6, 0, 30, (byte) 0xFF, 9, 19, 30, 5},
				Arrays.copyOfRange(frame, 7, 19));
		assertEquals(checksum(frame), frame[19]);
	}

	@Test
	public void requestFramesPutTheArgumentInByteTwo() {
		byte[] hour = ParserHelper.request1HourData(71);
		assertArrayEquals(new byte[] {(byte) 0xAA, 3, 71}, Arrays.copyOf(hour, 3));
		assertEquals(checksum(hour), hour[19]);
		assertEquals(2, ParserHelper.requestScreenData()[1]);
		assertEquals(4, ParserHelper.getLostModeBeginData()[1]);
		assertEquals(5, ParserHelper.getLostModeEndData()[1]);
	}

	@Test
	public void repliesAreReadUnsignedBigEndian() {
		HistoryHour hour = ParserHelper.parserBLEValue(reply(26, 3, 15, 14, 0xC3, 0x50, 0x04, 0xD2, 0, 7));
		Calendar date = Calendar.getInstance();
		date.clear();
		date.set(2026, Calendar.MARCH, 15, 14, 0, 0);
		assertEquals(date.getTimeInMillis(), hour.getDate().getTimeInMillis());
		assertEquals(50000, hour.getStep());
		assertEquals(123.4, hour.getBurn(), 1e-9);
		assertEquals(7, hour.getSleepMove());

		// Steps take three bytes, 0x0186A0 = 100000. Burn 0x002710 = 10000 tenths gives 1000.0,
		// distance 0x0258 = 600 hundredths gives 6.0, and goal 0x96 = 150. The date comes out as
		// today and is not read from the reply.
		ScreenData screen = ParserHelper.parserScreenValue(reply(0x01, 0x86, 0xA0, 0, 0x27, 0x10, 0x02, 0x58, 0x96));
		assertEquals(CalendarHelper.getToday().getTimeInMillis(), screen.getDate().getTimeInMillis());
		assertEquals(100000, screen.getStep());
		assertEquals(1000.0, screen.getBurn(), 1e-9);
		assertEquals(6.0, screen.getDistance(), 1e-9);
		assertEquals(150.0, screen.getGoal(), 1e-9);

		// Ten two-byte fields hold three days each of steps, calories and sleep, then the battery
		// level 88; 0x2710 is 10000 and 0x012C is 300.
		byte[] value = reply(0x27, 0x10, 0, 2, 0, 3, 0x01, 0x2C, 0, 5, 0, 6, 0, 8, 0, 9, 0, 10, 0, 88);
		DataRead read = ParserHelper.parser35mmValue(value);
		assertEquals(10000, read.getTodayStep());
		assertEquals(2, read.getYesterdayStep());
		assertEquals(3, read.getBeforeYesterdayStep());
		assertEquals(300, read.getTodayCal());
		assertEquals(5, read.getYesterdayCal());
		assertEquals(6, read.getBeforeYesterdayCal());
		assertEquals(8, read.getTodaySleep());
		assertEquals(9, read.getYesterdaySleep());
		assertEquals(10, read.getBeforeYesterdaySleep());
		assertEquals(88, read.getBattaryLevel());
	}

	@Test
	public void aReplyOfTheWrongLengthGivesNull() {
		// A 19-byte reply fails the hour and screen parsers and a 21-byte reply fails the 35mm
		// parser, so the length must be exactly 20 and not just at least 20.
		byte[] shortReply = new byte[19];
		assertNull(ParserHelper.parserBLEValue(shortReply));
		assertNull(ParserHelper.parserScreenValue(shortReply));
		assertNull(ParserHelper.parser35mmValue(new byte[21]));
	}

	// A 20-byte reply starting with these unsigned values, zeros after.
	private static byte[] reply(int... values) {
		byte[] data = new byte[20];
		for (int i = 0; i < values.length; i++) {
			data[i] = (byte) values[i];
		}
		return data;
	}

	/**
	 * Masking with & 0xFF adds each byte as 0 to 255, so a negative byte such as 0xAA does not
	 * subtract; the final cast keeps the low eight bits, so a sum of 300 gives 44.
	 */
	private static byte checksum(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += frame[i] & 0xFF;
		}
		return (byte) sum;
	}
}
