/*
 * Connects the Bluetooth layer to storage for the sync screens. It fetches the adapter, connects
 * to a device whose advertised name starts with the band prefix, remembers the last synced
 * address, and writes parsed replies into the database for the current profile and device. After
 * storing, sendHistoryDataChangeBroadcast tells listening screens to reload. getDeviceID returns
 * -1 until an address has been stored under the preference key it reads.
 */
package com.velnelio.max.helper;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.velnelio.max.been.DataRead;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.main.SettingsFragment;
import com.velnelio.max.service.MaxBLEService;

import java.util.Calendar;

public class SyncHelper {

	/**
	 * The adapter, or null when the phone has none. When Bluetooth is off the user is asked to
	 * switch it on (request code 11, answered in onActivityResult); the adapter is still
	 * returned, so the caller sees it disabled and waits for that answer.
	 */
	public static BluetoothAdapter initBluetooth_manual(Activity activity) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && !adapter.isEnabled()) {
			activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 11);
		}
		return adapter;
	}

	/**
	 * The adapter; the callers switch it on themselves when it is off.
	 */
	public static BluetoothAdapter initBluetooth_auto(Context context) {
		return BluetoothAdapter.getDefaultAdapter();
	}

	public static void connectToBLEDevice(BluetoothDevice device, MaxBLEService service) {
		// Devices with no name or a different name are ignored; scanning is stopped before the
		// connection is started.
		if (device.getName() != null && device.getName().startsWith(Global.DEVICE_NAME)) {
			service.scan(false);
			service.connect(device.getAddress(), false);
		}
	}

	public static void saveLastSyncDeviceAddress(Context context, String deviceAddress) {
		SettingsFragment.saveLastSyncDeviceAddress(context, deviceAddress);
	}

	/**
	 * The id of the last synced device, -1 when none was synced.
	 */
	public static int getDeviceID(Context context) {
		String address = context.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE)
				.getString("KEY_LAST_SYNC_DEVICE_ADDRESS", null);
		if (address == null) {
			return -1;
		}
		return SettingsFragment.getDeviceID(context, address);
	}

	public static void saveHistoryHour(Context context, HistoryHour historyHour, int profileID, int deviceID) {
		DatabaseProvider.insertHistoryHour(context, profileID, deviceID, historyHour);
	}

	public static void saveScreenData(Context context, ScreenData screen, int profileID, int deviceID) {
		DatabaseProvider.insertScreen(context, profileID, deviceID, screen);
	}

	/**
	 * Stores the jack reply as day rows of today, yesterday and the day before. The reply has no
	 * deep/light split nor active hours: each day's sleep (whole hours) goes in as light sleep,
	 * deep sleep and active hours stay 0.
	 */
	public static void saveHistoryDate(Context context, DataRead read, int profileID) {
		DatabaseProvider.insertHistoryDate(context, profileID,
				historyDay(read.getToday(), read.getTodayStep(), read.getTodayCal(), read.getTodaySleep()));
		DatabaseProvider.insertHistoryDate(context, profileID,
				historyDay(read.getYesterday(), read.getYesterdayStep(), read.getYesterdayCal(),
						read.getYesterdaySleep()));
		DatabaseProvider.insertHistoryDate(context, profileID,
				historyDay(read.getBeforeYesterday(), read.getBeforeYesterdayStep(),
						read.getBeforeYesterdayCal(), read.getBeforeYesterdaySleep()));
	}

	/**
	 * Calories go in as the reply's whole kcal, not the 0.1 kcal units of the hour and screen
	 * replies.
	 */
	private static HistoryDay historyDay(Calendar date, int step, int cal, int sleep) {
		HistoryDay day = new HistoryDay();
		day.setDate(date);
		day.setStep(step);
		day.setBurn(cal);
		day.setLightSleepHour(sleep);
		return day;
	}

	/**
	 * Deletes the hour rows, the day row and the screen row of date's day.
	 */
	public static void deleteAllHistoryToday(Context context, int profileID, int deviceID, Calendar date) {
		DatabaseProvider.deleteHistoryOfDay(context, profileID, deviceID, date);
	}

	public static void sendHistoryDataChangeBroadcast(Context context) {
		// The action is a plain string with no extras; a receiver hears it only if it registers
		// the same "ACTION_RECEIVE_HISTORY_DATA".
		context.sendBroadcast(new Intent("ACTION_RECEIVE_HISTORY_DATA"));
	}
}
