/*
 * Serves reads from an internal byte array that is refilled from the subclass's readRaw, so small
 * requests share one raw read. Requests at least as large as the array, or any request when the
 * constructor allocated no array, go straight to readRaw. Once the array is drained, a true eof
 * flag makes reads return -1.
 */
package app.stream;

import java.io.IOException;

public abstract class BufferedSource extends RawStream {

    protected byte[] buffer;
    protected int bufferPos;
    protected int bufferedCount;
    protected boolean eof;

    protected abstract int readRaw(byte[] b, int off, int len) throws IOException;

    protected BufferedSource(int initialSize) {
        if (initialSize > 0) {
            buffer = new byte[initialSize];
        }
    }

    @Override
    public int readBuffered(byte[] b, int off, int len) throws IOException {
        int result;
        if (bufferedCount == 0) {
            if (eof) {
                return -1;
            }
            if (buffer == null || len >= buffer.length) {
                return readRaw(b, off, len);
            }
            result = readRaw(buffer, 0, buffer.length);
            bufferPos = 0;
            // A zero or negative raw result is passed back as is, and bufferedCount stays zero, so
            // the next call tries to refill again.
            if (result <= 0) {
                return result;
            }
            bufferedCount = result;
        }

        // A read never crosses a refill. For example, with 4 bytes left and len 10, it copies 4
        // and returns 4.
        if (len > bufferedCount) {
            len = bufferedCount;
        }

        System.arraycopy(buffer, bufferPos, b, off, len);
        bufferedCount -= len;
        bufferPos += len;
        return len;

    }

}
