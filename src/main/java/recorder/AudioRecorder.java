/*
 * Captures microphone PCM with AudioRecord and, on a reader thread of its own, writes each chunk
 * it reads to whatever sink is set at that moment. create checks that the device accepts the
 * format, and start begins capture and the thread. release ends the loop through the volatile
 * running flag, then stops and frees the AudioRecord.
 */
package recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.OutputStream;

/**
 * Records PCM from the microphone and writes it, as it comes, to the sink.
 */
public class AudioRecorder {
	private final AudioRecord record;
	private final int bufferSize;
	private OutputStream sink;
	private volatile boolean running;
	private Thread reader;

	private AudioRecorder(AudioRecord record, int bufferSize) {
		this.record = record;
		this.bufferSize = bufferSize;
	}

	/**
	 * A recorder for little-endian PCM of the given rate, 8 or 16 bits, 1 or 2 channels; null when
	 * the microphone can't be had.
	 */
	public static AudioRecorder create(int sampleRate, int bits, int channels, boolean lowLatency) {
		int channelMask = channels == 2 ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO;
		int encoding = bits == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
		// getMinBufferSize returns a negative error code for an unsupported format, and the max
		// below then falls back to the 100 ms size. For example, 16000 Hz, 1 channel and 16 bits
		// give 16000*1*16/8/10 = 3200 bytes.
		int size = AudioRecord.getMinBufferSize(sampleRate, channelMask, encoding);
		// 100 ms of sound at least
		size = Math.max(size, sampleRate * channels * bits / 8 / 10);
		try {
			AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, encoding, size);
			// An instance that could not get the microphone is released before null is returned.
			if (record.getState() != AudioRecord.STATE_INITIALIZED) {
				record.release();
				return null;
			}
			return new AudioRecorder(record, size);
		} catch (Exception e) {
			return null;
		}
	}

	public void setSink(OutputStream sink) {
		this.sink = sink;
	}

	public void start() {
		this.record.startRecording();
		this.running = true;
		this.reader = new Thread("AudioRecorder") {
			public void run() {
				byte[] buf = new byte[AudioRecorder.this.bufferSize];
				while (AudioRecorder.this.running) {
					// The sink is read again on each pass, so setSink takes effect mid-recording
					// and a null sink drops the audio. A failed write is printed and the loop goes
					// on.
					int n = AudioRecorder.this.record.read(buf, 0, buf.length);
					if (n > 0 && AudioRecorder.this.sink != null) {
						try {
							AudioRecorder.this.sink.write(buf, 0, n);
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (n <= 0) {
						// When read returns zero or an error code, the loop waits 20 ms instead of
						// spinning; an interrupt ends the thread.
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}
		};
		this.reader.start();
	}

	public void release() {
		this.running = false;
		try {
			if (this.reader != null) {
				// Waits at most 500 ms for the loop to see running false, and only then stops and
				// releases the recorder.
				this.reader.join(500);
			}
			this.record.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.record.release();
	}
}
