/*
 * Drives BluetoothActivity's headset-jack sync from end to end through Robolectric's audio
 * shadows. Each AudioTrack write is captured in played, and each new AudioRecord reads the next
 * queued reply as modulated samples framed by silence. A test queues replies, sends a headset plug
 * broadcast and waits for the result toast. It then decodes the played PCM with
 * RecordTask.demodulate to check the request frames, and reads the database to check what was
 * stored.
 */
package com.velnelio.max.audio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import com.velnelio.max.R;
import com.velnelio.max.StartApp;
import com.velnelio.max.been.HistoryDay;
import com.velnelio.max.been.ScreenData;
import com.velnelio.max.database.DatabaseProvider;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.CalendarHelper;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.splash.BluetoothActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** The 3.5 mm jack sync in BluetoothActivity, the band played by the audio shadows. */
@RunWith(RobolectricTestRunner.class)
public class JackSyncTest {

	/**
	 * PCM of each AudioTrack write, in order. Index 0 is the first request the app played.
	 */
	private final List<byte[]> played = new ArrayList<>();
	// the band's replies, one per recording; none left: silence
	private final Queue<short[]> replies = new ConcurrentLinkedQueue<>();
	/**
	 * One source per AudioRecord, so a recording keeps its reply and read position across reads.
	 */
	private final Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new ConcurrentHashMap<>();
	private Application app;
	private ActivityController<BluetoothActivity> screen;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Permissions are granted before the screen is built, so no request interrupts it.
		shadowOf(app).grantPermissions(Global.ARRAY_PERMISSION);
		StartApp.hostService(app);
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played.add(pcm));
		// the provider is asked on every read: one source per recording
		ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record,
				r -> new ShadowAudioRecord.AudioRecordSource() {
					// The reply is taken once, when the source is made, so recordings are matched
					// to replies in the order they start.
					final short[] reply = replies.poll();
					// Starting at -3000 gives 3000 zero samples before the reply and zeros after
					// it. Each read reports the full size it was asked for.
					int pos = -3000; // silence before the reply and after it

					@Override
					public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
						for (int i = 0; i < size; i++, pos++) {
							data[offset + i] = reply != null && pos >= 0 && pos < reply.length ? reply[pos] : 0;
						}
						return size;
					}
				}));
		screen = Robolectric.buildActivity(BluetoothActivity.class).setup();
	}

	@Test
	public void plugSyncsThreeDaysThenScreen() throws Exception {
		// The first reply answers the history request and the second answers the screen request.
		replies.add(AudioTrackManager.modulate(history(0)));
		replies.add(AudioTrackManager.modulate(frame(0x00, 0x13, 0x88, 0x00, 0x07, 0xD0, 0x01, 0x5E, 50)));
		plug();
		// The first played frame must match the full-history request as ParserHelper builds it.
		assertArrayEquals(ParserHelper.requestAllData(app, 0), decode(played.get(0)));

		assertTrue(waitForToast(R.string.sync_finish));
		// The second frame, played after the history reply was stored, is the screen request.
		assertArrayEquals(ParserHelper.requestScreenData(), decode(played.get(1)));
		Calendar today = CalendarHelper.getToday();
		// One history reply fills three days. assertDay compares steps, calories and light-sleep
		// hours.
		assertDay(today, 5000, 200, 7);
		assertDay(CalendarHelper.getYesterday(today), 8000, 300, 8);
		assertDay(CalendarHelper.getDateBeforeYesterday(today), 12000, 450, 6);
		// The screen row is looked up with profile 1 and device ID -1.
		ScreenData screen = DatabaseProvider.queryScreen(app, today, 1, -1);
		assertEquals(5000, screen.getStep());
		assertEquals(200.0, screen.getBurn(), 0.001);
		assertEquals(3.5, screen.getDistance(), 0.001);
		assertEquals(50, screen.getGoal(), 0.001);
	}

	@Test
	public void powerLossDeletesTodaysHistory() throws Exception {
		HistoryDay old = new HistoryDay();
		old.setDate(CalendarHelper.getToday());
		old.setStep(999);
		DatabaseProvider.insertHistoryDate(app, 1, old);
		// history(1) sets the power-loss byte. The sync then leaves no day rows for today or
		// yesterday, including the row inserted above, while the screen reply still stores 10
		// steps.
		replies.add(AudioTrackManager.modulate(history(1)));
		replies.add(AudioTrackManager.modulate(frame(0, 0, 10)));
		plug();

		assertTrue(waitForToast(R.string.sync_finish));
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, CalendarHelper.getToday()));
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, CalendarHelper.getYesterday(CalendarHelper.getToday())));
		assertEquals(10, DatabaseProvider.queryScreen(app, CalendarHelper.getToday(), 1, -1).getStep());
	}

	@Test
	public void threeTimeOutsGiveUp() throws Exception {
		// No reply is queued, so every recording hears only silence.
		plug();

		assertTrue(waitForToast(R.string.mm35_sync_fail_please_light_up_your_device_and_try_again));
		// The history request is played three times before the failure toast.
		assertEquals(3, played.size());
		for (byte[] pcm : played) {
			assertEquals(0x00, decode(pcm)[1]); // the history request each time
		}
		assertNull(DatabaseProvider.queryHistoryDate(app, 1, CalendarHelper.getToday()));
	}

	@Test
	public void aPlugFoundOnComingBackOnlyResumesASyncThatLeavingCutOff() {
		AudioManager audio = app.getSystemService(AudioManager.class);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC); // as the screen found it
		screen.stop();
		// A sticky plug broadcast is delivered to a receiver as soon as it registers on restart,
		// which must not start a sync on its own.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		screen.restart();
		assertTrue("no sync when the screen comes back to a plugged headset", played.isEmpty());

		// A plug while the screen is shown starts the sync at volume 15. Stopping mid-sync gives
		// back the earlier volume, and restarting replays the cut-off request, giving two plays.
		plug();
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		screen.stop();
		assertEquals("volume given back on leaving", volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		screen.restart();
		assertEquals("the cut-off sync is sent again", 2, played.size());
		assertEquals(15, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	private void plug() {
		// state 1 is plugged. idle delivers the broadcast on the main looper.
		app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
		shadowOf(getMainLooper()).idle();
	}

	// Runs the looper (and the 500 ms delay before each recording) until the toast shows.
	private boolean waitForToast(int id) throws InterruptedException {
		return StartApp.waitFor(() -> {
			// Each pass advances the looper clock by 100 ms so posted delays come due. The wait
			// allows up to 30 s of real time.
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
			return app.getString(id).equals(ShadowToast.getTextOfLatestToast());
		}, 30000);
	}

	// The history reply: steps, calories and sleep of today, yesterday, the day before.
	private static byte[] history(int powerLoss) {
		// The eighteen listed bytes come first. Byte 18 is the only byte that differs between
		// tests.
		byte[] f = frame(0x13, 0x88, 0x1F, 0x40, 0x2E, 0xE0, 0, 200, 1, 0x2C, 1, 0xC2, 0, 7, 0, 8, 0, 6);
		f[18] = (byte) powerLoss;
		f[19] = 80;
		return f;
	}

	private static byte[] frame(int... bytes) {
		// Bytes not listed stay 0. Every frame is 20 bytes, and more than 20 arguments would
		// throw.
		byte[] f = new byte[20];
		for (int i = 0; i < bytes.length; i++) {
			f[i] = (byte) bytes[i];
		}
		return f;
	}

	private static byte[] decode(byte[] pcm) {
		short[] samples = new short[pcm.length / 2];
		for (int i = 0; i < samples.length; i++) {
			// The PCM is 16-bit little-endian. The low byte is masked to 0..255 and the high byte
			// keeps its sign, so the bytes 0x34, 0xFF give 0xFF34, which is -204.
			samples[i] = (short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8));
		}
		return RecordTask.demodulate(samples, samples.length);
	}

	private void assertDay(Calendar date, int step, double burn, int sleep) {
		HistoryDay day = DatabaseProvider.queryHistoryDate(app, 1, date);
		assertEquals(step, day.getStep());
		assertEquals(burn, day.getBurn(), 0.001);
		// Only light-sleep hours are compared, because that is where the reply's sleep figure is
		// stored.
		assertEquals(sleep, day.getLightSleepHour());
	}
}
