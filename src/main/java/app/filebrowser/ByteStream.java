package app.filebrowser;

/**
 * An audio output that PCM bytes are written to while it is open.
 */
public interface ByteStream {
	boolean isOpen();

	void start();

	void stop();

	/** Returns how many bytes were taken. */
	int write(byte[] buf, int offset, int len);
}
