/*
 * Holds the app-wide constants: fragment tags, the band's advertised name prefix and GATT
 * identifiers, runtime permissions, shared number and date formats, language names, and the string
 * arrays that fill the picker wheels. The wheel arrays are built once, when the class loads, by
 * range. range formats each step with one of the shared DecimalFormats, so the wheel text comes
 * from the same formats the screens use when they look a stored value up again.
 */
package com.velnelio.max.global;

import android.Manifest;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.UUID;

public class Global {

	// Fragment tags
	public static final String FRAGMENT_PROGRESS = "FRAGMENT_PROGRESS";
	public static final String FRAGMENT_ACTIVITY = "FRAGMENT_ACTIVITY";
	public static final String FRAGMENT_SETTINGS = "FRAGMENT_SETTINGS";
	public static final String FRAGMENT_SETTINGS_PROFILE = "FRAGMENT_SETTINGS_PROFILE";
	public static final String FRAGMENT_SETTINGS_GOAL = "FRAGMENT_SETTINGS_GOAL";
	public static final String FRAGMENT_SETTINGS_REMINDER = "FRAGMENT_SETTINGS_REMINDER";
	public static final String FRAGMENT_SETTINGS_ALARM = "FRAGMENT_SETTINGS_ALARM";
	public static final String FRAGMENT_SETTINGS_ABOUT_US = "FRAGMENT_SETTINGS_ABOUT_US";
	public static final String FRAGMENT_SETTINGS_USER_MANUAL = "FRAGMENT_SETTINGS_USER_MANUAL";
	public static final String FRAGMENT_SETTINGS_LOST_MODE = "FRAGMENT_SETTINGS_LOST_MODE";
	public static final String SETTINGS_BLUETOOTHFRAGMENT = "SETTINGS_BLUETOOTHFRAGMENT";
	public static final String SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR = "SETTINGS_PROFILE_FRAGMENT_CHANGE_COLOR";
	public static final String SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS = "SETTINGS_PROFILE_FRAGMENT_CHANGE_UMITS";

	// The band: advertised name prefix and its GATT service, characteristic and the standard
	// client characteristic configuration descriptor
	public static final String DEVICE_NAME = "MAX";
	public static final UUID UUID_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_CHARACTERISTIC_COMMUNICATION = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID UUID_DESCRIPTOR_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * The two location permissions are the ones Android requires from version 6 on before a BLE
	 * scan reports any device.
	 */
	public static final String[] ARRAY_PERMISSION = {Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO};

	/**
	 * df_int_1 prints whole numbers unpadded (5 gives "5"), df_int_2 pads to two digits (5 gives
	 * "05"), df_double_1 keeps one decimal (7 gives "7.0").
	 */
	public static final DecimalFormat df_int_1 = new DecimalFormat("0");
	public static final DecimalFormat df_int_2 = new DecimalFormat("00");
	public static final DecimalFormat df_double_1 = new DecimalFormat("0.0");
	/**
	 * 24-hour clock (HH), every field zero-padded, seconds included.
	 */
	public static final SimpleDateFormat sdf_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	// English, French, Danish, Dutch, German, Greek, Italian, Russian, Spanish, Swedish
	public static final String[] ARRAY_LANGUAGE = {"English", "Français", "Dansk", "Nederlands",
			"Deutsch", "Ελληνικά", "Italiano", "Русский", "Español", "Svenska"};

	// Wheel entries; they must equal the text the screens format (hours and minutes with
	// df_int_2, durations and goals as plain numbers, sleep as df_double_1 with a dot)
	public static final String[] ARRAY_HOUR = range(0, 23, 1, df_int_2);
	/**
	 * 60 entries, "00" to "59"; ARRAY_HOUR above has 24, "00" to "23".
	 */
	public static final String[] ARRAY_MINUTE = range(0, 59, 1, df_int_2);
	// The reminder keeps whole hours only
	public static final String[] ARRAY_MINUTE_ONE = {"00"};
	// Alarm duration and reminder interval, in minutes
	public static final String[] ARRAY_DURATION = range(5, 60, 5, df_int_1);
	/**
	 * 30 entries, "1000" to "30000"; ARRAY_DURATION above gives 12, "5" to "60".
	 */
	public static final String[] ARRAY_GOAL_STEP = range(1000, 30000, 1000, df_int_1);
	/**
	 * 50 entries, "100" to "5000".
	 */
	public static final String[] ARRAY_GOAL_BURN = range(100, 5000, 100, df_int_1);
	/**
	 * Half-hour steps written out by hand, 17 entries from 4 to 12 hours.
	 */
	public static final String[] ARRAY_GOAL_SLEEP = {"4.0", "4.5", "5.0", "5.5", "6.0", "6.5",
			"7.0", "7.5", "8.0", "8.5", "9.0", "9.5", "10.0", "10.5", "11.0", "11.5", "12.0"};

	/**
	 * Both ends are included, so the length is (to - from) / step + 1: range(5, 60, 5, df) has 55
	 * / 5 + 1 = 12 entries. Integer division drops a partial step, so when to - from is not a
	 * multiple of step the last entry stays below to; step must not be 0.
	 */
	private static String[] range(int from, int to, int step, DecimalFormat df) {
		String[] array = new String[(to - from) / step + 1];
		for (int i = 0; i < array.length; i++) {
			array[i] = df.format(from + i * step);
		}
		return array;
	}
}
