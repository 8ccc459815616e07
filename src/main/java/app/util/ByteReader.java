/*
 * Reads little-endian integers, raw bytes and delimited text from a byte array, and decodes the
 * bit-packed integers that BitWriter produces. position counts bytes from offset, and every read
 * moves it forward. readBits keeps its own 32-bit word and bit index and refills them through
 * readInt, so byte reads between bit reads move where the next word comes from. readDeltaInts
 * fills whole arrays from readBits values, as running sums or as runs.
 */
package app.util;

import java.io.IOException;

public class ByteReader
{
    byte[] data;
    public int position;
    int offset;
    /**
     * Only remaining() uses it; the byte reads check no bound and throw once they pass the end of
     * the array.
     */
    int limit;
    int bitBuffer = 0;
    /**
     * -1 marks that no word is loaded yet, so the first readBits loads one.
     */
    int bitCount = -1;
    
    public ByteReader(final byte[] data, final int offset, final int limit) {
        this.data = data;
        this.offset = offset;
        this.limit = limit;
    }
    
    public int remaining() {
        return this.limit - this.position;
    }
    
    public int getPosition() {
        return this.position;
    }
    
    public void close() {
        this.data = null;
    }
    
    // copies bytes from the current position without advancing it
    public int peekBytes(final byte[] buffer, final int start, int count) throws IOException {
        // Count is cut to the bytes left in the whole array, not to limit, and any error is
        // rethrown as IOException.
        try {
            final int from = this.offset + this.position;
            final byte[] data = this.data;
            if (data.length - from < count) {
                count = data.length - from;
            }
            System.arraycopy(data, from, buffer, start, count);
            return count;
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
    }
    
    public ByteReader(final byte[] data) {
        this(data, 0, data.length);
    }
    
    /**
     * The first value picks the layout: 0 means each later value is a difference added to a
     * running sum, and 1 means pairs of a difference and a run length minus one. Example: in
     * layout 1, the values 3, 0, 2, 1 fill {3, 5, 5}. Any other first value leaves the array as it
     * is and returns true. A read error, including a run past the array end, prints the trace and
     * returns false.
     */
    public boolean readDeltaInts(final int[] array) {
        try {
            final int length = array.length;
            int bits = this.readBits();
            if (bits == 0) {
                int sum = 0;
                for (int i = 0; i < length; ++i) {
                    sum += this.readBits();
                    array[i] = sum;
                }
            }
            else if (bits == 1) {
                int value = 0;
                int index = 0;
                while (index < length) {
                    value += this.readBits();
                    bits = this.readBits();
                    bits += 1;
                    int k = 0;
                    while (k < bits) {
                        array[index] = value;
                        ++k;
                        ++index;
                    }
                }
            }
            return true;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }
    
    /**
     * Steps back 4 bytes, so position is unchanged, but the 4 bytes must still exist.
     */
    public int peekInt() {
        final int value = this.readInt();
        this.skip(-4L);
        return value;
    }
    
    public byte readByte() {
        return this.data[this.offset + this.position++];
    }
    
    public int read(final byte[] buffer, final int start, final int count) throws IOException {
        return readBytes(buffer, start, count);
    }

    public int readBytes(final byte[] buffer, final int start, final int count) throws IOException {
        try {
            final int offset = this.offset;
            final int position = this.position;
            int copied = count;
            if (this.data.length - offset - position < count) {
                copied = this.data.length - (offset + position);
            }
            System.arraycopy(this.data, offset + position, buffer, start, copied);
            this.skip(count);
            return copied;
        }
        catch (Exception ex) {
            throw new IOException(ex);
        }
    }
    
    /**
     * Little-endian: the first byte holds bits 0 to 7.
     */
    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; ++i) {
            value |= (this.readByte() & 0xFF) << i * 8;
        }
        return value;
    }
    
    /**
     * Bytes combine as in readUnsignedShort, but the result is a signed short, so 0xFF, 0xFF reads
     * as -1.
     */
    public short readShort() {
        short s = 0;
        for (int i = 0; i < 2; ++i) {
            s |= (short)((this.readByte() & 0xFF) << i * 8);
        }
        return s;
    }
    
    /**
     * The delimiter is consumed but not appended; the loop also stops when remaining() reaches 0.
     */
    public StringBuffer readUntil(final char c) {
        final StringBuffer sb = new StringBuffer();
        while (this.remaining() > 0) {
            final char next = (char)this.readByte();
            if (next == c) {
                break;
            }
            sb.append(next);
        }
        return sb;
    }
    
    public int readUnsignedShort() {
        int value = 0;
        for (int i = 0; i < 2; ++i) {
            value |= (this.readByte() & 0xFF) << i * 8;
        }
        return value;
    }
    
    public int readUnsignedByte() {
        return this.readByte() & 0xFF;
    }
    
    /**
     * Decodes one writeVarInt code: it counts zero bits up to a one bit, then reads 4 bits per
     * zero and sign-extends them. Nine zeros, the writeEnd marker, throw IOException "Data End".
     */
    public int readBits() throws IOException {
        if (this.bitCount < 0 || this.bitCount > 31) {
            this.bitBuffer = this.readInt();
            this.bitCount = 0;
        }
        int zeros = 0;
        // Tests the bit bitCount places below the top; a run of zeros may go on into the next
        // word.
        while (((this.bitBuffer << this.bitCount) & Integer.MIN_VALUE) == 0x0) {
            ++zeros;
            if (++this.bitCount == 32) {
                this.bitBuffer = this.readInt();
                this.bitCount = 0;
            }
            if (zeros == 9) {
                throw new IOException("Data End");
            }
        }
        ++this.bitCount;
        // If the one bit ended the word and a payload follows, the next word is loaded now; with
        // no payload, the next call's check does the reload.
        if (this.bitCount == 32 && zeros > 0) {
            this.bitBuffer = this.readInt();
            this.bitCount = 0;
        }
        final int width = zeros * 4;
        int result = 0;
        int taken;
        if (zeros > 0) {
            int value;
            // The payload straddles two words: the rest of this word becomes its high bits, and
            // the next word supplies the low bits counted by taken.
            if (32 - this.bitCount < width) {
                value = (((this.bitBuffer & -1 >>> this.bitCount) | 0x0) << width - (32 - this.bitCount));
                taken = width - (32 - this.bitCount);
                this.bitCount = 0;
                this.bitBuffer = this.readInt();
            }
            else {
                value = 0;
                taken = width;
            }
            value |= (0xFFFFFFFF >>> 32 - taken & this.bitBuffer >>> 32 - this.bitCount - taken);
            // Shifting left and then arithmetically right sign-extends from width bits; example:
            // one zero with payload 1101 gives width 4 and -3.
            result = (value << 32 - width >> 32 - width);
            this.bitCount += taken;
            // The next word is read only if 4 bytes remain; otherwise bitCount stays 32 and the
            // next call reloads.
            if (this.bitCount == 32 && this.offset + this.position <= this.data.length - 4) {
                this.bitBuffer = this.readInt();
                this.bitCount = 0;
            }
        }
        return result;
    }
    
    /**
     * A negative count moves backward, which peekInt relies on.
     */
    public void skip(final long count) {
        this.position += (int)count;
    }
}
