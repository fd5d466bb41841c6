/*
 * Drives the Goal screen's reset-all button through its confirmation dialog and checks both routes
 * to the band. Over BLE, a Band answers through the Bluetooth shadows; over the headset jack,
 * played audio is demodulated and a modulated reply is fed to the recorder. openGoal stores a
 * profile and one hour of history, so a finished reset shows as both rows gone and a failed one as
 * the profile kept. Tasks posted to the main looper run only when the test idles or advances it.
 */
package com.velnelio.max.main.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.velnelio.max.Band;
import com.velnelio.max.R;
import com.velnelio.max.StartApp;
import com.velnelio.max.audio.AudioTrackManager;
import com.velnelio.max.audio.RecordTask;
import com.velnelio.max.been.HistoryHour;
import com.velnelio.max.been.Profile;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.main.MainActivity;
import com.velnelio.max.splash.BluetoothActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Reset all from Settings, Goal, confirmed; the band is cleared over BLE or the jack. */
@RunWith(RobolectricTestRunner.class)
public class ResetAllTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Calendar hour = CalendarHelper.getToday();
	private MainActivity activity;
	private int profileID;

	/** A later launch with a stored profile and an hour of history, on the Goal screen. */
	@Before
	public void openGoal() {
		Profile profile = new Profile();
		profile.setName("Ann");
		profile.setHeight(170);
		profile.setWeight(60);
		DatabaseProvider.insertProfile(app, profile);
		app.getSharedPreferences("KEY_MAX", Context.MODE_PRIVATE).edit()
				.putBoolean("KEY_IS_NEW_START_UP", false).putString("KEY_PROFILE_NAME", "Ann").commit();
		// The app's own initProfileID is asked only once the profile and the name preference
		// exist, so the history row and assertDeleted use the ID it computes.
		profileID = BluetoothActivity.initProfileID(app);
		HistoryHour history = new HistoryHour();
		history.setDate(hour);
		history.setStep(500);
		DatabaseProvider.insertHistoryHour(app, profileID, 1, history);

		shadowOf(app).grantPermissions(Global.ARRAY_PERMISSION);
		StartApp.hostService(app);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.radio_settings).performClick();
		idle();
		activity.findViewById(R.id.layout_goal).performClick();
		idle();
	}

	@Test
	public void overBleTheBandAnswersTheDeleteFrameAndAllDataIsDeleted() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		resetAndConfirm();
		Band band = new Band();
		band.connect();
		idle();
		// Only the last frame is checked, so whatever the app writes earlier on connecting does
		// not matter.
		byte[] written = band.frames.get(band.frames.size() - 1);
		assertEquals((byte) 0xAA, written[0]);
		assertEquals(1, written[1]); // the settings frame, reason: delete

		// The band answers with 20 zero bytes. After that the delete must have run, a success
		// toast must show and no LE scan callback may remain. Exactly one delete frame must have
		// been sent, so the reply triggers no resend.
		band.send(new byte[20]);
		idle();
		assertDeleted();
		assertEquals(app.getString(R.string.clear_success), ShadowToast.getTextOfLatestToast());
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals(1, band.frames.stream().filter(frame -> frame[1] == 1).count());
	}

	@Test
	public void overBleWithTheServiceGoneNoScanStartsAndTheDataIsKept() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		StartApp.serviceGoesAway(app);
		resetAndConfirm();
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
		assertEquals("Ann", DatabaseProvider.queryProfile(app, "Ann").getName());
	}

	@Test
	public void overBleASilentBandIsLetGoAfter10sWithClearFailAndTheDataKept() throws Exception {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		resetAndConfirm();
		new Band().connect();
		idle();
		// Each poll advances the clock 500 ms, so a 10 s give-up is reached after 20 polls; the
		// progress dialog must then be closed.
		waitForToast(R.string.clear_fail);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Ann", DatabaseProvider.queryProfile(app, "Ann").getName());
	}

	@Test
	public void overTheJackTheBandAnswersTheDeleteRequestAndAllDataIsDeleted() throws Exception {
		plugHeadset();
		// A one-element array lets the listener lambda store the decoded frame, since a lambda
		// captures only effectively final locals.
		byte[][] played = new byte[1][];
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> {
			// Two little-endian bytes make one 16-bit sample, so a 640-byte buffer gives 320
			// samples for demodulate.
			short[] samples = new short[pcm.length / 2];
			ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
			played[0] = RecordTask.demodulate(samples, samples.length);
		});
		short[] reply = AudioTrackManager.modulate(new byte[20]);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Kept across reads, so each read continues the reply rather than restarting it.
			private int at = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, at++) {
					// Past the end of the reply the source gives zeros and always reports size, so
					// no read comes back short.
					data[offset + i] = at < reply.length ? reply[at] : 0;
				}
				return size;
			}
		});
		resetAndConfirm();
		// If nothing was played, played[0] is still null and this line fails with a
		// NullPointerException.
		assertEquals(1, played[0][1]); // the settings frame, reason: delete
		waitForToast(R.string.clear_success);
		assertDeleted();
	}

	@Test
	public void overTheJackNoAnswerShowsClearFailAndKeepsTheData() throws Exception {
		plugHeadset();
		// No recorder source is set here, so no reply is fed back and only clear_fail may follow.
		resetAndConfirm();
		waitForToast(R.string.clear_fail);
		assertEquals("Ann", DatabaseProvider.queryProfile(app, "Ann").getName());
	}

	/** Plugging also starts the main screen's jack sync; the band is not lit: it gives up. */
	private void plugHeadset() throws InterruptedException {
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		// Waiting for this toast lets that jack sync end before the test starts its own reset.
		waitForToast(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again);
	}

	/** Runs the main looper and its clock (the recorder starts 500 ms after a request) until the toast. */
	private void waitForToast(int text) throws InterruptedException {
		String expected = app.getString(text);
		assertTrue(StartApp.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return expected.equals(ShadowToast.getTextOfLatestToast());
		}, 15000));
	}

	private void resetAndConfirm() {
		activity.findViewById(R.id.button_reset_all).performClick();
		// The first idle shows the dialog so getLatestAlertDialog finds it; the second runs what
		// the positive button posted.
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void assertDeleted() {
		assertNull(DatabaseProvider.queryProfile(app, "Ann"));
		assertNull(DatabaseProvider.queryHistoryHour(app, profileID, 1, hour));
	}

	private static void idle() {
		// Runs the tasks already due without moving the looper clock, so delayed posts stay
		// pending; waitForToast advances the clock instead.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
