/*
 * Records microphone audio as raw PCM into an in-memory buffer that the AudioRecorder fills, then
 * writes it out behind a 44-byte WAV header. create returns null when no recorder could be made.
 * start and stop drive the recorder, and saveTo copies whatever is buffered when it is called.
 */
package app.map;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;

import recorder.AudioRecorder;

/**
 * Records a voice note from the microphone and saves it as a PCM WAV file.
 */
public class VoiceRecorder {
	private final AudioRecorder recorder;
	private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
	private final int sampleRate;
	private final int bits;
	private final int channels;
	private boolean running;

	private VoiceRecorder(AudioRecorder recorder, int sampleRate, int bits, int channels) {
		this.recorder = recorder;
		this.sampleRate = sampleRate;
		this.bits = bits;
		this.channels = channels;
		recorder.setSink(this.pcm);
	}

	/** A recorder for the given rate, sample size and channels; null without a microphone. */
	public static VoiceRecorder create(int sampleRate, int bits, int channels) {
		AudioRecorder r = AudioRecorder.create(sampleRate, bits, channels, false);
		return r == null ? null : new VoiceRecorder(r, sampleRate, bits, channels);
	}

	public void start() {
		this.running = true;
		this.recorder.start();
	}

	public void stop() {
		// The flag keeps a repeated stop from releasing the recorder twice.
		if (this.running) {
			this.running = false;
			this.recorder.release();
		}
	}

	/** Writes what was recorded as a WAV file; false when it can't be written. */
	public boolean saveTo(String path) {
		byte[] data;
		synchronized (this.pcm) {
			data = this.pcm.toByteArray();
		}
		DataOutputStream out = null;
		try {
			out = new DataOutputStream(new FileOutputStream(path));
			// For example 16000 Hz, 1 channel and 16 bits give 16000 × 1 × 16 / 8 = 32000 bytes
			// per second.
			int byteRate = this.sampleRate * this.channels * this.bits / 8;
			// WAV numbers are little-endian, but DataOutputStream writes big-endian, so each one
			// goes through reverseBytes.
			out.writeBytes("RIFF");
			// The RIFF size counts everything after this field: the 36 remaining header bytes plus
			// the data.
			out.writeInt(Integer.reverseBytes(36 + data.length));
			out.writeBytes("WAVEfmt ");
			out.writeInt(Integer.reverseBytes(16));
			out.writeShort(Short.reverseBytes((short) 1));
			out.writeShort(Short.reverseBytes((short) this.channels));
			out.writeInt(Integer.reverseBytes(this.sampleRate));
			out.writeInt(Integer.reverseBytes(byteRate));
			// Block align is the bytes in one sample frame; for example, 2 channels of 16 bits
			// make 4 bytes.
			out.writeShort(Short.reverseBytes((short) (this.channels * this.bits / 8)));
			out.writeShort(Short.reverseBytes((short) this.bits));
			out.writeBytes("data");
			out.writeInt(Integer.reverseBytes(data.length));
			out.write(data);
			out.close();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception ignored) {
				}
			}
		}
	}
}
