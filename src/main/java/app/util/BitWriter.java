/*
 * Writes little-endian integers straight to a stream and packs signed integers of variable length
 * into 32-bit words, most significant bit first. writeVarInt picks a code length from the value's
 * range and passes it to writeBits, which fills bitBuf and flushes each full word through
 * writeInt. writeEnd adds 9 zero bits and flushes the partial word, and ByteReader.readBits reads
 * that as the end marker. Byte writes skip bitBuf, so a byte written mid-word lands ahead of the
 * pending bits.
 */
package app.util;

import java.io.IOException;
import java.io.OutputStream;

public class BitWriter
{
    /**
     * Pending bits of the current word, filled from bit 31 downward.
     */
    int bitBuf;
    /**
     * Bits used in the current word; 32 after a flush, which writeBits treats as an empty word.
     */
    int bitCount;
    OutputStream out;
    
    public BitWriter(final OutputStream out) {
        this.bitBuf = 0;
        this.bitCount = 0;
        this.out = out;
    }
    
    public void writeBytes(final byte[] array) throws IOException {
        this.out.write(array);
    }
    
    public void writeByte(final int value) throws IOException {
        this.out.write(value);
    }
    
    /**
     * Least significant byte first.
     */
    public void writeInt(final int value) throws IOException {
        this.out.write(value & 0xFF);
        this.out.write(value >> 8 & 0xFF);
        this.out.write(value >> 16 & 0xFF);
        this.out.write(value >> 24 & 0xFF);
    }
    
    public void writeShort(final int value) throws IOException {
        this.out.write(value & 0xFF);
        this.out.write(value >> 8 & 0xFF);
    }
    
    public void writeNumber(final int value) throws IOException {
        this.writeVarInt(value);
    }
    
    /**
     * Each code is k zero bits, a one bit, then 4k bits of two's complement, so the zeros tell the
     * reader the width. Example: 5 gives (5 & 0xF) | 0x10 in 6 bits, 010101; -3 gives 011101; zero
     * is the single bit 1. Values outside the 20-bit range but inside the 24-bit range fall to the
     * last branch (6 zeros, 24 bits); wider values use 7 or 8 zeros with 28 or 32 bits.
     */
    public void writeVarInt(final int n) throws IOException {
        if (n == 0) {
            this.writeBits(1, 1);
        }
        else if (n <= 7 && n >= -8) {
            final int width = 6;
            final int value = (n & 0xF) | 0x10;
            this.writeBits(value, width);
        }
        else if (n <= 127 && n >= -128) {
            final int width = 11;
            final int value = (n & 0xFF) | 0x100;
            this.writeBits(value, width);
        }
        else if (n <= 2047 && n >= -2048) {
            final int width = 16;
            final int value = (n & 0xFFF) | 0x1000;
            this.writeBits(value, width);
        }
        else if (n <= 32767 && n >= -32768) {
            final int width = 21;
            final int value = (n & 0xFFFF) | 0x10000;
            this.writeBits(value, width);
        }
        else if (n <= 524287 && n >= -524288) {
            final int width = 26;
            final int value = (n & 0xFFFFF) | 0x100000;
            this.writeBits(value, width);
        }
        else if (n > 8388607 || n < -8388608) {
            if (n <= 134217727 && n >= -134217728) {
                this.writeBits(1, 8);
                final int width = 28;
                final int value = 0xFFFFFFF & n;
                this.writeBits(value, width);
            }
            else {
                this.writeBits(1, 9);
                final int width = 32;
                final int value = n & 0xFFFFFFFF;
                this.writeBits(value, width);
            }
        }
        else {
            final int width = 31;
            final int value = (n & 0xFFFFFF) | 0x1000000;
            this.writeBits(value, width);
        }
    }
    
    /**
     * When the code is wider than the free bits, its high part completes the current word, which
     * is flushed, and its low part starts the next word. Example: with 30 bits used and width 6,
     * the top 2 bits fill the word and the low 4 land at bits 31 to 28, leaving bitCount at 4.
     */
    void writeBits(final int bits, int width) throws IOException {
        int free = 32 - this.bitCount % 32;
        if (free == 32) {
            this.bitBuf = 0;
        }
        int low = bits;
        if (free < width) {
            this.bitBuf = ((this.bitBuf | (0xFFFFFFFF >>> 32 - free & bits >> (width -= free))));
            this.writeInt(this.bitBuf);
            this.bitBuf = 0;
            low = (bits & 0xFFFFFFFF >> 32 - width);
            free = 32;
        }
        final int bitBuf = this.bitBuf;
        // A shift of 0 means the word is exactly full, so it is flushed at once.
        final int shift = free - width;
        this.bitBuf = (bitBuf | low << shift);
        if (shift == 0) {
            this.writeInt(this.bitBuf);
            this.bitBuf = 0;
            free = 32;
        }
        this.bitCount = 32 - shift;
    }
    
    /**
     * Nine zeros are more than the longest prefix writeVarInt emits, so the reader stops there;
     * the return value is that marker's bit count.
     */
    public int writeEnd() throws IOException {
        this.writeBits(0, 9);
        this.writeInt(this.bitBuf);
        return 9;
    }
}
