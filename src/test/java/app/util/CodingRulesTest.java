/*
 * Checks app.util's coding helpers against fixed cases: ByteReader's delta decoding in both modes
 * and its little-endian fields, BitWriter's matching output, HuffmanTree's code assignment,
 * PrefixTrie's longest-match split, ColorConverter's HSV conversion, MathUtils' log and rounding,
 * and RecordStore's sharing of an open store. The tests share no state. The last one gives its
 * store a System.nanoTime name, so it cannot meet a store left by another run.
 */
package app.util;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import org.junit.Test;

import app.codec.RecordStore;

public class CodingRulesTest {

    /**
     * Narrows each int to a byte, so the tables below can be written as plain ints, signed or not.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void deltaIntsReadBackAsRunningSumsOrRuns() throws IOException {
        // Mode 0, then deltas 5, -3, 100, -2000, 8000000, 2000000000 and the end marker.
        ByteReader r = new ByteReader(bytes(24, 100, -23, -86, 36, -12, 2, 48, 53, 119, 1, 0, 0, 0, 0, -108));
        int[] sums = new int[6];
        assertTrue(r.readDeltaInts(sums));
        // Each entry adds one delta to the one before: 5, 5-3=2, 2+100=102, 102-2000=-1898,
        // +8000000=7998102, +2000000000=2007998102.
        assertArrayEquals(new int[] {5, 2, 102, -1898, 7998102, 2007998102}, sums);
        try {
            r.readBits();
            fail("the end marker must stop reading");
        } catch (IOException expected) {
        }
        // Mode 1: pairs of delta and repeat-minus-one (3,1) (-2,0) (5,2).
        byte[] runs = bytes(-86, 94, 52, 69, 0, 0, 0, -112);
        int[] read = new int[6];
        assertTrue(new ByteReader(runs).readDeltaInts(read));
        // In runs, each pair adds its delta once and repeats the sum: 3 twice, 3-2=1 once, 1+5=6
        // three times.
        assertArrayEquals(new int[] {3, 3, 1, 6, 6, 6}, read);
        // The same runs yield six values, so a five-slot array makes readDeltaInts return false.
        assertFalse(new ByteReader(runs).readDeltaInts(new int[5]));
    }

    @Test
    public void fixedFieldsAreLittleEndianAndTextStopsAtTheDelimiter() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BitWriter w = new BitWriter(out);
        w.writeInt(0x04030201);
        w.writeShort(-2);
        // -2 and 0xFFFE share their low 16 bits, so both writes store the same two bytes;
        // readShort and readUnsignedShort then read them as -2 and 65534.
        w.writeShort(0xFFFE);
        w.writeBytes("ab;c".getBytes());
        byte[] data = out.toByteArray();
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Arrays.copyOf(data, 4));
        ByteReader r = new ByteReader(data);
        // peekInt leaves the position alone, so readInt still reads the same four bytes.
        assertEquals(0x04030201, r.peekInt());
        assertEquals(0x04030201, r.readInt());
        assertEquals(-2, r.readShort());
        assertEquals(0xFFFE, r.readUnsignedShort());
        assertEquals("ab", r.readUntil(';').toString());
        // 12 bytes in all: 4+2+2 for the numbers, then "ab;" is consumed delimiter and all, which
        // leaves only "c".
        assertEquals(1, r.remaining());
    }

    @Test
    public void huffmanCodesGoShortestFirstAndLeftmost() {
        HuffmanTree tree = new HuffmanTree();
        // Row k holds the symbols whose codes are k+1 bits long, and codes are given shortest
        // first, left to right: 7=0, 8=10, 9=110, 10=111.
        tree.build(new int[][] {{7}, {8}, {9, 10}});
        // The size[0] low bits of bin are read from the most significant end: 10110 is 10 then
        // 110.
        int[] bin = {0b10110};
        int[] size = {5};
        // decode subtracts the matched code's length from size[0]: 5-2 leaves 3.
        assertEquals(8, tree.decode(bin, size));
        assertEquals(3, size[0]);
        assertEquals(9, tree.decode(bin, size));
        assertEquals(0, size[0]);
        assertEquals(10, tree.decode(new int[] {0b111}, new int[] {3}));
        assertEquals(7, tree.decode(new int[] {0}, new int[] {1}));

        // With no one-bit codes, symbol 1 gets 00. The bits 01 match no code, so decode returns
        // Integer.MIN_VALUE and consumes nothing.
        tree.build(new int[][] {{}, {1}});
        size[0] = 2;
        assertEquals(Integer.MIN_VALUE, tree.decode(new int[] {0b01}, size));
        assertEquals(2, size[0]);
    }

    @Test
    public void textSplitsIntoTheLongestStoredWords() {
        PrefixTrie trie = new PrefixTrie();
        trie.insert("ab", 1);
        trie.insert("abc", 2);
        trie.insert("x", 3);
        // At each place the longest stored word wins ("abc" over "ab"). Characters that start no
        // stored word, such as "d" and ".", are left out.
        assertEquals(Arrays.asList("abc", "x", "ab"), trie.segment("abcdxab"));
        assertEquals(Arrays.asList("ab", "ab"), trie.segment("ab.ab"));
        assertEquals(Arrays.asList("a"), trie.segment("a"));
    }

    @Test
    public void hsvGivesPackedRgbBySector() {
        assertEquals(0xFF0000, ColorConverter.hsvToRgb(0, 1f, 1f));
        assertEquals(0xFFFF00, ColorConverter.hsvToRgb(60, 1f, 1f));
        // At 120° with half saturation, the top channel is v*255 = 255 and the others v*(1-s)*255
        // = 127.5, which rounds to 0x80.
        assertEquals(0x80FF80, ColorConverter.hsvToRgb(120, 0.5f, 1f));
        assertEquals(0x0000FF, ColorConverter.hsvToRgb(240, 1f, 1f));
        assertEquals(0xFF00FF, ColorConverter.hsvToRgb(300, 1f, 1f));
        // Zero saturation gives grey at any hue: 0.5*255 rounds to 0x80 in all three channels.
        assertEquals(0x808080, ColorConverter.hsvToRgb(200, 0f, 0.5f));
    }

    @Test
    public void log2RoundsUpAndHalvesRoundAwayFromZero() {
        // The smallest k with 2^k >= n: 5 needs 3, 8 is exactly 2^3, and both 1 and 0 give 0.
        assertEquals(3, MathUtils.ceilLog2(5));
        assertEquals(3, MathUtils.ceilLog2(8));
        assertEquals(0, MathUtils.ceilLog2(1));
        assertEquals(0, MathUtils.ceilLog2(0));
        assertEquals(3, MathUtils.round(2.5));
        // Unlike Math.round, which gives -2 for -2.5, halves go away from zero.
        assertEquals(-3, MathUtils.round(-2.5));
        assertEquals(2, MathUtils.round(2.4));
    }

    @Test
    public void aStoreReopenedWhileItClosesStaysTheOneStore() throws Exception {
        String name = "reopen" + System.nanoTime();
        RecordStore first = RecordStore.open(name, true);
        Thread closer = new Thread(() -> {
            try {
                first.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // This thread holds RecordStore.class, so the closer thread can only block on that
        // monitor. Waiting for BLOCKED makes sure the open below runs while close is still
        // pending.
        synchronized (RecordStore.class) {
            closer.start();
            while (closer.getState() != Thread.State.BLOCKED)
                Thread.sleep(1);
            // Java monitors are reentrant, so open can take the lock this thread already holds.
            assertSame(first, RecordStore.open(name, true));
        }
        closer.join();
        // Two opens against one close leave the store open.
        assertSame("the store is still open once, so a new opener shares it", first, RecordStore.open(name, true));
        RecordStore.delete(name);
    }
}
