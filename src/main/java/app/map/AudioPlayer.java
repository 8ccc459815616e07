/*
 * Plays audio in two ways: a WAV stream handed to store is decoded and played once on its own
 * thread, and open returns a streaming output that callers start, feed with raw PCM bytes and
 * stop. Each store call builds a PlaybackThread that starts itself and is kept in primary. When a
 * thread finishes it clears primary if it is still that thread, otherwise secondary.
 */
package app.map;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import java.io.InputStream;

import app.GameEngine;
import app.filebrowser.ByteStream;
import app.filebrowser.StreamHandler;
import app.speech.WavFile;

public class AudioPlayer implements StreamHandler {
	@Override
	public void store(String mode, InputStream in) {
		// The constructor starts the thread, so playback begins as soon as the stream is stored.
		primary = new PlaybackThread(in);
	}

	@Override
	public ByteStream open(int sampleSize,  int channelNumber,  int maxLatency,  boolean lowLatency) {
		return new AudioOutput(sampleSize,channelNumber,maxLatency,lowLatency);
	}
	class PlaybackThread extends Thread {
		InputStream in;
		PlaybackThread(InputStream in) {
			super("MPT");
			this.in = in;
			start();
		}
		AudioTrack track = null;
		public void run() {
			try {
				WavFile wav = new WavFile(in);
				in = null;
				int sampleRate = wav.getSampleRate();
				int bitsPerSample = wav.getBitsPerSample();
				// Only an 8-bit file gets 8-bit encoding; any other bit depth is played as 16-bit.
				int encoding =  (bitsPerSample == 16 || bitsPerSample != 8) ?AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
				byte[] samples = wav.getBytes();
				// Duration in milliseconds: for example, 16000 bytes at a byte rate of 8000 gives
				// 2000 ms. The long cast keeps the product from overflowing on large files.
				int duration = (int)((long)samples.length * 1000 / wav.getByteRate());
				// A static track is sized to hold the whole sample array and is always played as
				// mono.
				track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
	                             AudioFormat.CHANNEL_CONFIGURATION_MONO,
	                             encoding,
	                             samples.length,
	                             android.media.AudioTrack.MODE_STATIC);
				int offset=0;
				while(offset < samples.length) {
					// write may accept fewer bytes than asked, so the loop resumes at the new
					// offset; a negative result is an error code.
					int n = track.write(samples, offset, samples.length-offset);
					if(n < 0) {
						track.release();
						track = null;
						throw new IllegalStateException("AudioTrack write failed: " + n);
					}
					offset += n;
				}
				
				track.play();
				// Static playback does not block, so the thread sleeps for the clip's length in
				// steps of at most one second: 2500 ms sleeps 1000, 1000 and then 500.
				while(track!= null) {
					if(duration <=0)
						break;
					if(duration > 1000) {
						Thread.sleep(1000);
						duration -=1000;
					} else {
						Thread.sleep(duration);
						duration = 0;
					}
				}
			} catch(Exception ex) {
				GameEngine.logException(ex);
			}
			if(track != null) {
				track.stop();
				track.release();
			}
			track = null;			
			if(primary == this)
				primary = null;
			else
				secondary = null;
		}
	};
	
	/**
	 * Streaming PCM output: start builds the track, write feeds it and stop releases it. isOpen
	 * reports whether a track currently exists.
	 */
	class AudioOutput implements ByteStream {
		AudioFormat format = null;
		/**
		 * Volatile so that isOpen and write on other threads see the track that start or stop set.
		 */
		volatile AudioTrack track = null;
		int sampleSize, channelNumber, maxLatency;
		boolean lowLatency;
		AudioOutput(int sampleSize,  int channelNumber,  int maxLatency,  boolean lowLatency) {
			this.sampleSize = sampleSize;
			this.channelNumber = channelNumber;
			this.maxLatency = maxLatency;
			this.lowLatency = lowLatency;
		}
		@Override
		public boolean isOpen() {
			return track != null;
		}
		int bufferSize=0;
		long startedAt = 0;
		long bytesWritten =0;
		@Override
		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		public void start() {
			// Calling start again while a track exists does nothing.
			if(track != null)
				return;
			
			try {
				final int SR = 8000;
				final int channelConfig = AudioFormat.CHANNEL_OUT_MONO;
				final int encoding = AudioFormat.ENCODING_PCM_16BIT;
				int size = AudioTrack.getMinBufferSize(SR, channelConfig, encoding);
				// Evaluated left to right in integer arithmetic. The larger of this and the
				// platform minimum becomes the track's buffer.
				bufferSize = (this.sampleSize * channelNumber/8)* this.maxLatency/1000 * 2;
				track = new AudioTrack(AudioManager.STREAM_MUSIC,
						SR, channelConfig,
						encoding, size>bufferSize?size:bufferSize, AudioTrack.MODE_STREAM);
				track.setVolume(AudioTrack.getMaxVolume());
				track.play();
			} catch (Exception e) {
				GameEngine.logException(e);
			}
			// The counters are reset even if creating the track threw.
			startedAt = 0;
			bytesWritten=0;
		}
		@Override
		public void stop() {
			if(track != null) {
				track.stop();
				track.release();
				track = null;
			}
		}
		
		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public int write(byte[] buf, int offset, int len) {
			if(track != null) {
				// Counts the requested length, not the count that track.write returns.
				bytesWritten += len ;
				long now = System.currentTimeMillis();
				return track.write(buf, offset, len);
			} else
				return 0;
		}
	} 
	 PlaybackThread primary=null, secondary=null;
}
