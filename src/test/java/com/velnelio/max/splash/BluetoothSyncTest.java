/*
 * Runs the app's BLE sync against a Band that replies to each frame it receives, started from
 * BluetoothActivity's circle or from the Settings Bluetooth row. setUp stores profile 1, enables
 * the adapter, hosts the service and fixes the 72 hour labels the replies are dated by. answer
 * maps each written frame to the band's reply. The tests then check the frames the app wrote and
 * the hour and screen rows it stored. They also check how Back, Skip, a service that went away, a
 * permission denial and a power-loss flag end the sync.
 */
package com.velnelio.max.splash;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.FragmentManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import com.velnelio.max.Band;
import com.velnelio.max.R;
import com.velnelio.max.StartApp;
import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.helper.SyncHelper;
import com.velnelio.max.main.MainActivity;
import com.velnelio.max.main.SettingsFragment;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** BLE sync with a band played through Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final Band band = new Band();
	// Hour labels as the app computes them: 0 the current hour ... 71.
	private Map<Integer, Calendar> hours;

	@Before
	public void setUp() throws InterruptedException {
		// A sync must not span an hour's change, or the app's labels would differ from these.
		Calendar now = Calendar.getInstance();
		// Worked: at 59:45 the test sleeps (61 − 45) s = 16 s and resumes at second 1 of the next
		// hour, leaving the sync the whole hour.
		if (now.get(Calendar.MINUTE) == 59 && now.get(Calendar.SECOND) >= 40) {
			Thread.sleep((61 - now.get(Calendar.SECOND)) * 1000L);
		}
		hours = CalendarHelper.get72HourMap();
		Profile profile = new Profile();
		profile.setName("Ann");
		profile.setHeight(170);
		profile.setWeight(65);
		DatabaseProvider.insertProfile(app, profile); // profile ID 1
		app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).edit().putString("KEY_PROFILE_NAME", "Ann").commit();
		shadowOf(app).grantPermissions(Global.ARRAY_PERMISSION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StartApp.hostService(app);
	}

	@Test
	public void tapTheCircleSyncsSettingsScreenAndMissingHours() throws Exception {
		Activity activity = startBluetoothActivity();
		activity.findViewById(R.id.image_circle).performClick();
		band.connect();

		// play answers every frame through answer until the sync_finish toast, and the assertion
		// fails if that does not happen within 15000.
		assertTrue(band.play(this::answer, () -> toastIs(R.string.sync_finish), 15000));

		byte[] settings = band.frames.get(0);
		// sync reason, height, weight, step length (170 * 0.415)
		assertEquals(0, settings[1]);
		// 170 × 0.415 = 70.55 is sent as 71, so the step length is rounded, not truncated; the
		// height 170 fits one byte as (byte) 170.
		assertArrayEquals(new byte[] {(byte) 170, 65, 71}, Arrays.copyOfRange(settings, 7, 10));
		// Byte 19 must equal checksum: the low byte of the sum of bytes 0 to 18 taken unsigned.
		assertEquals(checksum(settings), settings[19]);
		// The second frame is the screen request, type 2 in answer.
		assertEquals(2, band.frames.get(1)[1]);
		// One request for each hour but the current one, whose row the settings reply gave.
		assertEquals(2 + 71, band.frames.size());
		int deviceID = SyncHelper.getDeviceID(app);
		// Hour 0 holds the 500 steps of the settings reply and hour 71 the 71 steps its own
		// request got. The range from label 71 to 0 holds all 72 rows.
		assertEquals(500, DatabaseProvider.queryHistoryHour(app, 1, deviceID, hours.get(0)).getStep());
		assertEquals(71, DatabaseProvider.queryHistoryHour(app, 1, deviceID, hours.get(71)).getStep());
		assertEquals(72, DatabaseProvider.queryHistoryHour(app, 1, deviceID, hours.get(71), hours.get(0)).size());
		// 4321 is the step count screenReply carries.
		assertEquals(4321, DatabaseProvider.queryScreen(app, CalendarHelper.getToday(), 1, deviceID).getStep());
	}

	@Test
	public void powerLossFlagDeletesTodaysHistory() throws Exception {
		int deviceID = SettingsFragment.getDeviceID(app, Band.ADDRESS);
		Calendar yesterday = CalendarHelper.getYesterday(CalendarHelper.getToday());
		// Today's hour, yesterday's hour and today's screen row are stored first, so the flag's
		// effect on each can be told apart.
		DatabaseProvider.insertHistoryHour(app, 1, deviceID, ParserHelper.parserBLEValue(hourReply(hours.get(0), 9, 0)));
		DatabaseProvider.insertHistoryHour(app, 1, deviceID, ParserHelper.parserBLEValue(hourReply(yesterday, 9, 0)));
		DatabaseProvider.insertScreen(app, 1, deviceID, ParserHelper.parserScreenValue(screenReply()));
		Activity activity = startBluetoothActivity();
		activity.findViewById(R.id.image_circle).performClick();
		band.connect();

		// Every frame gets a current-hour reply with the power-loss flag set. The app must then
		// send nothing after the settings frame and drop today's rows, that reply included, while
		// keeping yesterday's.
		assertTrue(band.play(frame -> hourReply(hours.get(0), 500, 1), () -> toastIs(R.string.sync_finish), 10000));

		assertEquals("no screen or hour request", 1, band.frames.size());
		assertNull(DatabaseProvider.queryHistoryHour(app, 1, deviceID, hours.get(0)));
		assertNull(DatabaseProvider.queryScreen(app, CalendarHelper.getToday(), 1, deviceID));
		assertNotNull(DatabaseProvider.queryHistoryHour(app, 1, deviceID, yesterday));
	}

	// Message 14.
	@Test
	public void backWhileConnectingStopsTheScan() {
		Activity activity = startBluetoothActivity();
		activity.findViewById(R.id.image_circle).performClick();

		// Back is sent to the dialog shown while connecting, and the looper is idled so its
		// handling runs.
		ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(toastIs(R.string.stop_connecting));
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	// From the first launch and from Settings.
	@Test
	public void tapAfterTheServiceWentAwayStartsNoScan() {
		Activity activity = startBluetoothActivity();
		Fragment bluetooth = openSettingsBluetoothRow().findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT);
		StartApp.serviceGoesAway(app);
		// Both entry points, BluetoothActivity's circle and the Settings fragment's, are tapped
		// after the service went away, and neither may start an LE scan.
		activity.findViewById(R.id.image_circle).performClick();
		bluetooth.getView().findViewById(R.id.image_circle).performClick();

		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
	}

	@Test
	public void whilePermissionsAreAskedAPlugDoesNothingAndADenialClosesTheScreen() {
		shadowOf(app).denyPermissions(Global.ARRAY_PERMISSION);
		// With this set, unbinding a connection that was never bound throws, so the destroy below
		// fails the test if the screen unbinds without having bound.
		shadowOf(app).setUnbindServiceShouldThrowIllegalArgument(true); // as Android, for a connection never bound
		ActivityController<BluetoothActivity> controller = Robolectric.buildActivity(BluetoothActivity.class).setup();
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(Looper.getMainLooper()).idle();
		// The plug broadcast while permissions are still pending must show no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());

		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		int[] denied = new int[request.requestedPermissions.length];
		Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
		// Every requested permission is answered as denied in one call, which must finish the
		// activity.
		controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
		assertTrue(controller.get().isFinishing());
		// The lifecycle is run to destroy so the unbind path guarded above is exercised.
		controller.pause().stop().destroy();
	}

	// From Settings, on a later launch (no KEY_IS_NEW_START_UP).
	@Test
	public void settingsBluetoothRowSyncsAndSkipWhileConnectedGoesBack() throws Exception {
		FragmentManager fMgr = openSettingsBluetoothRow();
		Fragment bluetooth = fMgr.findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT);
		bluetooth.getView().findViewById(R.id.image_circle).performClick();
		band.connect();

		// The settings reply is stored; Skip while the sync goes on.
		assertTrue(band.play(this::answer, () -> band.frames.size() > 2, 15000));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(500, DatabaseProvider.queryHistoryHour(app, 1, SyncHelper.getDeviceID(app), hours.get(0)).getStep());

		// Skip in mid-sync must close the GATT, remove the Bluetooth fragment and show the
		// Settings fragment again.
		bluetooth.getView().findViewById(R.id.image_skip).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(shadowOf(band.gatt).isClosed());
		assertNull(fMgr.findFragmentByTag(Global.SETTINGS_BLUETOOTHFRAGMENT));
		assertTrue(fMgr.findFragmentByTag(Global.FRAGMENT_SETTINGS).isVisible());
	}

	/** A later launch, Settings tab, Bluetooth row. */
	private static FragmentManager openSettingsBluetoothRow() {
		Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.radio_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.layout_lanya).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return main.getFragmentManager();
	}

	private Activity startBluetoothActivity() {
		Activity activity = Robolectric.buildActivity(BluetoothActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the service binds
		return activity;
	}

	private boolean toastIs(int id) {
		return app.getString(id).equals(ShadowToast.getTextOfLatestToast());
	}

	// The settings frame gets the current hour (500 steps), the screen request the screen reply and
	// a one-hour request its hour (as many steps as its label).
	private byte[] answer(byte[] frame) {
		if (frame[1] == 0) {
			return hourReply(hours.get(0), 500, 0);
		}
		// frame[1] is the request type: 0 for settings, 2 for the screen, otherwise an hour
		// request whose label in frame[2] is also its step count, e.g. label 30 gets 30 steps.
		return frame[1] == 2 ? screenReply() : hourReply(hours.get((int) frame[2]), frame[2], 0);
	}

	// Hour reply: its date and hour, steps, 1.5 kcal, power-loss flag in byte 19.
	private static byte[] hourReply(Calendar hour, int steps, int powerLoss) {
		byte[] value = new byte[20];
		// The year is stored as an offset from 2000 and the month 1-based, as Calendar counts
		// months from 0.
		value[0] = (byte) (hour.get(Calendar.YEAR) - 2000);
		value[1] = (byte) (hour.get(Calendar.MONTH) + 1);
		value[2] = (byte) hour.get(Calendar.DAY_OF_MONTH);
		value[3] = (byte) hour.get(Calendar.HOUR_OF_DAY);
		// Steps go big-endian into bytes 4 and 5: 500 = 0x01F4 gives 0x01 and 0xF4.
		value[4] = (byte) (steps >> 8);
		value[5] = (byte) steps;
		value[7] = 15;
		value[19] = (byte) powerLoss;
		return value;
	}

	// Screen reply: 4321 steps (0x0010E1), 150.0 kcal, 3.00 km, 43 %.
	private static byte[] screenReply() {
		return new byte[] {0, 0x10, (byte) 0xE1, 0, 0x05, (byte) 0xDC, 0x01, 0x2C, 43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}

	private static byte checksum(byte[] frame) {
		int sum = 0;
		for (int i = 0; i < 19; i++) {
			sum += frame[i] & 0xFF;
		}
		// Only the low 8 bits of the sum are kept; a sum of 300, for example, becomes 44.
		return (byte) sum;
	}
}
