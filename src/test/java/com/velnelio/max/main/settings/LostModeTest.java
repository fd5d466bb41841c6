/*
 * Opens lost mode from the Settings row with a Band that connects. It then checks the frames
 * written to the band, the signal icon and distance text for given RSSI values, the poll rate
 * after a reconnect, and the end frame and closed gatt on leaving. The signal is read on a
 * repeating poll, so checks wait with StartApp.waitFor for up to 3 s instead of idling once.
 */
package com.velnelio.max.main.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnelio.max.Band;
import com.velnelio.max.R;
import com.velnelio.max.StartApp;
import com.velnelio.max.global.Global;
import com.velnelio.max.helper.ParserHelper;
import com.velnelio.max.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** Lost mode from the Settings row; the band's signal shown in four bands. */
@RunWith(RobolectricTestRunner.class)
public class LostModeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;
	private Fragment lostMode;
	/**
	 * One Band per test; frames holds the written frames in order, so the last entry is the latest
	 * one sent.
	 */
	private final Band band = new Band();

	/**
	 * Opening lost mode leaves the begin frame as the last one written, and -70 shows the medium
	 * icon with distance_2. Leaving writes the end frame and closes the gatt.
	 */
	@Test
	public void rowOpensLostModeWhichShowsMediumSignalAndEndsOnLeaving() throws Exception {
		openLostModeWithBand();
		assertArrayEquals(ParserHelper.getLostModeBeginData(), band.frames.get(band.frames.size() - 1));
		showsSignal(-70, R.drawable.image_lost_mode_siganl_midum, R.string.distance_2);

		leave();
		assertArrayEquals(ParserHelper.getLostModeEndData(), band.frames.get(band.frames.size() - 1));
		assertTrue(shadowOf(band.gatt).isClosed()); // disconnected
	}

	@Test
	public void otherSignalBandsAtTheirEdges() throws Exception {
		openLostModeWithBand();
		showsSignal(-75, R.drawable.image_lost_mode_signal_low, R.string.distance_3);
		showsSignal(-64, R.drawable.image_lost_mode_signal_high, R.string.distance_1);
		showsSignal(-90, R.drawable.image_lost_mode_signal_null, R.string.distance_4);
		leave();
	}

	@Test
	public void aReconnectKeepsOneRssiPoll() throws Exception {
		openLostModeWithBand();
		// The descriptor-write broadcast stands for the band returning. Over the next 3 s at most
		// 7 RSSI reads may arrive, about six at 500 ms plus one, so a doubled poll would fail this
		// check.
		app.sendBroadcast(new Intent("com.gzgamut.max.bluetooth.le.WRITE_DESCRIPTOR")); // the band is back
		idle();
		AtomicInteger reads = new AtomicInteger();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				reads.incrementAndGet();
			}
		}, new IntentFilter("com.gzgamut.max.bluetooth.le.READ_REMOVE_RSSI"));
		// The condition never holds, so this waits the full 3000 ms while the receiver counts
		// reads.
		StartApp.waitFor(() -> false, 3000);
		assertTrue(reads + " reads in 3 s", reads.get() <= 7); // one every 500 ms
		leave();
	}

	/** A later launch, Settings tab, Lost mode row; the band is found and connects. */
	private void openLostModeWithBand() throws InterruptedException {
		// Permissions, the hosted service and an enabled adapter are set before the activity is
		// built; no extra is passed, so the launch is not the first-launch flow.
		shadowOf(app).grantPermissions(Global.ARRAY_PERMISSION);
		StartApp.hostService(app);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.radio_settings).performClick();
		idle();
		activity.findViewById(R.id.layout_lost_mode).performClick();
		idle();
		lostMode = activity.getFragmentManager().findFragmentByTag(Global.FRAGMENT_SETTINGS_LOST_MODE);
		assertTrue(lostMode instanceof SettingsLostModeFragment);
		assertTrue(lostMode.isVisible());

		// The band connects only once lost mode is visible, and idle runs what the connection
		// posted.
		band.connect();
		idle();
	}

	/** The band's signal at this strength shows this icon and distance (read every 500 ms). */
	private void showsSignal(int rssi, int icon, int distance) throws InterruptedException {
		// The new RSSI is seen only at the next poll, hence the wait for the drawable's resource
		// id instead of a direct check.
		shadowOf(band.gatt).setRssi(rssi);
		View view = lostMode.getView();
		ImageView image = view.findViewById(R.id.image_signal);
		assertTrue(StartApp.waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() == icon, 3000));
		TextView text = view.findViewById(R.id.text_distance);
		assertEquals(View.VISIBLE, text.getVisibility());
		assertEquals(app.getString(distance), text.getText().toString());
		assertEquals(app.getString(R.string.Found_Within),
				((TextView) view.findViewById(R.id.text_status)).getText().toString());
	}

	/** The title text back to Settings removes lost mode while the band is connected. */
	private void leave() {
		activity.findViewById(R.id.text_settings).performClick();
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
