/*
 * Records up to three seconds from the microphone on a background thread and searches it for one
 * frame of the FSK modem. After each read, doInBackground passes the whole buffer so far to
 * demodulate. demodulate counts zero crossings, finds a lead-in of the high tone followed by a
 * start bit, and lets readFrame decode FRAME_LENGTH bytes from that point. The task ends on the
 * first frame, when the buffer is full, or when a read fails, and onPostExecute reports the
 * outcome with a broadcast.
 */
package com.velnelio.max.audio;

import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;

/**
 * Records the band's reply from the jack and decodes one frame of AudioTrackManager's modem.
 * Broadcasts "ACTION_DECODER_OK" with the bytes in extra "result", or "ACTION_TIME_OUT" when no
 * whole frame is in TIME_OUT_SAMPLES samples (3 s of audio) or the recorder stops giving audio.
 */
public class RecordTask extends AsyncTask<Void, Void, byte[]> {

	public static final int FRAME_LENGTH = 20;
	public static final int TIME_OUT_SAMPLES = 3 * AudioTrackManager.SAMPLE_RATE;
	// a swing past +-THRESHOLD to the other side counts as a zero crossing
	private static final int THRESHOLD = 1000;
	// half cycles of the 1 tone in a row that make a lead-in
	private static final int LEAD_IN_HALF_CYCLES = 16;

	private Context context;

	public RecordTask(Context context) {
		this.context = context;
	}

	@Override
	protected byte[] doInBackground(Void... params) {
		int bufferSize = AudioRecord.getMinBufferSize(AudioTrackManager.SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, AudioTrackManager.SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
		short[] samples = new short[TIME_OUT_SAMPLES];
		int n = 0;
		byte[] result = null;
		audioRecord.startRecording();
		while (result == null && n < samples.length) {
			// bufferSize is in bytes, so half of it is a count of 16-bit samples; the cap keeps
			// each read inside the array.
			int read = audioRecord.read(samples, n, Math.min(bufferSize / 2, samples.length - n));
			// A zero or negative count (an error code) ends recording early, and the task then
			// reports a time-out.
			if (read <= 0) {
				break;
			}
			n += read;
			// Decoding starts again from sample 0 each time, so a frame split across reads is
			// found once its last part arrives.
			result = demodulate(samples, n);
		}
		audioRecord.stop();
		audioRecord.release();
		return result;
	}

	@Override
	protected void onPostExecute(byte[] result) {
		Intent intent = new Intent(result != null ? "ACTION_DECODER_OK" : "ACTION_TIME_OUT");
		// On a time-out the extra is put with a null array.
		intent.putExtra("result", result);
		context.sendBroadcast(intent);
	}

	/**
	 * The first whole frame (FRAME_LENGTH bytes) in the first n samples, or null.
	 */
	public static byte[] demodulate(short[] samples, int n) {
		// crossings[i]: zero crossings before sample i
		int[] crossings = new int[n + 1];
		int sign = 0;
		for (int i = 0; i < n; i++) {
			// Samples inside +-THRESHOLD keep the previous sign, so noise near zero adds no
			// crossings. The first loud sample counts as a crossing because sign starts at 0.
			int s = samples[i] > THRESHOLD ? 1 : samples[i] < -THRESHOLD ? -1 : sign;
			crossings[i + 1] = crossings[i] + (s != sign ? 1 : 0);
			sign = s;
		}
		// a frame starts where a half cycle of the 0 tone follows a run of the 1 tone's
		int halfOne = AudioTrackManager.SAMPLES_PER_BIT / AudioTrackManager.CYCLES_ONE / 2;
		int halfZero = AudioTrackManager.SAMPLES_PER_BIT / AudioTrackManager.CYCLES_ZERO / 2;
		int last = -1;
		int run = 0;
		for (int i = 0; i < n; i++) {
			if (crossings[i + 1] == crossings[i]) {
				continue;
			}
			int d = i - last;
			// The test needs at least 16 gaps near 5 samples, then one gap of 8 to 12, which is
			// the slower tone of the start bit. A frame that fails to read does not stop the scan.
			if (run >= LEAD_IN_HALF_CYCLES && Math.abs(d - halfZero) <= 2) {
				// last, the crossing that ended the lead-in, is taken as the first sample of the
				// start bit.
				byte[] frame = readFrame(crossings, n, last);
				if (frame != null) {
					return frame;
				}
			}
			// Only gaps of 4 to 6 samples extend the run; any other gap, including a 0-tone gap,
			// resets it.
			run = Math.abs(d - halfOne) <= 1 ? run + 1 : 0;
			last = i;
		}
		return null;
	}

	// Reads the bits from the start bit at sample start on; null when a start or stop bit is wrong
	// or the samples end first.
	private static byte[] readFrame(int[] crossings, int n, int start) {
		int spb = AudioTrackManager.SAMPLES_PER_BIT;
		// 20 bytes of 10 bits of 40 samples need 8000 samples from start.
		if (start + FRAME_LENGTH * 10 * spb > n) {
			return null;
		}
		// crossings in a bit, 2 samples off each end: 3 for a 0, 7 for a 1
		int middle = AudioTrackManager.CYCLES_ZERO + AudioTrackManager.CYCLES_ONE - 1;
		byte[] frame = new byte[FRAME_LENGTH];
		for (int k = 0; k < FRAME_LENGTH * 10; k++) {
			int from = start + k * spb;
			int bit = crossings[from + spb - 2] - crossings[from + 2] > middle ? 1 : 0;
			int b = k % 10;
			if ((b == 0 && bit != 0) || (b == 9 && bit != 1)) {
				return null;
			}
			if (b > 0 && b < 9) {
				// Data bits 1 to 8 fill the byte from its lowest bit, mirroring modulate.
				frame[k / 10] |= bit << (b - 1);
			}
		}
		return frame;
	}
}
