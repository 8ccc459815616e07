/*
 * OutputStream view that pushes bytes into a ByteRingBuffer. It throws when the buffer is null, is
 * marked closed, or lacks room for the whole write.
 */
package app.util;

import java.io.IOException;
import java.io.OutputStream;

public class RingBufferOutputStream extends OutputStream {
    ByteRingBuffer buffer;

    public RingBufferOutputStream(ByteRingBuffer buff) {
        this.buffer = buff;
    }

    @Override
    public synchronized void write(int oneByte) throws IOException {
        ByteRingBuffer b = this.buffer;
        if (b == null || b.closed) {
            throw new IOException("Stream Closed");
        } else if (!b.write(new byte[]{(byte) oneByte}, 0, 1)) {
            throw new IOException("Buffer is Overflow");
        }
    }

    @Override
    public synchronized void write(byte[] buffer, int offset, int length) throws IOException {
        ByteRingBuffer b = this.buffer;
        if (b == null || b.closed) {
            throw new IOException("Stream Closed");
        } else if (!b.write(buffer, offset, length)) {
            throw new IOException("Buffer is Overflow");
        }
    }
}
