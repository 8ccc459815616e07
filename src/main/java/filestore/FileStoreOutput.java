/*
 * Writes to the same shared file through its own position, which starts at the file's length so
 * the first writes append. Before each write it seeks the file to that position, and afterwards it
 * takes the file pointer back as its position.
 */
package filestore;

import java.io.IOException;
import java.io.OutputStream;

class FileStoreOutput extends OutputStream {
	long position = 0;

	private final FileStore fs;

	public FileStoreOutput(FileStore fs) {
		this.fs = fs;
		position = this.fs.getFilePointer();
	}

	public long getPosition() {
		return position;
	}

	public void seek(long newpos) throws IOException {
		// -1 means end of file; the position is read back from the file pointer.
		if (newpos == -1)
		{
			newpos = fs.file.length();
		}
		fs.file.seek(newpos);
		position = fs.file.getFilePointer();
	}

	public void write(int b) throws IOException {
		if (fs.file.getFilePointer() != position)
			fs.file.seek(position);
		fs.file.write(b);
		position =  fs.file.getFilePointer();
	}

	public void write(byte[] b, int off, int len) throws IOException {
		// Bad ranges throw, and a zero length returns before touching the file.
		if ((off < 0) || (off > b.length) || (len < 0) || ((off + len) > b.length)
				|| ((off + len) < 0)) {
			throw new IndexOutOfBoundsException();
		} else if (len == 0) {
			return;
		}
		if (fs.file.getFilePointer() != position)
			fs.file.seek(position);
		fs.file.write(b, off, len);
		position =  fs.file.getFilePointer();
	}
}
