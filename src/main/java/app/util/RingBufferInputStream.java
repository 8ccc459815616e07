/*
 * InputStream view over a ByteRingBuffer. Every call first refuses a null buffer or one whose
 * closed flag is set, then delegates to the buffer without waiting for data.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;

public class RingBufferInputStream extends InputStream {
    public boolean closed = false;
    ByteRingBuffer buffer;

    public RingBufferInputStream(ByteRingBuffer buff) {
        this.buffer = buff;
    }

    @Override
    public int available() throws IOException {
        ByteRingBuffer b = this.buffer;
        if (b == null || b.closed) {
            throw new IOException("Stream Closed");
        }
        return b.available();
    }

    @Override
    public int read() throws IOException {
        ByteRingBuffer b = this.buffer;
        if (b == null || b.closed) {
            throw new IOException("Stream Closed");
        }
        byte[] buf = new byte[1];
        // An empty buffer makes the single-byte read throw, rather than return -1 or wait.
        if (b.read(buf, 0, 1) != 1) {
            throw new IOException("Stream End");
        }
        return buf[0] & 0xFF;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        ByteRingBuffer b = this.buffer;
        if (b == null || b.closed) {
            throw new IOException("Stream Closed");
        }
        // Returns 0, not -1, when nothing is buffered.
        return b.read(buffer, offset, length);
    }
}
