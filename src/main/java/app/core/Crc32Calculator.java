/*
 * Computes standard CRC-32 checksums (reflected polynomial 0xEDB88320, initial value and final XOR
 * of all ones) over a byte array range or an input stream. All callers share one lazily created
 * instance. The 256-entry lookup table is filled once in the constructor, and both checksum paths
 * use it with the same per-byte update.
 */
package app.core;

import java.io.InputStream;

public class Crc32Calculator {


    int seed;
    static Crc32Calculator instance;


    long[] table;

    Crc32Calculator() {
        seed = 0x4c11db7;
        buildTable();
    }

    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static Crc32Calculator getInstance() {


        if (instance == null) {
            instance = new Crc32Calculator();
        }

        return instance;
    }

    /**
     * Reads at most len bytes in 64 KiB blocks and stops early when the stream ends, so a short
     * stream yields the CRC of the bytes actually read. Any exception is printed and 0 is
     * returned, which cannot be told apart from a real checksum of 0.
     */
    public int checksumStream(InputStream is, int len) {

        int block = 65536;
        try {
            long sum = 0xFFFFFFFFL;

            byte[] tmpbuff = new byte[block];
            int pos = 0;
            while (pos < len) {
                int left = (len - pos);
                if (left > block) {
                    left = block;
                }
                int n = is.read(tmpbuff, 0, left);
                if (n < 0) {
                    break;
                }
                for (int a = 0; a < n; a++) {
                    sum = (sum >> 8) ^ table[(int) ((tmpbuff[a] ^ sum) & 0xFF)];
                }

                pos += n;
            }

            return (int) (sum ^ 0xFFFFFFFF);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;

        }
    }

    public int checksum(byte[] in) {
        return checksumRange(in, 0, in.length);
    }

    public int checksumRange(byte[] in, int offset, int len) {

        long sum = 0xFFFFFFFFL;
        int max = offset + len;
        for (int a = offset; a < max; a++) {
            // Each byte is XORed with the low 8 bits of sum to pick a table entry. That entry
            // XORed with sum shifted right by 8 gives the new sum, which stays within 32 bits. For
            // the ASCII bytes 123456789 the result is 0xCBF43926.
            sum = (sum >> 8) ^ table[(int) ((in[a] ^ sum) & 0xFF)];
        }

        // XOR with -1 flips every bit, and the int cast keeps the low 32 bits, so this applies the
        // final complement.
        return (int) (sum ^ 0xFFFFFFFF);

    }

    void buildTable() {

        int value;
        int num;
        long entry;
        table = new long[256];
        for (value = 0; value < 256; value++) {
            entry = value;
            for (num = 0; num < 8; num++) {
                if ((entry & 1L) == 1L) {
                    // Each of the 8 right shifts folds in the polynomial when the dropped bit is
                    // 1. For example, value 1 yields 0x77073096.
                    entry = (entry >> 1) ^ 0xEDB88320L;
                } else {
                    entry = (entry >> 1);
                }
            }

            table[value] = entry;
        }

    }
}
