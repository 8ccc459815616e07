/*
 * File-system abstraction: directory and file operations by name, plus positioned reads and writes
 * on the currently open file. ConfigStore.save uses exists, openWritable, truncate, seekWrite,
 * writeString and close in that order.
 */
package app.util;

import java.io.InputStream;

public interface RecordStore {
    void flush();

    long length();

    void close();

    String getName();

    String[] listDirectories();

    long getFilePointer();

    String readString(int length);

    boolean openWritable(String name);

    boolean exists(String name);

    /**
     * The read position is set separately from the write position set through seekWrite.
     */
    void seekRead(long offset);

    byte[] readFileBytes(String name);

    long getFileLength(String filename);

    void seekWrite(long offset);

    String[] listFiles();

    boolean createFile(String name, boolean writable);

    int read(byte[] buffer, int offset, int size);

    int readInt();

    int readShort();

    boolean removeFile(String name);

    void skip(long amount);

    String[] listSubdirs();

    void truncate(long length);

    boolean copyTo(RecordStore other);

    InputStream openInputStream();

    void writeString(String s);

    void write(byte[] data, int offset, int len);

    void writeInt(int value);

    void writeShort(int value);

    boolean deleteFile(String name);
}
