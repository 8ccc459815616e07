/*
 * Reads a WAV fmt chunk body: the chunk size, then format, channels, sample rate, byte rate, block
 * alignment and sample width, each little-endian in that order.
 */
package app.speech;

import app.util.FileUtil;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * WAV fmt chunk - audio format parameters
 */
class FmtChunk {

    static String FMT_TAG = "fmt ";
    short audioFormat = 1;  // 1 = PCM
    short channels;
    int sampleRate;
    int byteRate;
    short blockAlign;
    short bitsPerSample;

    void read(DataInputStream in) throws IOException {
        final int size = FileUtil.readIntLE(in);
        audioFormat = FileUtil.readShortLE(in);
        channels = FileUtil.readShortLE(in);
        sampleRate = FileUtil.readIntLE(in);
        byteRate = FileUtil.readIntLE(in);
        blockAlign = FileUtil.readShortLE(in);
        bitsPerSample = FileUtil.readShortLE(in);
        // A size of 18 means two more bytes follow the sixteen already read; any other size reads
        // nothing further.
        if(size == 18) {
            in.skipBytes(2);    // Skip size of extra information
        }
    }
}
