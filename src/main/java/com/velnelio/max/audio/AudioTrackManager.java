/*
 * Turns bytes into an FSK tone burst and plays it once on the music stream. modulate builds the
 * 16-bit samples and keeps no state; SendDataInModulation packs them low byte first, gives them to
 * a static AudioTrack sized to the whole burst and starts it. The only state is the last track,
 * which each call releases before making the next, so a call made while a burst is playing cuts
 * that burst off.
 */
package com.velnelio.max.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Plays bytes on the jack. The modem, used both ways (RecordTask decodes it): binary FSK at
 * 44100 Hz, 16-bit mono, SAMPLES_PER_BIT samples per bit; a 0 is CYCLES_ZERO whole sine cycles
 * (2205 Hz), a 1 is CYCLES_ONE whole cycles (4410 Hz), so every bit starts at the same phase.
 * A transmission is LEAD_IN_BITS ones, then per byte a start bit 0, 8 data bits LSB first and a
 * stop bit 1, then TAIL_BITS ones.
 */
public class AudioTrackManager {

	public static final int SAMPLE_RATE = 44100;
	public static final int SAMPLES_PER_BIT = 40;
	public static final int CYCLES_ZERO = 2;
	public static final int CYCLES_ONE = 4;
	public static final int LEAD_IN_BITS = 100;
	public static final int TAIL_BITS = 2;
	public static final int AMPLITUDE = 20000;

	private AudioTrack audioTrack;

	public void SendDataInModulation(byte[] value) {
		short[] samples = modulate(value);
		byte[] pcm = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			pcm[2 * i] = (byte) samples[i];
			pcm[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		if (audioTrack != null) {
			audioTrack.release();
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, pcm.length, AudioTrack.MODE_STATIC);
		audioTrack.write(pcm, 0, pcm.length);
		audioTrack.play();
	}

	public static short[] modulate(byte[] value) {
		// Lead-in, then ten bits per byte, then the tail. For example, 20 bytes give 100 + 200 + 2
		// = 302 bits, which is 12080 samples or about 0.27 s.
		int bits = LEAD_IN_BITS + value.length * 10 + TAIL_BITS;
		short[] samples = new short[bits * SAMPLES_PER_BIT];
		for (int k = 0; k < bits; k++) {
			int bit = 1;
			int j = k - LEAD_IN_BITS;
			if (j >= 0 && j < value.length * 10) {
				int b = j % 10;
				// b is the position inside the byte's 10-bit slot. A byte with its sign bit set
				// still gives its own bits, because the shift stays within bits 0 to 7 before the
				// mask.
				bit = b == 0 ? 0 : b == 9 ? 1 : (value[j / 10] >> (b - 1)) & 1;
			}
			int cycles = bit == 1 ? CYCLES_ONE : CYCLES_ZERO;
			for (int i = 0; i < SAMPLES_PER_BIT; i++) {
				samples[k * SAMPLES_PER_BIT + i] = (short) Math.round(AMPLITUDE
						* Math.sin(2 * Math.PI * cycles * (i + 0.5) / SAMPLES_PER_BIT));
			}
		}
		return samples;
	}
}
