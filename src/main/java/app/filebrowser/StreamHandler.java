package app.filebrowser;

import java.io.InputStream;

/**
 * Plays sound: a whole clip of the given type ("wav", ...) from a stream, or PCM written to an
 * opened ByteStream.
 */
public interface StreamHandler {
	void store(String mode, InputStream in);

	ByteStream open(int sampleSize, int channelNumber, int maxLatency, boolean lowLatency);
}
