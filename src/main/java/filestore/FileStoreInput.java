/*
 * Reads from FileStore's shared RandomAccessFile through its own logical position. Before each
 * read it seeks the file to that position, since the write cursor may have moved the shared
 * pointer, and it advances only by the bytes actually read. It supports mark and reset, and skip
 * keeps the position within the file.
 */
package filestore;

import java.io.IOException;
import java.io.InputStream;

class FileStoreInput extends InputStream {

	private final FileStore fs;
	long position = 0;
	long markPosition = 0;

	public FileStoreInput(FileStore fs) {
		this.fs = fs;
	}

	public int available() throws IOException {
		// Truncated to int, so very large remainders overflow.
		return (int) (fs.file.length() - position);
	}

	public long getPosition() {
		return position;
	}

	public void seek(long newpos) throws IOException {
		// -1 jumps to end of file; any other negative is rejected.
		if (newpos == -1)
			newpos = fs.file.length();
		else if (newpos < 0)
			throw new IOException("seek Cann't be Negative ,get " + newpos);
		position = newpos;
	}

	public synchronized void mark(int readlimit) {
		markPosition = position;
	}

	public boolean markSupported() {
		return true;
	}

	public int read() throws IOException {
		// At end of file the single-byte read returns -1.
		if (position >= fs.file.length())
			return -1;
		if (fs.file.getFilePointer() != position)
			fs.file.seek(position);
		int ret = fs.file.read();
		position++;
		return ret;
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (position >= fs.file.length())
			return -1;
		if (fs.file.getFilePointer() != position)
			fs.file.seek(position);
		int ret = fs.file.read(b, off, len);
		if (ret > 0)
			position += ret;
		return ret;
	}

	public synchronized void reset() {
		position = markPosition;
	}

	/**
	 * Clamps to [0, length] and returns the distance moved: at 10 in a 15-byte file, skip(10)
	 * returns 5; at 3, skip(-5) returns -3.
	 */
	public long skip(long count) throws IOException {
		if (count < 0) {
			if ((position + count) < 0) {
				count = -position;
				position = 0;
				return count;
			} else
				position += count;
		} else {
			long fpl = fs.file.length();
			if ((position + count) > fpl) {
				count = fpl - position;
				position = fpl;
				return count;
			} else
				position += count;
		}
		return count;
	}
}
