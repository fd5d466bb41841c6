/*
 * Round-trip tests of the audio jack modem. Frames modulated by AudioTrackManager must be
 * recovered by RecordTask.demodulate after leading silence and Gaussian noise, while cut-off or
 * noise-only input must give null.
 */
package com.velnelio.max.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The jack modem: RecordTask decodes what AudioTrackManager plays. */
@RunWith(RobolectricTestRunner.class)
public class ModemTest {

	/**
	 * The fixed seed of 7 makes the noise, and so any failure, repeat on every run.
	 */
	private final Random random = new Random(7);

	@Test
	public void everyByteValueRoundTripsAfterSilenceAndNoise() {
		// Starts of 0, 20, ... 240, each with 20 consecutive bytes, reach 259, which wraps to 3,
		// so every byte value appears. Silence grows from 1000 to 1240 samples and noise from 500
		// to 2180, shifting where the signal starts.
		for (int start = 0; start < 256; start += 20) {
			byte[] frame = new byte[20];
			for (int i = 0; i < 20; i++) {
				frame[i] = (byte) (start + i);
			}
			short[] signal = AudioTrackManager.modulate(frame);
			short[] input = concat(new short[1000 + start], noise(500 + 7 * start), signal);
			assertArrayEquals(frame, RecordTask.demodulate(input, input.length));
		}
	}

	@Test
	public void truncatedOrNoiseOnlyInputGivesNull() {
		short[] signal = AudioTrackManager.modulate(new byte[20]);
		// Cutting off the last 40 bit-lengths of samples leaves an incomplete frame.
		assertNull(RecordTask.demodulate(signal, signal.length - 40 * AudioTrackManager.SAMPLES_PER_BIT));
		short[] noise = noise(3 * AudioTrackManager.SAMPLE_RATE);
		assertNull(RecordTask.demodulate(noise, noise.length));
	}

	private short[] noise(int n) {
		short[] s = new short[n];
		for (int i = 0; i < n; i++) {
			// Gaussian samples with a standard deviation of 8000 on the 16-bit range.
			s[i] = (short) (random.nextGaussian() * 8000);
		}
		return s;
	}

	private static short[] concat(short[]... parts) {
		short[] all = new short[0];
		for (short[] p : parts) {
			int n = all.length;
			all = Arrays.copyOf(all, n + p.length);
			System.arraycopy(p, 0, all, n, p.length);
		}
		return all;
	}
}
