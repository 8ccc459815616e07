/*
 * Reads the format and length of a WAV file, and writes raw PCM bytes out as a WAV file. The
 * constructor takes its facts from WavFile. writeWav builds the 44-byte header itself in
 * little-endian order, using writeInt and writeShort.
 */
package app.audio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.speech.WavFile;

/**
 * Facts about a WAV clip (its length in milliseconds), and writing PCM data as a WAV file.
 */
public class AudioInfo {
	public int duration = 0;
	public int sampleRate = 0;
	public int channels = 0;
	public int bitsPerSample = 0;

	/**
	 * If the file cannot be opened or parsed, the stack trace is printed and every field stays 0.
	 */
	public AudioInfo(String path) {
		InputStream in = null;
		try {
			in = new FileInputStream(path);
			WavFile wav = new WavFile(in);
			sampleRate = wav.getSampleRate();
			channels = wav.getChannels();
			bitsPerSample = wav.getBitsPerSample();
			int byteRate = wav.getByteRate();
			if (byteRate > 0) {
				// Duration is data bytes times 1000 over bytes per second. For example, 88200
				// bytes at 44100 bytes per second gives 2000 ms. The long arithmetic keeps data
				// above about 2 MB from overflowing when multiplied by 1000.
				duration = (int) ((long) wav.getBytes().length * 1000L / byteRate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Writes a RIFF/WAVE header for PCM data, then all the bytes of in. */
	public static void writeWav(InputStream in, OutputStream out, int sampleRate, int channels, int bitsPerSample) throws IOException {
		byte[] buf = new byte[4096];
		// All input is buffered first, because the header needs the data length before any data is
		// written.
		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		int n;
		while ((n = in.read(buf)) > 0) {
			data.write(buf, 0, n);
		}
		int length = data.size();
		int byteRate = sampleRate * channels * bitsPerSample / 8;
		out.write(new byte[] { 'R', 'I', 'F', 'F' });
		// The RIFF size is the data length plus 36: "WAVE" (4 bytes), the fmt chunk with its
		// header (24 bytes) and the data chunk header (8 bytes).
		writeInt(out, 36 + length);
		out.write(new byte[] { 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ' });
		writeInt(out, 16);
		// A fmt chunk size of 16 and format 1 mark plain PCM.
		writeShort(out, 1);
		writeShort(out, channels);
		writeInt(out, sampleRate);
		// Bytes per second, for example 44100 * 2 * 16 / 8 = 176400 for 16-bit stereo.
		writeInt(out, byteRate);
		// Block align is the number of bytes in one sample frame across all channels.
		writeShort(out, channels * bitsPerSample / 8);
		writeShort(out, bitsPerSample);
		out.write(new byte[] { 'd', 'a', 't', 'a' });
		writeInt(out, length);
		data.writeTo(out);
	}

	/**
	 * WAV fields are little-endian, so the low byte is written first.
	 */
	static void writeInt(OutputStream out, int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
		out.write((v >> 16) & 0xFF);
		out.write((v >> 24) & 0xFF);
	}

	static void writeShort(OutputStream out, int v) throws IOException {
		out.write(v & 0xFF);
		out.write((v >> 8) & 0xFF);
	}
}
