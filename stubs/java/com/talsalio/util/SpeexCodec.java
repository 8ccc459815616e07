// Stand-in for the native Speex library (libspeex) that SpeexUtil loads: no machine here has it.
// A plain adaptive delta-modulation codec with Speex narrowband's frame sizes: one frame is 160
// 16-bit samples (8 kHz, 20 ms) and encodes to 20 bytes, one bit a sample.
package com.talsalio.util;

public class SpeexCodec {
    static final int FRAME_SAMPLES = 160;
    static final int FRAME_BYTES = 20;

    /** One direction's predictor: the estimate, the step and the last three bits. */
    static class State {
        int estimate;
        int step = 16;
        int history;

        int next(int bit) {
            this.history = ((this.history << 1) | bit) & 7;
            if (this.history == 0 || this.history == 7) {
                this.step = Math.min(this.step * 3 / 2, 4096);
            } else {
                this.step = Math.max(this.step * 7 / 8, 16);
            }
            this.estimate = this.estimate - (this.estimate >> 6) + (bit == 1 ? this.step : -this.step);
            this.estimate = Math.max(-32768, Math.min(32767, this.estimate));
            return this.estimate;
        }
    }

    final State encoder = new State();
    final State decoder = new State();

    /** Encodes size samples from lin[offset]; returns the bytes written (size / 8). */
    public synchronized int encode(short[] lin, int offset, byte[] encoded, int size) {
        int bytes = size / 8;
        for (int i = 0; i < bytes; i++) {
            int b = 0;
            for (int k = 0; k < 8; k++) {
                int bit = lin[offset + i * 8 + k] >= this.encoder.estimate ? 1 : 0;
                this.encoder.next(bit);
                b |= bit << (7 - k);
            }
            encoded[i] = (byte) b;
        }
        return bytes;
    }

    /** Decodes size bytes into size * 8 samples; returns the samples written. */
    public synchronized int decode(byte[] encoded, short[] lin, int size) {
        for (int i = 0; i < size; i++) {
            for (int k = 0; k < 8; k++) {
                lin[i * 8 + k] = (short) this.decoder.next((encoded[i] >> (7 - k)) & 1);
            }
        }
        return size * 8;
    }

    public int getFrameSize() {
        return FRAME_SAMPLES;
    }
}
