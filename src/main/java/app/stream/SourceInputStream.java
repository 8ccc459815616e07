/*
 * Adapts a RawStream into an InputStream whose reads go through readBuffered. mark and reset are
 * built on the source's position and seek rather than on a copy of the bytes. close nulls the
 * source, so each later call except mark throws InterruptedIOException.
 */
package app.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

class SourceInputStream extends InputStream {
    protected RawStream source;
    byte[] singleByte = new byte[1];
    private int markPosition = -1;
    private int markLimit = -1;

    SourceInputStream(RawStream stream) {
        source = stream;
    }

    private void ensureOpen() throws InterruptedIOException {
        if (source == null) {
            throw new InterruptedIOException("Stream closed");
        }
    }

    public int available() throws IOException {
        ensureOpen();
        return source.available();
    }

    public void close() {
        if (source != null) {
            source.closeSource();
            source = null;
        }
    }

    public synchronized void mark(int limit) {
        try {
            ensureOpen();
        } catch (IOException ex) {
            ex.printStackTrace();

            return;
        }
        markLimit = limit;
        markPosition = source.position();
    }

    public boolean markSupported() {
        return true;
    }

    public int read() throws IOException {
        if (read(singleByte, 0, 1) > 0) {
            // Masking turns a byte such as 0xFF into 255, so data is never mistaken for the -1 end
            // signal.
            return (int) singleByte[0] & 0xff;
        } else {
            return -1;
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        ensureOpen();
        // A zero-length request returns 0 without touching the source.
        if (len == 0) {
            return 0;
        } else {
            return source.readBuffered(b, off, len);
        }
    }

    public synchronized void reset() throws IOException {
        ensureOpen();
        int position = source.position();
        // Reset fails if no mark was set or if more than markLimit bytes were read since it. For
        // example, a mark at 100 with limit 50 fails once the position reaches 151.
        if (markPosition == -1 || ((position - markPosition) > markLimit)) {
            throw new IOException("Can't reset the stream");
        } else {
            source.seek(markPosition);
        }
    }
}
