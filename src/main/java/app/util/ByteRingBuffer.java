/*
 * Fixed-size circular byte queue meant for one reader thread and one writer thread: each side
 * snapshots the other's volatile position and moves only its own. readPos equal to writePos means
 * empty, and write keeps one slot free, so at most capacity minus one bytes are held. Reads and
 * writes never block: read returns whatever is stored, and write is all-or-nothing and wakes
 * monitor waiters after copying. closed is only a flag for the stream wrappers, which check it
 * before each of their calls.
 */
package app.util;

public class ByteRingBuffer {
    volatile int capacity;
    public boolean closed = false;
    volatile byte[] buffer;
    volatile int readPos;
    volatile int writePos;

    public ByteRingBuffer(int size) {
        this.buffer = new byte[size];
        this.capacity = size;
        this.readPos = 0;
        this.writePos = 0;
    }

    /**
     * Copies up to length bytes into dst and returns the count, which is 0 when the buffer is
     * empty. Example with capacity 8, readPos 6 and writePos 3: length 4 copies bytes 6-7 and 0-1
     * and leaves readPos at 2, while length 10 copies bytes 6-7 and 0-2, leaves readPos at 3 and
     * returns 5.
     */
    public int read(byte[] dst, int offset, int length) {
        // Snapshot of the write position, the writer may move it concurrently
        int writePos = this.writePos;
        int count;
        if (writePos == this.readPos) {
            count = 0;
        } else if (writePos > this.readPos) {
            count = length;
            if (writePos - this.readPos < length) {
                count = writePos - this.readPos;
            }
            System.arraycopy(this.buffer, this.readPos, dst, offset, count);
            this.readPos += count;
        } else if (this.capacity - this.readPos < length) {
            int tail_len = this.capacity - this.readPos;
            System.arraycopy(this.buffer, this.readPos, dst, offset, tail_len);
            int head_len = length - tail_len;
            if (writePos >= head_len) {
                System.arraycopy(this.buffer, 0, dst, offset + tail_len, head_len);
                this.readPos = head_len;
                count = length;
            } else {
                System.arraycopy(this.buffer, 0, dst, offset + tail_len, writePos);
                this.readPos = writePos;
                count = tail_len + writePos;
            }
        } else {
            System.arraycopy(this.buffer, this.readPos, dst, offset, length);
            this.readPos += length;
            count = length;
        }
        return count;
    }

    public boolean write(byte[] src, int offset, int length) {
        if (length == 0) {
            return true;
        }
        if (this.capacity == 0) {
            return false;
        }
        // Snapshot of the read position, the reader may move it concurrently
        int readPos = this.readPos;
        if (this.writePos >= readPos) {
            // Refuses when the free space (capacity + readPos - writePos) is not larger than
            // length; e.g. capacity 8 with both positions at 0 accepts 7 bytes but not 8.
            if (this.capacity + readPos - this.writePos <= length) {
                return false;
            }
            if (this.capacity - this.writePos < length) {
                int tail_len = this.capacity - this.writePos;
                System.arraycopy(src, offset, this.buffer, this.writePos, tail_len);
                int head_len = length - tail_len;
                System.arraycopy(src, offset + tail_len, this.buffer, 0, head_len);
                this.writePos = head_len;
            } else {
                System.arraycopy(src, offset, this.buffer, this.writePos, length);
                this.writePos += length;
            }
        } else if (this.readPos <= this.writePos + length) {
            return false;
        } else {
            System.arraycopy(src, offset, this.buffer, this.writePos, length);
            this.writePos += length;
        }
        // Wakes any thread waiting on this object's monitor for new data.
        synchronized (this) {
            notifyAll();
        }
        return true;
    }

    /**
     * Discards any unread data by making the buffer empty.
     */
    public void clear() {
        this.writePos = 0;
        this.readPos = 0;
    }

    /**
     * Advances readPos as read would, without copying, and returns the number of bytes skipped,
     * which is less than n when fewer bytes are stored.
     */
    public int skip(int n) {
        int writePos = this.writePos;
        int length = n;
        if (writePos == this.readPos) {
            length = 0;
        } else if (writePos <= this.readPos) {
            if (this.capacity - this.readPos < length) {
                int tail_len = this.capacity - this.readPos;
                int head_len = length - tail_len;
                if (writePos >= head_len) {
                    this.readPos = head_len;
                    return length;
                }
                this.readPos = writePos;
                return tail_len + writePos;
            }
        } else if (writePos - this.readPos < length) {
            length = writePos - this.readPos;
        }
        this.readPos += length;
        return length;
    }

    public int available() {
        int diff;
        if (this.writePos >= this.readPos) {
            diff = this.writePos - this.readPos;
        } else {
            // Wrapped case: e.g. capacity 8, readPos 6 and writePos 3 give 5 bytes.
            diff = this.capacity - (this.readPos - this.writePos);
        }
        return diff;
    }
}
