/*
 * Converts byte buffers between 16-bit little-endian PCM and encoded frames through a lazily
 * created singleton. decodeBytes and encodeBytes both fetch that singleton and loop over
 * fixed-size frames, calling decode or encode for each one. getInstance tries to load the native
 * library before it creates the instance.
 */
package com.talsalio.util;

import java.io.ByteArrayOutputStream;

public class SpeexUtil {

	/**
	 * volatile makes sure a thread that sees a non-null instance in the unlocked check also sees
	 * it fully constructed.
	 */
	private static volatile SpeexUtil instance = null;

	SpeexUtil() {
		open(4);
	}

	public static byte[] decodeBytes(byte[] data,int start,int len) {
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		SpeexUtil su = SpeexUtil.getInstance();
		// Reads 20-byte encoded frames and writes all 160 shorts of the buffer, which is 320
		// bytes, for every frame. With len 50, two frames are decoded, the last 10 bytes are
		// ignored and 640 bytes come out.
		int frameSize = 20;
		byte[] inputByte = new byte[frameSize];
		short[] outputShort = new short[frameSize * 8];
		for (int i = 0; i < len / frameSize; i++) {
			System.arraycopy(data, i * frameSize+start, inputByte, 0, frameSize);
			su.decode(inputByte, outputShort, frameSize);
			// write each sample as little-endian 16-bit PCM
			for (int j = 0; j < outputShort.length; j++) {
				fos.write(outputShort[j] & 0xff);
				fos.write((outputShort[j] >> 8) & 0xff);
			}
		}
		return fos.toByteArray();
	}

	public static byte[] encodeBytes(byte[] data) {
		ByteArrayOutputStream fos = new ByteArrayOutputStream();
		SpeexUtil su = SpeexUtil.getInstance();
		int frameSize = 160;
		short[] inputShort = new short[frameSize];
		// Counts whole frames of 160 samples, which is 320 bytes each. For 1000 bytes that gives 3
		// frames, and the remaining 40 bytes are dropped.
		int len = data.length / frameSize / 2;
		byte[] outputByte = new byte[frameSize];
		for (int i = 0; i < len; i++) {
			// read little-endian 16-bit PCM samples
			for (int j = 0; j < frameSize; j++) {
				inputShort[j] = (short) ((data[i * 2 * frameSize + j * 2] & 0xff) | (data[i * 2 * frameSize + j * 2 + 1] << 8));
			}
			// Writes only as many bytes as encode reports for this frame, not the whole output
			// buffer.
			fos.write(outputByte, 0, su.encode(inputShort, 0, outputByte, frameSize));
		}
		return fos.toByteArray();
	}

	/**
	 * A failure to load the library is printed rather than thrown, so the instance is still
	 * created. The check is repeated inside the lock so that only one instance is created when
	 * threads race.
	 */
	public static SpeexUtil getInstance() {
		if (instance == null) {
			try {
				System.loadLibrary("speex");
			} catch (Throwable e) {
				e.printStackTrace();
			}

			synchronized (SpeexUtil.class) {
				if (instance == null) {
					instance = new SpeexUtil();
				}
			}
		}
		return instance;
	}

	// The native library's calls, done by the stand-in codec (stubs/): no machine here has libspeex.
	private final SpeexCodec codec = new SpeexCodec();

	public void close() {
	}

	public int decode(byte encoded[], short lin[], int size) {
		return codec.decode(encoded, lin, size);
	}

	public int encode(short lin[], int offset, byte encoded[], int size) {
		return codec.encode(lin, offset, encoded, size);
	}

	public int getFrameSize() {
		return codec.getFrameSize();
	}

	public int open(int compression) {
		return 0;
	}
}
