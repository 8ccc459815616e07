package app.speech;

import app.util.FileUtil;

import java.io.DataInputStream;
import java.io.IOException;

// Reads the whole waveform into memory; chunks of 8 MiB or more are not loaded.

class DataChunk {

    static String DATA_TAG = "data";
    byte[] bytes;

    void read(DataInputStream in) throws IOException {
        final int length = FileUtil.readIntLE(in);
        // 0x00800000 is 8 MiB. A length at or above it leaves bytes null and the payload still
        // unread in the stream.
        if (length < 0x00800000) {
            bytes = new byte[length];
            FileUtil.readFully(in, bytes);
        }
    }
}
