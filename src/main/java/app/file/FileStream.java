/*
 * Adapts RawStream to a local file through java.io.RandomAccessFile. connect or open opens the
 * file and marks the stream connected, and read, write, seek and the length helpers then act on
 * that single handle. close releases the handle and clears the reference so connect can be called
 * again. Failures while opening or closing are rethrown unchecked through sneakyThrow, read and
 * write declare IOException, and getPosition and seek absorb it.
 */
package app.file;

import app.stream.RawStream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileStream extends RawStream {

    /**
     * Holds the one open handle; it is null before connect and after a successful close, and
     * connect refuses to run while it is set.
     */
    private RandomAccessFile file = null;


    String path = null;

    private static void closeFile(RandomAccessFile file) {
		try {
			file.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	private static long filePosition(RandomAccessFile file) throws IOException {
		return file.getFilePointer();
	}

	private RandomAccessFile openFile(String path, int mode) throws FileNotFoundException {
		// Mode 1 maps to "r" and mode 3 to "rw"; any other value yields an empty mode string,
		// which RandomAccessFile rejects with IllegalArgumentException.
		String modeString = mode == 1 ? "r" : (mode == 3 ? "rw" : "");
		this.path = path;
		return file = new RandomAccessFile(path, modeString);
	}

	private static void seekFile(RandomAccessFile file, int position) throws IOException {
		file.seek(position);
	}

	private static int readFile(RandomAccessFile file, byte[] buffer, int offset, int length) throws IOException {
		return file.read(buffer, offset, length);
	}

	private static long fileLength(RandomAccessFile file) throws IOException {
		return file.length();
	}

	private static void truncateFile(RandomAccessFile file, int length) throws IOException {
		file.setLength(length);
	}

	private static void writeFile(RandomAccessFile file, byte[] buffer, int offset, int length) throws IOException {
		file.write(buffer, offset, length);
	}

	@Override
	protected int getPosition() {
		long position = 0;
		try {
			position = filePosition( file);
		} catch (IOException e) {
			// An I/O failure is reported as -1 instead of an exception, and the cast truncates
			// positions beyond Integer.MAX_VALUE.
			return -1;
		}
		return (int) position;
	}

	@Override
	public int write(byte[] buffer, int offset, int length) throws IOException {
		if (length == 0) return 0;
		// touch the buffer bounds before writing
		byte bt = buffer[offset];
		// A range outside the array throws ArrayIndexOutOfBoundsException before any byte reaches
		// the file, e.g. offset 4 and length 8 on a 10-byte buffer fails at index 11.
		bt = buffer[length - 1];
		bt = buffer[length + offset - 1];
		writeFile( file, buffer, offset, length);
		return length;
	}

	public void connect(String path, int mode) {
		try {
			if (file != null) throw new IOException("Disconnect the stream before reconnecting.");
			file = openFile( path, mode);
			connected = true;
			// Mode 1 (read only) records access mode 0, and every other mode records 1.
			accessMode = mode == 1 ? 0 : 1;
			state = 1;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

    public long getLength() throws IOException {
        return fileLength(file);
    }

    public void seekTo(int position) throws IOException {
        seekFile(file, position);
    }

    public void setLength(int length) throws IOException {
        truncateFile(file, length);
    }

    @Override
    public void open(String path, int mode, boolean readOnly) {
        connect(path, mode);
    }

    @Override
    public void close() {
        RandomAccessFile file = this.file;
        if (file == null) return;
        // If closing throws, the handle and the connected flag keep their previous values.
        closeFile(file);
        this.file = null;
        connected = false;
    }

	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException {
		if (length==0) return 0;
		// touch the buffer bounds before reading
		byte bt = buffer[offset];
		// Out-of-range requests fail here with ArrayIndexOutOfBoundsException before the file is
		// read.
		bt = buffer[length - 1];
		bt = buffer[length + offset - 1];
		return readFile( file, buffer, offset, length);
	}

    @Override
    protected void seek(int position) {
        try {
			// An IOException is ignored, leaving the file pointer where it was.
			seekFile( file, position );
		} catch (IOException e) {}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast lets any Throwable escape without being declared, and the
		// RuntimeException return type lets callers write "throw sneakyThrow(t)" to end control
		// flow.
		throw (T) thrown;
	}
}
