/*
 * Adapts a RawStream into an OutputStream by looping over writeRaw until every requested byte is
 * accepted. close hands off to closeSink and nulls the sink. After that, each write or flush
 * throws InterruptedIOException instead of reaching the stream.
 */
package app.stream;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;

class SinkOutputStream extends OutputStream {
    RawStream sink;
    byte[] singleByte = new byte[1];

    SinkOutputStream(RawStream s) {
        sink = s;
    }

    private void ensureOpen() throws InterruptedIOException {
        if (sink == null) {
            throw new InterruptedIOException("Stream closed");
        }
    }

    public void close() throws IOException {
        if (sink != null) {
            sink.closeSink();
            // Nulling the sink makes a second close do nothing and makes ensureOpen reject later
            // calls.
            sink = null;
        }
    }

    public void flush() throws InterruptedIOException {
        ensureOpen();
        sink.flush();
    }

    public void write(int b) throws IOException {
        // Single-byte writes reuse one shared array and go through the bulk path.
        singleByte[0] = (byte) b;
        write(singleByte, 0, 1);
    }

    public void write(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        if (len == 0) {
            return;
        } else {
            // Reading these bytes makes out-of-range arguments fail before writing
            byte firstByte = b[off];
            byte lastByte = b[len - 1];
            byte lastByte2 = b[off + len - 1];
            int totalWritten = 0;
            // Each pass writes from off plus the bytes already accepted. For example, with len 10,
            // returns of 6 and then 4 finish after two passes.
            while (true) {
                int chunkSize;
                try {
                    chunkSize = sink.writeRaw(b, off + totalWritten, len - totalWritten);
                } catch (Throwable t) {
                    // If the sink was closed while writeRaw ran, the failure is reported as a
                    // closed stream rather than rethrown.
                    if (sink != null) {
                        throw t;
                    } else {
                        throw new InterruptedIOException("Stream closed");
                    }
                }
                totalWritten += chunkSize;

                // Rechecks after each chunk so a close during the write stops the loop.
                if (sink == null) {
                    throw new InterruptedIOException("Stream closed");
                }
                if (totalWritten == len) {
                    return;
                }
                StreamUtil.noop();
            }
        }
    }
}
